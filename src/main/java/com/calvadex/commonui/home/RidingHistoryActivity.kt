/*
 * Shows a paged, pull-to-refresh list of riding records for the device passed in the launch
 * intent, and lets the user check records and delete them. getData asks DeviceViewModel for a
 * page, and the ridingHistoryResult observer in initSubscribe appends that page to the shared list
 * and hands the list to the adapter. Refresh, load-more and delete all reset or advance pageNo,
 * isLoadMore and list before calling getData. The second title menu button toggles edit mode while
 * nothing is checked, and opens the delete prompt once any record is checked.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.personal.WebH5Activity
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.RidingHistoryBean
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.RidingTrackActivity
import kotlinx.android.synthetic.main.activity_riding_history.*

class RidingHistoryActivity : BaseActivity() {

    // Read from the launch intent in init; requests are made only when its imei is non-empty.
    private var deviceBean: DeviceBean? = null

    // Copied onto every loaded item so that pages appended later show the same mode.
    private var isEdit = false

    private val viewModel: DeviceViewModel by lazy {
        val factory = ViewModelFactory(this)
        ViewModelProvider(this, factory).get(DeviceViewModel::class.java)
    }

    // Holds all pages loaded since the last refresh or delete; it is cleared before page 1 is
    // reloaded and passed whole to the adapter after each non-empty page.
    private val list = ArrayList<RidingHistoryBean>()
    private lateinit var adapter: RidingHistoryAdapter
    // Lets the result observer know a failed response came from load-more so it can roll pageNo
    // back, e.g. a failing page 3 returns pageNo to 2 for the retry.
    private var isLoadMore = false
    private var pageNo = 1

    // Empty means no device is stored, and both initData and refresh then skip the request.
    private var currentDevice = ""

    companion object {
        private const val TAG = "RidingHistoryActivity"

        fun start(context: Context, deviceBean: DeviceBean?){
            val intent = Intent(context, RidingHistoryActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_riding_history
    }

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)

        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.riding_record)
        baseMenuView.visibility = View.INVISIBLE
        menuImg.setImageResource(R.drawable.ride_help)
        baseMenuView2.visibility = View.VISIBLE
        menuImg2.setImageResource(R.drawable.edit_white)

        riding_history_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = RidingHistoryAdapter()
        riding_history_list.adapter = adapter

        currentDevice = SpUtils.getStringNotSp("current_device")?: ""
    }

    override fun initData() {
        if(deviceBean?.imei.isNullOrEmpty() || currentDevice.isEmpty()){
            return
        }
        // Shows the spinner for the first load; the result observer hides it on both success and
        // error.
        riding_history_swipe.isRefreshing = true

        getData()
    }

    private fun getData(){
        if(currentDevice.isEmpty() || deviceBean?.imei.isNullOrEmpty()){
            return
        }

        viewModel.getRidingHistory(deviceBean?.imei?:"", pageNo)
    }

    override fun initListener() {
        baseMenuView2.setOnClickListener {
            // With no record checked, the button flips edit mode on every row; with at least one
            // checked, it asks to delete them.
            if(getIds().isEmpty()){
                if(adapter.data.isEmpty()){
                    return@setOnClickListener
                }
                isEdit = !isEdit
                for(item in adapter.data){
                    item.isEdit = isEdit
                }
                adapter.notifyDataSetChanged()
            }else{
                delete()
            }

        }

        baseMenuView.setOnClickListener {
            //帮助
            val url = getString(R.string.help)
            WebH5Activity.start(this, url)
        }

        // Refresh goes back to page 1 and empties list, so the observer rebuilds the rows instead
        // of appending to old ones.
        riding_history_swipe.setOnRefreshListener {
            if(deviceBean?.imei.isNullOrEmpty() || currentDevice.isEmpty()){
                riding_history_swipe.isRefreshing = false
                return@setOnRefreshListener
            }
            isLoadMore = false
            pageNo = 1
            list.clear()
            getData()
        }

        adapter.loadMoreModule.setOnLoadMoreListener {
            isLoadMore = true
            ++pageNo
            getData()
        }

        adapter.addChildClickViewIds(R.id.check_the_details,R.id.check_img)
        adapter.setOnItemChildClickListener { _, view, position ->

            val item = adapter.getItem(position)

            when(view.id){
                R.id.check_the_details ->{
                    RidingTrackActivity.start(this@RidingHistoryActivity, deviceBean, item)
                }
                R.id.check_img ->{
                    item.isCheck = !item.isCheck

                    adapter.setData(position, item)
                    adapter.notifyItemChanged(position)

                    // Swaps the menu icon between edit and delete to match what the next tap on
                    // the button will do.
                    menuImg2.setImageResource(if(getIds().isEmpty()) R.drawable.edit_white else R.drawable.delete_white)
                }
            }
        }
    }

    private fun delete(){
        val dialog = PromptDialog(this).apply {
            setTitle(getString(R.string.hint))
            setContent(getString(R.string.delete_this_item))
            isShowCancel(true)
            setOnConfirmListener(object : PromptDialog.OnConfirmListener{
                override fun onConfirm() {
                    // getIds runs at confirm time, so it uses the checks as they stand when the
                    // user confirms.
                    viewModel.deleteRidingHistory(getIds())
                }

                override fun onCancel() {

                }

            })
        }
        dialog.show()

    }

    // Joins the ids of checked rows with commas and no trailing separator, e.g. checked ids 5 and
    // 9 give "5,9"; a null id adds an empty entry, and the result is empty when nothing is
    // checked.
    private fun getIds(): String{
        val sb = StringBuilder()
        for(item in adapter.data){

            if(item.isCheck){
                if(sb.isEmpty()){
                    sb.append(item.id?: "")
                }else{
                    sb.append(",${item.id?: ""}")
                }
            }
        }
        return sb.toString()
    }

    override fun initSubscribe() {
        viewModel.ridingHistoryResult.observe(this, Observer { result ->
            if (result == null) return@Observer

            riding_history_swipe.isRefreshing = false

            // On a load-more error, undo the page increment and end the load-more state so the
            // next scroll can retry the same page.
            result.error?.let {
                if(isLoadMore){
                    --pageNo
                    adapter.loadMoreModule.loadMoreComplete()
                }

                Kit.showErrorToast(it)
            }
            // A non-empty page is appended and the edit flag is reapplied. An empty page shows the
            // empty list if nothing is loaded yet, and otherwise marks the end of paging.
            result.success?.let { returnList ->
                if(!returnList.isNullOrEmpty()){
                    list.addAll(returnList)

                    for(item in list){
                        item.isEdit = isEdit
                    }
                    adapter.loadMoreModule.loadMoreComplete()
                    adapter.setList(list)
                }else{
                    if(list.isNullOrEmpty()){
                        adapter.setList(list)
                    }else{
                        adapter.loadMoreModule.loadMoreEnd()
                    }

                }
            }
        })

        // After a successful delete, edit mode is switched off and the list reloads from page 1,
        // so no reloaded row starts checked.
        viewModel.deleteRidingHistoryResult.observe(this, Observer { result ->
            if (result == null) return@Observer

            result.error?.let {
                Kit.showErrorToast(it)
            }
            result.success?.let {
                Kit.showSuccessToast(R.string.successfully_deleted)

                isEdit = false
                menuImg2.setImageResource(R.drawable.edit_white)
                isLoadMore = false
                pageNo = 1
                list.clear()
                getData()
            }
        })
    }
}
