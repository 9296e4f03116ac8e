/*
 * Sends the map module's server requests and turns each reply into a callback on an
 * OnResultListener. Every method builds its query parameters, creates an Api service from
 * RetrofitHttp and enqueues an asynchronous call. The route lookup uses the Google Retrofit
 * instance, a raw Retrofit Callback and its own RequestDialog. All other methods use MyCallBack
 * and read a JSON reply holding an integer "code" and a "data" field. Code 200 means success, and
 * the two list methods also accept 202 as an empty result; any other code goes to
 * ExceptionHandler.onFailure and the listener is not called. The class keeps no state besides the
 * context, so its methods can be called in any order.
 */
package com.calvadex.map.data

import android.content.Context
import android.text.TextUtils
import com.calvadex.commonutils.dialog.RequestDialog
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.map.R
import com.calvadex.map.network.Api
import com.calvadex.map.network.bean.DeviceGpsBean
import com.calvadex.map.network.bean.FenceBean
import com.calvadex.map.network.bean.StoreBean
import com.calvadex.map.utils.MapUtils
import com.calvadex.map.utils.PolyUtil
import com.calvadex.map.utils.Route
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The context is passed to the dialogs, to MyCallBack and to ExceptionHandler, so it should be one
 * that can show UI while requests are running.
 */
class MapRepository(val context: Context) {
    companion object {
        private const val TAG = "MapRepository"
    }

    /**
     * Asks for a bicycling route from start to end and passes a Route to the listener. It calls
     * onSuccess even when the route is not OK, and calls onError only when the reply body is
     * empty.
     */
    fun getRoute(
        startLatLng: LatLng,
        endLatLng: LatLng,
        listener: OnResultListener<Route>
    ) {
        // The dialog is shown here and is dismissed as the first step of both onResponse and
        // onFailure, so each request path closes it exactly once.
        RequestDialog.show(context)

        val params = hashMapOf<String, String>()
        // The %s specifier prints each Double with its toString form, so the decimal point is
        // always '.'. For example, 22.5 and 113.9 become "22.5,113.9".
        params["origin"] = String.format("%s,%s", startLatLng.latitude, startLatLng.longitude)
        params["destination"] = String.format("%s,%s", endLatLng.latitude, endLatLng.longitude)
        params["mode"] = "bicycling"
        params["key"] = MapUtils.MAP_KEY
        val service = RetrofitHttp.getGoogleRetrofit(0).create<Api>(Api::class.java)
        // The raw Callback skips MyCallBack's code handling: a non-null body is passed straight to
        // Route.parser.
        service.getRoute(params).enqueue(object : Callback<JSONObject> {
            override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
                RequestDialog.dismiss(context)

                // From here on, this local shadows the Retrofit Response parameter and holds only
                // the parsed JSON body.
                val response = response.body()
                if (response != null) {
                    LogUtils.i(TAG, "获得google线路 : $response")
                    val route = Route.parser(response)
                    // A route that is not OK is handed over as it is: the caller closes the
                    // destination card when isRouteOk() is false.
                    if (route.isRouteOk()) {
                        val points = route.getPointsLatLng()

                        // The decoded polyline is widened at both ends. For example, points [A, B,
                        // C] with start S and end E become [S, A, B, C, E], so the drawn line
                        // reaches the exact positions the user asked for. The result is then
                        // re-encoded into the route's points string.
                        points.add(0, startLatLng)
                        points.add(endLatLng)
                        route.setPoints(PolyUtil.encode(points))

                        // The start point is stored as northeast and the end point as southwest.
                        // Code that reads these bounds receives those two positions unchanged.
                        route.setNortheast(startLatLng)
                        route.setSouthwest(endLatLng)

                        listener.onSuccess(route)
                    } else {
                        listener.onSuccess(route)
                    }
                } else {
                    listener.onError(R.string.operation_failed, null)
                }
            }

            // On a transport failure the listener is never called; error reporting is left to
            // ExceptionHandler.serviceError.
            override fun onFailure(call: Call<JSONObject>, t: Throwable) {
                RequestDialog.dismiss(context)

                ExceptionHandler.serviceError(context, t)
            }
        })
    }

    /**
     * Loads one lock's details as a DeviceBean. The isShow argument is passed as the first
     * MyCallBack.isShow flag, so the caller decides about that behaviour for each call.
     */
    fun getLockInfo(lockId: String, isShow: Boolean, listener: OnResultListener<DeviceBean>) {
        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.getLockInfo(lockId).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "获得锁信息 $response")
                try {
                    val code = response.getInt("code")
                    // Only code 200 reaches the listener. Other codes go to ExceptionHandler. A
                    // missing or malformed "data" object throws JSONException, which is only
                    // printed, so the listener gets no callback in that case either.
                    if (code == 200) {
                        val jsonObject = response.getJSONObject("data")
                        // The org.json object is written back to a string so Gson can map it onto
                        // DeviceBean.
                        val deviceBean = Gson().fromJson(
                            jsonObject.toString(),
                            DeviceBean::class.java
                        )

                        listener.onSuccess(deviceBean)
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }.isShow(isShow, true))
    }

    /**
     * 追踪开关
     */
    fun trackingSwitch(imei: String, type: String, number: String, listener: OnResultListener<Int>) {
        // The "number" parameter is sent only when the value is not empty. Otherwise the map goes
        // out with no entries, beside the imei and type path arguments.
        val params = HashMap<String, String>()

        if (!TextUtils.isEmpty(number)) {
            params.put("number", number)
        }

        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.trackingSwitch(imei, type, params).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "追踪开关 $response")
                try {
                    val code = response.getInt("code")
                    if (code == 200) {
                        // Here "data" must be an integer status. A value of 1 is reported as
                        // success, 502 as device not connected, and any other value as a generic
                        // failure.
                        val data = response.getInt("data")
                        if (data == 1) {
                            listener.onSuccess(data)
                        } else if (data == 502) {
                            listener.onError(R.string.device_not_connected, null)
                        } else {
                            listener.onError(R.string.operation_failed, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }


            }
        }.isShow(true, true))
    }

    /**
     * Lists the geofences of a device, asking for "en" as the locale.
     */
    fun getFenceList(imei: String, listener: OnResultListener<ArrayList<FenceBean>>) {
        val params = HashMap<String, String>()
        params.put("imei", imei)
        params.put("local", "en")
        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.getFenceList(params).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "获取围栏列表 $response")
                try {
                    val code = response.getInt("code")
                    if (code == 200) {
                        // This local shadows the JSON response. The TypeToken keeps the generic
                        // ArrayList<FenceBean> type, which Gson needs to build FenceBean elements.
                        val response = Gson().fromJson<ArrayList<FenceBean>>(
                            response.getJSONArray("data").toString(),
                            object : TypeToken<ArrayList<FenceBean>>() {

                            }.type
                        )
                        listener.onSuccess(response)
                    } else if (code == 202) {
                        listener.onSuccess(ArrayList())
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }.isShow(false, true))
    }

    /**
     * The ids string is passed to Api.deleteFence exactly as given. Success needs code 200
     * together with data 1.
     */
    fun deleteFence(ids: String, listener: OnResultListener<Int>) {
        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.deleteFence(ids).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "删除围栏 $response")
                try {
                    val code = response.getInt("code")
                    if (code == 200) {
                        val data = response.getInt("data")

                        if (data == 1) {
                            listener.onSuccess(data)
                        } else {
                            listener.onError(R.string.operation_failed, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }.isShow(true, true))
    }

    /**
     * Creates or saves one geofence. Every argument except id is always put into the map, and
     * "local" is fixed to "en".
     */
    fun addFence(
        imei: String, id: String, centerLat: String, centerLng: String, radius: String,
        address: String, policeState: String, enclosureName: String, status: String,
        listener: OnResultListener<Int>
    ) {
        val params = HashMap<String, String>()
        // The "id" key is added only when id is not empty. With an empty id, the request carries
        // no id field at all.
        if (!TextUtils.isEmpty(id)) {
            params.put("id", id)
        }
        params.put("imei", imei)
        params.put("centerLat", centerLat)
        params.put("centerLng", centerLng)
        params.put("radius", radius)
        params.put("address", address)
        params.put("policeState", policeState)
        params.put("enclosureName", enclosureName)
        params.put("local", "en")
        params.put("status", status)
        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.addFence(params).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "添加围栏 $response")
                try {
                    val code = response.getInt("code")
                    if (code == 200) {
                        val data = response.getInt("data")
                        // Any data value other than 1 under code 200 is reported as
                        // operation_failed. Unlike trackingSwitch, there is no special case for
                        // 502.
                        if (data == 1) {
                            listener.onSuccess(data)
                        } else {
                            listener.onError(R.string.operation_failed, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }.isShow(true, true))
    }

    /**
     * Loads one geofence by id. Its MyCallBack uses isShow(false, true), the same flags as
     * getFenceList.
     */
    fun getFenceDetails(id: String, listener: OnResultListener<FenceBean>) {
        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.getFenceDetails(id).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "获取围栏详情 $response")
                try {
                    val code = response.getInt("code")
                    if (code == 200) {
                        // This local shadows the JSON response with the parsed FenceBean before it
                        // is passed to the listener.
                        val response = Gson().fromJson(
                            response.getJSONObject("data").toString(),
                            FenceBean::class.java
                        )
                        listener.onSuccess(response)
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(false, true))
    }

    /**
     * The params map is always empty here, so imei and type are the only values this method sends.
     */
    fun findCar(imei: String, type: String, listener: OnResultListener<Int>) {
        val params = HashMap<String, String>()
        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.findCar(imei, type, params).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "设置找车提示音 $response")
                try {
                    val code = response.getInt("code")
                    if (code == 200) {
                        val data = response.getInt("data")
                        if (data == 1) {
                            listener.onSuccess(data)
                        } else if (data == 502) {
                            listener.onError(R.string.device_not_connected, null)
                        } else {
                            // Under code 200, a data value other than 1 or 502 is mapped to
                            // device_is_offline. trackingSwitch maps the same case to
                            // operation_failed.
                            listener.onError(R.string.device_is_offline, null)
                        }
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(true, true))
    }

    /**
     * Each filter is optional and is left out of the query when it is empty, or for pageNo when it
     * is not positive. For example, imei "", pageNo 0, gLat "1.2" and gLng "3.4" send only gLat
     * and gLng.
     */
    fun getStoreList(
        imei: String,
        pageNo: Int,
        gLat: String,
        gLng: String,
        listener: OnResultListener<ArrayList<StoreBean>>
    ) {
        val params = HashMap<String, String>()
        if (!TextUtils.isEmpty(imei)) {
            params.put("imei", imei)
        }

        if (pageNo > 0) {
            params.put("pageNo", pageNo.toString())
        }

        if (!TextUtils.isEmpty(gLat)) {
            params.put("gLat", gLat)
        }

        if (!TextUtils.isEmpty(gLng)) {
            params.put("gLng", gLng)
        }

        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.getStoreList(params).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "获取门店列表 $response")
                try {
                    val code = response.getInt("code")
                    if (code == 200) {
                        val storeList = Gson().fromJson<ArrayList<StoreBean>>(
                            response.getJSONArray("data").toString(),
                            object : TypeToken<ArrayList<StoreBean>>() {

                            }.type
                        )
                        listener.onSuccess(storeList)
                    } else if (code == 202) {
                        listener.onSuccess(ArrayList())
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }.isShow(false, true))
    }

    /**
     * 获得设备GPS定位信息
     */
    fun getDeviceGpsHistoryData(
        imei: String,
        startDate: Long,
        endDate: Long,
        listener: OnResultListener<List<DeviceGpsBean>>
    ) {
        // Both bounds are sent as decimal strings of the given Long values. The method does not
        // convert or check them, for example whether startDate comes before endDate.
        val params = HashMap<String, String>()
        params.put("startDate", startDate.toString())
        params.put("endDate", endDate.toString())
        val service = RetrofitHttp.getRetrofit(0).create<Api>(Api::class.java)
        service.getDeviceGpsHistoryData(imei, params).enqueue(object : MyCallBack(context) {
            override fun onSuccessful(response: JSONObject) {
                LogUtils.i(TAG, "获取设备GPS轨迹 $response")
                try {
                    val code = response.getInt("code")
                    if (code == 200) {
                        var list: List<DeviceGpsBean> = ArrayList()
                        val gson = Gson()
                        // Unlike the other list methods, the array here sits under data.list. This
                        // means "data" must be an object even when there are no points.
                        val data = response.getJSONObject("data")
                        // isNull is true both when "list" is missing and when it is JSON null, so
                        // the listener then gets the empty ArrayList set above.
                        if (!data.isNull("list")) {
                            list = gson.fromJson<List<DeviceGpsBean>>(
                                data.getJSONArray("list")
                                    .toString(), object : TypeToken<ArrayList<DeviceGpsBean>>() {

                                }.type
                            )
                        }
                        // The declared type is List, so callers must not rely on the result being
                        // mutable.
                        listener.onSuccess(list)
                    } else {
                        ExceptionHandler.onFailure(
                            context, code,
                            TAG
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(true, true))
    }
}
