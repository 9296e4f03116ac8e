/*
 * Forwards each map-screen request to MapRepository and publishes the outcome through LiveData
 * instead of returning it. Every public method hands the repository an anonymous OnResultListener,
 * whose success branch wraps the payload as MyResult(result) and whose error branch wraps null
 * with the error id. The wrapped value then goes to the private MutableLiveData paired with that
 * method. The pairs are independent, and each call overwrites the last value in its pair, so
 * observers see only the latest outcome. The callbacks assign `.value`, which LiveData accepts
 * only on the main thread, so the repository must invoke them there.
 */
package com.calvadex.map.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.map.data.MapRepository
import com.calvadex.map.network.bean.DeviceGpsBean
import com.calvadex.map.network.bean.FenceBean
import com.calvadex.map.network.bean.StoreBean
import com.calvadex.map.utils.Route
import com.google.android.gms.maps.model.LatLng

class MapViewModel(private val repository: MapRepository) : ViewModel() {

    /**
     * Each public field refers to the same instance as its private twin, so observers of the
     * public field receive every value set here.
     */
    private val _getRouteResult = MutableLiveData<MyResult<Route>>()
    val getRouteResult: MutableLiveData<MyResult<Route>> = _getRouteResult

    private val _getLockInfoResult = MutableLiveData<MyResult<DeviceBean>>()
    val getLockInfoResult: MutableLiveData<MyResult<DeviceBean>> = _getLockInfoResult

    private val _trackingSwitchResult = MutableLiveData<MyResult<Int>>()
    val trackingSwitchResult: MutableLiveData<MyResult<Int>> = _trackingSwitchResult

    private val _getFenceListResult = MutableLiveData<MyResult<ArrayList<FenceBean>>>()
    val getFenceListResult: MutableLiveData<MyResult<ArrayList<FenceBean>>> = _getFenceListResult

    private val _deleteFenceResult = MutableLiveData<MyResult<Int>>()
    val deleteFenceResult: MutableLiveData<MyResult<Int>> = _deleteFenceResult

    private val _addFenceResult = MutableLiveData<MyResult<Int>>()
    val addFenceResult: MutableLiveData<MyResult<Int>> = _addFenceResult

    private val _getFenceDetailsResult = MutableLiveData<MyResult<FenceBean>>()
    val getFenceDetailsResult: MutableLiveData<MyResult<FenceBean>> = _getFenceDetailsResult

    private val _findCarResult = MutableLiveData<MyResult<Int>>()
    val findCarResult: MutableLiveData<MyResult<Int>> = _findCarResult

    private val _getStoreListResult = MutableLiveData<MyResult<ArrayList<StoreBean>>>()
    val getStoreListResult: MutableLiveData<MyResult<ArrayList<StoreBean>>> = _getStoreListResult

    private val _getGPSDataResult = MutableLiveData<MyResult<List<DeviceGpsBean>>>()
    val getGPSDataResult: MutableLiveData<MyResult<List<DeviceGpsBean>>> = _getGPSDataResult

    companion object {
        private const val TAG = "MapViewModel"
    }

    /**
     * The computed Route arrives later through getRouteResult; two quick calls publish whichever
     * result returns last.
     */
    fun getRoute(startLatLng: LatLng, endLatLng: LatLng) {
        repository.getRoute(startLatLng, endLatLng, object : OnResultListener<Route> {
            override fun onSuccess(result: Route) {
                _getRouteResult.value = MyResult(result)
            }

            // The Throwable is dropped, so observers get only the error id alongside a null
            // payload.
            override fun onError(id: Int, e: Throwable?) {
                _getRouteResult.value = MyResult(null, id)
            }
        })
    }

    /**
     * isShow is passed through untouched; what it changes is decided inside the repository.
     */
    fun getLockInfo(lockId: String, isShow: Boolean) {
        repository.getLockInfo(lockId, isShow, object : OnResultListener<DeviceBean> {
            override fun onSuccess(result: DeviceBean) {
                _getLockInfoResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getLockInfoResult.value = MyResult(null, id)
            }
        })
    }

    /**
     * The three strings go to the repository exactly as given, and the Int it reports is published
     * unchanged.
     */
    fun trackingSwitch(imei: String, type: String, number: String) {
        repository.trackingSwitch(imei, type, number, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _trackingSwitchResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _trackingSwitchResult.value = MyResult(null, id)
            }
        })
    }

    fun getFenceList(imei: String) {
        repository.getFenceList(imei, object : OnResultListener<ArrayList<FenceBean>> {
            override fun onSuccess(result: ArrayList<FenceBean>) {
                _getFenceListResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getFenceListResult.value = MyResult(null, id)
            }
        })
    }

    /**
     * All fences to delete travel in one string, whose format is left to the repository.
     */
    fun deleteFence(ids: String) {
        repository.deleteFence(ids, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteFenceResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteFenceResult.value = MyResult(null, id)
            }
        })
    }

    /**
     * The arguments are forwarded by position, so their order must match the repository's
     * parameters. Swapping centerLat and centerLng would still compile, because both are strings,
     * but it would send latitude as longitude.
     */
    fun addFence(
        imei: String,
        id: String,
        centerLat: String,
        centerLng: String,
        radius: String,
        address: String,
        policeState: String,
        enclosureName: String,
        status: String
    ) {
        repository.addFence(
            imei, id, centerLat, centerLng, radius, address, policeState, enclosureName, status,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _addFenceResult.value = MyResult(result)
                }

                // Here `id` is the error id from the listener, which shadows the fence id
                // parameter of addFence.
                override fun onError(id: Int, e: Throwable?) {
                    _addFenceResult.value = MyResult(null, id)
                }
            })
    }

    fun getFenceDetails(id: String) {
        repository.getFenceDetails(id, object : OnResultListener<FenceBean> {
            override fun onSuccess(result: FenceBean) {
                _getFenceDetailsResult.value = MyResult(result)
            }

            // As in addFence, `id` here is the listener's error id, not the fence id that was
            // requested.
            override fun onError(id: Int, e: Throwable?) {
                _getFenceDetailsResult.value = MyResult(null, id)
            }
        })
    }

    /**
     * Only the Int status from the repository is published; no location data comes back through
     * this call.
     */
    fun findCar(imei: String, type: String) {
        repository.findCar(imei, type, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _findCarResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _findCarResult.value = MyResult(null, id)
            }
        })
    }

    /**
     * Each page replaces the previous value in getStoreListResult. After loading pageNo 1 and then
     * 2, only page 2 is held, so any combined list must be built by the observer.
     */
    fun getStoreList(imei: String, pageNo: Int, gLat: String, gLng: String) {
        repository.getStoreList(imei, pageNo, gLat, gLng, object : OnResultListener<ArrayList<StoreBean>> {
            override fun onSuccess(result: ArrayList<StoreBean>) {
                _getStoreListResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getStoreListResult.value = MyResult(null, id)
            }
        })
    }

    /**
     * The result is published to getGPSDataResult, whose name does not follow this method's name.
     * The startDate and endDate values are passed through unchanged.
     */
    fun getDeviceGpsHistoryData(imei: String, startDate: Long, endDate: Long) {
        repository.getDeviceGpsHistoryData(imei, startDate, endDate, object : OnResultListener<List<DeviceGpsBean>> {
            override fun onSuccess(result: List<DeviceGpsBean>) {
                _getGPSDataResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getGPSDataResult.value = MyResult(null, id)
            }
        })
    }

}
