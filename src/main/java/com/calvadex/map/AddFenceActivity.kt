/*
 * Lets the user create or edit a circular geofence for a device on a Google map, then submits it
 * through MapViewModel.addFence. The launch extras supply the device and an optional existing
 * fence: with no fence the screen adds a new one, otherwise its fields are preloaded. Once the map
 * is ready, the camera goes to the device's stored position, location permission is requested, and
 * on the first location fix (or on denial) the circle and pin are drawn. From then on, each time
 * the camera comes to rest the fence center moves to the camera target and the address is looked
 * up again. The seek bar sets the radius, and the save button sends the collected state.
 */
package com.calvadex.map

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.ModifyDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.data.ViewModelFactory
import com.calvadex.map.network.bean.FenceBean
import com.calvadex.map.utils.AddressListener
import com.calvadex.map.utils.LocationCall
import com.calvadex.map.utils.LocationClient
import com.calvadex.map.utils.MapUtils
import com.calvadex.map.viewmodel.MapViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.permissionx.guolindev.PermissionX

/**
 * 电子围栏
 */
class AddFenceActivity : BaseActivity() {

    /**
     * Device the fence belongs to; its mac picks the mile/kilometer display and its imei is sent
     * on save.
     */
    private var deviceBean: DeviceBean? = null
    /**
     * Fence being edited; null means a new fence is being added, which sends an empty id on save
     * and lets location fixes set the center.
     */
    private var fenceBean: FenceBean? = null

    internal var mMap: GoogleMap? = null//谷歌地图
    /**
     * Last known position used for camera moves; set from the device's stored coordinates, a
     * search result or a location fix, and 0.0 until one of these arrives.
     */
    internal var curLat = 0.0
    internal var curLng = 0.0
    private var mLocationClient: LocationClient? = null
    private  var curAddress: String? = null
    /**
     * Position of the latest address lookup; older lookups that finish later are dropped by
     * comparing against it.
     */
    private var addressRequest: LatLng? = null

    /**
     * Listener handed in by the map's LocationSource; each fix is forwarded to it so the
     * my-location dot follows the device.
     */
    private var mListener: LocationSource.OnLocationChangedListener? = null

    private val mapViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(
                MapViewModel::class.java
        )
    }

    internal var circleMarker: Circle? = null//围栏圆圈
    internal var circleCenterMarker: Marker? = null//中心点图标

    internal var iconMarker: Marker? = null//图标

    /**
     * Radius in meters; the seek bar stores it offset by 1000, so 2500 shows as progress 1500.
     */
    private var radius = 2500.0 //半径初始值
    private var minRadius = 1000.0 //半径最小值
    private var maxRadius = 5000.0 //半径最大值
    /**
     * Fence center that is sent on save; it is overwritten by the camera target each time the
     * camera goes idle once the circle is drawn.
     */
    internal var centerPosition = LatLng(0.0, 0.0)

    /**
     * Kept as strings because they are sent as strings on save; values other than "0"/"1" leave
     * the UI as it was.
     */
    private var policeState = "1" // 1:进入---0:离开
    private var status = "0" //1:开启-----0：关闭

    /**
     * True until the first location fix or permission denial, so the circle is drawn only once.
     */
    private var isFirstLocation = true
    private val DEFAULT_ZOOM = 15//地图缩放等级

    /**
     * Runs the delayed zoom and idle-listener setup; onDestroy clears it so nothing runs after the
     * activity is gone.
     */
    private val handler = Handler()

    companion object {
        private const val TAG = "AddEventsActivity"
        // Both beans are passed as extras and read back with getSerializableExtra in init, so the
        // keys here must match those there.
        fun start(context: Context,deviceBean: DeviceBean?, fenceBean: FenceBean?) {
            val intent = Intent(context, AddFenceActivity::class.java)
            intent.putExtra("deviceBean",deviceBean)
            intent.putExtra("fenceBean", fenceBean)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_add_fence
    }

    override fun init() {
        // Runs before the view setup because initView and initData read fenceBean and deviceBean.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        fenceBean = intent.getSerializableExtra("fenceBean") as FenceBean?
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Places must be initialized before skipSearch builds the autocomplete intent.
        Places.initialize(this, MapUtils.MAP_KEY)
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        val searchOpen = findViewById<RelativeLayout>(R.id.search_open_layout)
        searchOpen.visibility = View.VISIBLE
        // A null fence means add mode, which sets the title here and the empty id on save.
        if (null == fenceBean) {
            titleTv.text = getString(R.string.add_fence)
        } else {
            titleTv.text = getString(R.string.edit_fence)
        }
        menuTv.visibility = View.VISIBLE
        menuTv.text = getString(R.string.save)
        menuTv.setTextColor(ContextCompat.getColor(this, R.color.white))
        //设置SeekBar是否可用
        val progressSeekBar = findViewById<SeekBar>(R.id.progress_seek_bar)
        progressSeekBar.isEnabled = true
        //设置进入告警是否可用
        val enterTheAlarm = findViewById<TextView>(R.id.enter_the_alarm_tv)
        enterTheAlarm.isEnabled = true
        //设置离开告警是否可用
        val leaveTheAlarm = findViewById<TextView>(R.id.leave_the_alarm_tv)
        leaveTheAlarm.isEnabled = true
        val mapView = findViewById<MapView>(R.id.fenceView)
        // MapView needs onCreate with the saved state before getMapAsync; the other lifecycle
        // calls are forwarded further down.
        mapView?.onCreate(savedInstanceState)
        findViewById<MapView>(R.id.fenceView)?.getMapAsync { onMapReady(it) }
    }

    /**
     * Labels the radius range and the current value in miles or kilometers, depending on a
     * per-device flag, then loads an existing fence.
     */
    override fun initData() {
        //根据设备设置选择英里或公里显示
        if (SpUtils.getBooleanNotSp(String.format("%s_is_it_mile",deviceBean?.mac ?:""))) {
            findViewById<TextView>(R.id.min_radius_tv).text = PublicUtils.kilometerToMile(
                (minRadius / 1000).toString()
            ) + getString(R.string.mi)
            findViewById<TextView>(R.id.max_radius_tv).text = PublicUtils.kilometerToMile(
                (maxRadius / 1000).toString()
            ) + getString(R.string.mi)
        } else {
            findViewById<TextView>(R.id.min_radius_tv).text =
                PublicUtils.doubleRetainTwo(minRadius / 1000) + getString(R.string.km)
            findViewById<TextView>(R.id.max_radius_tv).text =
                PublicUtils.doubleRetainTwo(maxRadius / 1000) + getString(R.string.km)
        }
        // Progress is the radius minus 1000, the same offset that onProgressChanged adds back.
        findViewById<SeekBar>(R.id.progress_seek_bar).progress = (radius - 1000).toInt()
        setCurrentProgressValue()
        fenceBean?.let{
            setData(it)
        }
    }

    /**
     * Shows the current radius converted from meters: 2500 m becomes "2.50" plus the km suffix, or
     * is passed through kilometerToMile when the mile flag is set.
     */
    private fun setCurrentProgressValue() {
        //根据设备设置选择英里或公里显示
        if (SpUtils.getBooleanNotSp(String.format("%s_is_it_mile",deviceBean?.mac ?:""))) {
            findViewById<TextView>(R.id.progress_tv).text = PublicUtils.kilometerToMile(
                (radius / 1000).toString()
            ) + getString(R.string.mi)
        } else {
            findViewById<TextView>(R.id.progress_tv).text =
                    PublicUtils.doubleRetainTwo(radius / 1000) + getString(R.string.km)
        }
    }

    /**
     * Copies an existing fence into the UI and state, defaulting to enter alarm ("1") and disabled
     * ("0") when fields are missing.
     */
    private fun setData(bean: FenceBean) {
        findViewById<TextView>(R.id.fence_name_tv).text = bean.enclosureName ?: ""
        policeState = bean.policeState ?: "1"
        status = bean.status ?: "0"
        setAlarmSwitch()
        alarmStatus()

        // The seek bar is moved to match the loaded radius before the label is refreshed.
        radius = bean.radius.toDouble()
        findViewById<SeekBar>(R.id.progress_seek_bar).progress = (radius - 1000).toInt()
        setCurrentProgressValue()

        // Without stored coordinates the center falls back to curLat/curLng, which are 0.0 unless
        // a position has already been set.
        if (!TextUtils.isEmpty(bean.centerLat) && !TextUtils.isEmpty(bean.centerLng)) {
            centerPosition = LatLng(bean.centerLat.toDouble(), bean.centerLng.toDouble())
        }else{
            centerPosition = LatLng(curLat, curLng)
        }
    }

    /**
     * Shows the on or off switch image for status; other values leave the image as it is.
     */
    private fun setAlarmSwitch() {
        when (status) {
            "0" -> {//关闭
                findViewById<ImageView>(R.id.enabled_state_switch)?.setImageResource(R.drawable.switch_off)
            }
            "1" -> {//开启
                findViewById<ImageView>(R.id.enabled_state_switch)?.setImageResource(R.drawable.switch_on)
            }
        }
    }

    /**
     * Highlights exactly one of the enter/leave buttons according to policeState.
     */
    private fun alarmStatus() {
        when (policeState) {
            "0" -> {//离开围栏
                findViewById<TextView>(R.id.enter_the_alarm_tv).background =
                    ContextCompat.getDrawable(this, R.drawable.area_bg_two)
                findViewById<TextView>(R.id.enter_the_alarm_tv).setTextColor(
                    ContextCompat.getColor(this, R.color.description_color)
                )
                findViewById<TextView>(R.id.leave_the_alarm_tv).background =
                    ContextCompat.getDrawable(this, R.drawable.leave_bg)
                findViewById<TextView>(R.id.leave_the_alarm_tv).setTextColor(
                    ContextCompat.getColor(this, R.color.white)
                )
            }
            "1" -> {//进入围栏
                findViewById<TextView>(R.id.enter_the_alarm_tv).background =
                    ContextCompat.getDrawable(this, R.drawable.enter_bg)
                findViewById<TextView>(R.id.enter_the_alarm_tv).setTextColor(
                    ContextCompat.getColor(this, R.color.white)
                )
                findViewById<TextView>(R.id.leave_the_alarm_tv).background =
                    ContextCompat.getDrawable(this, R.drawable.area_bg_two)
                findViewById<TextView>(R.id.leave_the_alarm_tv).setTextColor(
                    ContextCompat.getColor(this, R.color.description_color)
                )
            }
        }
    }

    override fun initListener() {

        findViewById<ImageView>(R.id.enabled_state_switch).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Toggles between "0" and "1"; any other stored value becomes "0".
                status = if (status == "0") "1" else "0"
                setAlarmSwitch()
            }
        })

        findViewById<TextView>(R.id.fence_name_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Edits the name in a dialog; the text view itself holds the name that save reads.
                val modifyDialog = ModifyDialog(this@AddFenceActivity)
                modifyDialog.setTitleTv(getString(R.string.fence_name))
                modifyDialog.setContentTv(findViewById<TextView>(R.id.fence_name_tv).text.toString())
                modifyDialog.setHint(getString(R.string.please_enter_fence_name))
                modifyDialog.setOnConfirmListener(object : ModifyDialog.OnConfirmListener {
                    override fun onConfirm(content: String) {
                        findViewById<TextView>(R.id.fence_name_tv).text = content
                    }

                    override fun onClose() {

                    }
                })
                modifyDialog.show()
            }
        })

        findViewById<TextView>(R.id.enter_the_alarm_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                policeState = "1"
                alarmStatus()
            }
        })

        findViewById<TextView>(R.id.leave_the_alarm_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                policeState = "0"
                alarmStatus()
            }
        })

        findViewById<RelativeLayout>(R.id.search_open_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                skipSearch()
            }
        })

        findViewById<SeekBar>(R.id.progress_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Reverses the progress offset, so progress 0 means 1000 m, and resizes the drawn
                // circle live while dragging.
                radius = progress + 1000.0
                circleMarker?.radius = radius
                setCurrentProgressValue()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // Refits the camera only when the drag ends, not on every step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                animateBounds()
            }
        })

        // Saves only with a non-empty name; the result comes back through addFenceResult in
        // initSubscribe.
        menuTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val name = findViewById<TextView>(R.id.fence_name_tv).text.toString()
                if (TextUtils.isEmpty(name)) {
                    Kit.showErrorToast(getString(R.string.please_enter_fence_name))
                } else {
                    // The arguments are sent in this order: imei, fence id (empty for a new
                    // fence), center lat/lng, radius as whole meters, address text, policeState,
                    // name, status.
                    mapViewModel.addFence(
                        deviceBean?.imei ?: "", fenceBean?.id ?: "",
                        centerPosition.latitude.toString(),
                        centerPosition.longitude.toString(),
                        radius.toInt().toString(),
                        findViewById<TextView>(R.id.fence_address).text.toString().trim(),
                        policeState, name, status
                    )
                }
            }
        })

        findViewById<ImageView>(R.id.location_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setCenter()
            }
        })
    }

    /**
     * Opens the Places autocomplete overlay for a place search; the result comes back in
     * onActivityResult.
     */
    private fun skipSearch() {
        // Set the fields to specify which types of place data to
        // return after the user has made a selection.
        val fields =
            listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS)
        // Start the autocomplete intent.
        val intent = Autocomplete.IntentBuilder(
            AutocompleteActivityMode.OVERLAY, fields
        )
            .build(this)
        startActivityForResult(intent, 10001)
    }

    /**
     * Handles the search result; the chosen place moves the camera, and once the circle exists the
     * camera-idle listener then moves the fence center there.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // getPlaceFromIntent reads the place with the fields requested in skipSearch, of which
            // only the position is used.
            val place = Autocomplete.getPlaceFromIntent(data!!)
            place.latLng?.let {
                curLat = it.latitude
                curLng = it.longitude
                setCenter()
            }
        } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
            // On a search error the status from the intent is only logged.
            val status = Autocomplete.getStatusFromIntent(data!!)
            LogUtils.i(TAG, "onActivityResult: 搜索异常" + status.statusMessage)
        } else if (resultCode == Activity.RESULT_CANCELED) {
            LogUtils.i(TAG, "onActivityResult: 用户取消搜索")
            // The user canceled the operation.
        }
    }

    /**
     * On error shows the message; on success posts event 20 so other screens can refresh, then
     * closes. A result carrying both does both.
     */
    override fun initSubscribe() {
        mapViewModel.addFenceResult.observe(this,object: Observer<MyResult<Int>>{
            override fun onChanged(result: MyResult<Int>?) {
                result?.let {
                    it.error?.let { it1 -> Kit.showErrorToast(it1) }
                    it.success?.let {
                        BusUtils.post(CommonEvent(20, null))
                        finish()
                    }
                }
            }

        })
    }

    /**
     * MapView needs each activity lifecycle call forwarded to it, which this and the following
     * overrides do.
     */
    override fun onStart() {
        super.onStart()
        findViewById<MapView>(R.id.fenceView)?.onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.fenceView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.fenceView)?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.fenceView)?.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<MapView>(R.id.fenceView)?.onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        findViewById<MapView>(R.id.fenceView)?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.fenceView)?.onDestroy()
        // Drops the pending delayed zoom so it cannot run on a destroyed map.
        handler.removeCallbacksAndMessages(null)
        // Stops location updates if the client is still running.
        if (mLocationClient != null) {
            deactivateMethod()
        }
    }

    /**
     * Creates the location client, moves the camera to the device's stored position and then asks
     * for permission; the circle is drawn later, on the first fix or on denial.
     */
    private fun onMapReady(googleMap: GoogleMap) {
        LogUtils.i(TAG,"onMapReady: map 加载完成")
        mMap = googleMap
        //获取定位信息
        mLocationClient = LocationClient(this, object : LocationClient.LocationCallBack {
            override fun locationCall(call: LocationCall?) {
                onLocationChanged(call)
            }
        }, 3000L)
        // A device with no stored coordinates centers at 0.0, 0.0.
        curLat = if (TextUtils.isEmpty(deviceBean?.gLat)) 0.0 else deviceBean?.gLat!!.toDouble()
        curLng = if (TextUtils.isEmpty(deviceBean?.gLng)) 0.0 else deviceBean?.gLng!!.toDouble()
        setCenter()
        getLocationPermission()
    }

    /**
     * Requests fine and coarse location together; location starts only if both are granted.
     */
    private fun getLocationPermission() {
        //获取地图界面设备精准定位权限申请
        PermissionX.init(this)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {//申请成功
                    startLocation()
                } else {
                    Kit.showErrorToast(R.string.hint_denied_permission)
                    // On denial the circle is still drawn once, around the device's stored
                    // position for a new fence, or the loaded center when editing.
                    if (isFirstLocation) {
                        isFirstLocation = false
                        if (fenceBean == null) {
                            centerPosition = LatLng(curLat, curLng)
                        }
                        initCircleMarker()
                    }
                }
            }
    }

    /**
     * Turns on the map's my-location layer with its button hidden, routes it through
     * activateMethod/deactivateMethod, and starts the client.
     */
    private fun startLocation() {
        mMap?.apply {
            // The permission check is repeated here because isMyLocationEnabled needs a granted
            // location permission.
            if (ActivityCompat.checkSelfPermission(
                    this@AddFenceActivity, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this@AddFenceActivity, Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                return@apply
            }
            this.isMyLocationEnabled = true//设置我的位置是否可用(在适当的位置显示用户的位置)；默认false
            val googleUiSetting = this.uiSettings
            googleUiSetting.isMyLocationButtonEnabled = false//设置我的位置按钮是否可见；默认false
            this.setLocationSource(object :LocationSource{
                override fun activate(p0: LocationSource.OnLocationChangedListener) {
                    activateMethod(p0)
                }

                override fun deactivate() {
                    deactivateMethod()
                }

            })
            mLocationClient?.startLocation()
        }
    }

    /**
     * Stores each fix as the current position. On the first fix it also moves the camera there and
     * draws the circle, with the fix as center only for a new fence. Every fix is then passed to
     * the map's listener.
     */
    private fun onLocationChanged(locationCall: LocationCall?) {
        locationCall?.apply {
            val accuracy = this.accuracy
            curLat = this.lat
            curLng = this.lon
            curAddress = this.myAddress
            LogUtils.i(
                TAG,
                "onLocationChanged: 定位精确度=" + accuracy + "-----地址 = " + curAddress
            )
            if (isFirstLocation) {
                isFirstLocation = false
                setCenter()
                if (fenceBean == null){
                    centerPosition = LatLng(curLat,curLng)
                }
                initCircleMarker()
                LogUtils.i(TAG, "onLocationChanged: 移动到中心位置")
            }
            LogUtils.i(TAG, "onLocationChanged: lat=$curLat")
            LogUtils.i(TAG, "onLocationChanged: lng=$curLng")
            // Wraps the fix in a Location, including its accuracy, because the map listener takes
            // Location objects.
            val mCurrentLoc = Location("LocationProvider")
            mCurrentLoc.latitude = curLat
            mCurrentLoc.longitude = curLng
            mCurrentLoc.accuracy = accuracy
            mListener?.onLocationChanged(mCurrentLoc)
        }
    }

    /**
     * Draws the fence circle and center pin at centerPosition with the current radius, then, after
     * 1000 ms, zooms to fit and starts tracking the camera.
     */
    private fun initCircleMarker() {
        findViewById<SeekBar>(R.id.progress_seek_bar).progress = (radius - 1000).toInt()
        circleMarker = mMap?.addCircle(
            CircleOptions()
                .center(centerPosition)
                .radius(radius)
                .strokeColor(ContextCompat.getColor(this@AddFenceActivity, R.color.color_map_fence_fill))
                .fillColor(ContextCompat.getColor(this@AddFenceActivity, R.color.color_map_fence_fill))
        )
        //添加中心图标
        circleCenterMarker = mMap?.addMarker(
            MarkerOptions()
                .icon(
                    BitmapDescriptorFactory
                        .fromResource(R.drawable.img_pin_logo)
                )
                .position(centerPosition)
        )

        setCurrentProgressValue()

        // The camera-idle listener is attached only here, so camera moves before this point do not
        // change the fence center.
        handler.postDelayed({
            //设置缩放动画效果
            animateBounds()
            // When the camera comes to rest, the fence follows the screen center: it is
            // reverse-geocoded, stored as centerPosition, and the circle and markers are moved
            // there.
            mMap?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
                override fun onCameraIdle() {
                    LogUtils.i(TAG, "地图闲置")

                    //根据地图中心点获取地址
                    setAddress(
                        LatLng(
                            mMap?.cameraPosition?.target?.latitude ?: curLat,
                            mMap?.cameraPosition?.target?.longitude ?: curLng
                        )
                    )
                    //获取移动后的重心点
                    centerPosition = mMap?.cameraPosition?.target ?: LatLng(curLat, curLng)
                    circleMarker?.center = centerPosition
                    iconMarker?.position = centerPosition
                    circleCenterMarker?.position = centerPosition
                }
            })
        }, 1000)
    }

    /**
     * Adds a second marker at the center; iconMarker is moved along with the others by the
     * camera-idle listener.
     */
    private fun addIcon() {
        iconMarker = mMap?.addMarker(
            MarkerOptions()
                .icon(
                    BitmapDescriptorFactory
                        .fromResource(R.drawable.ride_tracking_marker)
                )
                .position(centerPosition)
        )
    }

    /**
     * Looks up the address of latLng on a new thread and shows it on the UI thread. Only the
     * latest request updates the text: if A is requested and then B, a late answer for A is
     * ignored.
     */
    internal fun setAddress(latLng: LatLng) {
        addressRequest = latLng
        object : Thread() {
            override fun run() {
                MapUtils.getAddressFromLatLng(
                    this@AddFenceActivity, latLng,
                    object : AddressListener {
                        override fun resultAddress(address: String) {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    if (latLng == addressRequest) {
                                        findViewById<TextView>(R.id.fence_address).text = address
                                    }
                                }
                            })
                        }
                    })
            }
        }.start()
    }

    //设置缩放动画效果
    internal fun animateBounds() {
        mMap?.apply {
            // Takes four points at radius meters from the center, at headings 270, 90, 0 and 180,
            // so their bounds enclose the whole circle.
            val left = MapUtils.computeOffset(centerPosition, radius, 270.0)
            val right = MapUtils.computeOffset(centerPosition, radius, 90.0)
            val top = MapUtils.computeOffset(centerPosition, radius, 0.0)
            val bottom = MapUtils.computeOffset(centerPosition, radius, 180.0)

            // The bounds are fitted with 200 px padding, so the circle sits inside the map edges.
            val cameraUpdate = CameraUpdateFactory
                .newLatLngBounds(
                    LatLngBounds.Builder()
                        .include(left)
                        .include(right)
                        .include(top)
                        .include(bottom)
                        .build(),
                    200
                )
            animateCamera(cameraUpdate)
        }

    }

    /**
     * Animates the camera to curLat/curLng at zoom 15 without changing the fence center directly.
     */
    private fun setCenter() {
        val latLng = LatLng(curLat, curLng)
        mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM.toFloat()))
    }

    /**
     * Called by the map's LocationSource deactivate and by onDestroy; it stops updates and drops
     * the listener and client.
     */
    private fun deactivateMethod() {
        mListener = null
        if (mLocationClient != null) {
            mLocationClient?.stopLocation()
        }
        mLocationClient = null
    }

    /**
     * Called by the map's LocationSource activate; the listener it stores receives the fixes
     * forwarded in onLocationChanged.
     */
    private fun activateMethod(listener: LocationSource.OnLocationChangedListener?) {
        mListener = listener
    }

}
