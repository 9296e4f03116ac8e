/*
 * Runs a screen that scans for nearby Bluetooth devices and lets the user bind one to their
 * account. searchDevice resets both result lists, starts the searching animation and asks
 * DeviceViewModel for nearby devices, filtered by the MAC list passed to start. The results arrive
 * through LiveData observers: bindable devices go into a nested list inside the main list's
 * header, and unknown devices go into the main list. Tapping a device runs a chain of dialogs and
 * view-model calls: bind, fetch device info, offer a rename, then save the rename. A two-page
 * guide overlay is shown until a stored flag records that the user has finished it.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.BindDeviceDialog
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.network.bean.ScanBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.ModifyDialog
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.OpenLocationUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.commonutils.view.MyRecyclerView
import org.greenrobot.eventbus.Subscribe

/**
 * The activity's state is held in the fields below. currentScanBean and currentDevice carry data
 * from one step of the bind chain to the next, because each step starts from a separate LiveData
 * callback.
 */
class BleSearchActivity: BaseActivity() {

    /**
     * The view model is created lazily, on first use, so it is only built after the activity
     * exists and can be passed as the ViewModelFactory's context.
     */
    private val deviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))
            .get(DeviceViewModel::class.java)
    }

    /**
     * Both adapters and the header views are lateinit and are only assigned in initView, so
     * initListener and searchDevice only work after initView has run.
     */
    private lateinit var adapter: DeviceListAdapter
    private lateinit var headAdapter: DeviceListAdapter
    private lateinit var headList: MyRecyclerView
    private lateinit var nearbyTv: TextView
    private lateinit var nearbyTwoTv: TextView

    /**
     * The animation stays null if loading fails, in which case startAnimation receives null.
     */
    private var animation: Animation ?= null
    /**
     * This holds the device whose bind dialog was opened most recently; after a successful bind,
     * its address is used to fetch the device info.
     */
    private var currentScanBean: ScanBean ?= null
    /**
     * These MAC addresses come from the launching intent and are forwarded unchanged to every
     * nearby-device search.
     */
    private val macList by lazy { ArrayList<String>() }
    /**
     * This is set only when the fetched device info passes DeviceManager.isTargetDevice; the
     * rename dialog reads its mac.
     */
    private var currentDevice: DeviceBean ?= null

    companion object{
        /**
         * The list goes into the intent as a Serializable extra under "macList", which is the key
         * init reads back.
         */
        fun start(context: Context, macList: ArrayList<String>){
            val intent = Intent(context, BleSearchActivity::class.java)
            intent.putExtra("macList", macList)
            context.startActivity(intent)
        }

        private val TAG = "BleSearchActivity"
    }

    @Suppress("UNCHECKED_CAST")
    override fun init() {
        // The serializable extra is cast back to a list of strings and copied into macList.
        val list = intent.getSerializableExtra("macList") as ArrayList<String> ?: null
        if(null != list)
            macList.addAll(list)
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_ble_search
    }

    override fun initView() {
        PublicUtils.setStatusBarView(this, findViewById(R.id.ble_search_status_bar_view))
        findViewById<RecyclerView>(R.id.search_device_list).run {
            layoutManager = LinearLayoutManager(this@BleSearchActivity, LinearLayoutManager.VERTICAL, false)
            // The adapter is created inside also, so the field is assigned before
            // initNearbyDeviceHeadView adds a header to it.
            adapter = DeviceListAdapter().also { a -> this@BleSearchActivity.adapter = a }
        }

        //设置headList
        initNearbyDeviceHeadView()

        // The linear interpolator keeps the searching animation at a constant speed, with no
        // easing at the start or end.
        animation = AnimationUtils.loadAnimation(this, R.anim.refresh2)?.also {
            it.interpolator = LinearInterpolator()
        }
        // The first guide page is shown only while no value is stored under "is_connect_guide";
        // the second guide button stores "1" under that key.
        if(TextUtils.isEmpty(SpUtils.getStringNotSp("is_connect_guide"))){
            findViewById<LinearLayout>(R.id.ble_search_guide_layout).visibility = View.VISIBLE
        }
    }

    private fun initNearbyDeviceHeadView(){
        val view = layoutInflater.inflate(R.layout.nearby_device_head_layout, null)
        nearbyTv = view.findViewById(R.id.nearby_device_tv1)
        nearbyTwoTv = view.findViewById(R.id.nearby_device_tv2)
        // The bindable-device list lives inside a header view of the main list, so both lists
        // scroll together as one.
        headList = view.findViewById(R.id.nearby_device_head_list)
        headList.run {
            layoutManager = LinearLayoutManager(this@BleSearchActivity, LinearLayoutManager.VERTICAL, false)
            // Nested scrolling is turned off so the outer list handles scrolling and the inner
            // list lays out at full height.
            isNestedScrollingEnabled = false
            adapter = DeviceListAdapter().also { a -> this@BleSearchActivity.headAdapter = a }
        }
        // This call needs the adapter field to be assigned already, which initView does on the
        // line before it calls this method.
        adapter.addHeaderView(view)
    }

    override fun initData() {
        searchDevice()
    }

    private fun searchDevice(){
        //检查是否开启定位服务
        if(!OpenLocationUtils.isOpenLocation(this)){
            return
        }

        findViewById<ImageView>(R.id.searching_img).visibility = View.VISIBLE
        findViewById<TextView>(R.id.searching_tv).apply {
            visibility = View.VISIBLE
            text = getString(R.string.searching).plus("\n").plus(getString(R.string.turn_on_the_bluetooth))
        }
        findViewById<Button>(R.id.btn_search).visibility = View.GONE
        nearbyTv.visibility = View.GONE
        nearbyTwoTv.visibility = View.GONE
        // Both lists are emptied before each search so results from the previous search don't stay
        // on screen.
        headAdapter.data.clear()
        headAdapter.notifyDataSetChanged()

        adapter.data.clear()
        adapter.notifyDataSetChanged()
        //设置searching动画
        findViewById<ImageView>(R.id.searching_img).setImageResource(R.drawable.searching)
        findViewById<ImageView>(R.id.searching_img).startAnimation(animation)

        // The result comes back through the getNearbyDeviceList observer in initSubscribe, which
        // stops the animation again.
        deviceViewModel.getNearbyDeviceList(this, macList)
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener {
            finish()
        }
        // Both lists use the same handler, so a bindable device and an unknown device start the
        // same bind dialog.
        headAdapter.setOnItemClickListener { _, _, position ->
            val bean = headAdapter.getItem(position)
            showIsBindDialog(bean)
        }
        adapter.setOnItemClickListener { _, _, position ->
            val bean = adapter.getItem(position)
            showIsBindDialog(bean)
        }
        findViewById<Button>(R.id.btn_search).setOnClickListener {
            searchDevice()
        }
        // These empty click listeners make the guide overlays take clicks, so taps don't reach the
        // views underneath.
        findViewById<LinearLayout>(R.id.ble_search_guide_layout).setOnClickListener {
        }
        findViewById<TextView>(R.id.btn_go_next).setOnClickListener {
            findViewById<LinearLayout>(R.id.ble_search_guide_layout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ble_search_guide_layout_2).visibility = View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.ble_search_guide_layout_2).setOnClickListener {
        }
        findViewById<TextView>(R.id.btn_go_next_two).setOnClickListener {
            // Storing the flag stops the guide from being shown again on later visits.
            SpUtils.putNotSp("is_connect_guide", "1")
            findViewById<LinearLayout>(R.id.ble_search_guide_layout_2).visibility = View.GONE
        }
    }

    private fun showIsBindDialog(scanBean: ScanBean){
        // The bean is kept in a field because the bind result arrives later, in a separate
        // observer, without the bean.
        currentScanBean = scanBean
        val dialog = BindDeviceDialog(this).apply {
            setTitle(getString(R.string.hint))
            setData(scanBean)
        }
        dialog.setOnConfirmListener(object : BindDeviceDialog.OnConfirmListener{
            override fun onConfirm() {
                // A device with no address or name is sent with empty strings instead of null.
                deviceViewModel.bindDevice(scanBean.device?.address ?: "", "", "", currentScanBean?.device?.name ?: "")
            }
        })
        dialog.show()
    }

    override fun initSubscribe() {
        // An error stops the animation and offers another search. A success with status 0 only
        // changes the status text and leaves the animation running.
        deviceViewModel.getNearbyDeviceList.observe(this, Observer {
            if (null != it){
                it.error?.let { error ->
                    findViewById<ImageView>(R.id.searching_img).clearAnimation()
                    findViewById<TextView>(R.id.searching_tv).apply {
                        visibility = View.VISIBLE
                        text = getString(error)
                    }
                    findViewById<Button>(R.id.btn_search).apply {
                        visibility = View.VISIBLE
                        text = getString(R.string.search_again)
                    }
                    findViewById<ImageView>(R.id.searching_img).setImageResource(R.drawable.search_fail)
                }

                it.success?.let { success ->
                    if (success.status == 0){
                        findViewById<TextView>(R.id.searching_tv).apply {
                            visibility = View.VISIBLE
                            text = getString(R.string.match_server_data)//返回的数据状态是0
                        }
                    } else {
                        // The header title and the nested list are shown or hidden together, based
                        // on whether there are bindable devices.
                        if (success.bindableList.isNotEmpty()){
                            nearbyTv.visibility = View.VISIBLE
                            headList.visibility = View.VISIBLE
                        } else{
                            nearbyTv.visibility = View.GONE
                            headList.visibility = View.GONE
                        }
                        if (success.unknownList.isNotEmpty()){
                            nearbyTwoTv.visibility = View.VISIBLE
                        } else {
                            nearbyTwoTv.visibility = View.GONE
                        }
                        // The lists are replaced whole, not merged, so each search shows only its
                        // latest results.
                        headAdapter.setList(success.bindableList)
                        adapter.setList(success.unknownList)
                        findViewById<ImageView>(R.id.searching_img).clearAnimation()
                        findViewById<TextView>(R.id.searching_tv).visibility = View.GONE

                        findViewById<Button>(R.id.btn_search).apply {
                            visibility = View.VISIBLE
                            text = getString(R.string.search_again)
                        }
                        // isHaveDevice returns true when both lists are empty. So the success
                        // image appears only when at least one device was found; for example, one
                        // bindable device and zero unknown devices gives search_success.
                        if (!isHaveDevice()){
                            findViewById<ImageView>(R.id.searching_img).setImageResource(R.drawable.search_success)
                        } else {
                            findViewById<ImageView>(R.id.searching_img).setImageResource(R.drawable.search_fail)
                        }
                    }
                }
            }
        })

        deviceViewModel.getInfoResult.observe(this, Observer {
            if (null != it){
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }

                it.success?.let { success ->
                    if (DeviceManager.isTargetDevice(success.typeKey)){
                        currentDevice = success
                        // A type 8 event is posted after binding and again after renaming. This
                        // activity's own subscriber ignores it, because that subscriber only
                        // reacts to type 1.
                        BusUtils.post(CommonEvent(8, null))
                        showBindSuccessDialog(this.getString(R.string.bind_successfully),
                            getString(R.string.bind_successfully_description), 1)
                    } else {
                        Kit.showErrorToast(R.string.device_no_support)
                    }
                }
            }
        })

        deviceViewModel.bindDeviceResult.observe(this, Observer {
            if (null != it){
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }

                if (null != it.success){
                    //绑定成功
                    deviceViewModel.getInfoByMac(true, currentScanBean?.device?.address ?: "")
                }
            }
        })

        deviceViewModel.modifyDeviceInfoResult.observe(this, Observer {
            if (null != it){
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }

                if (null != it.success){
                    // Type 1 is the type that finish(event) below reacts to, so an activity
                    // subscribed to the bus closes itself after a successful rename.
                    BusUtils.post(CommonEvent(1, null))
                    BusUtils.post(CommonEvent(8, null))
                }
            }
        })
    }

    private fun showBindSuccessDialog(title: String, content: String, type: Int){
        val dialog = PromptDialog(this).apply {
            setTitle(title)
            setContent(content)
            // Type 1 switches the labels to set-up and not-now wording; the only caller in this
            // activity passes 1.
            setConfirmTv(getString(if (type==1) R.string.set_up else R.string.confirm))
            setCancelTv(getString(if(type == 1)R.string.not_set_now else R.string.cancel))
            isShowCancel(true)
        }

        dialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener{
            override fun onConfirm() {
                // Only type 1 opens the rename dialog; for any other type, confirming just closes
                // the prompt.
                if(type == 1)
                showModifyDialog()
            }

            override fun onCancel() {
            }
        })
        dialog.show()
    }

    private fun showModifyDialog(){
        ModifyDialog(this).run {
            setTitleTv(getString(R.string.vehicle_name))
            setHint(getString(R.string.modify_vehicle_name))
            setOnConfirmListener(object : ModifyDialog.OnConfirmListener{
                override fun onConfirm(content: String) {
                    // The MAC comes from the device info fetched after binding; if no device info
                    // was stored, an empty string is sent.
                    val mac = currentDevice?.mac ?: ""
                    deviceViewModel.modifyDeviceInfo(mac, content, "", "",
                        "","", "", "",
                        "")
                }

                override fun onClose() {
                }
            })
            show()
        }
    }

    /**
     * Returns true only when both adapters hold no items, which means no device was found at all.
     */
    private fun isHaveDevice(): Boolean{
        if (adapter.data.isEmpty() && headAdapter.data.isEmpty()){
            return true
        }
        return false
    }

    @Subscribe
    fun finish(event: CommonEvent){
        // Every event type other than 1 is ignored here.
        if(event.type == 1)
            finish()
    }
}
