/*
 * Merges the server's latest firmware for each board of a device into the locally read firmware
 * list. onSuccessful checks the reply code and parses "data" once with Gson into a
 * BfUpgradeFirmwareBean. It then walks firmwareVersionList and infoList together by index. For
 * each entry it uses the entry's table number and the isNewMeter flag to pick one part of the
 * parsed bean, and hands that part with the entry to the repository's handlerFirmwareVersionData.
 * When the loop ends, the listener receives the same list object that was passed to the
 * constructor.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.BfUpgradeFirmwareBean
import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * 获取最新的固件列表
 * @param firmwareVersionList 本地的固件版本列表
 * @param infoList 与固件版本列表一一对应的版本信息列表
 * @param isNewMeter 是否为新仪表
 * @param listener 请求结果回馈的接口
 */
class NewestFirmware2Callback(
    private val repository: DeviceRepository,
    private val firmwareVersionList: ArrayList<DeviceFirmwareVersionBean>,
    private val infoList: ArrayList<*>,
    private val isNewMeter: Boolean,
    private val listener: OnResultListener<ArrayList<DeviceFirmwareVersionBean>>,
    context: Context
) : MyCallBack(context) {

    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i(
            "DeviceRepository",
            "获取示例厂商自己最新固件版本 $jsonObject"
        )
        try {
            val code = jsonObject.getInt("code")
            if (200 == code) {
                val data = jsonObject.getJSONObject("data")
                // The reply is parsed once, before the loop, so every entry reads from the same
                // bean. A part that is absent from the JSON stays null in the bean, and the branch
                // that would use it does nothing.
                val firmwareVersionBean = Gson().fromJson(
                    data.toString(),
                    BfUpgradeFirmwareBean::class.java
                )

                // The two lists are paired by index. infoList must hold at least as many items as
                // firmwareVersionList, or infoList[index] throws. If firmwareVersionList is empty,
                // the loop does nothing and the empty list is still reported through onSuccess.
                for (index in 0 until firmwareVersionList.size) {
                    val firmwareLocal = firmwareVersionList[index]
                    // Any element that is not a VersionInfoBean makes this cast throw
                    // ClassCastException. The JSONException catch below does not handle that, so
                    // the exception leaves onSuccessful.
                    val firmwareBle = infoList[index] as VersionInfoBean
                    // 新仪表与旧仪表使用不同的固件表编号
                    if (isNewMeter) {
                        // New-meter table numbers: 255 takes meter, 256 battery, 257 control and
                        // 258 sensing. An entry with any other table is left untouched. For
                        // example, an entry with table 256 is merged with the battery part, but
                        // only if the reply contains one.
                        when (firmwareLocal.table) {
                            255 -> {
                                // run makes firmwareBle the receiver, so softwareVersion in the
                                // call below is resolved against firmwareBle before any outer
                                // scope.
                                firmwareBle.run {
                                    // Inside this lambda, the name data refers to the selected
                                    // part of the bean and shadows the outer "data" JSONObject.
                                    firmwareVersionBean.meter?.let { data ->

                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }
                            256 -> {
                                firmwareBle.run {
                                    firmwareVersionBean.battery?.let { data ->

                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }
                            257 -> {
                                firmwareBle.run {
                                    firmwareVersionBean.control?.let { data ->

                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }
                            258 -> {
                                firmwareBle.run {
                                    firmwareVersionBean.sensing?.let { data ->

                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }

                        }
                    } else {
                        // Old-meter table numbers are different: 16 takes iot, 167 sensing, 163
                        // control, 164 battery and 165 meter. The new-meter side has no branch for
                        // iot. So the battery part goes to table 164 here, but to table 256 when
                        // isNewMeter is true.
                        when (firmwareLocal.table) {

                            16 -> {
                                firmwareBle.run {
                                    firmwareVersionBean.iot?.let { data ->
                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }
                            167 -> {
                                firmwareBle.run {
                                    firmwareVersionBean.sensing?.let { data ->
                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }
                            163 -> {
                                firmwareBle.run {
                                    firmwareVersionBean.control?.let { data ->
                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }
                            164 -> {
                                firmwareBle.run {
                                    firmwareVersionBean.battery?.let { data ->
                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }
                            165 -> {
                                firmwareBle.run {
                                    firmwareVersionBean.meter?.let { data ->
                                        repository.handlerFirmwareVersionData(
                                            softwareVersion,
                                            firmwareLocal,
                                            data
                                        )
                                    }
                                }
                            }


                        }

                    }

                }
                // This is reached once every entry has been visited. The list carries whatever the
                // repository's handler changed in its elements.
                listener.onSuccess(firmwareVersionList)

            } else {
                // Any code other than 200 goes to the shared handler, and then to the listener's
                // onError.
                ExceptionHandler.onFailure(repository.context, code, "DeviceRepository")
                listener.onError(R.string.operation_failed, null)
            }
        } catch (e: JSONException) {
            // Only JSON errors are caught here, such as a missing "code" or a "data" that is not
            // an object. In that case a trace is printed and the listener is not called.
            e.printStackTrace()
        }
    }
}
