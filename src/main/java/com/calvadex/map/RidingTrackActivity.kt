/*
 * Shows one recorded ride on a Google map and replays it. The ride record and an optional device
 * arrive as serialized intent extras, and initData fills the summary texts, converting to miles
 * when the current device's stored flag says so. Once the map is ready, the camera centers on the
 * device position and location permission is requested. Only after permission is granted does the
 * own-location layer start and, 2000 ms later, showLine decode the route and draw it with start,
 * end and moving markers. Playback is a main-thread Handler loop that advances count, the shared
 * point index also written by the seek bar, and moves the marker to latLngs[count].
 */
package com.calvadex.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.SelectTypeWindow2
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.RidingHistoryBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.ShareUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.utils.LocationCall
import com.calvadex.map.utils.LocationClient
import com.calvadex.map.utils.PolyUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.permissionx.guolindev.PermissionX

class RidingTrackActivity : BaseActivity() {

    private val TAG = "RidingTrackActivity"

    companion object {

        /**
         * Message code for one playback step; the handler reposts it to itself while isPlay is
         * true.
         */
        private const val HANDLER_PLAY = 0

        /**
         * Both records travel as serializable extras. init casts ridingHistoryBean back without a
         * null check, so that extra must be present, while deviceBean may be null.
         */
        fun start(context: Context, deviceBean: DeviceBean?, ridingHistoryBean: RidingHistoryBean) {
            val i = Intent(context, RidingTrackActivity::class.java)
            i.putExtra("deviceBean", deviceBean)
            i.putExtra("ridingHistoryBean", ridingHistoryBean)
            context.startActivity(i)
        }
    }

    private lateinit var ridingHistoryBean: RidingHistoryBean
    private var deviceBean: DeviceBean? = null
    /**
     * True while the playback loop should keep stepping; clearing it makes the next queued message
     * end without reposting.
     */
    private var isPlay = false

    var mMap: GoogleMap? = null
    private var mListener: LocationSource.OnLocationChangedListener? = null
    private var mLocationClient: LocationClient? = null
    /**
     * Moving marker used in playback. Only showLine creates it, and only when the decoded route
     * has points, so for an empty route it stays null and setMarkerPosition does nothing.
     */
    private var iconMarker: Marker? = null

    private var curLat = 0.0//当前纬度
    private var curLng = 0.0//当前经度
    private var curAddress: String? = null
    /**
     * Milliseconds between playback steps; 400 matches the 1.0X entry that is selected by default.
     */
    var delayedTime = 400//延迟时间
    /**
     * Index into the speed list shown by the speed picker, passed back to the picker so the
     * current choice is preselected.
     */
    var defaultDoubleSpeed = 1//当前速度index
    /**
     * Index into latLngs of the marker; -1 means playback has not started, so the first step shows
     * point 0.
     */
    private var count = -1//当前所在点位

    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == HANDLER_PLAY) {
                if (isPlay) {
                    // Incrementing before the bound check lets count reach latLngs.size once.
                    // setMarkerPosition clamps that value to the last point, and the following
                    // step, with count at size + 1, ends playback.
                    count += 1
                    if (count <= latLngs.size) {
                        findViewById<SeekBar>(R.id.progress_seek_bar)?.let {
                            // Maps the index to 0..100: with 50 points, count 25 gives progress
                            // 50. When the value changes, this also fires onProgressChanged, which
                            // recomputes count from the percentage.
                            it.progress = (count.toFloat() / latLngs.size.toFloat() * 100).toInt()
                        }
                        setMarkerPosition()
                        // Reposts itself so the loop continues every delayedTime ms; a speed
                        // change takes effect on the next step.
                        sendEmptyMessageDelayed(HANDLER_PLAY, delayedTime.toLong())
                    } else {
                        isPlay = false
                        // Resetting to -1 makes the next play restart from the first point instead
                        // of staying at the end.
                        count = -1
                        findViewById<ImageView>(R.id.play_btn)?.setImageResource(R.drawable.play_img_two)
                    }
                }
            }
        }
    }

    /**
     * Decoded route points, filled by showLine; playback and the seek bar both index into this
     * list.
     */
    private val latLngs = ArrayList<LatLng>()
    override fun setLayoutViewId(): Int = R.layout.activity_riding_track

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        ridingHistoryBean = intent.getSerializableExtra(
            "ridingHistoryBean"
        ) as RidingHistoryBean
    }

    override fun initSubscribe() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.track_details)
        baseMenuView.visibility = View.VISIBLE
        menuImg.setImageResource(R.drawable.share_white_img)

        // The MapView needs the activity lifecycle forwarded by hand, here and in the overrides
        // below. onMapReady runs asynchronously once the map exists.
        findViewById<MapView>(R.id.mapView)?.onCreate(savedInstanceState)
        findViewById<MapView>(R.id.mapView)?.getMapAsync { onMapReady(it) }

        //设置seekBar范围
        if (Build.VERSION.SDK_INT >= 26) {
            // SeekBar.min only exists from API 26; the bar is used as a percentage from 0 to 100.
            findViewById<SeekBar>(R.id.progress_seek_bar)!!.min = 0
        }
        findViewById<SeekBar>(R.id.progress_seek_bar).max = 100

        PublicUtils.setFont(this, findViewById(R.id.riding_track_date), "Number")
        PublicUtils.setFont(this, findViewById(R.id.riding_track_time), "Number")
        PublicUtils.setFont(this, findViewById(R.id.riding_track_distance), "Number")
        PublicUtils.setFont(this, findViewById(R.id.max_speed_tv), "Number")
        PublicUtils.setFont(this, findViewById(R.id.average_speed_tv), "Number")
    }

    override fun initData() {
        findViewById<TextView>(R.id.riding_track_date).text =
            CalendarUtils.s2Date(
                if (!TextUtils.isEmpty(ridingHistoryBean.startDate)) ridingHistoryBean.startDate.toLong() else 0L,
                "yyyy-MM-dd"
            )

        // The stored duration is whole minutes, converted to seconds: "95" gives 5700 s, which
        // splits into 1 h, 35 min and 0 s and shows as 01:35:00. Because of the minute input, the
        // seconds part is always 0.
        val duration = if (!TextUtils.isEmpty(ridingHistoryBean.duration)) ridingHistoryBean.duration.toInt() * 60 else 0
        val hour = duration / 3600
        val mint = (duration % 3600) / 60
        val sec = (duration % 3600) % 60
        findViewById<TextView>(R.id.riding_track_time).text =
            String.format(
                "%s:%s:%s",
                setTimeFormat(hour),
                setTimeFormat(mint),
                setTimeFormat(sec)
            )
        findViewById<TextView>(R.id.ride_start_address).text =
            if (ridingHistoryBean.startAddress == null) "" else ridingHistoryBean.startAddress
        findViewById<TextView>(R.id.ride_end_address).text =
            if (ridingHistoryBean.endAddress == null) "" else ridingHistoryBean.endAddress
        // In mile mode the distance is first rounded to two decimals, using "0" if rounding yields
        // null, and then converted. Speeds are converted from their stored strings, and all three
        // unit labels switch to mile strings.
        if (isMi()) {
            findViewById<TextView>(R.id.riding_track_distance).text =
                PublicUtils.kilometerToMile(
                    PublicUtils.doubleRetainTwo(
                        if (!TextUtils.isEmpty(ridingHistoryBean.kilometre)) ridingHistoryBean.kilometre.toDouble() else 0.0
                    ) ?: "0"
                )
            findViewById<TextView>(R.id.max_speed_tv).text =
                PublicUtils.kilometerToMile(if (!TextUtils.isEmpty(ridingHistoryBean.maxSpeed)) ridingHistoryBean.maxSpeed else "0")
            findViewById<TextView>(R.id.average_speed_tv).text =
                PublicUtils.kilometerToMile(if (!TextUtils.isEmpty(ridingHistoryBean.avgSpeed)) ridingHistoryBean.avgSpeed else "0")
            findViewById<TextView>(R.id.max_speed_unit).text = getString(R.string.mi_h)
            findViewById<TextView>(R.id.average_speed_unit).text = getString(R.string.mi_h)
            findViewById<TextView>(R.id.riding_track_distance_unit).text = getString(R.string.mi)
        } else {
            findViewById<TextView>(R.id.riding_track_distance).text =
                PublicUtils.doubleRetainTwo(
                    if (!TextUtils.isEmpty(ridingHistoryBean.kilometre)) ridingHistoryBean.kilometre.toDouble() else 0.0
                )
            findViewById<TextView>(R.id.max_speed_tv).text =
                if (!TextUtils.isEmpty(ridingHistoryBean.maxSpeed)) ridingHistoryBean.maxSpeed else "0"
            findViewById<TextView>(R.id.average_speed_tv).text =
                if (!TextUtils.isEmpty(ridingHistoryBean.avgSpeed)) ridingHistoryBean.avgSpeed else "0"
            findViewById<TextView>(R.id.max_speed_unit).text = getString(R.string.km_h)
            findViewById<TextView>(R.id.average_speed_unit).text = getString(R.string.km_h)
            findViewById<TextView>(R.id.riding_track_distance_unit).text = getString(R.string.km)
        }
    }

    /**
     * Reads a per-device boolean whose key is the current device's stored string followed by
     * "_is_it_mile"; this one lookup decides the units for the whole screen.
     */
    private fun isMi(): Boolean {
        return SpUtils.getBooleanNotSp(
            String.format(
                "%s_is_it_mile",
                SpUtils.getStringNotSp("current_device")
            )
        )
    }

    /**
     * Zero-pads to two digits: 7 becomes "07", while 12 stays "12".
     */
    private fun setTimeFormat(time: Int): String {
        return if (time < 10) {
            "0$time"
        } else ((time).toString() + "").toString()
    }

    override fun initListener() {

        // Sharing needs the map because its content is captured through GoogleMap.snapshot. The
        // callback merges that bitmap with a rendering of the summary layout and saves the result
        // to the gallery. It then hands the path to ShareUtils.shareImage, or an empty path if
        // saving returned null.
        baseMenuView.setOnClickListener {
            if (mMap != null) {
                mMap?.snapshot { bitmap ->
                    val trackBitmap = PublicUtils.createBitmapFromView(findViewById(R.id.riding_track_layout))
                    val ridingTrackBitmap = PublicUtils.coverBitmap(trackBitmap, bitmap, true)
                    val path =
                        PublicUtils.saveImageToGallery(this@RidingTrackActivity, ridingTrackBitmap)
                    ShareUtils.shareImage(this@RidingTrackActivity, path ?: "", getString(R.string.sharing))
                }
            }
        }

        findViewById<SeekBar>(R.id.progress_seek_bar)?.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Converts the percentage back to an index: with 50 points, progress 50 gives 25,
                // and progress 100 gives 50, which setMarkerPosition clamps to the last point.
                // This also runs for progress set by the playback loop, so count follows the bar
                // while playing.
                count = (latLngs.size * (progress.toFloat() / 100)).toInt()
                setMarkerPosition()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (latLngs.isEmpty()) return
            }
        })

        findViewById<ImageView>(R.id.play_btn).setOnClickListener {
            // With no route points there is nothing to play, so the button does nothing until
            // showLine has filled latLngs.
            if (latLngs.isEmpty()) return@setOnClickListener
            if (!isPlay) {
                isPlay = true
                findViewById<ImageView>(R.id.play_btn).setImageResource(R.drawable.stop_img_two)
                // Clearing pending steps first keeps a quick pause and resume from leaving two
                // step messages in the queue. Two messages would run two loops and double the
                // speed.
                mHandler.removeMessages(HANDLER_PLAY)
                mHandler.sendEmptyMessage(HANDLER_PLAY)
            } else {
                // Pausing only clears the flag, so the already queued step sees it false and
                // stops. count is kept, so the next play resumes from this point.
                isPlay = false
                findViewById<ImageView>(R.id.play_btn).setImageResource(R.drawable.play_img_two)
            }
        }

        findViewById<ImageView>(R.id.play_speed_btn).setOnClickListener {
            val dataList = listOf("0.5X", "1.0X", "1.5X", "2.0X", "3.0X")
            SelectTypeWindow2(this,
                findViewById<ImageView>(R.id.play_speed_btn),
                dataList,
                getString(
                    R.string.play_speed
                ),
                SelectTypeWindow2.SelectTypeWindowCall { _, index ->
                    defaultDoubleSpeed = index

                    // Lower delays mean faster playback: index 0 (0.5X) waits 500 ms per point,
                    // and index 4 (3.0X) waits 100 ms.
                    when (index) {
                        0 -> delayedTime = 500
                        1 -> delayedTime = 400
                        2 -> delayedTime = 300
                        3 -> delayedTime = 200
                        4 -> delayedTime = 100
                    }

                }, defaultDoubleSpeed)
        }
    }

    /**
     * count equal to latLngs.size is allowed, since both the loop and the seek bar reach it at the
     * end, and it is mapped to the last index. Callers must keep count within 0..size.
     */
    private fun setMarkerPosition() {
        iconMarker?.let {
            it.position = latLngs[if (count == latLngs.size) {
                count - 1
            } else {
                count
            }]
        }
    }

    /**
     * Called from startLocation after a 2000 ms delay. Decoding errors are caught, so a bad
     * encoded string leaves latLngs empty. The markers then fall back to the record's start and
     * end coordinates, using 0.0 where those are null.
     */
    private fun showLine() {
        if (!TextUtils.isEmpty(ridingHistoryBean.jsonData)) {
            try {
                val list = PolyUtil.decode(ridingHistoryBean.jsonData)
                latLngs.addAll(list)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        var startLat: Double
        var startLng: Double
        var endLat: Double
        var endLng: Double
        // With a route, start and end come from its first and last points, so the markers sit on
        // the ends of the drawn line.
        if (latLngs.isNotEmpty()) {
            startLat = latLngs[0].latitude
            startLng = latLngs[0].longitude
            endLat = latLngs[latLngs.size - 1].latitude
            endLng = latLngs[latLngs.size - 1].longitude
        } else {
            startLat = ridingHistoryBean.startLat?.toDouble() ?: 0.0
            startLng = ridingHistoryBean.startLng?.toDouble() ?: 0.0
            endLat = ridingHistoryBean.endLat?.toDouble() ?: 0.0
            endLng = ridingHistoryBean.endLng?.toDouble() ?: 0.0
        }
        mMap?.let {googleMap->
            //开始地点maker
            val startMarkerOptions = MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start))
                    .position(LatLng(startLat, startLng))
            //结束地点maker
            val endMarkerOptions = MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end))
                    .position(LatLng(endLat, endLng))

            googleMap.addMarker(startMarkerOptions)
            googleMap.addMarker(endMarkerOptions)

            // The polyline and the moving marker are drawn only for a decoded route; the moving
            // marker starts on the first point.
            if (latLngs.isNotEmpty()) {
                googleMap.addPolyline(PolylineOptions().addAll(latLngs).width(10f).color(ContextCompat.getColor(this, R.color.main_color)))
                iconMarker = null
                val mAvatar = SpUtils.getStringSp("sp_avatar")
                val mNickname = SpUtils.getStringSp("sp_nickname")
                iconMarker =
                    googleMap.addMarker(MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ride_tracking_marker)
                        )
                        .position(latLngs[0]))
            }
            // Fits the camera to start and end with 100 px padding. If building or applying the
            // bounds throws, the camera centers on the start at the default zoom instead.
            try {
                val builder = LatLngBounds.Builder()
                builder.include(LatLng(startLat, startLng))
                builder.include(LatLng(endLat, endLng))
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
            } catch (e: Exception) {
                e.printStackTrace()
                setCenter(startLat, startLng)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        findViewById<MapView>(R.id.mapView)?.onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<MapView>(R.id.mapView)?.onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        findViewById<MapView>(R.id.mapView)?.onStop()
    }

    /**
     * Pending steps are removed so the handler does not touch views after destruction. The
     * location client is stopped here only if deactivate has not already released it.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacksAndMessages(null)
        findViewById<MapView>(R.id.mapView)?.onDestroy()
        if (mLocationClient != null) {
            mLocationClient!!.stopLocation()
            mLocationClient = null
        }
    }

    /**
     * Stores the map and creates the location client, which reports back through
     * onLocationChanged. Nothing is drawn until permission is granted.
     */
    private fun onMapReady(googleMap: GoogleMap) {
        LogUtils.i(TAG, "onMapReady: map 加载完成")
        mMap = googleMap
        mLocationClient = LocationClient(this, object : LocationClient.LocationCallBack {
            override fun locationCall(call: LocationCall?) {
                onLocationChanged(call)
            }
        }, 3000)

        // The first camera position is the device's stored coordinates, or 0.0 when they are empty
        // or the device is null.
        curLat = if (!TextUtils.isEmpty(deviceBean?.gLat)) deviceBean?.gLat!!.toDouble() else 0.0
        curLng = if (!TextUtils.isEmpty(deviceBean?.gLng)) deviceBean?.gLng!!.toDouble() else 0.0
        //将镜头移动到设置的位置上
        setCenter(curLat, curLng)

        //请求位置权限
        getLocationPermission()
    }

    /**
     * 获取位置权限
     */
    private fun getLocationPermission() {
        // The route is drawn only on the granted path, through startLocation. Denying permission
        // shows an error toast and leaves the map without the track.
        PermissionX.init(this)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            .request { allGranted: Boolean, _: List<String>, _: List<String> ->
                if (allGranted) {
                    startLocation()
                } else {
                    Kit.showErrorToast(R.string.hint_denied_permission)
                }
            }
    }

    private fun startLocation() {
        // Returns early when there is no map or no location permission; in either case showLine is
        // never scheduled.
        if (mMap == null) return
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
        // Turning on the own-location layer with a custom LocationSource makes the map call
        // activate, which supplies the listener that onLocationChanged feeds. The built-in
        // location button is hidden.
        mMap!!.isMyLocationEnabled = true
        val settings = mMap!!.uiSettings
        settings.isMyLocationButtonEnabled = false
        mMap!!.setLocationSource(object : LocationSource {
            override fun activate(listener: LocationSource.OnLocationChangedListener) {
                activateMethod(listener)
            }

            override fun deactivate() {
                deactivateMethod()
            }
        })
        mLocationClient?.startLocation()
        // Handler() with no looper argument binds to the current thread's looper, which here is
        // the main thread.
        Handler().postDelayed({
            showLine()
        }, 2000)
    }

    private var isFirstLocation = true
    private val DEFAULT_ZOOM = 15

    /**
     * Copies the client's fix into curLat, curLng and curAddress. Once the map has activated the
     * source, it also forwards the fix as a Location so the location dot moves; before activation
     * the fix is only stored and logged.
     */
    private fun onLocationChanged(locationCall: LocationCall?) {
        if (locationCall != null) {
            val accuracy = locationCall.accuracy //获取精度信息
            curLat = locationCall.lat
            curLng = locationCall.lon
            curAddress = locationCall.myAddress
            LogUtils.i(TAG, "onLocationChanged: 定位精确度=" + accuracy + "-----地址 = " + curAddress)
            if (isFirstLocation) {
                isFirstLocation = false
                LogUtils.i(TAG, "onLocationChanged: 移动到中心位置")
            }
            LogUtils.i(TAG, "onLocationChanged: lat=$curLat")
            LogUtils.i(TAG, "onLocationChanged: lng=$curLng")
            val location = Location("LocationProvider")
            location.latitude = curLat
            location.longitude = curLng
            location.accuracy = accuracy
            if (mListener != null) {
                mListener!!.onLocationChanged(location)
            }
        }
    }

    /**
     * Animates to the point at DEFAULT_ZOOM; does nothing before the map is ready.
     */
    private fun setCenter(curLat: Double, curLng: Double) {
        mMap?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(curLat, curLng), DEFAULT_ZOOM.toFloat())
        )
    }

    /**
     * Called when the map disables the location layer. Stopping and dropping the client means no
     * further fixes arrive, and onDestroy then skips its own stop.
     */
    private fun deactivateMethod() {
        mListener = null
        //停止定位并释放定位客户端
        if (mLocationClient != null) {
            mLocationClient!!.stopLocation()
        }
        mLocationClient = null
    }

    /**
     * Keeps the map's listener so that onLocationChanged can push fixes into the location layer.
     */
    private fun activateMethod(listener: LocationSource.OnLocationChangedListener) {
        mListener = listener
    }
}
