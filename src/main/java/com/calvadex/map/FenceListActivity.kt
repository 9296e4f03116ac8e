/*
 * Shows the fences of one device in a list and lets the user add, edit or delete them. The device
 * arrives as an intent extra, and its IMEI drives the fence-list request on the view model.
 * LiveData observers then stop the refresh spinner and fill the adapter. A long press stores the
 * chosen item in deleteBean, so the delete-result observer can remove that same item locally.
 * Pull-to-refresh and an EventBus event of type 20 both rerun the list request.
 */
package com.calvadex.map

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.map.data.ViewModelFactory
import com.calvadex.map.network.bean.FenceBean
import com.calvadex.map.viewmodel.MapViewModel
import org.greenrobot.eventbus.Subscribe

/**
 * @Desc: 围栏列表
 */
class FenceListActivity : BaseActivity() {
    /**
     * Created lazily on first use, so the request methods and the observers share one view model
     * for this activity, built through the factory.
     */
    val mapViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[MapViewModel::class.java]
    }
    private lateinit var adapter:FenceListAdapter
    // 设备信息
    private var deviceBean: DeviceBean? = null
    override fun setLayoutViewId(): Int {
        return R.layout.activity_fence_list
    }

    override fun init() {
        // Null when the starter passed no device; later requests then fall back to an empty IMEI.
        deviceBean =  intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.fence_list)
        baseMenuView.visibility = View.VISIBLE
        menuImg.setImageResource(R.drawable.add_white)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.fence_list).layoutManager = layoutManager
        // The click handlers and observers reach the adapter through this lateinit field, so they
        // need this assignment to have run first.
        adapter = FenceListAdapter()
        findViewById<RecyclerView>(R.id.fence_list).adapter = adapter
        // 开始加载动画
        findViewById<SwipeRefreshLayout>(R.id.fence_swipe).isRefreshing = true
    }

    override fun initData() {
        // An absent device or IMEI still sends the request, with an empty string.
        mapViewModel.getFenceList(deviceBean?.imei?:"")
    }

    override fun initListener() {
        baseMenuView.setOnClickListener {
            // While any fence is listed, the add button shows a toast instead of opening the
            // editor, so this screen allows only one fence per device.
            if(adapter.data.size>0){
                Kit.showToast(R.string.only_one_fence_prompt)
                return@setOnClickListener
            }
            // A null fence opens the editor for a new fence; the item click below passes the
            // tapped bean so that fence is edited instead.
            AddFenceActivity.start(this,deviceBean,null)
        }
        findViewById<SwipeRefreshLayout>(R.id.fence_swipe).setOnRefreshListener {
            // Reruns the same request; the list observer clears the spinner when a result comes
            // back.
            initData()
        }
        adapter.setOnItemClickListener { _, _, position ->
            val bean = adapter.getItem(position)
            AddFenceActivity.start(this,deviceBean, bean)
        }
        adapter.setOnItemLongClickListener { _, _, position ->
            deleteBean = adapter.getItem(position)
            val inspectionDialog = PromptDialog(this)
            inspectionDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                override fun onConfirm() {
                    // Uses the bean stored when this dialog was opened; a missing id sends an
                    // empty string.
                    mapViewModel.deleteFence(deleteBean.id?:"")

                }

                override fun onCancel() {

                }
            })
            inspectionDialog.setTitle(getString(R.string.hint))
            inspectionDialog.setContent(getString(R.string.delete_fence_hint))
            inspectionDialog.isShowCancel(true)
            inspectionDialog.show()
            // Returning true consumes the long press, so the item click does not also fire.
            true
        }
    }

    override fun initSubscribe() {
        // 获取围栏列表
        mapViewModel.getFenceListResult.observe(this@FenceListActivity) { result ->
            if (null != result) {
                // 关闭加载动画
                findViewById<SwipeRefreshLayout>(R.id.fence_swipe).isRefreshing = false
                // The spinner was already stopped, so it ends on error and on success alike; a
                // result with both parts shows the toast and still replaces the list.
                result.error?.let { Kit.showErrorToast(it) }
                result.success?.let {
                    adapter.setList(it)
                }
            }
        }
        mapViewModel.deleteFenceResult.observe(this@FenceListActivity) { result ->
            if (null != result) {
                result.error?.let { Kit.showErrorToast(it) }
                result.success?.let {
                    // Removes the stored bean from the local data instead of refetching the list;
                    // the guard skips removal when no item was ever long-pressed.
                    if (::deleteBean.isInitialized) adapter.data.remove(deleteBean)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
    /**
     * Overwritten on each long press and read by both the dialog and the delete observer, so it
     * always holds the most recently pressed fence.
     */
    private lateinit var deleteBean:FenceBean
    companion object {
        private const val TAG = "FenceListActivity"
        fun start(context: Context,deviceBean: DeviceBean?) {
            val intent = Intent(context, FenceListActivity::class.java)
            // The extra key must match the "deviceBean" key read back in init.
            intent.putExtra("deviceBean",deviceBean)
            context.startActivity(intent)
        }
    }
    @Subscribe
    fun update(event: CommonEvent) {
        // Only events of type 20 reload the list; other types are ignored.
        if (event.type == 20) {
            initData()
        }
    }
}
