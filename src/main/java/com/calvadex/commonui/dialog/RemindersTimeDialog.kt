/*
 * Shows a single-choice list of reminder intervals and reports the chosen value to an optional
 * listener. The setters for the title, current time, description format and value array must run
 * before the dialog is first shown, because initData builds the list once from them in onCreate.
 * Each value is formatted into a row, in the same order as the array. A tap checks one row and
 * clears the others, and confirm maps the checked row's index back to the array value.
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

class RemindersTimeDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    //零代表 无
    private var arrayInt = arrayOf(0, 10, 30, 60, 90, 120)
    private var listener: OnConfirmListener? = null
    private lateinit var adapter: RemindersTimeAdapter
    private var titleTv: String? = null
    /**
     * A row whose value equals this one starts checked; if no value matches, nothing is checked
     * until the user taps a row.
     */
    private var currentTime = 0//当前提醒数据
    private var desStr: String? = null//展示String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reminders_time)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        findViewById<RecyclerView>(R.id.time_list).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = RemindersTimeAdapter()
        findViewById<RecyclerView>(R.id.time_list).adapter = adapter
        // The array is captured here, so the confirm handler maps indexes against the array that
        // built the rows, even if setArrayInt1 is called later.
        val timeArray = arrayInt
        for (int in timeArray) {
            var str = desStr
            if (str == null) {
                str = context.getString(R.string.minute_des)
            }
            // desStr must hold one string placeholder; with a format such as "%s min", the value
            // 30 gives "30 min".
            str = String.format(str!!, int.toString())
            adapter.addData(RemindersTimeBean(str, currentTime == int))
        }

        adapter.setOnItemClickListener { _, _, position ->
            val size: Int = adapter.data.size
            for (index in 0 until size) {
                if (index == position) {
                    adapter.data[index].isCheck = true
                } else {
                    adapter.data[index].isCheck = false
                }
            }
            adapter.notifyDataSetChanged()
        }

        if (titleTv != null) {
            findViewById<TextView>(R.id.title_tv).text = titleTv
        }
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            listener?.onClose()
            dismiss()
        }
        findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            val time = getCheckTime()
            if (time == -1) {
                Kit.showErrorToast(R.string.please_select_a_time)
            } else {
                // Relies on the row index matching the array index, so with the default array the
                // checked third row sends 30.
                listener?.onConfirm(timeArray[time])
                dismiss()
            }
        }
    }

    //获取选中的时间  如果是-1 代表还没有选择
    private fun getCheckTime(): Int {
        val size: Int = adapter.data.size
        for (index in 0 until size) {
            // Returns the first checked row; if the array holds duplicates, several rows can start
            // checked and the earliest one wins.
            if (adapter.data[index].isCheck) {
                return index
            }
        }
        return -1
    }

    inner class RemindersTimeAdapter :
            BaseQuickAdapter<RemindersTimeBean, BaseViewHolder>(R.layout.adapter_reminders_time_item) {
        override fun convert(holder: BaseViewHolder, item: RemindersTimeBean) {
            var str = item.title
            var desString = desStr
            if (desString == null) {
                desString = context.getString(R.string.minute_des)
            }
            // Finds the zero row by comparing its formatted title with the format applied to "0",
            // and shows the no string in its place.
            if (item.title == String.format(desString!!, "0"))//如果是零
            {
                str = context.getString(R.string.no)
            }
            holder.setText(R.id.title_tv, str ?: "")
                    .setImageResource(R.id.check_img, if (item.isCheck) R.drawable.check else R.drawable.uncheck)
        }
    }

    interface OnConfirmListener {
        fun onClose()
        fun onConfirm(time: Int)
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    /**
     * Only stores the text, which reaches title_tv in initData, so calling it after the dialog is
     * created has no effect.
     */
    fun setTitle(title: String) {
        titleTv = title
    }

    fun setTime(time: Int) {
        this.currentTime = time
    }

    fun setDesStr(des: String) {
        this.desStr = des
    }


    //改变时间数组
    fun setArrayInt1(array: Array<Int>) {
        this.arrayInt = array
    }
}
