/*
 * Fills in newest-firmware details on a list of DeviceFirmwareVersionBean supplied by the caller,
 * then returns that same list through the listener. On code 200 each item is matched against the
 * server's data array by address. When the item's current code, with spaces removed, differs from
 * the server's versionName, the item's newVersion fields and optionally packNum are overwritten.
 * Items that match no entry, or whose version already equals the server's, keep their previous
 * values. Other codes go to ExceptionHandler and also report operation_failed to the listener.
 */
package com.calvadex.commonui.data

import android.content.Context

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.DeviceFirmwareVersionBean
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.utils.LogUtils

import org.json.JSONException
import org.json.JSONObject

class NewestFirmwareCallback(
    private val repository: DeviceRepository,
    private val firmwareVersionList: ArrayList<DeviceFirmwareVersionBean>,
    private val listener: OnResultListener<ArrayList<DeviceFirmwareVersionBean>>,
    context: Context
) : MyCallBack(context) {
    override fun onSuccessful(jsonObject: JSONObject) {
        LogUtils.i("DeviceRepository", "\u83b7\u53d6\u6700\u65b0\u56fa\u4ef6\u7248\u672c $jsonObject")
        // A JSONException in the top-level fields skips the listener. A server entry missing a field
        // is skipped and leaves its item untouched.
        try {
            val code = jsonObject.getInt("code")
            when (code) {
                200 -> {
                    val orderJsonObj = jsonObject.getJSONArray("data")
                    // With an empty data array the list is passed on unchanged, so no item gets
                    // new-version fields.
                    if (orderJsonObj.length() > 0) {
                        // This is a full cross-product: each item is compared with every server
                        // entry. If several entries share an address and each differs in version,
                        // the last one in the array wins.
                        for (item in firmwareVersionList) {
                            // i runs from 1 to length and is read as i - 1, so indices 0 to length
                            // - 1 are visited.
                            for (i in 1..orderJsonObj.length()) {
                                try {
                                    val jsonObj = orderJsonObj.get(i - 1) as JSONObject
                                    // Spaces are stripped before comparing, so a code "V1. 0"
                                    // equals a versionName "V1.0" and gets no update, while a
                                    // versionName "V1.1" triggers one.
                                    if (item.codeAddress == jsonObj.getString("address")
                                        && item.code.replace(" ", "") != jsonObj.getString("versionName")
                                    ) {
                                        // All fields are read before any assignment, so an
                                        // exception from any read leaves the item's earlier values
                                        // in place.
                                        val firmWareId = jsonObj.getString("id")
                                        val firmWareVersionName = jsonObj.getString("versionName")
                                        val firmWareVersionCode = jsonObj.getInt("versionCode")
                                        val firmWareVersionFileUrl = jsonObj.getString("url")
                                        val firmWareVersionFileUrlAws = jsonObj.getString("aws")
                                        val firmWareVersionContent = jsonObj.getString("content")
                                        val firmWareVersionDate = jsonObj.getString("date")
                                        // packNum is optional in the response
                                        val firmWarePackNum = if (!jsonObj.isNull("packNum")) jsonObj.getLong("packNum") else null
                                        item.newVersionId = firmWareId
                                        item.newVersionName = firmWareVersionName
                                        item.newVersionCode = firmWareVersionCode
                                        item.newVersionFileUrlOss = firmWareVersionFileUrl
                                        item.newVersionFileUrlAws = firmWareVersionFileUrlAws
                                        item.newVersionContent = firmWareVersionContent
                                        item.newVersionDate = firmWareVersionDate
                                        if (firmWarePackNum != null) {
                                            item.packNum = firmWarePackNum
                                        }
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    // The list passed on is the same instance the constructor received, now
                    // mutated in place.
                    listener.onSuccess(firmwareVersionList)
                }
                else -> {
                    ExceptionHandler.onFailure(repository.context,code,"DeviceRepository")
                    // On failure the code goes to ExceptionHandler first, then the listener gets a
                    // generic operation_failed error, so callers always get a completion for
                    // non-200 codes.
                    listener.onError(R.string.operation_failed, null)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
