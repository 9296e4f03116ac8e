/*
 * Shows a device's recorded route on a Google map and replays it. An EventBus event of type 41
 * carries a start and end time. refreshData passes them, with the device's imei, to MapViewModel.
 * The observed result becomes LatLng points in latLngs, which showLine draws as start and end
 * markers, a polyline and a moving marker. Playback is a main-looper Handler loop that advances
 * count and moves that marker; the seek bar and speed picker set count and the delay between
 * steps. Separately, once the map is ready and location permissions are granted, a LocationClient
 * feeds the map's own location dot through a custom LocationSource.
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
import android.widget.SeekBar

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.calvadex.commonutils.TrackQueryActivity
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.SelectTypeWindow2
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.ShareUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.data.ViewModelFactory
import com.calvadex.map.network.bean.DeviceGpsBean
import com.calvadex.map.utils.LocationCall
import com.calvadex.map.utils.LocationClient
import com.calvadex.map.viewmodel.MapViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.LocationSource.OnLocationChangedListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.permissionx.guolindev.PermissionX

import kotlinx.android.synthetic.main.activity_riding_track.*

import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class DeviceTrackActivity : BaseActivity() {

    companion object {

        private val TAG = "RidingTrackActivity"

        /**
         * Passes the device as the "deviceBean" extra, which init reads back with
         * getSerializableExtra. A null device still opens the screen, but refreshData then never
         * queries history.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val starter = Intent(context, DeviceTrackActivity::class.java)
            starter.putExtra("deviceBean", deviceBean)
            context.startActivity(starter)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_riding_track
    }

    private var deviceBean: DeviceBean? = null
    private var curLat = 0.0
    private var curLng = 0.0
    private var curAddress: String? = null
    private var startDate = 0L
    private var endDate = 0L
    private val DEFAULT_ZOOM = 15
    var mMap: GoogleMap? = null
    private val mapViewModel: MapViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[MapViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launches TrackQueryActivity right after creation. A track is only loaded by refreshData,
        // once an event of type 41 with startDate and endDate arrives.
        TrackQueryActivity.start(this,deviceBean)
    }


    override fun init() {
        // Reads back the device passed by start; the cast yields null when the extra is absent.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView(savedInstanceState: Bundle?) {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.track_details)
        baseMenuView.visibility = View.VISIBLE
        layout_detail_info.visibility = View.GONE
        menuImg.setImageResource(R.drawable.share_white_img)
        // MapView needs onCreate with the saved state before getMapAsync. The lifecycle overrides
        // below forward the remaining callbacks in the same way.
        mapView?.onCreate(savedInstanceState)
        mapView?.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap) {
                this@DeviceTrackActivity.onMapReady(googleMap)
            }
        })
    }

    /**
     * Builds the key from the stored current_device string plus the "_is_it_mile" suffix and reads
     * that boolean flag.
     */
    private fun isMi(): Boolean {
        val spKey = String.format("%s_is_it_mile", SpUtils.getStringNotSp("current_device"))
        return SpUtils.getBooleanNotSp(spKey)
    }

    /**
     * Zero-pads single digits to two characters: 7 becomes "07", while 12 stays "12".
     */
    private fun setTimeFormat(time: Int): String {
        return if (time < 10) {
            "0$time"
        } else {
            "" + time
        }
    }

    override fun initData() {

    }

    override fun initListener() {
        baseMenuView.setOnClickListener {
            // The map snapshot arrives asynchronously. It is combined with a bitmap of
            // riding_track_layout, saved to the gallery and shared by path; an empty path is
            // passed when saving returns null.
            mMap?.snapshot {
                val mainBitmap = PublicUtils.coverBitmap(PublicUtils.createBitmapFromView(riding_track_layout), it, true)
                ShareUtils.shareImage(
                    this,
                    PublicUtils.saveImageToGallery(this, mainBitmap) ?: "",
                    getString(R.string.sharing)
                )
            }
        }
        progress_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps the 0–100 progress onto a point index. With 50 points, progress 30 gives
                // count 15, and progress 100 gives 50, which setMarkerPosition clamps to the last
                // point. fromUser is not checked, so this also runs when the handler sets progress
                // during playback.
                count = (latLngs.size * (progress / 100.0f)).toInt()
                setMarkerPosition()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (latLngs.isNullOrEmpty())
                    return
            }

        })

        play_btn.setOnClickListener {
            if (latLngs.isNullOrEmpty()) {
                return@setOnClickListener
            }
            // Starting clears any queued HANDLER_PLAY before sending one, so repeated taps never
            // run two stepping loops. Pausing only clears isPlay; the next queued message then
            // neither moves nor reschedules. count keeps its value, so the next start resumes from
            // there.
            if (!isPlay) {
                isPlay = true
                play_btn.setImageResource(R.drawable.stop_img_two)
                mHandler.removeMessages(HANDLER_PLAY)
                mHandler.sendEmptyMessage(HANDLER_PLAY)
            } else {
                isPlay = false
                play_btn.setImageResource(R.drawable.play_img_two)

            }

        }
        play_speed_btn.setOnClickListener {
            val list = listOf("0.5X", "1.0X", "1.5X", "2.0X", "3.0X");
            SelectTypeWindow2(
                this@DeviceTrackActivity,
                play_speed_btn,
                list,
                getString(R.string.play_speed),
                object : SelectTypeWindow2.SelectTypeWindowCall {
                    override fun typeCall(typeName: String, type: Int) {
                        // type is the index of the chosen entry in list, stored so the picker
                        // reopens on it. Indexes 0 to 4 map to step delays of 500 down to 100 ms,
                        // so a 50-point track replays in about 20 s at index 1 (400 ms) and about
                        // 5 s at index 4.
                        defaultDoubleSpeed = type
                        when (type) {
                            0 -> {
                                delayedTime = 500
                            }
                            1 -> {
                                delayedTime = 400
                            }
                            2 -> {
                                delayedTime = 300
                            }
                            3 -> {
                                delayedTime = 200
                            }
                            4 -> {
                                delayedTime = 100
                            }
                        }
                    }
                },
                defaultDoubleSpeed
            )
        }
    }

    override fun initSubscribe() {
        // result carries either success or error. A non-empty success list is cast to ArrayList
        // and handed to gpsListTransfer, and an empty one draws nothing. An error is shown as a
        // toast after toInt.
        mapViewModel.getGPSDataResult.observe(this) { result ->
            result.success?.let {
                if (it.isNotEmpty()) {
                    gpsListTransfer(it as ArrayList<DeviceGpsBean>)
                }
            }
            result.error?.let {
                Kit.showErrorToast(it.toInt())
            }
        }
    }

    /**
     * Appends each fix's glat/glng to latLngs in list order, keeping any points already there,
     * then draws through showLine.
     */
    fun gpsListTransfer(list: ArrayList<DeviceGpsBean>) {
        list.forEach {
            latLngs.add(LatLng(it.glat, it.glng))
        }
        showLine()
    }

    @Subscribe
    fun refreshData(event: CommonEvent) {
        // Only type 41 is handled. Its object must be a JSONObject holding startDate and endDate
        // as longs, and getLong throws if either key is missing. The query runs only with a device
        // and both times positive.
        if (event.type == 41) {
            event.`object`?.let {
                val jsons = it as JSONObject
                startDate = jsons.getLong("startDate")
                endDate = jsons.getLong("endDate")
                if (deviceBean != null && startDate > 0 && endDate > 0) {
                    mapViewModel.getDeviceGpsHistoryData(deviceBean!!.imei, startDate, endDate)
                }
            }
        }

    }


    /**
     * 定位图标
     */
    private var iconMarker: Marker? = null

    /**
     * When count equals the list size (the end of playback, or progress 100), the last point is
     * used instead. If iconMarker is null, Kotlin skips evaluating the right-hand side, so an
     * empty list is never indexed here.
     */
    private fun setMarkerPosition() {
        iconMarker?.position =
            latLngs[if (count == latLngs.size) count - 1 else count]
    }

    private fun showLine() {
        // With no points, all four coordinates fall back to 0.0, so the start and end markers and
        // the camera bounds then sit at latitude 0, longitude 0.
        val startLat = if (latLngs.isNullOrEmpty()) 0.0 else latLngs[0].latitude
        val startLng = if (latLngs.isNullOrEmpty()) 0.0 else latLngs[0].longitude
        val endLat = if (latLngs.isNullOrEmpty()) 0.0 else latLngs[latLngs.size - 1].latitude
        val endLng = if (latLngs.isNullOrEmpty()) 0.0 else latLngs[latLngs.size - 1].longitude

        //起点结束点
        mMap?.apply {
            // Each call adds new start and end markers; markers from earlier calls stay on the
            // map.
            this.addMarker(
                MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start))
                    .position(LatLng(startLat, startLng))
            )
            this.addMarker(
                MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end))
                    .position(LatLng(endLat, endLng))
            )
            val lineOptions = PolylineOptions()
            if (!latLngs.isNullOrEmpty()) {
                this.addPolyline(
                    lineOptions.addAll(latLngs)
                        .width(10f)
                        .color(ContextCompat.getColor(this@DeviceTrackActivity, R.color.main_color))
                )
                //添加定位icon
                iconMarker = null
                SpUtils.getStringSp("sp_avatar")
                SpUtils.getStringSp("sp_nickname")
                // The moving marker starts on the first point, and setMarkerPosition later moves
                // this same marker. A non-null iconMarker is what makes onLocationChanged skip its
                // centering and drawing.
                iconMarker = this.addMarker(
                    MarkerOptions()
                        .icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.ride_tracking_marker)
                        )
                        .position(latLngs[0])
                )
            }
            // Only the start and end points go into the bounds, so the points between them play no
            // part in framing. newLatLngBounds with 100 px padding throws if the map has no size
            // yet, and the catch just prints the trace.
            try {
                val builder = LatLngBounds.Builder()
                builder.apply {
                    include(LatLng(startLat, startLng))
                    include(LatLng(endLat, endLng))
                }
                val bounds: LatLngBounds = builder.build()
                animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }


    }


    /**
     * MapView needs each activity lifecycle event forwarded to it, here and in the overrides that
     * follow.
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

    /**
     * Removing all handler messages keeps queued playback steps from touching views after
     * destruction. The location client is stopped here unless deactivateMethod already dropped it.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacksAndMessages(null)
        mapView?.onDestroy()
        if (null != mLocationClient) {
            mLocationClient?.stopLocation()
            mLocationClient = null
        }
    }

    /**
     * Set by the map's LocationSource activate and cleared by deactivate; onLocationChanged only
     * reaches the map's dot while it is set.
     */
    private var mListener: OnLocationChangedListener? = null //位置更新监听
    private var mLocationClient: LocationClient? = null //定位客户端
    private var isFirstLocation = true
    private fun onMapReady(googleMap: GoogleMap) {
        com.calvadex.commonutils.utils.LogUtils.i(TAG, "onMapReady: map 加载完成")
        this.mMap = googleMap
        // The client reports through onLocationChanged. It is created here but only started by
        // startLocation, after permissions are granted.
        mLocationClient =
            LocationClient(this, object : LocationClient.LocationCallBack {
                override fun locationCall(call: LocationCall?) {
                    onLocationChanged(call)
                }
            }, 3000)
        curLat = if (TextUtils.isEmpty(deviceBean?.gLat)) 0.0 else deviceBean?.gLat!!.toDouble()
        curLng = if (TextUtils.isEmpty(deviceBean?.gLng)) 0.0 else deviceBean?.gLng!!.toDouble()


        setCenter()

        getLocationPermission()

    }

    //获取定位权限
    private fun getLocationPermission() {
        PermissionX.init(this)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION

            )
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    startLocation()
                } else {
                    Kit.showErrorToast(R.string.hint_denied_permission)
                }
            }
    }

    private fun startLocation() {
        this.mMap?.let {
            // The check is repeated because enabling the my-location layer requires a location
            // permission. With neither permission granted, the method returns without enabling
            // anything.
            if (ActivityCompat.checkSelfPermission(
                    this@DeviceTrackActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    this@DeviceTrackActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            //设置是否可显示定位按钮（红色点按钮），默认不显示
            it.isMyLocationEnabled = true
            it.uiSettings.isMyLocationButtonEnabled = false

            // Replacing the map's location source makes its dot follow this activity's
            // LocationClient fixes, which arrive through mListener, instead of the map's own
            // provider.
            it.setLocationSource(object : LocationSource {
                override fun activate(p0: OnLocationChangedListener) {
                    activateMethod(p0)
                }

                override fun deactivate() {
                    deactivateMethod()
                }
            })

            mLocationClient?.startLocation()
        }

    }

    private fun onLocationChanged(locationCall: LocationCall?) {
        locationCall?.let {
            val accuracy = locationCall.accuracy
            curLat = locationCall.lat
            curLng = locationCall.lon
            curAddress = locationCall.myAddress
            com.calvadex.commonutils.utils.LogUtils.i(
                TAG,
                "onLocationChanged: 定位精确度=" + accuracy + "-----" + "地址 = " + curAddress
            )
            // Only the first fix, and only while no track is drawn, recenters the camera and draws
            // the track; a drawn track keeps the camera. Later fixes just move the location dot.
            if (isFirstLocation) {
                isFirstLocation = false
                if (iconMarker == null) {
                    setCenter()
                    showLine()
                }
                com.calvadex.commonutils.utils.LogUtils.i(
                    TAG,
                    "onLocationChanged: 移动到中心位置"
                )
            }
            com.calvadex.commonutils.utils.LogUtils.i(TAG, "onLocationChanged: lat=" + curLat)
            com.calvadex.commonutils.utils.LogUtils.i(TAG, "onLocationChanged: lng=" + curLng)
            // The fix is wrapped in an Android Location, accuracy included, so the map can place
            // its dot. Nothing is drawn while mListener is null.
            val location =
                Location("LocationProvider")
            location.latitude = curLat
            location.longitude = curLng
            location.accuracy = accuracy
            mListener?.onLocationChanged(location)
        }


    }

    /**
     * Animates to the current coordinates at DEFAULT_ZOOM 15; nothing happens before the map is
     * ready.
     */
    private fun setCenter() {
        mMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    curLat,
                    curLng
                ), DEFAULT_ZOOM.toFloat()
            )
        )
    }


    private fun activateMethod(listener: OnLocationChangedListener) {
        mListener = listener
    }

    /**
     * Afterwards mLocationClient is null, so startLocation cannot restart it and onDestroy skips
     * stopping it.
     */
    private fun deactivateMethod() {
        mListener = null
        if (null != mLocationClient) {
            mLocationClient!!.stopLocation()
        }
        mLocationClient = null
    }

    private val HANDLER_PLAY = 0
    /**
     * -1 means playback has not started; the first tick raises it to 0, the first point.
     */
    private var count = -1
    private var delayedTime = 400
    private var isPlay = false
    private var defaultDoubleSpeed = 1
    private val mHandler: Handler =
        (@SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == HANDLER_PLAY && isPlay) {
                    // Each tick while playing advances count by one. For 50 points, count 25 sets
                    // progress 50, and count 50 sets progress 100 and shows the last point. Count
                    // 51 exceeds the size, so playback stops and count returns to -1 for a restart
                    // from the beginning.
                    count++
                    if (count <= latLngs.size) {
                        progress_seek_bar?.apply {
                            this.progress =
                                (100 * (count * 1.0f / latLngs.size)).toInt()
                        }

                        //更新定位图标
                        setMarkerPosition()
                        sendEmptyMessageDelayed(HANDLER_PLAY, delayedTime.toLong())
                    } else {
                        // stop
                        isPlay = false
                        count = -1
                        play_btn?.setImageResource(R.drawable.play_img_two)
                    }
                }
            }
        })
    /**
     * Holds the loaded track in order; the seek bar, the handler and showLine all index into it.
     */
    private val latLngs = ArrayList<LatLng>()
}
