/*
 * Prepares a track bean and posts it to the navigation-map image endpoint, handing the returned
 * base64 string to the listener, and separately fetches a function menu list. getNavigationMapImg
 * drops unfinished points that also appear in the completed track, keeps the last 100 completed
 * points, and halves the unfinished track until it has at most 500 points. It then sets location
 * from the last completed point and sends the bean as JSON. Both requests enqueue a MyCallBack
 * whose onSuccessful checks "code"; a JSONException is only printed, so the listener is then never
 * called.
 */
package com.calvadex.commonutils.data

import android.content.Context
import android.text.TextUtils
import com.calvadex.commonutils.network.BaseApi
import com.calvadex.commonutils.network.ExceptionHandler
import com.calvadex.commonutils.network.MyCallBack
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.network.bean.FunctionMenuBean
import com.calvadex.commonutils.network.bean.GpsLatLng
import com.calvadex.commonutils.network.bean.NavigationMapImageBean
import com.calvadex.commonutils.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/*
 地图导航
 */
class NavigationMapUpdateRepository (context: Context) {
    private val context: Context = context
    //获取导航地图图片
    fun getNavigationMapImg(
        bean: NavigationMapImageBean,
        listener: OnResultListener<String>
    ) {
        // Works on a copy so removals don't change the list being iterated. Each completed point
        // is compared with every unfinished point by exact equality of both coordinates, so cost
        // grows with the product of the two sizes.
        var mapUnfinishedMapPoint = ArrayList<GpsLatLng>() //未完成轨迹
        mapUnfinishedMapPoint.addAll(bean.unfinishedMapPoint)
        for (m in bean.completeMapPoint) {
            for (n in bean.unfinishedMapPoint) {
                if (m.latitude == n.latitude && m.longitude == n.longitude) {
                    mapUnfinishedMapPoint.remove(n)
                }
            }
        }
        // The filtered list replaces the original before the first log, so the logged unfinished
        // count is after de-duplication but before compression.
        bean.unfinishedMapPoint = mapUnfinishedMapPoint
        // Caps the completed track at 100 points taken from its end. The window is subList(size -
        // 100, size), so the very last point is included.
        if (bean.completeMapPoint.size > 100) {
            bean.completeMapPoint =
                bean.completeMapPoint.subList(
                    bean.completeMapPoint.size - 100,
                    bean.completeMapPoint.size
                )
        }
        LogUtils.i(TAG,"准备请求获取导航地图， 原始轨迹数，已完成轨迹大小:"+bean.completeMapPoint.size + "，未完成轨迹大小："+bean.unfinishedMapPoint.size)
        // Halves by even indices until at most 500 remain; for example 1,801 points become 901 and
        // then 451.
        bean.unfinishedMapPoint = compressPath(mapUnfinishedMapPoint, 500)
        // completeMapPoint must hold at least one point, since last() throws on an empty list. The
        // string puts longitude before latitude.
        bean.location= "${bean.completeMapPoint.last().longitude},${bean.completeMapPoint.last().latitude}"
        LogUtils.i(TAG,"准备请求获取导航地图，已压缩轨迹数， 已完成轨迹大小:"+bean.completeMapPoint.size + "，未完成轨迹大小："+bean.unfinishedMapPoint.size)
        // The whole bean, with the trimmed lists and the location, is serialised as the JSON body.
        val bodyString = Gson().toJson(bean)
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            bodyString
        )
        val call =
            RetrofitHttp.getMiniLZORetrofit(0).create(BaseApi::class.java)
                .getNavigationMapImg(body)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(result: JSONObject) {
                LogUtils.i(TAG,"获取导航地图 $result")
                try {
                    val code = result.getInt("code")
                    // Only code 200 reads "base64" and calls onSuccess; any other code goes to
                    // ExceptionHandler and the listener gets no callback.
                    if (code == 200) {
                        val data = result.getString("base64")
                        listener.onSuccess(data)
                    } else {
                        ExceptionHandler.onFailure(context,code, TAG)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(true, true))
    }
    /**
     * Keeps indices 0, 2, 4 and so on, so the first point stays and the last one stays only when
     * the size is odd. It always halves at least once, even below targetSize: 300 points return
     * 150. It recurses while the result is still above targetSize, and a targetSize of 0 stops
     * after one pass.
     */
    private fun compressPath(
        points: MutableList<GpsLatLng>,
        targetSize: Int
    ): MutableList<GpsLatLng> {
        val tempPoints = ArrayList<GpsLatLng>()
        for (i in points.indices) {
            if (i % 2 == 0) {
                tempPoints.add(points[i])
            }
        }
        return if (tempPoints.size > targetSize && targetSize != 0) {
            compressPath(tempPoints as MutableList<GpsLatLng>, targetSize)
        } else tempPoints
    }
    /***
     * 获取功能菜单
     */
    fun getFunctionMenu(packageName: String, parentId: String, listener: OnResultListener<ArrayList<FunctionMenuBean>>) {
        val map: MutableMap<String, String> =
            HashMap()
        // Blank arguments are left out of the query map rather than sent as empty values.
        if (!TextUtils.isEmpty(packageName)) {
            map["packageName"] = packageName
        }
        if (!TextUtils.isEmpty(parentId)) {
            map["parentId"] = parentId
        }
        val call = RetrofitHttp.getRetrofit(0).create(BaseApi::class.java)
            .getFunctionMenu(map)
        call.enqueue(object : MyCallBack(context) {
            override fun onSuccessful(result: JSONObject) {
                LogUtils.i(TAG,"获取功能菜单 $result")
                try {
                    val code = result.getInt("code")
                    if (code == 200) {
                        var myFunctionMenu = ArrayList<FunctionMenuBean>()
                        var data = result.getJSONArray("data")
                        // The TypeToken keeps the generic element type, so Gson builds
                        // FunctionMenuBean objects rather than plain maps.
                        val collectionType =
                            object : TypeToken<ArrayList<FunctionMenuBean?>?>() {}.type

                        myFunctionMenu = Gson().fromJson(
                            data.toString(),
                            collectionType
                        )
                        listener.onSuccess(myFunctionMenu)
                    } else {
                        // 202 is treated as an empty menu and reported through onSuccess; other
                        // non-200 codes go to ExceptionHandler.
                        if (code == 202) {
                            listener.onSuccess(arrayListOf())
                        }else {
                            ExceptionHandler.onFailure(context, code, TAG)
                        }

                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.isShow(false, true))
    }
    companion object {
        private const val TAG = "NavicationMapUpdateRepository"
    }
}
