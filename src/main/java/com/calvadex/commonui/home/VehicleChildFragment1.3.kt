package com.calvadex.commonui.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.HintDialog
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.dialog.SelectTypeWindow
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.OpenLocationUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.commonutils.utils.scan.ScanUtils
import com.soltavex.support.ble.utils.BufferBuilder2

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {

    /**
     * While null, every action below does nothing because each one branches on its typeKey.
     */
    internal var deviceBean:DeviceBean? = null
    private var currentSportModel = 0
    private var isReportTargetKilometer = false
    private var isReportTargetTime = false
    private var totalGear = 0
    private var currentRideSpeed:String = "0"
    /**
     * Tracks the last anti-theft mode set from this screen; the connected lock toggle flips it
     * after sending.
     */
    private var curentAntiTheftMode = false
    private var currentGpsNumber:String = "0"
    private var currentSignalNumber:String = "0"
    private var isShowUpgradeDialog = false

    /**
     * 挡位切换 加
     */
    internal fun addGear(currentGear:Int){
        when(deviceBean?.typeKey){
            "SoofunEBike_Ble_V1" -> {
                // 255 is handled on its own: the gear is set to 0 instead of being incremented.
                if(currentGear == 255){
                    setScooterConfig(0,0,0)
                } else if(currentGear < totalGear){
                    setScooterConfig(0,currentGear + 1,0)
                }
            }
            "SoofunEBike_Circle_Ble_V1" -> {
                if(currentGear == 255){
                    setScooterConfig(0,0,0)
                } else if(currentGear < totalGear){
                    setScooterConfig(0,currentGear + 1,0)
                }
            }
            "SoofunEBike_V1" -> {
                if(currentGear == 255){
                    setScooterConfig(0,0,0)
                } else if(currentGear < totalGear){
                    setScooterConfig(0,currentGear + 1,0)
                }
            }
            "SoofunBleBike_V1" ->{
                // These types step the gear through the proxy without the 255 or totalGear checks.
                CalvadexBLEProxy.addGear()
            }
            "SoofunBleBike_UART_V1" ->{
                CalvadexBLEProxy.addGearUart()
            }
        }
    }

    /**
     * 挡位切换 减
     */
    internal fun subGear(currentGear:Int){
        when(deviceBean?.typeKey){
            "SoofunEBike_Ble_V1" ->{
                // 0 is the floor and 0xFF is never decremented, so neither sends a command.
                if(currentGear > 0 && currentGear != 0xFF) {
                    setScooterConfig(0,currentGear - 1,0)
                }
            }
            "SoofunEBike_Circle_Ble_V1" ->{
                if(currentGear > 0 && currentGear != 0xFF) {
                    setScooterConfig(0,currentGear - 1,0)
                }
            }
            "SoofunEBike_V1" ->{
                if(currentGear > 0 && currentGear != 0xFF) {
                    setScooterConfig(0,currentGear - 1,0)
                }
            }
            "SoofunBleBike_V1" ->{
                CalvadexBLEProxy.subGear()
            }
            "SoofunBleBike_UART_V1" ->{
                CalvadexBLEProxy.subGearUart()
            }
        }
    }

    /**
     * 运动模式选择
     */
    private fun setSportModel(){
        val sportModelList = mutableListOf<String>()
        when(deviceBean?.typeKey){
            "SoofunEBike_Ble_V1" -> {
                sportModelList.add(getString(R.string.eco))
                sportModelList.add(getString(R.string.sport))
                sportModelList.add(getString(R.string.normal))
                SelectTypeWindow(activity,requireView().findViewById(R.id.model_layout),sportModelList,
                    "",getString(R.string.select_mode), object : SelectTypeWindow.SelectTypeWindowCall{
                        override fun typeCall(type: String, value: Int) {
                            // value is the index of the picked entry: eco 0, sport 1, normal 2.
                            setScooterConfig(0,0,value)
                        }
                    },true,currentSportModel)
            }
            "SoofunEBike_Circle_Ble_V1" -> {
                sportModelList.add(getString(R.string.eco))
                sportModelList.add(getString(R.string.sport))
                sportModelList.add(getString(R.string.normal))
                SelectTypeWindow(activity,requireView().findViewById(R.id.model_layout),sportModelList,
                    "",getString(R.string.select_mode), object : SelectTypeWindow.SelectTypeWindowCall{
                        override fun typeCall(type: String, value: Int) {
                            setScooterConfig(0,0,value)
                        }
                    },true,currentSportModel)
            }
            "SoofunEBike_V1" -> {
                sportModelList.add(getString(R.string.eco))
                sportModelList.add(getString(R.string.sport))
                sportModelList.add(getString(R.string.normal))
                SelectTypeWindow(activity,requireView().findViewById(R.id.model_layout),sportModelList,
                    "",getString(R.string.select_mode), object : SelectTypeWindow.SelectTypeWindowCall{
                        override fun typeCall(type: String, value: Int) {
                            setScooterConfig(0,0,value)
                        }
                    },true,currentSportModel)
            }
            "SoofunBleBike_V1" ->{
                // This type offers only eco and sport, so value is 0 or 1. Types without a branch
                // get no window.
                sportModelList.add(getString(R.string.eco))
                sportModelList.add(getString(R.string.sport))
                SelectTypeWindow(activity,requireView().findViewById(R.id.model_layout),sportModelList,
                    "",getString(R.string.select_mode), object : SelectTypeWindow.SelectTypeWindowCall{
                        override fun typeCall(type: String, value: Int) {
                            CalvadexBLEProxy.setDrivingMode(value)
                        }
                    },true,currentSportModel)
            }
        }
    }

    /**
     * 电子锁蓝牙开关锁
     */
    private fun switchLock(){
        // Each action stops silently here unless location is enabled.
        if (!OpenLocationUtils.isOpenLocation(requireContext())) return
        deviceBean?.apply {
            when(typeKey){
                "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                    // A ride status of "1" stored under "<mac>_ride_status" (empty mac if null) or
                    // any positive current speed blocks the toggle and only shows a hint.
                    val speedStatus = SpUtils.getStringNotSp(String.format("%s_ride_status",mac?:""))=="1"
                    if (speedStatus || PublicUtils.toDouble(currentRideSpeed) > 0){
                        HintDialog (context).apply{
                            setContent(getString(R.string.unlockable_hint))
                            show()
                        }
                    }else{
                        // 发指令给主控设置防盗模式。
                        if(DeviceManager.isConnect(mac)) {
                            val session = DeviceManager.getSession(mac) ?: return
                            // Both writes send the inverse of the current mode (1 to enable, 0 to
                            // disable), so they must run before the flag is flipped below.
                            scooterViewModel.writeDataToMeter(session, 16, 89,
                                BufferBuilder2().putU8(if (!curentAntiTheftMode) 1 else 0).buffer()
                                )
                            // 发指令给主控设置电话告警开关。
                            scooterViewModel.writeDataToMeter(session, 16, 58,
                                BufferBuilder2().putU8(if (!curentAntiTheftMode) 1 else 0).buffer()
                                )
                            // Flipped only after the commands are sent; the sync map below then
                            // reports the new state, e.g. off→on sends antiTheft "1" and warnMove
                            // "1".
                            curentAntiTheftMode = !curentAntiTheftMode
                            val map = HashMap<String, String>()
                            map["imei"] = imei ?: ""
                            map["antiTheft"] = if (curentAntiTheftMode) "1" else "0"
                            map["warnMove"] = if (curentAntiTheftMode) "1" else "0"
                            // warnAllSwitch is reported only when enabling; disabling leaves it
                            // untouched.
                            if (curentAntiTheftMode) {
                                map["warnAllSwitch"] = "1"
                            }
                            deviceViewModel.synchronousData(map)
                        } else{
                            // Offline path: the local flag is not flipped here. When currently
                            // off, warnAllSwitch is synced as "1" before the network request.
                            if (!curentAntiTheftMode) {
                                val map = HashMap<String, String>()
                                map["imei"] = imei ?: ""
                                map["warnAllSwitch"] = "1"
                                deviceViewModel.synchronousData(map)
                            }
                            // "2" is sent while the mode is on and "1" while it is off.
                            deviceViewModel.networkAntiTheftSwitch(imei ?: "",if (curentAntiTheftMode) "2" else "1")
                        }
                    }
                }
                "Cable_Lock_Ble_V1" -> {
                    if(DeviceManager.isConnect(mac)){
                        cableLockViewModel.unlock(requireContext(),deviceViewModel,this)
                    }
                }
            }
        }

    }

    /**
     * 电机蓝牙开关锁
     */
    private fun switchMachine(){
        if (!OpenLocationUtils.isOpenLocation(requireContext())) return
        deviceBean?.apply {
            when(typeKey){
                "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                    val lockStatus = SpUtils.getIntNotSp(String.format("%s_lock_status",deviceBean?.mac ?: ""))
                    // A stored "<mac>_lock_status" of 1 leads to a lock (type 2); any other value
                    // leads to an unlock (type 1).
                    if(lockStatus ==1){
                        if(DeviceManager.isConnect(mac)) {
                            // While connected only the live speed is checked; the stored ride
                            // status is consulted only on the disconnected path below.
                            if(PublicUtils.toDouble(currentRideSpeed) > 0){
                                HintDialog(context).apply{
                                    setContent(getString(R.string.network_shutdown_prompt))
                                    show()
                                }
                                return
                            }
                            connectUnlock(2,this,true)
                        } else {
                            val speedStatus = SpUtils.getStringNotSp(String.format("%s_ride_status",mac?:""))=="1"
                            if (speedStatus || PublicUtils.toDouble(currentRideSpeed) > 0) {
                                HintDialog(context).apply {
                                    setContent(getString(R.string.network_shutdown_prompt))
                                    show()
                                }
                                return
                            } else{
                                connectUnlock(2,this,true)
                            }
                        }
                    }else{
                        if(DeviceManager.isConnect(mac)) {
                            connectUnlock(1,this,true)
                        }else{
                            // Unlocking without a Bluetooth connection needs the user's
                            // confirmation first; cancelling does nothing.
                            PromptDialog(requireContext()).apply {
                                setTitle(getString(R.string.hint))
                                setContent(getString(R.string.network_boot_prompt))
                                isShowCancel(true)
                                setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                                    override fun onConfirm() {
                                        connectUnlock(1,deviceBean!!,true)
                                    }

                                    override fun onCancel() {

                                    }
                                })
                                show()
                            }
                        }
                    }
                }
                "SoofunBleBike_V1" -> {
                }
            }

        }

    }

    /**
     * 蓝牙或网络操作:
     * type:1 开机（解锁）
     * type:2 关机（上锁）
     */
    private fun connectUnlock(type:Int,deviceBean: DeviceBean,isShow:Boolean){
        // The flag is stored before the type check, so it is written even for types that send
        // nothing.
        SpUtils.putSp("is_unlock",isShow)
        when(deviceBean.typeKey){
            "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                // Any type other than 1 is treated as a lock.
                if(type ==1){ // 开机（解锁）
                    scooterViewModel.networkAndBleUnlock(requireContext(),deviceViewModel,deviceBean)
                }else{ // 关机（上锁）
                    scooterViewModel.networkAndBleLock(requireContext(),deviceViewModel,deviceBean)
                }
            }
        }
    }

    /**
     * 上报里程、时间数据
     */
    private fun rideStatusReport(status:Int){
        // Both target flags are cleared on every call, even when nothing is written because the
        // device is not connected.
        isReportTargetKilometer = false
        isReportTargetTime = false
        deviceBean?.run {
            when(typeKey){
                "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                    if(DeviceManager.isConnect(mac)){
                        val session = DeviceManager.getSession(mac) ?: return
                        scooterViewModel.writeDataToMeter(session,16,128,
                             BufferBuilder2().putU8(status).buffer()
                            )
                    }
                }
                "SoofunBleBike_V1"->{
                }
            }
        }
    }

    /**
     * ====================================    手机蓝牙操作    ====================================
     */
    private fun bleConnectOrDisconnectEvents(){
        if (!OpenLocationUtils.isOpenLocation(requireContext())) return
        // With Bluetooth off this call only asks to enable it; the user must trigger the action
        // again to connect.
        if (!ScanUtils.isEnable()) { // 蓝牙未打开
            ScanUtils.enableBluetooth()
        } else{//蓝牙已经打开
            deviceBean?.run {
                // Set before the type check, so it is stored even for unmatched types.
                SpUtils.putSp("is_unlock",true)
                when(typeKey){
                    "SoofunEBike_Ble_V1","SoofunEBike_Circle_Ble_V1","SoofunEBike_V1"->{
                        // Each branch toggles: it connects when disconnected and disconnects when
                        // connected.
                        if(!DeviceManager.isConnect(mac)) {
                            // Set only on a connect attempt, never on a disconnect.
                            isShowUpgradeDialog = true
                            BLEConnectDialog.show(context, getString(R.string.connecting))
                            DeviceManager.connect(mac,password,typeKey?:"")
                        } else{
                            DeviceManager.disconnect(mac)
                        }
                    }
                    "SoofunBleBike_V1" -> {
                        if(!CalvadexBLEProxy.isConnect(mac)){
                            isShowUpgradeDialog = true
                            BLEConnectDialog.show(context, getString(R.string.connecting))
                            CalvadexBLEProxy.connect(mac,200)
                        }else{
                            CalvadexBLEProxy.disconnect(mac)
                        }
                    }
                    "SoofunBleBike_UART_V1" ->{
                        if(!CalvadexBLEProxy.isConnect(mac)){
                            isShowUpgradeDialog = true
                            BLEConnectDialog.show(context, getString(R.string.connecting))
                            CalvadexBLEProxy.connect(mac,23)
                        }else{
                            CalvadexBLEProxy.disconnect(mac)
                        }
                    }
                    "Cable_Lock_Ble_V1" ->{
                        if(!DeviceManager.isConnect(mac)) {
                            isShowUpgradeDialog = true
                            BLEConnectDialog.show(context, getString(R.string.connecting))
                            DeviceManager.connect(mac,password,typeKey?:"")
                        } else{
                            DeviceManager.disconnect(mac)
                        }
                    }
                }
            }
        }
    }

    private fun setGPSNum(){
        // toInt throws NumberFormatException if currentGpsNumber is not an integer string.
        val lev = currentGpsNumber.toInt()
        requireView().findViewById<ImageView>(R.id.gps_img)?.run {
            setImageResource(DeviceManager.getGpsNumImg(currentGpsNumber))
        }
        requireView().findViewById<TextView>(R.id.gps_tv)?.run {
            text = currentGpsNumber
        }
        requireView().findViewById<TextView>(R.id.gps_tv)?.run {
            // The count text is shown only above 2, e.g. "3" is visible and "2" is hidden.
            visibility = if (lev > 2) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setSignalNum(){
        // toInt throws NumberFormatException if currentSignalNumber is not an integer string.
        val lev = currentSignalNumber.toInt()
        requireView().findViewById<ImageView>(R.id.on_line_img)?.run {
            setImageResource(DeviceManager.getSignalNumImg(currentSignalNumber))
        }
        requireView().findViewById<TextView>(R.id.tv_on_line)?.run {
            text = currentSignalNumber
        }
        requireView().findViewById<TextView>(R.id.tv_on_line)?.run {
            // The count text is shown only at 4 or more.
            visibility = if (lev < 4) View.INVISIBLE else View.VISIBLE
        }
    }
}
