/*
 * Lets the user pick one firmware type from a string-array resource and returns its index to the
 * calling activity. The caller's current index arrives as the "type" extra and marks the matching
 * row as selected in initData. Tapping a row moves the single selection and updates type, and
 * confirm sends type back under the same key with RESULT_OK.
 */
package com.calvadex.commonui.home

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.SelectTypeBean
import com.calvadex.commonutils.base.BaseActivity
import kotlinx.android.synthetic.main.activity_select_type.*

class SelectTypeActivity : BaseActivity() {

    // Index into the type string array; it is 0 when the caller passes none, so the first entry is
    // then preselected.
    private var type = 0

    private lateinit var adapter: SelectTypeAdapter

    companion object {
        private const val TAG = "SelectTypeActivity"


        fun start(context: Activity, requestCode: Int, type: Int){
            val intent = Intent(context, SelectTypeActivity::class.java)
            intent.putExtra("type", type)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_select_type
    }

    override fun init() {
        type = intent.getIntExtra("type", 0)
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.select_type)


        type_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = SelectTypeAdapter()
        type_list.adapter = adapter
    }

    override fun initData() {

        val arr = resources.getStringArray(R.array.new_firmware_types)

        for(index in arr.indices){
            // The row index equals the type value, e.g. type 2 preselects the third string; a type
            // outside the array selects no row.
            adapter.addData(SelectTypeBean(arr[index], type==index))
        }

    }

    override fun initListener() {
        adapter.setOnItemClickListener { _, _, position ->
            type = position

            // Clears every other row so that only the tapped row stays selected.
            for(index in adapter.data.indices){
                val item = adapter.data[index]
                item.isSelect = index == position
            }
            adapter.notifyDataSetChanged()
        }

        btn_confirm.setOnClickListener {
            val intent = Intent()
            intent.putExtra("type", type)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun initSubscribe() {

    }
}
