/*
 * Shows a non-cancelable list of sensitivity levels, numbered from one up to a configured total,
 * from which the user picks exactly one. setSensitivity and setTitle only take effect if called
 * before the dialog is first shown, because onCreate reads their fields once to build the rows and
 * title. Tapping a row checks it and unchecks every other row. Confirm turns the checked row's
 * position back into a one-based level for the listener, or shows an error toast and stays open
 * when nothing is checked. Cancel calls onClose and dismisses.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.RemindersTimeBean
import com.calvadex.commonutils.utils.Kit
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class SensitivityDialog(context: Context?) : Dialog(context!!,R.style.myDialog) {

    private var listener: OnConfirmListener? = null
    private var titleTv: String? = null
    private var totalSensitivity: Int = 5
    /**
     * Zero checks no row at first, since levels start at 1.
     */
    private var currentSensitivity = 0
    private lateinit var adapter: RemindersTimeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sensitivity)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        findViewById<RecyclerView>(R.id.sensitivity_setting_list).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter = RemindersTimeAdapter()
        findViewById<RecyclerView>(R.id.sensitivity_setting_list).adapter = adapter
        // With total 5 and current 3, this builds five rows from the level_des format and checks
        // only the third.
        for (i in 1..totalSensitivity) {
            adapter.addData(RemindersTimeBean(context.getString(R.string.level_des).format("${i}"), currentSensitivity == i))
        }
        // Keeps the selection single: only the tapped position stays checked, so getCheckLevel
        // finds at most one.
        adapter.setOnItemClickListener { _, _, position ->
            for (i in 0 until adapter.data.size) {
                adapter.data[i].isCheck = i == position
            }
            adapter.notifyDataSetChanged()
        }
        titleTv?.let {
            findViewById<TextView>(R.id.title_tv).text = it
        }
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            listener?.onClose()
            dismiss()
        }
        findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            val time = getCheckLevel()
            // -1 means no row is checked; the dialog stays open so the user can still pick a
            // level.
            if (time == -1){
                Kit.showErrorToast(R.string.please_select_a_level)
                return@setOnClickListener
            }
            listener?.onConfirm(time)
            dismiss()
        }
    }

    /**
     * Returns position plus one of the first checked row, e.g. the second row gives level 2, or -1
     * when none is checked.
     */
    private fun getCheckLevel():Int{
        var level = -1
        val list = adapter.data
        for (i in list.indices){
            if (list[i].isCheck){
                level = i + 1
                break
            }
        }
        return level
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    fun setTitle(title: String) {
        titleTv = title
    }
    /**
     * Both values are read only in initData, so call this before show; current is one-based and
     * outside 1..total checks no row.
     */
    fun setSensitivity(totalSensitivity : Int , currentSensitivity : Int) {
        this.totalSensitivity = totalSensitivity
        this.currentSensitivity = currentSensitivity
    }

    interface OnConfirmListener {
        fun onConfirm(time: Int)

        fun onClose()
    }


    inner class RemindersTimeAdapter : BaseQuickAdapter<RemindersTimeBean, BaseViewHolder>(R.layout.adapter_reminders_time_item, null) {
        override fun convert(holder: BaseViewHolder, item: RemindersTimeBean) {
            var title = item.title ?: ""
            // Adds the low label to titles containing "1" and the high label to titles containing
            // "5"; "1" is tested first, so a title containing both gets low.
            if (item.title.contains("1")){
                title = item.title + "（" + context.getString(R.string.low) + "）"
            }else if (item.title.contains("5")){
                title = item.title + "（" + context.getString(R.string.high) + "）"
            }
            holder.setText(R.id.title_tv, title)
                    .setImageResource(R.id.check_img, if (item.isCheck) R.drawable.check else R.drawable.uncheck)
        }
    }
}
