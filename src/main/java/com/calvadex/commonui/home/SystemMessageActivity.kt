/*
 * Shows a device's firmware details as one expandable group per entry of the new_firmware_types
 * array, each filled with child rows (hardware version, software version, model, SN) as BLE
 * responses arrive. initData either asks an already connected device for its info, clearing old
 * rows and showing the refresh spinner, or connects with an MTU chosen by typeKey; the
 * STATUS_READY device event then runs initData again. Replies come as CommonEvent type 36 carrying
 * a MeterBleResponse whose cmd selects group and field, and addChildData places the row. A group-3
 * row stops the spinner and, for the UART type, sends a follow-up query. Pull-to-refresh repeats
 * initData.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.SystemMessageBean
import com.calvadex.commonui.network.bean.SystemMessageChildBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MeterBleResponse
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.SpUtils
import kotlinx.android.synthetic.main.activity_system_message.*
import org.greenrobot.eventbus.Subscribe

class SystemMessageActivity : BaseActivity() {

    companion object {

        private const val TAG = "SystemMessageActivity"

        /**
         * deviceBean may be null, in which case the activity shows empty groups and never
         * connects; the extra key must match the one read in init.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val starter = Intent(context, SystemMessageActivity::class.java)
                    .putExtra("deviceBean", deviceBean)
            context.startActivity(starter)
        }
    }

    /**
     * Null means initData and the UART follow-up query in addChildData do nothing.
     */
    private var deviceBean: DeviceBean? = null
    /**
     * Assigned in initView; refresh, addChildData and clearChildData all index adapter.data, so
     * none of them may run before initView.
     */
    private lateinit var adapter: SystemMessageAdapter
    override fun setLayoutViewId(): Int {
        return R.layout.activity_system_message
    }

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?

    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.system_message)
        system_message_list.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        adapter = SystemMessageAdapter()
        system_message_list.adapter = adapter

        // Groups are added in array order, and refresh addresses them by index 0 to 3, so that
        // order decides which group each reply lands in.
        for (type in resources.getStringArray(R.array.new_firmware_types)) {
            val bean = SystemMessageBean()
            bean.firmwareName = type
            adapter.addData(bean)
        }
    }

    override fun initData() {
        deviceBean?.let {
            // Connected path clears old rows first so the replies rebuild each group; otherwise
            // the code only connects and waits for STATUS_READY to call back into initData.
            if (CalvadexBLEProxy.isConnect(it.mac)) {
                system_message_swipe.isRefreshing = true
                clearChildData()
                // "SoofunBleBike_V1" devices are queried with getBaseInfo; every other type gets
                // UART command 0xd5 with argument 0.
                if (it.typeKey == "SoofunBleBike_V1") {
                    CalvadexBLEProxy.getBaseInfo()
                } else {
                     CalvadexBLEProxy.sendUartCmd(0xd5, 0)
                }
            } else {
                // Resets the "is_unlock" preference to false whenever a connection has to be made.
                SpUtils.putSp("is_unlock",false)
                // Same typeKey test as the query branch: "SoofunBleBike_V1" uses the CAN MTU, all
                // others the UART MTU.
                val mtuSize
                        = if (it.typeKey == "SoofunBleBike_V1") CalvadexBLEProxy.BLE_CAN_MTU_SIZE else CalvadexBLEProxy.BLE_UART_MTU_SIZE
                CalvadexBLEProxy.connect(it.mac, mtuSize)
            }
        }
    }

    override fun initSubscribe() {
    }

    override fun initListener() {
        // Refreshing while disconnected starts a new connect instead of clearing rows.
        system_message_swipe.setOnRefreshListener {
            initData()
        }
    }

    //数据接受
    @Subscribe(sticky = true)
    fun refresh(event: CommonEvent) {
        when (event.type) {
            36 -> {
                if (event.`object` != null) {
                    // For type 36 the payload must be a MeterBleResponse; any other class throws
                    // ClassCastException here.
                    val obj = event.`object` as MeterBleResponse
                    val newValue = obj.value
                    // The leading hex digit picks the group (0x36 to 0, 0x46 to 1, 0x26 to 2, 0x16
                    // to 3) and the last digits pick the field (000 hardware, 001 software, 002
                    // model, only in group 1, 003 SN); any other cmd is ignored.
                    when (obj.cmd) {
                        0x36000 -> {//硬件版本
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.hardware_version_number),newValue)
                            addChildData(0,-1,systemMessageChildBean)

                        }
                        0x36001 -> {//软件版本
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.software_version_number),newValue)
                            addChildData(0,-1,systemMessageChildBean)
                        }
                        0x36003 -> {//SN号
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.sn_number),newValue)
                            // SN alone passes index 0 so it is placed first; other fields pass -1
                            // and are appended.
                            addChildData(0,0,systemMessageChildBean)
                        }

                        0x46000 -> {//硬件版本
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.hardware_version_number),newValue)
                            addChildData(1,-1,systemMessageChildBean)

                        }
                        0x46001 -> {//软件版本
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.software_version_number),newValue)
                            addChildData(1,-1,systemMessageChildBean)
                        }
                        0x46002 -> {//型号
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.model),newValue)
                            addChildData(1,-1,systemMessageChildBean)
                        }
                        0x46003 -> {//SN号
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.sn_number),newValue)
                            addChildData(1,0,systemMessageChildBean)
                        }
                        0x26000 -> {//硬件版本
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.hardware_version_number),newValue)
                            addChildData(2,-1,systemMessageChildBean)

                        }
                        0x26001 -> {//软件版本
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.software_version_number),newValue)
                            addChildData(2,-1,systemMessageChildBean)
                        }
                        0x26003 -> {//SN号
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.sn_number),newValue)
                            addChildData(2,0,systemMessageChildBean)
                        }

                        0x16000 -> {//硬件版本
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.hardware_version_number),newValue)
                            addChildData(3,-1,systemMessageChildBean)
                        }
                        0x16001 -> {//软件版本
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.software_version_number),newValue)
                            addChildData(3,-1,systemMessageChildBean)
                        }
                        0x16003 -> {//SN号
                            val systemMessageChildBean = SystemMessageChildBean(getString(R.string.sn_number),newValue)
                            addChildData(3,0,systemMessageChildBean)
                        }

                    }
                }
            }
        }
    }

    /**
     * 添加当前组的数据
     * @param groupPosition 组的索引
     * @param childPosition 在当前组的child索引
     * @param systemMessageChildBean 添加数据
     */
    private fun addChildData(
        groupPosition: Int,
        childPosition : Int,
        systemMessageChildBean: SystemMessageChildBean) {

        // SN uses index 0. While a group has fewer rows than its field count (4 for group 1, else
        // 3) it is inserted at the front, so hw, sw, then SN gives [SN, hw, sw]. Once the group is
        // full, SN overwrites index 0.
        val rowLimit = if (groupPosition == 1) 4 else 3
        // Example: an empty group receiving SN first gets [SN]; hw and sw then append, giving [SN,
        // hw, sw].
        if (childPosition>=0){//需要更改指定的Index下的值
            if (adapter.data[groupPosition].childData.size < rowLimit){//还没有添加
                adapter.data[groupPosition].childData.add(childPosition,systemMessageChildBean)
            }else{//已经添加过了
                adapter.data[groupPosition].childData[childPosition] = systemMessageChildBean
            }

        }else{
            // Other fields are appended only while the group has fewer rows than its field count.
            // Later ones are dropped until clearChildData empties the group.
            if (adapter.data[groupPosition].childData.size < rowLimit){//还没有添加
                adapter.data[groupPosition].childData.add(systemMessageChildBean)
            }
        }

        // Rebinds every group, and each bind builds a new child adapter from the updated
        // childData.
        adapter.notifyDataSetChanged()

        // Group 3 is treated as the last to answer, so the spinner stops at its first row even if
        // other rows are still missing.
        if (groupPosition == 3) {
            system_message_swipe.isRefreshing = false//停止刷新

            //如果是Uart的车型,还需发送查询指令
            val bean = deviceBean
            bean?.let {
                // The 0xD6 query is sent again for each group-3 row that arrives, not once per
                // refresh.
                if (it.typeKey == "SoofunBleBike_UART_V1"){
                    CalvadexBLEProxy.sendUartCmd(0xD6, 0)
                }
            }
        }


    }


    /**
     * 清除所有组的子数据
     */
    private fun clearChildData() {
        // Only child rows are cleared; group titles and their expanded state stay, and nothing is
        // redrawn until the next addChildData calls notifyDataSetChanged.
        adapter.data.forEach {
            it.childData.clear()
        }
    }



    /**
     * Not sticky, so only connection events posted while subscribed are handled.
     */
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        when (event.status) {
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.device_no_found)
            }
            DeviceEvent.STATUS_DISCONNECTED -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.disconnected)
            }
            DeviceEvent.STATUS_CONNECTING -> BLEConnectDialog.show(this, getString(R.string.connecting))
            DeviceEvent.STATUS_CONNECTED -> Kit.showSuccessToast(R.string.connected)
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                BLEConnectDialog.dismiss()
                Kit.showErrorToast(R.string.device_no_support)
            }
            // Runs initData again, which takes the connected branch once isConnect reports the
            // device as connected.
            DeviceEvent.STATUS_READY -> {
                BLEConnectDialog.dismiss()
                initData()
            }
        }
    }
}
