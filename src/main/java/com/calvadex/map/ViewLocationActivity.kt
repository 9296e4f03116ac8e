/*
 * Shows a tracked device's reported position on a Google map, together with the phone's own
 * location, and offers refresh, find-car, navigation and tracking-interval actions. The start
 * helper passes a DeviceBean through the intent, and init reads it back. initView creates the
 * MapView; when the map is ready, onMapReady builds a LocationClient, posts GET_LOCK_INFO to the
 * handler to fetch the device, centers the camera and asks for location permission. Device
 * positions arrive through the LiveData observers in initSubscribe and through EventBus in
 * refresh, and both go through showMarker, which sets the target coordinates used by navigation.
 * Phone fixes flow from LocationClient through onLocationChanged into the listener the map
 * registers through its LocationSource.
 */
package com.calvadex.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener

import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider

import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.SelectTypeWindow
import com.calvadex.commonutils.dialog.SelectTypeWindow.SelectTypeWindowCall
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.network.bean.OtherConfig
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.map.data.ViewModelFactory
import com.calvadex.map.utils.AddressListener
import com.calvadex.map.utils.LocationCall
import com.calvadex.map.utils.LocationClient
import com.calvadex.map.utils.LocationClient.LocationCallBack
import com.calvadex.map.utils.MapUtils
import com.calvadex.map.utils.PolyUtil
import com.calvadex.map.viewmodel.MapViewModel
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.permissionx.guolindev.PermissionX

import kotlinx.android.synthetic.main.activity_view_location.*

import org.greenrobot.eventbus.Subscribe

/**
 * 查看定位
 *
 */
class ViewLocationActivity : BaseActivity() {
    /**
     * Set only in onMapReady, and every map operation goes through mMap?.let, so calls made before
     * the map is ready do nothing.
     */
    private var mMap: GoogleMap? = null

    /**
     * Null when the activity was started without a bean: button actions that need it are then
     * skipped, and the handler's fetch sends an empty id.
     */
    private var deviceBean: DeviceBean? = null

    /**
     * Created on first use, which is either when the observers are registered in initSubscribe or
     * when the handler first fetches.
     */
    private val mapViewModel: MapViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(MapViewModel::class.java)
    }

    /**
     * Filled with "1" to "10" in init; the index picked in the interval window maps straight to
     * the string sent to trackingSwitch.
     */
    private val intervalList = ArrayList<String>()

    /**
     * Runs on the main looper and handles only GET_LOCK_INFO; onDestroy removes pending messages
     * through clearHandler.
     */
    private val handler: Handler =
        @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    GET_LOCK_INFO -> {
                        // Unlike the refresh button, this path passes false as the second
                        // argument.
                        mapViewModel.getLockInfo(deviceBean?.id ?: "", false)
                    }
                }
            }
        }

    /**
     * The current device marker; showMarker removes it before adding a new one, so at most one
     * such marker is on the map.
     */
    private var marker: Marker? = null

    /**
     * Supplied by the map through activateMethod and cleared in deactivateMethod, so fixes that
     * arrive while it is null are dropped.
     */
    private var mListener: OnLocationChangedListener? = null

    /**
     * Built in onMapReady with 3000 as its third argument and started only from startLocation,
     * which runs after permission is granted.
     */
    private var mLocationClient: LocationClient? = null

    /**
     * Set to true only after deactivateMethod has stopped the client, so activateMethod restarts
     * the client only in that case and does not start it a second time on first activation.
     */
    private var locationStopped = false

    /**
     * Starts as the device's stored coordinates (set in onMapReady), then each phone fix
     * overwrites it; startNav uses it for the 300 m distance check.
     */
    private var curLat: Double = 0.0  //当前位置经纬度

    private var curLng: Double = 0.0

    /**
     * Filled by showMarker and stays 0.0 until the first device position arrives; used as the
     * navigation destination.
     */
    private var targetLat: Double = 0.0  //目标终点经纬度

    private var targetLng: Double = 0.0

    private var curAddress: String? = null //当前位置地址

    private var targetAddress: String? = null //目标位置地址

    private val pathList: ArrayList<LatLng> = ArrayList() //定位段

    private var startMarker: Marker? = null  //起点 Marker

    private var isFirstLocation = true

    /**
     * Zoom level that setCenter applies to every camera move.
     */
    private val DEFAULT_ZOOM: Int = 15 //地图缩放级别

    companion object {
        private const val TAG = "ViewLocationActivity"
        /**
         * The only message code the handler acts on.
         */
        private const val GET_LOCK_INFO = 0

        /**
         * The key "deviceBean" must match the one init reads with getSerializableExtra; a null
         * bean is allowed.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, ViewLocationActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_view_location
    }

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        for (i in 1..10) {
            intervalList.add(i.toString())
        }
    }

    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        baseMenuView.visibility  = View.VISIBLE
        menuImg.setImageResource(R.drawable.img_location_white)
        titleTv.text = getString(R.string.view_location)

        // MapView needs onCreate with the saved state before getMapAsync; onMapReady runs later,
        // so the map-dependent setup waits for it.
        mapView?.let {
            it.onCreate(savedInstanceState)
            it.getMapAsync { googleMap ->
                onMapReady(googleMap)
            }
        }
    }

    /**
     * 清除 handler
     */
    private fun clearHandler() {
        handler.removeMessages(GET_LOCK_INFO)
    }

    override fun initListener() {
        //刷新按钮
        refresh_btn.setOnClickListener {
            deviceBean?.let {
                // Manual refresh; the LiveData result goes through the same getLockInfoResult
                // observer as the automatic fetch.
                mapViewModel.getLockInfo(it.id ?: "", true)
            }
        }

        //导航按钮
        nav_img.setOnClickListener {
            startNav(nav_img)
        }

        //寻车按钮
        find_car_img.setOnClickListener {
            deviceBean?.let {
                mapViewModel.findCar(it.imei ?: "", "2")
            }
        }

        //跟踪间隔
        tracking_interval_tv.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // Strips the suffix, so "5s" becomes "5", which is found at index 4; text that is
                // not in the list leaves the picker on index 0.
                val curTime: String =
                    tracking_interval_tv.text.toString().replace("s", "") //当前时长
                var curSelect = 0 //默认第一个
                if (intervalList.contains(curTime)) {
                    curSelect = intervalList.indexOf(curTime)
                }
                SelectTypeWindow(
                    this@ViewLocationActivity,
                    tracking_interval_tv,
                    intervalList,
                    "s",
                    getString(R.string.tracking_interval_refresh),
                    object : SelectTypeWindowCall {
                        override fun typeCall(type: String, index: Int) {
                            //开启响应时间定位
                            deviceBean?.let {
                                // Sends the chosen interval; on success the trackingSwitchResult
                                // observer posts GET_LOCK_INFO, which reloads the device and shows
                                // the new interval from its config.
                                mapViewModel.trackingSwitch(
                                    it.imei ?: "",
                                    "1",
                                    intervalList[index]
                                )
                            }
                        }

                    },
                    true,
                    curSelect
                )
            }
        })

        //定位轨迹跟踪
        baseMenuView.setOnClickListener {
            // Opens the track screen for the same bean, which may be null.
            DeviceTrackActivity.start(this, deviceBean)
        }
    }

    private fun startNav(view: View) {
        // Option labels come from resources; only index 0 (Google Maps) is handled, so other
        // choices do nothing.
        val arr = resources.getStringArray(R.array.map_navigation_options)
        val typeList = arr.asList()
        SelectTypeWindow(
            this,
            view,
            typeList,
            "",
            getString(R.string.map_navigation_select),
            object : SelectTypeWindowCall {
                override fun typeCall(type: String, index: Int) {
                    when (index) {
                        //谷歌地图导航
                        0 -> {
                            if (MapUtils.isGoogleMapInstalled()) {
                                MapUtils.openGoogleNavi(
                                    this@ViewLocationActivity, targetLat, targetLng,
                                    targetAddress ?: "", 2
                                )
                            }else{
                                Kit.showToast(getString(R.string.not_google_map_app))
                            }
                        }
                    }
                }

            },
            true,
            0
        )
        //目测距离300米以内，提示
        if (PolyUtil.computeDistanceBetween(
                LatLng(curLat, curLng),
                LatLng(targetLat, targetLng)
            ) < 300
        ) {
            Kit.showErrorToast(R.string.nav_hint)
        }
    }

    override fun initSubscribe() {
        // The marker is updated only when both coordinates are non-empty, but the time and the
        // interval text are updated whenever a device arrives.
        mapViewModel.getLockInfoResult.observe(this) {
            it?.let { result ->
                result.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                result.success?.let { device ->
                    if (!TextUtils.isEmpty(device.gLat) && !TextUtils.isEmpty(device.gLng)) {
                        showMarker(device.gLat!!, device.gLng!!)
                    }

                    // s2Date takes epoch seconds, as the refresh handler's
                    // currentTimeMillis()/1000 shows, so gTime is read as seconds.
                    update_time.text = CalendarUtils.s2Date(
                        device.gTime!!.toLong(),
                        "yyyy-MM-dd HH:mm:ss"
                    )

                    //更新跟踪间隔
                    if (!TextUtils.isEmpty(device.othersConfig)) {
                        // othersConfig is a JSON string; a trackTime of "5" becomes "5s", the same
                        // form the picker strips back.
                        val otherConfig =
                            Gson().fromJson(device.othersConfig, OtherConfig::class.java)
                        if (!TextUtils.isEmpty(otherConfig.trackTime)) {
                            tracking_interval_tv.text =
                                String.format("%ss", otherConfig.trackTime)
                        }
                    }
                }
            }
        }

        mapViewModel.trackingSwitchResult.observe(this) {
            it?.let { result ->
                result.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                result.success?.let {
                    // Reloads the device through the handler, so the interval shown comes from the
                    // server's config.
                    handler.sendEmptyMessage(GET_LOCK_INFO)
                }
            }
        }

        mapViewModel.findCarResult.observe(this) {
            it?.let { result ->
                result.error?.let { error ->
                    Kit.showErrorToast(error)
                }
                result.success?.let {
                    // Find-car shows only a toast; nothing on the map changes.
                    Kit.showSuccessToast(R.string.successful_operation)
                }
            }
        }
    }

    private fun showMarker(gLat: String, gLng: String) {
        targetLat = gLat.toDouble()
        targetLng = gLng.toDouble()
        marker?.remove()
        mMap?.let { map ->
            val latLng = LatLng(gLat.toDouble(), gLng.toDouble())
            setCenter(gLat.toDouble(), gLng.toDouble())
            pathList.add(latLng)
            marker = map.addMarker(
                MarkerOptions().icon(
                    BitmapDescriptorFactory
                        .fromResource(R.drawable.ride_tracking_marker)
                ).position(
                    latLng
                )
            )

            //获取区域等地址信息
            MapUtils.getAddressFromLatLng(this, latLng, object : AddressListener {
                override fun resultAddress(address: String) {
                    address_tv.text = address //目标经纬度地址更新
                    targetAddress = address_tv.text.toString()
                }
            })
        }
    }

    /**
     * 更新锁信息
     * @param event
     */
    @Subscribe
    fun refresh(event: CommonEvent) {
        // Type 15 carries an MQTTBean; only "location" messages are used. A message matches when
        // either its device or its imei field equals the bean's imei, and null fields are compared
        // as "".
        when (event.type) {
            15 -> {
                event.`object`?.let {
                    val bean = it as MQTTBean
                    if (bean.type == "location") {
                        deviceBean?.let {
                            if ((bean.device ?: "") == it.imei ||
                                (bean.imei ?: "") == it.imei) {

                                //跟踪轨迹显示
                                if (!TextUtils.isEmpty(bean.lat) &&
                                    !TextUtils.isEmpty(bean.lng)) {
                                    showMarker(bean.lat, bean.lng)
                                    // The message's arrival time on the phone's clock is shown,
                                    // not a time taken from the message.
                                    update_time.text =
                                        CalendarUtils.s2Date(
                                            System.currentTimeMillis() / 1000,
                                            "yyyy-MM-dd HH:mm:ss"
                                        )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * MapView needs the host to forward each lifecycle callback, which these overrides do one to
     * one.
     */
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending fetches are removed before the map is torn down, so handleMessage does not run
        // after destroy.
        clearHandler()
        mapView?.onDestroy()
        // The client is null if the map never became ready.
        mLocationClient?.let {
            it.stopLocation()
            mLocationClient = null
        }
    }

    /**
     * google 地图回调函数
     * @param googleMap
     */
    private fun onMapReady(googleMap: GoogleMap) {
        LogUtils.i(TAG, "onMapReady: map 加载完成")
        // Stored first because setCenter and startLocation only act once mMap is set.
        this.mMap = googleMap
        mLocationClient = LocationClient(this, object : LocationCallBack {
            override fun locationCall(call: LocationCall?) {
                onLocationChanged(call)
            }

        }, 3000)

        // First device fetch; its result places the marker and recenters on the reported position.
        handler.sendEmptyMessage(GET_LOCK_INFO)

        // Centers first on the device's stored coordinates; an empty value gives 0.0 for that
        // axis.
        curLat = if (TextUtils.isEmpty(deviceBean?.gLat)) 0.0 else deviceBean?.gLat!!.toDouble()

        curLng = if (TextUtils.isEmpty(deviceBean?.gLng)) 0.0 else deviceBean?.gLng!!.toDouble()

        setCenter(curLat, curLng)

        getLocationPermission()
    }

    /**
     * 获取定位权限
     */
    private fun getLocationPermission() {
        // startLocation runs only when both permissions are granted; otherwise a toast is shown.
        PermissionX.init(this)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ).request { allGranted, _, _ ->
                if (allGranted) startLocation() else {
                    Kit.showErrorToast(R.string.hint_denied_permission)
                }
            }
    }

    @SuppressLint("MissingPermission")
    private fun startLocation() {
        mMap?.let {
            // Checks again at the point of use and returns if neither fine nor coarse permission
            // is held.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            it.isMyLocationEnabled = true
            val uiSettings: UiSettings = it.uiSettings
            // The my-location layer stays on, but its recenter button is hidden.
            uiSettings.isMyLocationButtonEnabled = false

            // The blue dot is fed from LocationClient fixes through this source instead of the
            // map's own provider.
            it.setLocationSource(object : LocationSource{
                override fun deactivate() {
                    deactivateMethod()
                }

                override fun activate(active: OnLocationChangedListener) {
                    activateMethod(active)
                }
            })

            mLocationClient?.startLocation()
        }
    }

    /**
     * Copies each fix into an android Location, keeping the accuracy, and passes it to the map's
     * listener when one is active.
     */
    private fun onLocationChanged(locationCall: LocationCall?) {
        locationCall?.let {
            val acc = it.accuracy.toFloat()
            curLat = it.lat
            curLng = it.lon
            curAddress = it.myAddress
            LogUtils.i(TAG, "onLocationChanged: 定位精确度=$acc-----地址 = $curAddress")
            if (isFirstLocation) {
                isFirstLocation = false
                LogUtils.i(TAG, "onLocationChanged: 移动到中心位置")
            }
            LogUtils.i(TAG, "onLocationChanged: lat=$curLat")
            LogUtils.i(TAG, "onLocationChanged: lng=$curLng")

            val location = Location("LocationProvider")
            location.latitude = curLat
            location.longitude = curLng
            location.accuracy = acc

            mListener?.let { listener ->
                listener.onLocationChanged(location)
            }
        }
    }

    /**
     * 更新 google api 的中心点
     */
    private fun setCenter(curLat: Double, curLng: Double) {
        // Both the initial center and every new device position call this with zoom 15.
        mMap?.let {
            val point = LatLng(curLat, curLng)
            val cameraUpdate: CameraUpdate =
                CameraUpdateFactory.newLatLngZoom(point, DEFAULT_ZOOM.toFloat())
            it.animateCamera(cameraUpdate)
        }
    }

    /**
     * 停止获取地址
     */
    private fun deactivateMethod() {
        // Deactivating stops the client, and a later activate starts it again.
        mListener = null
        if (null != mLocationClient) {
            mLocationClient?.stopLocation()
            locationStopped = true
        }
    }

    /**
     * 激活地址
     * @param listener
     */
    private fun activateMethod(listener: OnLocationChangedListener) {
        // Example: the first activate after startLocation sees locationStopped as false and does
        // not start the client again; after deactivate sets it to true, the next activate restarts
        // the client once.
        mListener = listener
        if (locationStopped) {
            locationStopped = false
            mLocationClient?.startLocation()
        }
    }
}
