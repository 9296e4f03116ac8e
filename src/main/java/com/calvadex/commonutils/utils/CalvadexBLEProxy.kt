/*
 * Wraps a bound Bluetooth LE service behind one singleton. start binds the service, and once the
 * binding connects, a callback turns connection changes and bus data into event-bus posts on the
 * main thread. connect first runs a platform LE scan for the wanted address, then has the service
 * scan again and connect with the characteristic lists built in init. A per-address flag map, the
 * service's static connected flag and the active-disconnect flag decide what isConnect reports and
 * whether a late connect is torn down. The forwarding calls use bleService?. and so skip the
 * service call while it is unbound.
 */
package com.calvadex.commonutils.utils

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import com.calvadex.commonutils.R
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.BleCanInfo
import com.calvadex.commonutils.network.bean.BleUartInfo
import com.calvadex.commonutils.network.bean.MeterBleResponse
import com.calvadex.commonutils.network.bean.ReportingNavData
import com.calvadex.commonutils.utils.scan.ScanCallback
import com.calvadex.commonutils.utils.scan.ScanUtils
import com.soltavex.support.ble.utils.HexString
import com.ralrirex.lib.CalvadexCanOtaHelper
import com.ralrirex.lib.PlBleCallback
import com.ralrirex.lib.PlBleScanCallback
import com.ralrirex.lib.PlBleService
import com.ralrirex.lib.Util
import java.util.UUID

/**
 * 电驱系统蓝牙通信代理类
 * */
object CalvadexBLEProxy {

    private val TAG= "CalvadexBLEProxy"

    private var bleService: PlBleService? = null
    /**
     * Set to true by disconnect and reset to false only by connect. While it is true, a status 2
     * or 0 callback calls disconnect again instead of posting an event.
     */
    private var isActiveDisconnect = false //主动断开标志位

    /**
     * These three lists are handed unchanged to bleService.connect. UUID_CAN_CONTROL is in both
     * the write list and the notify list.
     */
    private val write = ArrayList<UUID>()
    private val notify = ArrayList<UUID>()
    private val read = ArrayList<UUID>()

    /**
     * Neither constant is read inside this object, because connect takes the MTU as its bleMtuSize
     * parameter.
     */
    const val BLE_UART_MTU_SIZE = 23
    const val BLE_CAN_MTU_SIZE = 200


    /**
     * Status, data and upgrade callbacks are re-posted through this handler, so event-bus
     * subscribers and upgrade listeners run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())


    init {
        write.add(PlBleService.UUID_UART_WRITE)
        write.add(PlBleService.UUID_CAN_TRANSMIT_TX)
        write.add(PlBleService.UUID_CAN_FW)
        write.add(PlBleService.UUID_CAN_CONTROL)

        notify.add(PlBleService.UUID_UART_NOTIFY)
        notify.add(PlBleService.UUID_CAN_TRANSMIT_RX)
        notify.add(PlBleService.UUID_CAN_CONTROL)

        read.add(PlBleService.UUID_DEV_NAME)
        read.add(PlBleService.UUID_DEV_FW_VERSION)


    }

    /**
     * Binding is asynchronous. bleService stays null, and every call that needs it does nothing,
     * until onServiceConnected runs. BIND_AUTO_CREATE creates the service if it is not running.
     */
    fun start(context: Context){
        context.bindService(Intent(context,PlBleService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun stop(context: Context){
        // Unbinds only this context's binding: a newer MainActivity may still be bound, so
        // bleService is kept. unbindService throws when this context holds no binding.
        try {
            context.unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            //服务未绑定
        }
    }

    /**
     * A null or empty mac does nothing and leaves the flag unchanged. Otherwise the address is
     * marked not connected. The service disconnect takes no address, so it drops whatever
     * connection the service holds.
     */
    fun disconnect(mac:String?){
        if(!TextUtils.isEmpty(mac)){
            map[mac!!]=false
            bleService?.disconnect()
            isActiveDisconnect=true
        }
    }

    /**
     * Removing the entry makes isConnect fall back to its false default. The remove runs even when
     * disconnect skipped an empty mac.
     */
    fun delete(mac:String?){
        disconnect(mac)
        map.remove(mac)
    }

    fun isConnect(mac:String?):Boolean{
        if(TextUtils.isEmpty(mac)){
            return false
        }
        // Addresses that never got a status callback have no entry and report false.
        return map[mac]?:false
    }

    /**
     * Shows the please-connect toast as a side effect whenever it returns false.
     */
    fun isOperable(context: Context,mac:String?):Boolean{
        if(!isConnect(mac)){
            val string = context.getString(R.string.please_connect_the_device_first)
            Kit.showErrorToast(string)
            return false
        }
        return true
    }


    /**
     * Written on every status callback and by disconnect. Only a status 2 with no active
     * disconnect stores true here.
     */
    private val map= HashMap<String,Boolean>()

    private fun registerBleCallBack(){
        bleService?.registerBleCallback(object : PlBleCallback {
            override fun onDeviceStatusChanged(mac: String, status: Int) {

                // Both flags are cleared at once on the callback thread, before the posted block
                // runs. Only a connected status sets them back, so for status 1 the address ends
                // up false.
                map[mac]=false
                PlBleService.mConnected=false

                handler.post{
                    when(status){
                        //已连接
                        2->{
                            // Example: connect is started, then disconnect is called while
                            // connecting. When the service later reports 2, the flag is true, so
                            // no event is posted and the device is disconnected again.
                            if(!isActiveDisconnect){
                                PlBleService.mConnected=true
                                map[mac]=true
                                BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_CONNECTED))
                                BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_READY))
                            }else{
                                disconnect(mac)
                            }
                        }
                        0->{
                            if(!isActiveDisconnect){
                                BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_CONNECTING))
                            }else{
                                disconnect(mac)
                            }
                        }
                        // Statuses 1 and 5 both post DISCONNECTED whatever the flag is. Any other
                        // value posts nothing but is still logged.
                        1->{
                            BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_DISCONNECTED))
                        }
                        5->{
                            BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_DISCONNECTED))
                        }

                    }
                    LogUtils.i("CalvadexBLEProxy","------------111111111---------- $mac     $status  ${Thread.currentThread()}")
                }

            }

            //总线数据通知，data为总线解析后数据
            override fun onDataReceived(cmd: Int, data: String?) {
                // A null payload becomes an empty string before it is wrapped with cmd and posted
                // under event id 36.
                handler.post{
                    BusUtils.post(CommonEvent(36, MeterBleResponse(cmd,data?:"")))
                    LogUtils.i("CalvadexBLEProxy","------------222222222---------- $cmd     $data")
                }
            }

            //特征值读请求返回数据
            override fun onCharRead(status: Int, data: ByteArray?, uuid: UUID?) {
                // This callback and the ones below only log. Read results, found characteristics,
                // MTU changes, name changes and sent-data confirmations are not passed on.
                LogUtils.i("CalvadexBLEProxy","------------333333333---------- $status     ${HexString.valueOf(data)}   $uuid")
            }

            //是否找到对应特征值
            override fun onCharFound(
                writeList: ArrayList<UUID>?,
                notifyList: ArrayList<UUID>?,
                readList: ArrayList<UUID>?
            ) {
                LogUtils.i("CalvadexBLEProxy","------------444444444----------")
            }

            //MTU设置结果返回
            override fun onMtuChanged(mtuValue: Int) {
                LogUtils.i("CalvadexBLEProxy","------------555555555---------- $mtuValue     ")
            }

            override fun onDeviceNameChanged(status: Boolean) {
                LogUtils.i("CalvadexBLEProxy","------------666666666---------- $status     ")
            }

            //写数据返回
            override fun onDataSent(data: ByteArray?, uuid: UUID?) {
                LogUtils.i("CalvadexBLEProxy","------------777777777---------- ${HexString.valueOf(data)}     $uuid")
            }

        })
    }



    /**
     * Disconnection only clears the reference. The address map and the service's static flags keep
     * their last values.
     */
    private val serviceConnection=object :ServiceConnection{
        
        override fun onServiceDisconnected(name: ComponentName) {
            bleService = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast needs the binder to be PlBleService.LocalBinder, so the service must run in
            // this process. The status callback is registered again on each new binding.
            bleService = (service as PlBleService.LocalBinder).getService()
            registerBleCallBack()
            LogUtils.i("CalvadexBLEProxy","------------00000000----------")
        }

    }

    /**
     * Both methods are called on the main thread through the handler.
     */
    interface NewMeterUpgradeListener{
        fun onFinish(status: Int)
        fun onProgress(realSize: Int, precent: Int)
    }

    /**
     * Each call builds a new OTA helper and stores it in the service's static field, replacing any
     * earlier one.
     */
    private fun registerUpgradeCallBack(context: Context,listener: NewMeterUpgradeListener){
        PlBleService.mCalvadexCanOtaHelper= CalvadexCanOtaHelper(context,object : CalvadexCanOtaHelper.Callback {
            override fun cbSendCommand(byteArray: ByteArray?): Int {
                // Sends only when the service is bound and its static connected flag is set;
                // otherwise the helper gets Util.PL_BT_ERR. During fw_update_stage 2 the bytes go
                // to the control characteristic, and in every other stage to the firmware
                // characteristic.
                return if(bleService!=null&&PlBleService.mConnected){
                    //send_command
                    if (2 == CalvadexCanOtaHelper.fw_update_stage)
                        PlBleService.send_data_encry(byteArray,
                            PlBleService.UUID_CAN_CONTROL, false)
                    else
                        PlBleService.send_data_encry(byteArray,
                            PlBleService.UUID_CAN_FW, false)
                }else{
                    LogUtils.i("CalvadexBLEProxy","------------升级回调---------- cbSendCommand fail     ")
                    Util.PL_BT_ERR
                }
            }

            // Uses the same bound-and-connected check and the same stage-based routing as
            // cbSendCommand.
            override fun cbSendData(byteArray: ByteArray?): Int {
                return if (bleService!=null &&PlBleService.mConnected){
                    //send_data
                    if (2 == CalvadexCanOtaHelper.fw_update_stage)
                        PlBleService.send_data_encry(byteArray,
                            PlBleService.UUID_CAN_CONTROL, false)
                    else
                        PlBleService.send_data_encry(byteArray,
                            PlBleService.UUID_CAN_FW, false)
                }else{
                    LogUtils.i("CalvadexBLEProxy","------------升级回调---------- cbSendData fail     ")
                    Util.PL_BT_ERR
                }
            }

            // The listener is called on the main thread with the helper's two values unchanged.
            override fun onProgress(realSize: Int, precent: Int) {
                handler.post{
                    LogUtils.i("CalvadexBLEProxy","------------升级进度---------- $realSize      $precent     ")
                    listener.onProgress(realSize,precent)
                }
            }

            override fun onFinish(status: Int) {
                handler.post{
                    LogUtils.i("CalvadexBLEProxy","------------升级状态---------- $status     ")
                    listener.onFinish(status)
                }
            }
        })
    }


    /**
     * The helper is registered before the checks. With an empty path or an unbound service, the
     * static helper is still replaced, but nothing starts and the listener is never called.
     */
    fun startUpgrade(context: Context, path: String?, listener: NewMeterUpgradeListener) {

        LogUtils.i("CalvadexBLEProxy","------------启动升级---------- ${path?:""}     ")
        registerUpgradeCallBack(context,listener)


        if (TextUtils.isEmpty(path)
            || bleService == null
            || PlBleService.mCalvadexCanOtaHelper == null)
            return

        // 升级中，需要停止定时器轮询指令
        bleService?.remove_runnable_set_controller()
        bleService?.remove_runnable_common_info()

        // path is known to be non-empty here, so the template passes it as it stands.
        PlBleService.mCalvadexCanOtaHelper.setPatchFilePath("${path}")
        PlBleService.mCalvadexCanOtaHelper.start()
    }

    /**
     * Does nothing while unbound or before any helper exists. Otherwise it clears both polling
     * runnables, starts them again, and then stops the helper.
     */
    fun stopUpgrade() {
        if (bleService == null
            || PlBleService.mCalvadexCanOtaHelper == null){}
        else{

            bleService?.remove_runnable_set_controller()
            bleService?.remove_runnable_common_info()

            // 重新启动轮询功能
            bleService?.start_runnable_set_controller()
            bleService?.start_runnable_common_info()

            PlBleService.mCalvadexCanOtaHelper.stop()
        }
    }


    /**
     * bleMtuSize 设备连接的MTU值
     * */
    fun connect(mac: String?,bleMtuSize:Int){

        if(mac==null|| TextUtils.isEmpty(mac)){
            Kit.showErrorToast(R.string.mac_null)
            return
        }

        // Cleared before scanning so that status callbacks from this attempt are reported rather
        // than turned into disconnects.
        isActiveDisconnect=false
        LogUtils.i("CalvadexBLEProxy","------------走了连接---------- $mac")

        // With Bluetooth off, the method shows a toast, posts DISCONNECTED and does not scan.
        if(ScanUtils.isEnable()){

            BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_CONNECTING))

            // This is the first of two scan stages, with a 30000 ms timeout. If it times out with
            // no match, onDeviceNotFound posts DEVICE_NO_FOUND. The service scan started below has
            // no timeout set here.
            ScanUtils.startLeScan(object : ScanCallback(arrayOf(""), 30000L) {
                override fun onDeviceFound(device: BluetoothDevice, rssi: Int) {
                    LogUtils.i("CalvadexBLEProxy","------------走了扫描  外层---------- ${device.address}")
                    // Only an exact address match ends the platform scan. Every other device that
                    // is found is only logged.
                    if(mac==device.address){
                        ScanUtils.stopLeScan(this)
                        bleService?.scanDevices(true)
                        // A new service scan callback is registered on each outer match. Its own
                        // address check stops the service scan before connecting.
                        bleService?.registerBleScanCallback(object:PlBleScanCallback{
                            override fun onDeviceFound(device: BluetoothDevice, scanRecord: ByteArray?, rssi: Int) {
                                LogUtils.i("CalvadexBLEProxy","------------走了扫描  内层---------- ${device.address}")
                                if(mac==device.address){
                                    bleService?.scanDevices(false)
                                    try {
                                        val connectDevice = bleService?.getDevice(mac)
                                        if(connectDevice!=null){
                                            // The result of the connection arrives later through
                                            // onDeviceStatusChanged, not from this call.
                                            bleService?.connect(connectDevice,bleMtuSize,write,notify,read)
                                        }else{
                                            BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_DEVICE_NO_FOUND))
                                        }
                                    } catch (e: Exception) {
                                        // Any exception from getDevice or connect is reported as
                                        // DISCONNECTED for this address.
                                        BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_DISCONNECTED))
                                    }
                                }
                            }
                        })
                    }
                }

                override fun onDeviceNotFound() {
                    BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_DEVICE_NO_FOUND))
                }

            })
        }else{
            Kit.showErrorToast(R.string.bluetooth_un_enable)
            BusUtils.post(DeviceEvent(mac, DeviceEvent.STATUS_DISCONNECTED))
        }

    }


    fun sendCmd(cmd:Int,param:Int){
        // cmd and param are passed on raw, and the third argument is always null.
        bleService?.process_can_cmd(cmd,param,null)
        LogUtils.i("CalvadexBLEProxy","------------88888888  发送指令  ---------- $cmd     $param")
    }

    fun sendUartCmd(cmd:Int,param:Int){
        bleService?.process_uart_cmd(cmd,param)
        LogUtils.i("CalvadexBLEProxy","------------88888888  发送指令  ---------- $cmd     $param")
    }

    fun addGear(){
        // Sends the next table entry, PAS_NUM_CUR[level+1], without changing local_pas_level.
        // Example: with a table of size 6, level 4 sends PAS_NUM_CUR[5], and level 5 sends
        // nothing.
        if(PlBleService.PAS_NUM_CUR!=null&& PlBleService.local_pas_level< PlBleService.PAS_NUM_CUR.size-1){
            sendCmd(137, PlBleService.PAS_NUM_CUR[PlBleService.local_pas_level+1])
        }
    }

    fun addGearUart(){
        // Levels 13 and 15 wrap to 0 and 14 does nothing. Below pas_max_level the level goes up
        // one and is sent. At or above the maximum, the maximum is sent and the level is left as
        // it is. Example: max 5 and level 3 store and send 4.
        if(PlBleService.local_pas_level==13||PlBleService.local_pas_level==15){
            PlBleService.local_pas_level=0
            sendUartCmd(137,PlBleService.local_pas_level)
        }else if(PlBleService.local_pas_level==14){
            return
        }else{
            if(PlBleService.local_pas_level<PlBleService.pas_max_level){
                sendUartCmd(137,++PlBleService.local_pas_level)
            }else{
                sendUartCmd(137, PlBleService.pas_max_level)
            }
        }
    }

    /**
     * Sends the entry one below the current level without storing it. Level 0 sends
     * PAS_NUM_CUR[0], and levels 1 and 2 both send PAS_NUM_CUR[1]. Example: level 3 sends
     * PAS_NUM_CUR[2].
     */
    fun subGear(){
        if(PlBleService.PAS_NUM_CUR!=null&& PlBleService.local_pas_level>=0
            && PlBleService.local_pas_level<PlBleService.PAS_NUM_CUR.size+1){
            val pas_level = if (PlBleService.local_pas_level == 0) {
                PlBleService.PAS_NUM_CUR[0]
            } else {
                if(PlBleService.local_pas_level-1>0){
                    PlBleService.PAS_NUM_CUR[PlBleService.local_pas_level-1]
                }else{
                    PlBleService.PAS_NUM_CUR[1]
                }
            }
            sendCmd(137,pas_level )
        }
    }

    fun subGearUart(){
        // Level 14 jumps to pas_max_level, 0 jumps to 13, and 13 or 15 do nothing. Other positive
        // levels go down one and are sent. A negative level falls through to the last branch and
        // is sent unchanged.
        if(PlBleService.local_pas_level==14){
            PlBleService.local_pas_level=PlBleService.pas_max_level
            sendUartCmd(137, PlBleService.local_pas_level)
        }
        else if(PlBleService.local_pas_level>0&&PlBleService.local_pas_level!=13&&PlBleService.local_pas_level!=15){
            sendUartCmd(137,--PlBleService.local_pas_level)
        }else if(PlBleService.local_pas_level==0){
            PlBleService.local_pas_level=13
            sendUartCmd(137,PlBleService.local_pas_level)
        }else if(PlBleService.local_pas_level==15||PlBleService.local_pas_level==13){
            return
        }else{
            sendUartCmd(137,PlBleService.local_pas_level)
        }
    }

    fun getBaseInfo(){
        bleService?.get_base_info()
    }

    /**
     * Type 0 sends 175 with local_pas_num. Type 1 sends 174 with bit 0x10 set, so 3 becomes 0x13.
     * Any other type sends nothing.
     */
    fun setSportMode(type:Int){
        when(type){
            0->{
                sendCmd(175, PlBleService.local_pas_num)
            }
            1->{
                sendCmd(174, PlBleService.local_pas_num or 0x10)
            }
        }
    }

    /**
     * Only types 17 and 18 are passed on; any other value is ignored.
     */
    fun getCanParamInfo(type:Int){
        when(type){
            17->{
                bleService?.get_can_param_info(type)
            }

            18->{
                bleService?.get_can_param_info(type)
            }
        }
    }

    fun getBatteryInfo(){
        bleService?.get_battery_info()
    }

    fun getNextDeviceVersion(){
        bleService?.get_next_device_ver()
    }

    /**
     * Only types 1 to 4 are passed on; any other value is ignored.
     */
    fun getCanNodeInfo(type: Int){
        when(type){
            1->{
                bleService?.get_can_node_info(type)
            }

            2->{
                bleService?.get_can_node_info(type)
            }

            3->{
                bleService?.get_can_node_info(type)
            }

            4->{
                bleService?.get_can_node_info(type)
            }

        }

    }

    /**
     * One shared list. Each getCanInfo call clears and refills it, so a list returned earlier
     * changes too.
     */
    private val canInfoList = ArrayList<BleCanInfo>()

    /**
     * Copies the service entries into BleCanInfo objects and replaces null strings with empty
     * ones. If the service or its data is missing, the list comes back empty.
     */
    fun getCanInfo(): ArrayList<BleCanInfo> {
        canInfoList.clear()
        val canInfo = bleService?.can_info
        if(canInfo!=null){
            canInfo.forEach{

                val dest=BleCanInfo()
                dest.cmdId = it.cmd_id
                dest.cmdIdTemp = it.cmd_id_temp
                dest.strInfo = it.str_info?:""
                dest.strValue = it.str_value?:""
                dest.deviceVer = it.device_ver?:""
                canInfoList.add(dest)
            }
        }

       
        return canInfoList
    }


    private val uartInfoList = ArrayList<BleUartInfo>()

    /**
     * Follows the same rules as getCanInfo, with its own shared list, copying only the id, info
     * and value.
     */
    fun getUartInfo(): ArrayList<BleUartInfo> {
        uartInfoList.clear()
        val info = bleService?.uart_info
        if(info!=null){
            info.forEach{
                val dest= BleUartInfo()
                dest.cmdId = it.cmd_id
                dest.strInfo = it.str_info?:""
                dest.strValue = it.str_value?:""
                uartInfoList.add(dest)
            }
        }

        return uartInfoList
    }


    /**
     * Returns false while unbound. Otherwise it returns true only for the exact string "0".
     */
    fun isParam1ReadDone(value: String):Boolean{
        if(bleService==null) return false
        return value=="0"
    }

    /**
     * Type 1 selects current_limit and any other type selects speed_limit. If the service,
     * canParam1 or the array is missing, a new 9-byte zero array is returned and not stored.
     */
    fun getCanParam1DataSource(type:Int): ByteArray {
        if(type==1){
            val current_limit = bleService?.canParam1?.current_limit
            return if(current_limit==null){
                ByteArray(9)
            }else current_limit
        }else{
            val speed_limit = bleService?.canParam1?.speed_limit

            return if(speed_limit==null){
                ByteArray(9)
            }else speed_limit
        }
    }

    /**
     * Uses the same type rule as getCanParam1DataSource: it stores the array and then calls
     * set_param. While unbound, both steps are skipped.
     */
    fun refreshData(data:ByteArray,type: Int){
        if(type==1){
            bleService?.canParam1?.current_limit=data
        }else{
            bleService?.canParam1?.speed_limit=data
        }

        bleService?.canParam1?.set_param()
    }

    fun sendCanNaviData(data: ReportingNavData) {

       data.status
    }
}
