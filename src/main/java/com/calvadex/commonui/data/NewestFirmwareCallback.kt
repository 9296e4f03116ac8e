package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils

import org.json.JSONException
import org.json.JSONObject

/**
 * Flags entries of firmwareVersionList that have a differing server firmware. The same list is
 * changed in place and passed on.
 */
class NewestFirmwareCallback(
    private val repository: DeviceRepository,
    private val firmwareVersionList: ArrayList<DeviceFirmwareVersionBean>,
    private val listener: OnResultListener<ArrayList<DeviceFirmwareVersionBean>>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "\u83b7\u53d6\u6700\u65b0\u56fa\u4ef6\u7248\u672c $jsonObject")
        // A JSONException partway through, such as a missing field, leaves some items updated and
        // skips the listener.
        try {
            val code = jsonObject.getInt("code")
            when (code) {
                200 -> {
                    val orderJsonObj = jsonObject.getJSONArray("data")
                    // An empty array leaves every item untouched.
                    if (orderJsonObj.length() > 0) {
                        for (item in firmwareVersionList) {
                            // Loops 1-based, so i - 1 is the array index. Every server entry is
                            // checked against every item, so a later match overwrites an earlier
                            // one.
                            for (i in 1..orderJsonObj.length()) {
                                val jsonObj = orderJsonObj.get(i - 1) as JSONObject
                                // Spaces are stripped from the local code before comparing. For
                                // example, "V1 2" equals "V12", so no update is flagged.
                                if (item.codeAddress == jsonObj.getString("address")
                                    && item.code.replace(" ", "") != jsonObj.getString("versionName")
                                ) {
                                    val firmWareId = jsonObj.getString("id")
                                    item.newVersionId = firmWareId
                                    val firmWareVersionName = jsonObj.getString("versionName")
                                    item.newVersionName = firmWareVersionName
                                    val firmWareVersionCode = jsonObj.getInt("versionCode")
                                    item.newVersionCode = firmWareVersionCode
                                    val firmWareVersionFileUrl = jsonObj.getString("url")
                                    item.newVersionFileUrlOss = firmWareVersionFileUrl
                                    val firmWareVersionFileUrlAws = jsonObj.getString("aws")
                                    item.newVersionFileUrlAws = firmWareVersionFileUrlAws
                                    val firmWareVersionContent = jsonObj.getString("content")
                                    item.newVersionContent = firmWareVersionContent
                                    val firmWareVersionDate = jsonObj.getString("date")
                                    item.newVersionDate = firmWareVersionDate
                                    // packNum is optional in the response
                                    if (!jsonObj.isNull("packNum")) {
                                        // When packNum is null or absent, the item's previous
                                        // value stays.
                                        item.packNum = jsonObj.getLong("packNum")
                                    }
                                }
                            }
                        }
                    }
                    // Reached even when nothing matched, so the listener always gets the list
                    // after a 200 parse.
                    listener.onSuccess(firmwareVersionList)
                }
                else -> {
                    ExceptionHandler.onFailure(repository.context,code,"DeviceRepository")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
