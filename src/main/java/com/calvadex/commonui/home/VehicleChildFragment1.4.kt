package com.calvadex.commonui.home

import android.text.TextUtils
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.RemindBean
import com.calvadex.commonui.network.bean.RemindJsonDataBean
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.AuxiliaryLocationUtils
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.RealTimeProcess
import com.calvadex.commonutils.utils.SpUtils
import com.google.gson.Gson

class VehicleChildFragment1 : BaseFragment(), RealTimeProcess.RealtimeProcessListener {

    /**
     * Null deviceBean makes every per-device SpUtils key fall back to an empty mac prefix, for
     * example "_ride_status".
     */
    internal var deviceBean: DeviceBean? = null

    // 里程单位
    private var isKmh = false

    internal var currentRideGear = 0

    private var curentAntiTheftMode = false
    /**
     * This list is filled by the firmware-list observer and then updated in place by the version
     * observer. A version result is only matched against the entries present when it arrives.
     */
    private var versionInfoList = ArrayList<VersionInfoBean>()

    private val menuKey = ArrayList<String>()

    /**
     * All observers use this fragment as lifecycle owner, so results are delivered only while it
     * is active. Error-only observers just show a toast.
     */
    override fun initSubscribe() {
        deviceViewModel.saveTargetDataResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })
        deviceViewModel.reportTargetDataResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })
        deviceViewModel.addRemindResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })
        deviceViewModel.getRemindListResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                it.success?.let { remindData ->
                    val remindList = ArrayList<RemindBean>()
                    for (remind in remindData) {
                        if (!TextUtils.isEmpty(remind.jsonData)) {
                            remind.jsonDataBean = (Gson().fromJson(remind.jsonData, RemindJsonDataBean::class.java))
                        }
                        // Type "2" reminders still get jsonDataBean parsed but are not shown. An
                        // empty result clears the adapter.
                        if (remind.type != "2") {
                            remindList.add(remind)
                        }
                    }

                    remindAdapter.setList(remindList)
                }
            }
        })
        deviceViewModel.deleteRemindResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })
        deviceViewModel.userRankingResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                it.success?.let { rankingBean ->
                    val haveKmMile: Boolean =
                        SpUtils.getBooleanNotSp("${deviceBean?.mac ?: ""}_is_it_mile")
                    // This reads back the flag the ride-data observer stores as the inverse of
                    // isKmh. Before that flag is written, the result depends on SpUtils' default.
                    if (haveKmMile) {
                        // In miles mode the step value is converted, and a missing value falls
                        // back to "0.00". The kilometre branch falls back to "0".
                        requireView().findViewById<TextView>(R.id.todays_mileage_tv)?.let { mTV ->
                            mTV.text =
                                PublicUtils.kilometerToMile(
                                    rankingBean.ranking?.steps
                                        ?: "0.00"
                                )
                        }
                        requireView().findViewById<TextView>(R.id.todays_mileage_unit)
                            ?.let { mTV -> mTV.text = getString(R.string.mi) }
                    } else {
                        requireView().findViewById<TextView>(R.id.todays_mileage_tv)
                            ?.let { mTV -> mTV.text = rankingBean.ranking?.steps ?: "0" }
                        requireView().findViewById<TextView>(R.id.todays_mileage_unit)
                            ?.let { mTV -> mTV.text = getString(R.string.km) }
                    }
                    // The rank is shown with an "N" prefix, for example "12" shows "N12" and empty
                    // shows "N0".
                    requireView().findViewById<TextView>(R.id.todays_mileage_ranking_tv).text =
                        "N" + if (!TextUtils.isEmpty(rankingBean.rankingNumber)) rankingBean.rankingNumber else "0"
                    // proportion must be an integer string, for example "35" gives progress 35.
                    // Empty or null gives 0.
                    requireView().findViewById<ProgressBar>(R.id.ranking_progress).progress =
                        if (!TextUtils.isEmpty(rankingBean.proportion)) rankingBean.proportion!!.toInt() else 0
                }
            }
        })

        deviceViewModel.reminderSwitchResult.observe(
            this,
            Observer { result ->
                result?.error?.let { error -> Kit.showErrorToast(error) }
            }
        )

        deviceViewModel.startRideResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                it.success?.let { lastRideBean ->
                    SpUtils.putNotSp("${deviceBean?.mac ?: ""}_ride_status", "1")
                    handlerLastRideData(lastRideBean)
                    showGoDialog()
                    rideStatusReport(1)
                    AuxiliaryLocationUtils.setAuxiliaryLocation(true)
                    BusUtils.post(CommonEvent(54, null))
                }
            }
        })

        deviceViewModel.getRideDataResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                it.success?.let { rideBean ->
                    // 设置留骑设置
                    rideBean.lockSet?.let { lockBean ->
                        if (!TextUtils.isEmpty(lockBean.sysRestRemind)) {
                            SpUtils.putNotSp(
                                "${deviceBean?.mac ?: ""}_rest_reminder",
                                lockBean.sysRestRemind.toString()
                            )
                        }
                        // 设置电围栏设置
                        if (!TextUtils.isEmpty(lockBean.warnArea)) {
                            SpUtils.putNotSp(
                                "${deviceBean?.mac ?: ""}_is_open_fence_alarm",
                                lockBean.warnArea.toString()
                            )
                        }
                        //单位
                        isKmh = if (!TextUtils.isEmpty(lockBean.unitSwitch)) {
                            lockBean.unitSwitch == "0"
                        } else {
                            true
                        }
                        SpUtils.putNotSp("${deviceBean?.mac ?: ""}_is_it_mile", !isKmh)
                        BusUtils.post(CommonEvent(43, isKmh))

                        // The server's anti-theft state is applied only when typeIsConnect returns
                        // false. Otherwise curentAntiTheftMode keeps its current value. antiTheft
                        // "1" means on, and anything else or empty means off.
                        if (!DeviceManager.typeIsConnect(deviceBean)) {
                            // 防盗模式
                            curentAntiTheftMode = if (!TextUtils.isEmpty(lockBean.antiTheft)) {
                                lockBean.antiTheft == "1"
                            } else {
                                false
                            }
                            showAntiTheftStatus(curentAntiTheftMode)
                        }

                        // gear must be a decimal integer string, for example "3" gives 3. Empty or
                        // null gives 0.
                        currentRideGear = if (!TextUtils.isEmpty(lockBean.gear)) {
                            lockBean.gear!!.toInt()
                        } else {
                            0
                        }
                    }
                    rideBean.record?.let { lastRideBean ->
                        handlerLastRideData(lastRideBean)
                    }
                    // The keys are rebuilt from scratch on every result. A null functionKey
                    // becomes "" so positions stay aligned with funList. showMenuKey runs only
                    // after the full rebuild.
                    menuKey.clear()
                    for (menu in rideBean.funList) {
                        menuKey.add(menu.functionKey ?: "")
                    }
                    showMenuKey()
                    broadcastRideData()
                }
            }
        })
        deviceViewModel.alarmBellResult.observe(this, Observer { result ->
            result?.error?.let { error -> Kit.showErrorToast(error) }
        })

        scooterViewModel.getScooterFirmwareResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                it.success?.let { fwList ->
                    versionInfoList.clear()
                    for (firmware in fwList) {
                        when (firmware.type) {
                            0 -> {
                                // The IoT config entry always uses the fixed table 16, not
                                // firmware.table, unlike the other four types. Firmware types
                                // other than 0, 3, 4, 5 and 6 are skipped.
                                versionInfoList.add(
                                    VersionInfoBean(
                                        16,
                                        firmware.typeName,
                                        firmware.bfIotConfigInfo?.sn ?: "",
                                        firmware.bfIotConfigInfo?.hardVersion ?: "",
                                        firmware.bfIotConfigInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                            3 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        firmware.table,
                                        firmware.typeName,
                                        firmware.bfControllerInfo?.sn ?: "",
                                        firmware.bfControllerInfo?.hardVersion ?: "",
                                        firmware.bfControllerInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                            4 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        firmware.table,
                                        firmware.typeName,
                                        firmware.bfBatteryInfo?.sn ?: "",
                                        firmware.bfBatteryInfo?.hardVersion ?: "",
                                        firmware.bfBatteryInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                            5 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        firmware.table,
                                        firmware.typeName,
                                        firmware.bfMeterInfo?.sn ?: "",
                                        firmware.bfMeterInfo?.hardVersion ?: "",
                                        firmware.bfMeterInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                            6 -> {
                                versionInfoList.add(
                                    VersionInfoBean(
                                        firmware.table,
                                        firmware.typeName,
                                        firmware.bfSensorInfo?.sn ?: "",
                                        firmware.bfSensorInfo?.hardVersion ?: "",
                                        firmware.bfSensorInfo?.softVersion ?: "",
                                        null
                                    )
                                )
                            }
                        }
                    }
                    // The version query runs only when at least one entry was built and
                    // DeviceManager has a session for this mac. Otherwise nothing is queried.
                    if (versionInfoList.isNotEmpty()) {
                        DeviceManager.getSession(deviceBean?.mac ?: "")?.let { session ->
                            scooterViewModel.getFirmwareVersion(
                                session,
                                deviceViewModel,
                                deviceBean?.type ?: "",
                                deviceBean,
                                versionInfoList
                            )
                        }
                    }
                }
            }
        })

        scooterViewModel.getScooterFirmwareVersionResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                it.success?.let { fwList ->
                    if (!fwList.isNullOrEmpty()) {
                        for (fwVersion in fwList) {
                            for (versionInfo in versionInfoList) {
                                // Results pair with entries by table only. Every entry with the
                                // same table gets the same bean, and results with no matching
                                // entry are dropped. IoT entries were given table 16, so their
                                // result must carry 16 to match.
                                if (versionInfo.table == fwVersion.table) {
                                    versionInfo.deviceFirmwareVersionBean = fwVersion
                                }
                            }
                        }
                        // If no entry has a non-empty newVersionName,
                        // checkDeleteRemindFirmwareUpgradeHint runs. A null or empty result list
                        // skips this check.
                        var isEmpty = true
                        for (versionInfo in versionInfoList) {
                            if (!TextUtils.isEmpty(versionInfo.deviceFirmwareVersionBean?.newVersionName ?: "")) {
                                isEmpty = false
                                break
                            }
                        }

                        if (isEmpty) {
                            checkDeleteRemindFirmwareUpgradeHint()
                        }
                    }
                }
            }
        })
        deviceViewModel.deleteRideRecordResult.observe(this, Observer {
            if (it != null) {
                it.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                it.success?.let { rideId ->
                    SpUtils.putNotSp("${deviceBean?.mac ?: ""}_ride_status", "7")
                    rideStatusReport(0)

                    deviceBean?.let { it1 ->
                        endRide(
                            it1,
                            -1,
                            false
                        )
                    }

                    // The screen-on state goes back to the global "always_on_flag" setting, which
                    // is not keyed by mac.
                    setScreenOn(SpUtils.getBooleanNotSp("always_on_flag"))
                }
            }
        })

    }

}
