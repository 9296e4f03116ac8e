/*
 * Shows the ride screen: a Google map with the phone's position, the device marker, the live ride
 * track, store markers and a searched destination route, plus swipeable ride-data pages and a
 * day/night meter dashboard. Input arrives through sticky EventBus subscriptions for the device
 * list, ride data, search results, MQTT locations and share requests. Ride data is handed to the
 * main-looper handler, which renders text, units, meters, the track and the device marker. The map
 * loads asynchronously. onMapReady creates the location client and route overlay, wires store
 * queries and marker taps, then asks for location permission, and positioning starts only once it
 * is granted. Shared fields link these paths: curLat/curLng, targetLat/targetLng, deviceBean,
 * rideStatus and isShowStore. The MapView must receive every fragment lifecycle call, which the
 * overrides near the end forward.
 */
package com.calvadex.map

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.base.PageAdapter
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.dialog.SelectTypeWindow
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceListEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.DeviceListResult
import com.calvadex.commonutils.network.bean.DeviceRideData
import com.calvadex.commonutils.network.bean.GoogleSearchResult
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.ShareUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.commonutils.view.MeterLayout1
import com.calvadex.commonutils.view.MeterLayout2
import com.calvadex.commonutils.view.MeterLayout3
import com.calvadex.commonutils.view.MeterLayout4
import com.calvadex.commonutils.view.MeterLayout5
import com.calvadex.commonutils.view.MeterLayout6
import com.calvadex.map.data.ViewModelFactory
import com.calvadex.map.network.bean.StoreBean
import com.calvadex.map.utils.LocationCall
import com.calvadex.map.utils.LocationClient
import com.calvadex.map.utils.MapUtils
import com.calvadex.map.utils.PolyUtil
import com.calvadex.map.utils.RideLocationUtils
import com.calvadex.map.utils.WalkRouteOverlay
import com.calvadex.map.viewmodel.MapViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.permissionx.guolindev.PermissionX

import java.util.ArrayList
import java.util.Arrays

import org.greenrobot.eventbus.Subscribe

/**
 * @description：地图
 */
class MapFragment : BaseFragment() {

    //设备
    private var deviceList = arrayListOf<DeviceBean>()
    /**
     * The selected device. It is set by DeviceListEvent type 0 and by ride data (CommonEvent 12),
     * and cleared by CommonEvent 42 or by an empty device list. The record, store, position and
     * start buttons all refuse to act while it is null, and its mac forms the "<mac>_is_it_mile"
     * unit key.
     */
    var deviceBean: DeviceBean? = null

    //地图
    private var mMap: GoogleMap? = null
    /**
     * Listener handed over by the map's LocationSource in activate. Each fix is pushed to it so
     * the built-in location dot moves. It is null before activation and after deactivateMethod,
     * and fixes are then dropped silently.
     */
    private var mListener: LocationSource.OnLocationChangedListener? = null
    /**
     * Created in onMapReady with the value 10000 but not started until permission is granted.
     * deactivateMethod sets it back to null, so every use goes through ?. and becomes a no-op in
     * that state.
     */
    private var mLocationClient: LocationClient? = null
    /**
     * Current position. It is used as the route start, the camera centre and the store distance
     * origin. It is written from the device's gLat/gLng by the device list and from every phone
     * location fix, whichever came last. A value of 0.0 in both fields is treated as unknown at
     * the device-marker check in handlerRideData.
     */
    var curLat: Double = 0.0
    var curLng: Double = 0.0
    /**
     * Address text from the latest location fix. It is passed unchanged to the after-sales store
     * screen and may be null before the first fix.
     */
    private var curAddress: String? = null

    //仪表
    var rideStatus: String = "0"//骑行状态

    /**
     * Chooses which meter pager is visible. The eye-protection button flips it, and switchBg and
     * setBgColor read it to pick day (true) or night (false) colours.
     */
    private var isSun: Boolean = true
    /**
     * Night pages are meters 1–3. Day pages are meters 4–6 plus the inflated layout 7, four pages
     * in all. setBgColor relies on these counts: page index 3 can only come from the day pager.
     */
    private val meterMoonViews = arrayListOf<View>()
    private val meterSunViews = arrayListOf<View>()
    /**
     * The six meter views are built in code by initMeterDataView. Each ride update calls update on
     * all six with the same speed.
     */
    private var meterView1: MeterLayout1? = null
    private var meterView2: MeterLayout2? = null
    private var meterView3: MeterLayout3? = null

    /**
     * Day page 4 is a meter view. The speed text and unit below belong to layout 7 and receive the
     * same speed string as the main speed readout.
     */
    private var meterView4: MeterLayout4? = null
    /**
     * Found in layout 7 during initMeterDataView. It stays null until then, which is why setFont
     * must run after that method.
     */
    private var meterSunSpeed4Tv: TextView? = null
    private var meterSunSpeed4Unit: TextView? = null
    private var meterView5: MeterLayout5? = null
    private var meterView6: MeterLayout6? = null

    /**
     * Copied from every DeviceRideData. The value 255 switches the gear button to the eco icon
     * instead of a number.
     */
    private var currentGear: Int = 0//当前档位
    /**
     * Stored from each ride update. Nothing in this file reads it after it is written.
     */
    private var sportModel: Int = 0//骑行模式
    /**
     * Decides the light icon, but only while the device is connected. A disconnected device always
     * shows the unpressed icon.
     */
    private var lightStatus: Boolean = false//灯光状态

    /**
     * Indicator dots, one per page, created by setPagerData. setDotBackground picks this list for
     * type 2 and moonDots for type 3.
     */
    private val sunDots = arrayListOf<View>()
    private val moonDots = arrayListOf<View>()

    //骑行仪表盘的数据
    private val dataViews = arrayListOf<View>()
    /**
     * Indicator dots for the three ride-data pages, type 1 in setPagerData and setDotBackground.
     * dataViews just above holds those three pages.
     */
    private val dots = arrayListOf<View>()
    /**
     * Index order is fixed by initDataView: 0 remaining range, 1 power, 2 single-ride mileage, 3
     * max speed, 4 average speed, 5 total mileage, 6 ride hours, 7 ride minutes, 8 calories.
     * handlerRideData writes by these indices, so adding a metric means updating both places.
     */
    private val dataTvs = arrayListOf<TextView>()
    /**
     * Only six entries, indices 0–5. Ride time and calories have no unit view, and handlerRideData
     * never writes index 1 because power has no converted unit.
     */
    private val dataUnits = arrayListOf<TextView>()
    /**
     * Eight entries each, in step with placeholders. showMenuKey pairs index n of both lists with
     * one menu key. Ride time counts once here but twice in dataTvs, so indices diverge after 6.
     */
    private val dataLayout = arrayListOf<LinearLayout>()
    private val placeholders = arrayListOf<TextView>()

    //目的地
    private var targetAddress: String? = null
    /**
     * Destination, set either by a Places search result or by tapping a store marker. The most
     * recent of the two wins, and startNav reads whatever is stored. A store with missing
     * coordinates leaves 0.0 here.
     */
    private var targetLat: Double = 0.0
    private var targetLng: Double = 0.0
    /**
     * Route length in whole kilometres, from the route distance divided by 1000 in integer
     * arithmetic; 12,345 becomes 12. It is redrawn on every ride update while the destination card
     * is visible and reset to 0 when the card closes.
     */
    private var routeDistance: Int = 0
    /**
     * The same route length in display units, miles when the device prefers miles. handlerRideData
     * compares the remaining range against it. A value of 0.0 means no destination, so the "not
     * enough range" warning stays hidden for any non-negative range.
     */
    private var targetDis: Double = 0.0
    /**
     * True after a store marker is tapped and false once the store panel is closed. It decides
     * which bottom panel returns with the map tab and whether ride updates refresh the store
     * distance.
     */
    private var isShowStore: Boolean = false
    /**
     * The tapped store. It is cleared on close, which also stops the per-update distance refresh.
     */
    private var storeBean: StoreBean? = null

    //导航
    private var overlay: WalkRouteOverlay? = null

    /**
     * Ride data is forwarded here so every view update runs on the main looper.
     * HANDLER_SHOW_MARKER reads the device coordinates when the message is handled, not when it
     * was sent.
     */
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HANDLER_RIDE_DATA -> {
                    // The cast relies on refresh type 12 being the only sender of
                    // HANDLER_RIDE_DATA, and it always attaches a DeviceRideData.
                    handlerRideData(msg.obj as DeviceRideData)
                }
                // Sent after a device list arrives and when the map becomes ready. The second send
                // covers a list that came before mMap existed, when drawMarker could draw nothing.
                HANDLER_SHOW_MARKER -> {
                    showMarker(
                        deviceBean?.imei ?: "",
                        deviceBean?.gLat,
                        deviceBean?.gLng
                    )
                }
            }
        }
    }

    /**
     * 路线 path data
     */
    private var pathList: ArrayList<LatLng> = arrayListOf()
    /**
     * The start marker survives redraws, so a ride keeps its first point. The end marker and
     * polyline are replaced on each redraw. clearMarker removes all three once no ride is active.
     */
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var polyline: Polyline? = null
    /**
     * Throttle for drawRideLine. It goes false on a draw and back to true 5000 ms later through
     * the handler, so faster ride updates redraw the track at most once per five seconds.
     */
    private var isDrawRideLine: Boolean = true//5s内只画一次骑行轨迹

    //车辆列表标识
    private val bikeMarkerList = arrayListOf<Marker>()
    /**
     * Store markers, each tagged with its StoreBean. The click listener treats a tagged marker as
     * a store and ignores untagged ones such as the device or route markers.
     */
    private val markerList = arrayListOf<Marker>()

    //定位相关
    private var storeList: ArrayList<StoreBean> = arrayListOf()
    /**
     * Only the first phone fix recentres the camera. Later fixes move the location dot but leave
     * the camera where the user put it.
     */
    private var isFirstLocation = true
    /**
     * The store marker currently shown with the pressed icon. resetCurrentMarker restores its
     * normal icon but leaves this reference in place.
     */
    private var currentCheckMarker: Marker? = null
    private var targetMarker: Marker? = null//目的key地

    /**
     * Zoom used by setCenter and by the camera move to the track's end point.
     */
    private val DEFAULT_ZOOM = 15

    /**
     * Created on first access with this fragment as owner. It must not be touched before the
     * fragment is attached, because requireContext would throw.
     */
    private val viewModel: MapViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireContext()))[MapViewModel::class.java]
    }

    override fun setLayoutViewId(): Int {
        return R.layout.fragment_map
    }

    /**
     * Places is initialised here because skipSearch later builds an Autocomplete intent that needs
     * it. Registering on the bus delivers any sticky device-list or ride event at once, possibly
     * before the map exists; those paths guard on mMap, and onMapReady re-sends the marker
     * request. The page builders must run before setFont, which iterates dataTvs and reads the
     * layout-7 speed text they fill.
     */
    override fun initView(savedInstanceState: Bundle?) {
        Places.initialize(requireActivity().applicationContext, MapUtils.MAP_KEY)
        PublicUtils.setStatusBarView(requireActivity(), view!!.findViewById<View>(R.id.tab_status_bar))
        PublicUtils.setStatusBarView(requireActivity(), view!!.findViewById<View>(R.id.map_data_status_bar))
        PublicUtils.setStatusBarView(requireActivity(), view!!.findViewById<View>(R.id.map_meter_status_bar))
        BusUtils.register(this)
        //地图
        view?.findViewById<MapView>(R.id.mapView)?.onCreate(savedInstanceState)
        // The MapView received onCreate with the saved state on the line before, which it needs
        // before getMapAsync. The callback stores the map and runs the rest of the map setup.
        view?.findViewById<MapView>(R.id.mapView)?.getMapAsync {
            onMapReady(it)
        }
        //初始化骑行数据
        initDataView()
        //初始化仪表盘
        initMeterDataView()
        //设置字体
        setFont()
    }

    /**
     * Applies the "Number" font to the main speed, the layout-7 speed and every ride-data value.
     * Views that are still null or empty lists are passed or skipped as-is.
     */
    private fun setFont() {
        PublicUtils.setFont(
            requireContext(),
            view?.findViewById<TextView>(R.id.ride_speed_tv),
            "Number"
        )
        PublicUtils.setFont(requireContext(), meterSunSpeed4Tv, "Number")
        for (i in 0 until dataTvs.size) {
            PublicUtils.setFont(requireContext(), dataTvs[i], "Number")
        }
    }

    /**
     * Pages are built in code rather than taken from the layout. The day pager gets four pages and
     * the night pager three. The types 2 and 3 passed to setPagerData tie each pager to its dot
     * list and to the background rules in setBgColor.
     */
    private fun initMeterDataView() {
        meterView1 = MeterLayout1(requireContext(), null)
        meterView2 = MeterLayout2(requireContext(), null)
        meterView3 = MeterLayout3(requireContext(), null)
        meterView4 = MeterLayout4(requireContext(), null)
        meterView5 = MeterLayout5(requireContext(), null)
        meterView6 = MeterLayout6(requireContext(), null)
        // Inflated with no parent. The pager adapter is given the bare view, and the two speed
        // views are looked up from it directly.
        val view7 = layoutInflater.inflate(R.layout.meter_layout_7, null)
        meterSunSpeed4Tv = view7.findViewById(R.id.meter_sun_speed_tv)
        meterSunSpeed4Unit = view7.findViewById(R.id.meter_sun_speed_unit)
        meterSunViews.add(meterView4!!)
        meterSunViews.add(meterView5!!)
        meterSunViews.add(meterView6!!)
        meterSunViews.add(view7)

        meterMoonViews.add(meterView1!!)
        meterMoonViews.add(meterView2!!)
        meterMoonViews.add(meterView3!!)
        //日间模式
        val meterSunViewPager = view?.findViewById<ViewPager>(R.id.meter_sun_viewpager)
        val sunDotLayout = view?.findViewById<LinearLayout>(R.id.sun_dot)
        setPagerData(meterSunViewPager, meterSunViews, sunDotLayout, sunDots, 2)
        //夜间模式
        val meterMoonViewPager = view?.findViewById<ViewPager>(R.id.meter_moon_viewpager)
        val moonDotLayout = view?.findViewById<LinearLayout>(R.id.moon_dot)
        setPagerData(meterMoonViewPager, meterMoonViews, moonDotLayout, moonDots, 3)
    }

    /**
     * Adds one indicator dot per page to dotView, installs a PageAdapter and repaints the dots on
     * every page change. Type 1, the ride-data pager, uses 20×5 dots with 5 px side margins. Other
     * types use 40×5 with 10 px. Dots are appended to the given list, so each list must be set up
     * once.
     */
    private fun setPagerData(
        viewPager: ViewPager?,
        views: ArrayList<View>,
        dotView: LinearLayout?,
        dots: ArrayList<View>,
        type: Int
    ) {
        var params = LinearLayout.LayoutParams(40, 5)
        if (type == 1) {
            params = LinearLayout.LayoutParams(20, 5)
            params.setMargins(5, 0, 5, 0)
        } else {
            params = LinearLayout.LayoutParams(40, 5)
            params.setMargins(10, 0, 10, 0)
        }
        for (i in 0 until views.size) {
            dots.add(View(requireContext()))
            dotView?.addView(dots[i], params)
        }
        viewPager?.adapter = PageAdapter(views)
        // Only page selection matters: the selected index drives both the dot state and, for the
        // meter pagers, the panel colours.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                setDotBackground(position, type)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        // Marks page 0 at start-up. For type 1 the colour step returns at once, so only the dots
        // change.
        setDotBackground(0, type)
    }

    /**
     * Pulls the per-metric views out of three inflated pages in a fixed order that handlerRideData
     * and showMenuKey depend on. Page 3's ride time adds two text views (hours, minutes) but one
     * layout and placeholder, and calories has no unit. The result is 9 value views, 6 unit views
     * and 8 layout/placeholder pairs.
     */
    private fun initDataView() {
        val view1 = layoutInflater.inflate(R.layout.ride_data_1, null)
        dataLayout.add(view1.findViewById(R.id.recharge_mileage_layout))
        placeholders.add(view1.findViewById(R.id.placeholder_recharge_mileage_tv))
        dataTvs.add(view1.findViewById(R.id.recharge_mileage_tv))
        dataUnits.add(view1.findViewById(R.id.recharge_mileage_unit))

        dataLayout.add(view1.findViewById(R.id.power_layout))
        placeholders.add(view1.findViewById(R.id.placeholder_power_tv))
        dataTvs.add(view1.findViewById(R.id.power_tv))
        dataUnits.add(view1.findViewById(R.id.power_unit))

        dataLayout.add(view1.findViewById(R.id.single_mileage_layout))
        placeholders.add(view1.findViewById(R.id.placeholder_single_mileage_tv))
        dataTvs.add(view1.findViewById(R.id.single_mileage_tv))
        dataUnits.add(view1.findViewById(R.id.single_mileage_unit))
        val view2 = layoutInflater.inflate(R.layout.ride_data_2, null)
        dataLayout.add(view2.findViewById(R.id.max_speed_layout))
        placeholders.add(view2.findViewById(R.id.placeholder_max_speed_tv))
        dataTvs.add(view2.findViewById(R.id.max_speed_tv))
        dataUnits.add(view2.findViewById(R.id.max_speed_unit))

        dataLayout.add(view2.findViewById(R.id.average_speed_layout))
        placeholders.add(view2.findViewById(R.id.placeholder_average_speed_tv))
        dataTvs.add(view2.findViewById(R.id.average_speed_tv))
        dataUnits.add(view2.findViewById(R.id.average_speed_unit))

        dataLayout.add(view2.findViewById(R.id.total_mileage_layout))
        placeholders.add(view2.findViewById(R.id.placeholder_total_mileage_tv))
        dataTvs.add(view2.findViewById(R.id.total_mileage_tv))
        dataUnits.add(view2.findViewById(R.id.total_mileage_unit))
        val view3 = layoutInflater.inflate(R.layout.ride_data_3, null)
        dataLayout.add(view3.findViewById(R.id.ride_time_layout))
        placeholders.add(view3.findViewById(R.id.placeholder_ride_time_tv))
        // Hours and minutes both join dataTvs for the single ride_time layout. This is why dataTvs
        // indices 6 and 7 both belong to dataLayout index 6.
        dataTvs.add(view3.findViewById(R.id.ride_time_h_tv))
        dataTvs.add(view3.findViewById(R.id.ride_time_m_tv))

        dataLayout.add(view3.findViewById(R.id.calories_layout))
        placeholders.add(view3.findViewById(R.id.placeholder_calories_tv))
        dataTvs.add(view3.findViewById(R.id.calories_tv))
        dataViews.add(view1)
        dataViews.add(view2)
        dataViews.add(view3)
        val dataViewPager = view?.findViewById<ViewPager>(R.id.data_viewpager)
        val dataDot = view?.findViewById<LinearLayout>(R.id.data_page_dot)
        setPagerData(dataViewPager, dataViews, dataDot, dots, 1)
    }

    /**
     * Type 1 paints every ride-data value black, for the day theme and the map tab. Any other type
     * paints them white, for the night theme.
     */
    private fun setDataTvColor(type: Int) {
        for (i in 0 until dataTvs.size) {
            dataTvs[i]?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (type == 1) R.color.black else R.color.white
                )
            )
        }
    }

    /**
     * Recolours the panels for the page first, then gives the selected dot the solid drawable and
     * all others the hollow one. An unknown type falls back to the ride-data dots.
     */
    private fun setDotBackground(position: Int, type: Int) {
        setBgColor(position, type)
        val list: ArrayList<View> = when (type) {
            1 -> dots
            2 -> sunDots
            3 -> moonDots
            else -> dots
        }
        for (i in 0 until list.size) {
            if (i == position) {
                list[i].background = ContextCompat.getDrawable(requireContext(), R.drawable.solid_bg)
            } else {
                list[i].background = ContextCompat.getDrawable(requireContext(), R.drawable.hollow_bg)
            }
        }
    }

    /**
     * 设置背景
     */
    private fun setBgColor(position: Int, type: Int) {
        // Swiping the ride-data pager never changes panel colours; only the meter pagers do.
        if (type == 1) return
        // While the meter panel is visible, colours follow isSun and the page. Day page 3 (layout
        // 7) gets its own drawable and the other day pages are white. Otherwise the map tab is
        // showing, and the data, light and gear panels are reset to white.
        if (view?.findViewById<LinearLayout>(R.id.meter_layout)?.visibility == View.VISIBLE) {
            if (isSun) {
                //日间模式
                if (position == 3) {
                    view?.findViewById<LinearLayout>(R.id.meter_layout)?.background =
                        ContextCompat.getDrawable(requireContext(), R.drawable.meter_sun_bg4)
                } else {
                    view?.findViewById<LinearLayout>(R.id.meter_layout)
                        ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                }
                view?.findViewById<LinearLayout>(R.id.btn_eye_protection)
                    ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                view?.findViewById<LinearLayout>(R.id.data_bg_layout)
                    ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                view?.findViewById<LinearLayout>(R.id.btn_light_layout)
                    ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
                view?.findViewById<FrameLayout>(R.id.btn_gear_layout)
                    ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            } else {
                //夜间模式
                when (position) {
                    // Each of the three night pages has its own palette across the meter, eye
                    // button, data panel, light and gear buttons. The night pager has exactly
                    // three pages, so positions 0–2 cover every case.
                    0 -> {
                        view?.findViewById<LinearLayout>(R.id.meter_layout)?.background =
                            ContextCompat.getDrawable(requireContext(), R.drawable.meter_bg_color)
                        view?.findViewById<LinearLayout>(R.id.btn_eye_protection)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color1))
                        view?.findViewById<LinearLayout>(R.id.data_bg_layout)?.background =
                            ContextCompat.getDrawable(requireContext(), R.drawable.moon_data_bg1)
                        view?.findViewById<LinearLayout>(R.id.btn_light_layout)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color1))
                        view?.findViewById<FrameLayout>(R.id.btn_gear_layout)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color1))
                    }
                    1 -> {
                        view?.findViewById<LinearLayout>(R.id.meter_layout)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_color2))
                        view?.findViewById<LinearLayout>(R.id.btn_eye_protection)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color2))
                        view?.findViewById<LinearLayout>(R.id.data_bg_layout)?.background =
                            ContextCompat.getDrawable(requireContext(), R.drawable.moon_data_bg2)
                        view?.findViewById<LinearLayout>(R.id.btn_light_layout)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color2))
                        view?.findViewById<FrameLayout>(R.id.btn_gear_layout)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color2))
                    }
                    2 -> {
                        view?.findViewById<LinearLayout>(R.id.meter_layout)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_color3))
                        view?.findViewById<LinearLayout>(R.id.btn_eye_protection)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color3))
                        view?.findViewById<LinearLayout>(R.id.data_bg_layout)?.background =
                            ContextCompat.getDrawable(requireContext(), R.drawable.moon_data_bg3)
                        view?.findViewById<LinearLayout>(R.id.btn_light_layout)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color3))
                        view?.findViewById<FrameLayout>(R.id.btn_gear_layout)
                            ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color3))
                    }
                }
            }
        } else {
            //地图页
            view?.findViewById<LinearLayout>(R.id.data_bg_layout)
                ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            view?.findViewById<LinearLayout>(R.id.btn_light_layout)
                ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            view?.findViewById<FrameLayout>(R.id.btn_gear_layout)
                ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
        }
    }

    /**
     * Applies the current mode in four parts: the map-tab look, the panel colours for the visible
     * meter pager's current page, the status-bar icon style (light bar in day mode) and the
     * ride-data text colour. The pager lookup uses !!, so the meter pagers must exist in the
     * layout.
     */
    private fun switchBg() {
        if (isSun) {
            //日间模式
            view?.findViewById<LinearLayout>(R.id.tab_map)
                ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            view?.findViewById<ImageView>(R.id.tab_map_img)
                ?.setImageResource(R.drawable.tab_map_img)
            val viewPager = view?.findViewById<ViewPager>(R.id.meter_sun_viewpager)
            setBgColor(viewPager!!.currentItem, 2)
            PublicUtils.setAndroidNativeLightStatusBar(requireActivity(), true)
            setDataTvColor(1)
        } else {
            //夜间模式
            view?.findViewById<LinearLayout>(R.id.tab_map)
                ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.meter_btn_color1))
            view?.findViewById<ImageView>(R.id.tab_map_img)
                ?.setImageResource(R.drawable.tab_map_img_white)

            val viewPager = view?.findViewById<ViewPager>(R.id.meter_moon_viewpager)
            setBgColor(viewPager!!.currentItem, 3)
            PublicUtils.setAndroidNativeLightStatusBar(requireActivity(), false)
            setDataTvColor(2)
        }
    }

    override fun initListener() {
        //展开
        view?.findViewById<LinearLayout>(R.id.btn_unfold_layout)?.setOnClickListener {
            // Toggles the extra data area and swaps the arrow icon to match its new state.
            if (view?.findViewById<LinearLayout>(R.id.show_data_layout)?.visibility == View.VISIBLE) {
                view?.findViewById<LinearLayout>(R.id.show_data_layout)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.btn_unfold_img)
                    ?.setImageResource(R.drawable.unfold_img)
            } else {
                view?.findViewById<LinearLayout>(R.id.show_data_layout)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.btn_unfold_img)
                    ?.setImageResource(R.drawable.nounfold_img)
            }
        }
        //仪表盘
        view?.findViewById<LinearLayout>(R.id.tab_meter)?.setOnClickListener {
            // Shows the meter panel before calling switchBg, because setBgColor checks that
            // visibility to choose meter colours over map colours. The store panel is hidden here
            // whatever isShowStore says.
            view?.findViewById<LinearLayout>(R.id.tab_meter)
                ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.main_color))
            view?.findViewById<ImageView>(R.id.tab_meter_img)
                ?.setImageResource(R.drawable.tab_meter_white)
            view?.findViewById<LinearLayout>(R.id.tab_map_layout)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.meter_layout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.search_layout)?.visibility = View.GONE
            switchBg()
            view?.findViewById<LinearLayout>(R.id.data_layout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.store_data_layout)?.visibility = View.GONE
        }
        //规划
        view?.findViewById<LinearLayout>(R.id.tab_map)?.setOnClickListener {
            // Hides the meter panel before setBgColor, so that call takes the map branch and
            // resets the shared buttons to white. The bottom panel is then restored from
            // isShowStore: the store card if one was open, otherwise ride data.
            view?.findViewById<LinearLayout>(R.id.tab_meter)
                ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white))
            view?.findViewById<ImageView>(R.id.tab_meter_img)
                ?.setImageResource(R.drawable.tab_meter)
            view?.findViewById<LinearLayout>(R.id.tab_map)
                ?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.main_color))
            view?.findViewById<ImageView>(R.id.tab_map_img)
                ?.setImageResource(R.drawable.tab_map_img_white)
            view?.findViewById<LinearLayout>(R.id.tab_map_layout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.meter_layout)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.search_layout)?.visibility = View.VISIBLE
            val viewPager = view?.findViewById<ViewPager>(R.id.data_viewpager)
            setBgColor(viewPager!!.currentItem, 3)
            //状态栏
            PublicUtils.setAndroidNativeLightStatusBar(requireActivity(), true)
            setDataTvColor(1)
            if (isShowStore) {
                view?.findViewById<LinearLayout>(R.id.data_layout)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.store_data_layout)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<LinearLayout>(R.id.data_layout)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.store_data_layout)?.visibility = View.GONE
            }
        }
        //切换模式
        view?.findViewById<LinearLayout>(R.id.btn_eye_protection)?.setOnClickListener {
            // Swaps the visible pager and dot row and flips isSun, then switchBg repaints for the
            // new mode. Going to night shows the sun icon, and going back to day shows the moon
            // icon.
            if (isSun) {
                view?.findViewById<ImageView>(R.id.eye_protection_img)
                    ?.setImageResource(R.drawable.sun)
                view?.findViewById<ViewPager>(R.id.meter_sun_viewpager)?.visibility = View.GONE
                view?.findViewById<ViewPager>(R.id.meter_moon_viewpager)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.sun_dot)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.moon_dot)?.visibility = View.VISIBLE
                isSun = false
            } else {
                view?.findViewById<ImageView>(R.id.eye_protection_img)
                    ?.setImageResource(R.drawable.moon)
                view?.findViewById<ViewPager>(R.id.meter_sun_viewpager)?.visibility = View.VISIBLE
                view?.findViewById<ViewPager>(R.id.meter_moon_viewpager)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.sun_dot)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.moon_dot)?.visibility = View.GONE
                isSun = true
            }
            switchBg()
        }
        //搜索目的地
        view?.findViewById<LinearLayout>(R.id.search_layout)?.setOnClickListener {
            skipSearch()
        }
        //跳转到google地图
        view?.findViewById<ImageView>(R.id.map_rute_img)?.setOnClickListener {
            // Opens the navigation chooser anchored on this icon. It navigates to whatever
            // targetLat/targetLng were last set, by search or by a store tap.
            startNav(view?.findViewById<ImageView>(R.id.map_rute_img)!!)
        }
        //导航关闭
        view?.findViewById<ImageView>(R.id.target_location_close)?.setOnClickListener {
            targetLocationClose()
        }
        //骑行记录
        view?.findViewById<ImageView>(R.id.ride_record_btn)?.setOnClickListener {
            // Only posts the event and needs a selected device. Whatever opens the ride records
            // listens for CommonEvent 24.
            if (deviceBean != null) {
                BusUtils.post(CommonEvent(24, null))
            } else {
                Kit.showErrorToast(R.string.no_device_added_yet)
            }
        }
        //售后
        view?.findViewById<ImageView>(R.id.ride_shop_btn)?.setOnClickListener {
            // Passes the current position, its address and the device, so the store screen can
            // search near the user.
            if (deviceBean != null) {
                AfterSalesStoreActivity.start(
                    requireContext(),
                    curLat,
                    curLng,
                    curAddress,
                    deviceBean
                )
            } else {
                Kit.showErrorToast(R.string.no_device_added_yet)
            }
        }
        //定位
        view?.findViewById<ImageView>(R.id.ride_location_btn)?.setOnClickListener {
            // Recentres on curLat/curLng, the latest phone fix or device coordinates.
            setCenter()
        }
        //定位
        view?.findViewById<ImageView>(R.id.ride_position_btn)?.setOnClickListener {
            // Whether this button is visible at all is decided per device type in deviceList.
            if (deviceBean != null) {
                ViewLocationActivity.start(requireContext(), deviceBean)
            } else {
                Kit.showErrorToast(R.string.no_device_added_yet)
            }
        }

        //骑行开始
        view?.findViewById<ImageView>(R.id.start_btn)?.setOnClickListener {
            // Does nothing without a device and shows a toast when the device is not connected.
            // While a ride is active (rideStatus "1") it asks to end the ride. Otherwise the
            // typeKey decides. The first three keys must pass DeviceManager.isUnlock on the mac,
            // the fourth asks to start at once, and any other key does nothing.
            deviceBean?.let {
                if (DeviceManager.typeIsConnect(it)) {
                    if (rideStatus == "1") {
                        playClick(2)//结束
                    } else {
                        when (it.typeKey) {
                            "SoofunEBike_Ble_V1", "SoofunEBike_Circle_Ble_V1", "SoofunEBike_V1" -> {
                                if (DeviceManager.isUnlock(it.mac)) {
                                    playClick(1)//开始
                                } else {
                                    val s = getString(R.string.please_unlock_first)
                                    Kit.showErrorToast(s)
                                }
                            }
                            "SoofunBleBike_V1" -> {
                                playClick(1)//开始
                            }
                        }
                    }
                } else {
                    val s = getString(R.string.please_connect_the_device_first)
                    Kit.showErrorToast(s)
                }
            }
        }
        //关闭商店
        view?.findViewById<LinearLayout>(R.id.store_close_btn)?.setOnClickListener {
            //显示
            isShowStore = false
            // Restores the ride-data panel and the marker's normal icon. Clearing storeBean stops
            // ride updates from refreshing the store distance, while targetLat/targetLng keep the
            // store's coordinates.
            view?.findViewById<LinearLayout>(R.id.data_layout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.store_data_layout)?.visibility = View.GONE
            resetCurrentMarker()
            storeBean = null
        }
        //导航
        view?.findViewById<ImageView>(R.id.store_navigation_img)?.setOnClickListener {
            // Same chooser as the route card. It uses the coordinates stored by the store tap.
            startNav(view?.findViewById<ImageView>(R.id.store_navigation_img)!!)
        }
    }

    /**
     * 1：开始
     * 2：结束
     */
    private fun playClick(type: Int) {
        // The dialog only asks the question. Confirming hands this fragment and the same type to
        // PlayClickListener.
        val dialog = PromptDialog(requireActivity())
        dialog.setTitle(requireActivity().getString(R.string.hint))
        dialog.setContent(getString(if (type == 1) R.string.whether_to_start_the_ride else R.string.whether_to_end_this_ride))
        dialog.isShowCancel(true)
        dialog.setOnConfirmListener(PlayClickListener(this, type))
        dialog.show()
    }

    /**
     * 目的地关闭导航
     */
    private fun targetLocationClose() {
        // Removes the drawn route and the destination marker and brings back the data and button
        // panels. removeTargetMarker also zeroes targetDis, which hides the range warning. It also
        // runs when route planning fails.
        overlay?.removeFromMap()
        view?.findViewById<LinearLayout>(R.id.data_layout)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.btn_layout)?.visibility = View.VISIBLE
        view?.findViewById<CardView>(R.id.target_location_layout)?.visibility = View.GONE
        removeTargetMarker()
        routeDistance = 0
    }

    /**
     * 导航
     */
    private fun startNav(view: View) {
        // Lists the options from map_navigation_options. Only position 0 is handled; it opens
        // Google Maps navigation to the stored target or shows a toast when the app is missing.
        // Other positions do nothing. A null targetAddress is passed as an empty string.
        SelectTypeWindow(
            requireActivity(),
            view,
            requireContext().resources.getStringArray(R.array.map_navigation_options).asList(),
            "",
            requireContext().resources.getString(R.string.map_navigation_select),
            object : SelectTypeWindow.SelectTypeWindowCall {
                override fun typeCall(string: String?, position: Int) {
                    when (position) {
                        0 -> {
                            if (MapUtils.isGoogleMapInstalled()) {
                                MapUtils.openGoogleNavi(
                                    requireActivity(),
                                    targetLat,
                                    targetLng,
                                    targetAddress ?: ""
                                )
                            } else {
                                val s = getString(R.string.not_google_map_app)
                                Kit.showToast(s)
                            }
                        }
                    }
                }
            },
            true, 0
        )
    }

    /**
     * 跳转到搜索
     */
    private fun skipSearch() {
        // LAT_LNG is needed to plan the route and ADDRESS becomes targetAddress; without these
        // fields the result handler has nothing to use.
        val fields = Arrays.asList(
            Place.Field.ID,
            Place.Field.NAME,
            Place.Field.LAT_LNG,
            Place.Field.ADDRESS
        )
        val intent =
            Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(
                requireActivity()
            )
        // Started from the activity with request code 10001, so the result reaches the activity's
        // onActivityResult, not this fragment. This fragment acts on it only when it arrives as a
        // GoogleSearchResult in CommonEvent type 13.
        activity?.startActivityForResult(intent, 10001)
    }

    /**
     * Both observers are tied to this fragment as lifecycle owner. Errors from either request are
     * shown as toasts, and successes update the map.
     */
    override fun initSubscribe() {
        // On a good route: minutes come from duration divided by 60, and distance divided by 1000
        // gives whole kilometres (12,345 → 12). That value is stored in routeDistance, written to
        // the card, optionally converted to miles for targetDis, and drawn by the overlay, which
        // then zooms to the route. A failed route closes the card as if the user had closed it.
        viewModel.getRouteResult.observe(this) { MR ->
            MR?.let {
                it.error?.let { er -> Kit.showErrorToast(er) }
                it.success?.let { r ->
                    if (r.isRouteOk) {
                        val format = String.format("%s", r.duration / 60)
                        val data = r.distance / 1000
                        routeDistance = data
                        val mile =
                            if (SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", deviceBean?.mac ?: ""))) {
                                PublicUtils.kilometerToMile(data.toString())
                            } else {
                                PublicUtils.doubleRetainTwo(
                                    PublicUtils.toDouble(data.toString())
                                )
                            }

                        setRouteDistance(data)
                        view?.findViewById<TextView>(R.id.time_tv)
                            ?.let {
                                it.text =
                                    String.format(getString(R.string.time_description), format)
                            }
                        overlay?.let {
                            it.removeFromMap()
                            it.setRoute(r)
                            it.addToMap()
                            it.zoomToSpan()
                        }
                        // An empty converted value leaves targetDis at 0.0, which hides the range
                        // warning.
                        targetDis = if (!TextUtils.isEmpty(mile)) {
                            PublicUtils.toDouble(mile!!)
                        } else 0.0
                        showTargetMarker()//加载目的地图标
                    } else {
                        targetLocationClose()
                        LogUtils.i(
                            TAG,
                            "onWalkRouteSearched: "
                                    + "路径规划失败~！"
                        )
                    }
                }
            }
        }
        // Store requests go out each time the camera stops moving. Every result replaces all store
        // markers.
        viewModel.getStoreListResult.observe(this) { MR ->
            MR?.let {
                it.error?.let { er -> Kit.showErrorToast(er) }
                it.success?.let { r ->
                    handlerStore(r)
                }
            }
        }
    }

    /**
     * 删除目的key地图标
     */
    private fun removeTargetMarker() {
        //重置距离
        targetDis = 0.0
        // Resetting targetDis is part of closing the destination, so the range warning no longer
        // compares against an old route.
        if (targetMarker != null) {
            targetMarker!!.remove()
            targetMarker = null
        }
    }

    /**
     * 显示目的地地图标
     */
    private fun showTargetMarker() {
        // Replaces any previous destination marker with a green one at targetLat/targetLng. Before
        // the map is ready nothing is drawn.
        if (mMap != null) {
            if (!TextUtils.isEmpty(targetLat.toString()) && !TextUtils.isEmpty(targetLng.toString())) {
                targetMarker?.remove()
                targetMarker = mMap!!.addMarker(
                    MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_logo_green))
                        .position(LatLng(targetLat, targetLng))
                )
            }
        }
    }

    /**
     * 显示菜单键
     */
    private fun showKey(
        ll: LinearLayout,
        tv: TextView,
        key: String,
        menuKey: ArrayList<String>
    ) {
        // If the device reports the key, its layout shows and the placeholder is GONE. If not, the
        // layout turns INVISIBLE, keeping its space, and the placeholder shows. For example,
        // "power" missing from menuKey hides the power value but leaves a placeholder in its slot.
        ll?.let {
            it.visibility = if (menuKey.contains(key)) View.VISIBLE else View.INVISIBLE
        }
        tv?.let {
            it.visibility = if (menuKey.contains(key)) View.GONE else View.VISIBLE
        }
    }

    /**
     * 设置菜单键
     */
    private fun showMenuKey(menuKey: ArrayList<String>) {
        // Returns until initDataView has filled both lists. It then maps the eight
        // layout/placeholder slots to fixed keys. A menuKey holding only "scooterPower" shows the
        // power slot and placeholders in the other seven.
        if (dataLayout.isNullOrEmpty() || placeholders.isNullOrEmpty()) return
        showKey(dataLayout[0], placeholders[0], "remainMileage", menuKey)
        showKey(dataLayout[1], placeholders[1], "scooterPower", menuKey)
        showKey(dataLayout[2], placeholders[2], "ridingMileage", menuKey)

        showKey(dataLayout[3], placeholders[3], "maxSpeed", menuKey)
        showKey(dataLayout[4], placeholders[4], "avgSpeed", menuKey)
        showKey(dataLayout[5], placeholders[5], "totalMileage", menuKey)
        showKey(dataLayout[6], placeholders[6], "duration", menuKey)
        showKey(dataLayout[7], placeholders[7], "calorie", menuKey)
    }

    /**
     * 设备列表
     */
    @Subscribe(sticky = true)
    fun deviceList(event: DeviceListEvent) {
        // Only type 0 is handled. A non-null object becomes the device list and current device,
        // and the device's gLat/gLng become curLat/curLng (empty gives 0.0). Being sticky, the
        // last list also arrives right after registration in initView.
        when (event.type) {
            0 -> {
                val deviceListResult = event.`object`
                if (deviceListResult != null) {
                    deviceListResult as DeviceListResult
                    deviceList = deviceListResult.deviceList
                    deviceBean = deviceListResult.currentDeviceBean
                    curLat = if (!TextUtils.isEmpty(deviceBean?.gLat)) {
                        deviceBean!!.gLat!!.toDouble()
                    } else {
                        0.0
                    }
                    curLng = if (!TextUtils.isEmpty(deviceBean?.gLng)) {
                        deviceBean!!.gLng!!.toDouble()
                    } else {
                        0.0
                    }
                    // Drawn through the handler so it runs on the main looper, using the device
                    // coordinates at the moment the message is handled.
                    handler.sendEmptyMessage(HANDLER_SHOW_MARKER)
                    //是否显示定位按钮
                    PublicUtils.showView(deviceBean?.typeKey ?: "",
                        view?.findViewById<ImageView>(R.id.ride_position_btn),
                        1, 3, 3, 3, 3)
                    //是否隐藏仪表数据
                    if (deviceBean?.typeKey == "Cable_Lock_Ble_V1") {
                        // The "Cable_Lock_Ble_V1" type has no ride data, so the whole data panel
                        // is hidden for it and shown for every other type.
                        view?.findViewById<FrameLayout>(R.id.map_data)?.visibility = View.GONE
                    } else {
                        view?.findViewById<FrameLayout>(R.id.map_data)?.visibility = View.VISIBLE
                    }
                    LogUtils.i(TAG, "----------------------00000----------------   发送过来了  ")
                } else {
                    // No current device: later button taps show "no device" toasts, and any device
                    // marker is removed.
                    deviceBean = null
                    //清除地图上所有的车标
                    clearAllBikeMarkers()
                }
            }
        }
    }

    /**
     * 事务监听
     */
    @Subscribe(sticky = true)
    fun refresh(event: CommonEvent) {
        // Sticky like deviceList, so the latest event of each type is replayed on registration.
        // Type 12 updates deviceBean and rideStatus at once but defers rendering to the handler.
        // Type 42 clears deviceBean without removing markers or data.
        when (event.type) {
            //骑行数据
            12 -> {
                LogUtils.i("789456", "---------------------------------------   走了")
                val data = event.`object` as DeviceRideData
                deviceBean = data.deviceBean
                rideStatus = data.rideStatus
                val msg = Message()
                msg.obj = data
                msg.what = HANDLER_RIDE_DATA
                handler.sendMessage(msg)
            }

            //google地图返回参数
            13 -> {
                // RESULT_OK and RESULT_ERROR both dereference result.data with !!. A cancelled
                // search is only logged.
                val result = event.`object` as GoogleSearchResult
                when {
                    result.resultCode == Activity.RESULT_OK -> {
                        val place = Autocomplete.getPlaceFromIntent(result.data!!)
                        // A place without coordinates is ignored. Otherwise the ride panels give
                        // way to the destination card, and a route is requested from the current
                        // position to the place.
                        place?.let { p ->
                            p.latLng?.let { lag ->
                                view?.findViewById<LinearLayout>(R.id.data_layout)?.visibility =
                                    View.GONE
                                view?.findViewById<LinearLayout>(R.id.btn_layout)?.visibility =
                                    View.GONE

                                view?.findViewById<CardView>(R.id.target_location_layout)?.visibility =
                                    View.VISIBLE
                                view?.findViewById<TextView>(R.id.target_location_name)?.text =
                                    p.name
                                view?.findViewById<TextView>(R.id.target_location_address)?.text =
                                    p.address
                                targetAddress = p.address
                                targetLat = lag.latitude
                                targetLng = lag.longitude
                                viewModel.getRoute(
                                    LatLng(curLat, curLng),
                                    LatLng(lag.latitude, lag.longitude)
                                )
                            }
                        }
                    }
                    result.resultCode == AutocompleteActivity.RESULT_ERROR -> {
                        val status = Autocomplete.getStatusFromIntent(result.data!!)
                        LogUtils.i(
                            TAG,
                            "onActivityResult: 搜索异常" + status.statusMessage
                        )
                    }
                    result.resultCode == Activity.RESULT_CANCELED -> {
                        LogUtils.i(TAG, "onActivityResult: 用户取消搜索")
                    }
                }
            }

            //MQTT坐标返回
            15 -> {
                // Only "location" messages for the current device count. Either the device field
                // or the imei field may match the device imei, and both lat and lng must be
                // present.
                if (event.`object` != null) {
                    val mQTTBean = event.`object` as MQTTBean
                    if (mQTTBean.type == "location") {
                        deviceBean?.let {
                            if ((mQTTBean.device
                                    ?: "") == it.imei || (mQTTBean.imei
                                    ?: "") == it.imei
                            ) {
                                if (!TextUtils.isEmpty(mQTTBean.lat) && !TextUtils.isEmpty(mQTTBean.lng)) {
                                    //手机是单独的定位
                                    if (!DeviceManager.typeIsConnect(it)) {
                                        showMarker(
                                            mQTTBean.device ?: mQTTBean.imei ?: "",
                                            mQTTBean.lat,
                                            mQTTBean.lng
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //地图分享
            34 -> {
                // The snapshot arrives asynchronously. Inside it the passed view is rendered to a
                // bitmap, combined with the map image by PublicUtils.coverBitmap, saved to the
                // gallery and shared. A null save path is passed on as an empty string. Without a
                // ready map nothing happens.
                if (event.`object` != null) {
                    val mapView = event.`object` as View
                    if (mMap != null) {
                        mMap!!.snapshot { bitmap ->
                            var bmp = PublicUtils.createBitmapFromView(mapView)
                            bmp = PublicUtils.coverBitmap(bmp, bitmap, true)
                            val path = PublicUtils.saveImageToGallery(requireContext(), bmp)
                            ShareUtils.shareImage(
                                requireContext(),
                                path ?: "",
                                getString(R.string.sharing)
                            )
                        }
                    }
                }
            }

            42 -> {
                deviceBean = null
            }
        }
    }

    /**
     * 处理骑行数据
     */
    fun handlerRideData(deviceRideData: DeviceRideData) {
        // Runs on the main looper through the handler. Values show "--" when the device is not
        // connected. The per-ride fields (single mileage, max and average speed, hours, minutes,
        // calories) also show "--" unless rideStatus is "1". Range, power and total mileage show
        // whenever the device is connected. The start button shows play when idle and stop while
        // riding, and it stays gray when disconnected.
        val isConnect = DeviceManager.typeIsConnect(deviceBean)
        //判断是否是英制
        val isMile =
            SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", deviceBean?.mac ?: ""))
        // Runs before the values are written, so hidden metrics never flash with their placeholder
        // swapped.
        showMenuKey(deviceRideData.menuKey)
        if (dataTvs.isNotEmpty()) {
            // "--" from the device passes through without unit conversion. A null range also ends
            // as "--".
            dataTvs[0]?.text =
                if (!isConnect) "--" else if (isMile) (if (deviceRideData.emainingMileage != "--") PublicUtils.kilometerToMile(
                    deviceRideData.emainingMileage
                ) else "--") else deviceRideData.emainingMileage ?: "--"//续航里程
            // Power is shown as received, with "0" when it is null. It has no unit view, so it is
            // never converted.
            dataTvs[1]?.text =
                if (!isConnect) "--" else deviceRideData.power ?: "0"//电量
            //单次骑行里程、最高速度、平均速度、总里程
            dataTvs[2]?.text =
                if (!isConnect || rideStatus != "1") "--" else (if (isMile) PublicUtils.kilometerToMile(
                    deviceRideData.mapRideDistance ?: "0.00"
                ) else deviceRideData.mapRideDistance ?: "0.00")//单次骑行里程
            dataTvs[3]?.text =
                if (!isConnect || rideStatus != "1") "--" else (if (isMile) PublicUtils.kilometerToMile(
                    deviceRideData.mapMaxSpeed ?: "0.00"
                ) else deviceRideData.mapMaxSpeed ?: "0.00")//最高速度
            dataTvs[4]?.text =
                if (!isConnect || rideStatus != "1") "--" else (if (isMile) PublicUtils.kilometerToMile(
                    deviceRideData.mapAverageSpeed ?: "0.00"
                ) else deviceRideData.mapAverageSpeed ?: "0.00")//平均速度
            // Total mileage is rounded to a whole number after any mile conversion; "123.6" km
            // becomes "124".
            dataTvs[5]?.text =
                if (!isConnect) "--" else Math.round((if (isMile) PublicUtils.kilometerToMile(
                    deviceRideData.totalMileage ?: "0"
                ).toDouble() else PublicUtils.toDouble(deviceRideData.totalMileage ?: "0"))).toString()//总里程
            dataTvs[6]?.text =
                if (!isConnect || rideStatus != "1") "--" else (deviceRideData.time_h
                    ?: "00")//时
            dataTvs[7]?.text =
                if (!isConnect || rideStatus != "1") "--" else (deviceRideData.time_m
                    ?: "00")//分
            //消耗热量
            dataTvs[8]?.text =
                if (!isConnect || rideStatus != "1") "--" else (deviceRideData.mapCalories
                    ?: "0")
        }
        if (dataUnits.isNotEmpty()) {
            dataUnits[0]?.text = getString(if (isMile) R.string.mi else R.string.km)//续航里程的单位
            dataUnits[2]?.text = getString(if (isMile) R.string.mi else R.string.km)//单次里程单位
            dataUnits[3]?.text = getString(if (isMile) R.string.mi_h else R.string.km_h)//最高速度
            dataUnits[4]?.text = getString(if (isMile) R.string.mi_h else R.string.km_h)//平均速度
            dataUnits[5]?.text = getString(if (isMile) R.string.mi else R.string.km)//总里程的单位
        }
        //当前速度
        val speed =
            (if (isMile) PublicUtils.kilometerToMile(
                deviceRideData.speed ?: "0.00"
            ) else deviceRideData.speed ?: "0.00")
        // The speed is shown only when it parses above 0. "0.00" or a negative reading shows as
        // "0", and that same string drives every meter as a Float.
        val text = if (PublicUtils.toDouble(speed) > 0) speed else "0"
        view?.findViewById<TextView>(R.id.ride_speed_tv)?.text = text
        view?.findViewById<TextView>(R.id.ride_speed_unit)?.text =
            getString(if (isMile) R.string.mi_h else R.string.km_h)
        meterSunSpeed4Tv?.text = text
        meterSunSpeed4Unit?.text = getString(if (isMile) R.string.mi_h else R.string.km_h)
        meterView1?.update(PublicUtils.toFloat(text), isMile)
        meterView2?.update(PublicUtils.toFloat(text), isMile)
        meterView3?.update(PublicUtils.toFloat(text), isMile)
        meterView4?.update(PublicUtils.toFloat(text), isMile)
        meterView5?.update(PublicUtils.toFloat(text), isMile)
        meterView6?.update(PublicUtils.toFloat(text), isMile)
        currentGear = deviceRideData.gear
        sportModel = deviceRideData.sportModel
        lightStatus = deviceRideData.lightStatus

        view?.findViewById<TextView>(R.id.btn_gear_tv)?.text = currentGear.toString()
        view?.findViewById<TextView>(R.id.tv_current_gear)?.text = currentGear.toString()
        // Same range formula as dataTvs[0] but without the connection check. Its text is read back
        // below to compare with the route length.
        view?.findViewById<TextView>(R.id.tv_kilometer)?.text =
            if (isMile) (if (deviceRideData.emainingMileage != "--") PublicUtils.kilometerToMile(
                deviceRideData.emainingMileage
            ) else "--") else deviceRideData.emainingMileage ?: "--"
        view?.findViewById<TextView>(R.id.kilometer_unit)?.text =
            getString(if (isMile) R.string.mi else R.string.km)
        //显示档位与续航
        if (isConnect) {
            view?.findViewById<LinearLayout>(R.id.gear_des_layout)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.no_device_des)?.visibility = View.GONE
            // The comparison uses the displayed, unit-converted text, so range and targetDis are
            // both in the device's chosen unit.
            val mileage = view?.findViewById<TextView>(R.id.tv_kilometer)?.text.toString()
            if (mileage != "--") {//判断续航与目的地的距离相差多少
                // The warning shows when range is below the route. For example, range 8 against
                // targetDis 12.5 shows it. A "--" range always shows it.
                view?.findViewById<TextView>(R.id.no_enough_km_des)?.visibility =
                    if (PublicUtils.toDouble(mileage) < targetDis) View.VISIBLE else View.GONE
            } else {
                view?.findViewById<TextView>(R.id.no_enough_km_des)?.visibility = View.VISIBLE
            }
        } else {
            view?.findViewById<LinearLayout>(R.id.gear_des_layout)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.no_device_des)?.visibility = View.VISIBLE
        }
        //更新商店
        if (isShowStore) {
            // The store distance is recomputed every update because curLat/curLng may have moved
            // since the store was tapped.
            storeBean?.let {
                setStoreDistance(it)
            }
        }
        //更新目的地
        if (view?.findViewById<CardView>(R.id.target_location_layout)?.visibility == View.VISIBLE) {
            // Only re-renders routeDistance, for example after the unit preference changes. The
            // route itself is not re-planned.
            setRouteDistance(routeDistance)
        }
        //骑行开始/结束
        view?.findViewById<ImageView>(R.id.start_btn)?.setImageResource(
            if (rideStatus != "1") (if (isConnect) R.drawable.play_img else R.drawable.play_gray)
            else (if (isConnect) R.drawable.stop_img else R.drawable.play_gray)
        )
        //灯光
        if (isConnect) {
            // The light state is only trusted while connected. Otherwise the unpressed icon and
            // the gray gear text show.
            view?.findViewById<ImageView>(R.id.light_img)
                ?.setImageResource(if (lightStatus) R.drawable.light_map_press else R.drawable.light_map_no_press)
            view?.findViewById<TextView>(R.id.btn_gear_tv)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        } else {
            view?.findViewById<ImageView>(R.id.light_img)
                ?.setImageResource(R.drawable.light_map_no_press)
            view?.findViewById<TextView>(R.id.btn_gear_tv)
                ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.description_color))
        }
        //255为eco档
        if (currentGear == 255) {
            // In eco mode the gear number is blanked and the eco image shown, pressed when
            // connected. Any other gear hides the image and leaves the number set above.
            view?.findViewById<TextView>(R.id.btn_gear_tv)?.text = ""
            view?.findViewById<ImageView>(R.id.btn_gear_img)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.btn_gear_img)
                ?.setImageResource(
                    if (isConnect) R.drawable.model_eco_press else R.drawable.model_eco
                )
        } else {
            view?.findViewById<ImageView>(R.id.btn_gear_img)?.visibility = View.INVISIBLE
        }
        // Track drawing has its own 5 s throttle, so calling it on every update is cheap.
        drawRideLine()
        if (isConnect && (curLat != 0.0 || curLng != 0.0)) {
            // The device marker is placed at curLat and curLng only while connected, once known.
            showMarker(deviceBean?.imei, curLat.toString(), curLng.toString())
        }
    }

    /**
     * 绘制骑行路线
     */
    private fun drawRideLine() {
        // Draws only while riding, with a map and a device. No ride or no device removes the
        // track. A ride without a map changes nothing. The path comes from RideLocationUtils keyed
        // by the device mac, using its first and last points for the markers. The 5 s reset is
        // scheduled even when the path is empty.
        if (rideStatus == "1") {
            if (mMap != null) {
                if (deviceBean != null) {
                    //5s间隔画一次路线图
                    if (isDrawRideLine) {
                        isDrawRideLine = false
                        //路线
                        val rideInfo = RideLocationUtils.getData(deviceBean?.mac ?: "")
                        val ridePath = rideInfo?.ridePath ?: arrayListOf<LatLng>()
                        if (ridePath.isNotEmpty()) {
                            drawMarker(
                                mMap!!,
                                ridePath,
                                ridePath[0],
                                ridePath[ridePath.size - 1]
                            )
                        }
                        handler.postDelayed({
                            isDrawRideLine = true
                        }, 5000)
                    }
                } else {
                    clearMarker()
                }
            }
        } else {
            clearMarker()
        }
    }

    /**
     * 清除标识
     */
    private fun clearMarker() {
        // Dropping startMarker to null lets the next ride place a new start point.
        pathList.clear()
        startMarker?.remove()
        startMarker = null
        polyline?.remove()
        polyline = null
        endMarker?.remove()
        endMarker = null
    }

    /**
     * 绘制标识
     */
    private fun drawMarker(
        mMap: GoogleMap,
        pathList: ArrayList<LatLng>,
        startLatLng: LatLng,
        endLatLng: LatLng
    ) {
        //路线
        polyline?.remove()
        // The polyline and end marker are replaced while the start marker is reused. The camera
        // follows the end point at DEFAULT_ZOOM on every redraw, at most once per 5 s during a
        // ride.
        endMarker?.remove()
        val polylineOptions: PolylineOptions =
            PolylineOptions().addAll(pathList).width(10f)
        polyline =
            mMap.addPolyline(
                polylineOptions.color(ContextCompat.getColor(requireContext(), R.color.main_color))
            )
        if (startMarker == null) {
            startMarker = mMap.addMarker(
                MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start))
                    .position(startLatLng)
            )
        }
        endMarker = mMap.addMarker(
            MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end))
                .position(endLatLng)
        )
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(endLatLng, DEFAULT_ZOOM.toFloat()))
    }

    /**
     * 展示骑行标识
     */
    private fun drawMarker(lat: String?, lng: String?) {
        // No marker is added unless the map is ready and both strings are non-empty. An added
        // marker is tracked in bikeMarkerList so the next clear removes it.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            mMap?.let {
                val marker = it.addMarker(
                    MarkerOptions()
                        .icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.ride_tracking_marker)
                        )
                        .position(
                            LatLng(lat!!.toDouble(), lng!!.toDouble())
                        )
                )
                marker?.let { m -> bikeMarkerList.add(m) }
            }
        }
    }

    /**
     * Clearing first keeps at most one device marker on the map. Empty coordinates therefore leave
     * no device marker at all.
     */
    fun showMarker(imei: String?, lat: String?, lng: String?) {
        clearAllBikeMarkers()
        drawMarker(lat, lng)
    }

    /**
     * 清除所有车辆标识
     */
    private fun clearAllBikeMarkers() {
        // Removes every device marker from the map and empties the list.
        if (bikeMarkerList.size > 0) {
            for (i in bikeMarkerList.indices) {
                bikeMarkerList[i].remove()
            }
            bikeMarkerList.clear()
        }
        LogUtils.i(TAG, "-=-=-=-=-=-=-=-=-=-=清空并销毁地图上所有的单车图标。。。。。")
    }

    /**
     * 处理售后,商店信息
     */
    private fun handlerStore(storeList: ArrayList<StoreBean>) {
        // The list is kept even without a map, but markers are drawn only once mMap exists. Each
        // store's glat/glng are parsed as doubles, and the StoreBean is stored as the marker tag
        // for the click listener.
        this.storeList = storeList
        mMap?.let { m ->
            clearAllMarkers()
            for (item in this.storeList) {
                val marker =
                    m.addMarker(
                        MarkerOptions().icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.store_marker)
                        )
                            .position(LatLng(item.glat.toDouble(), item.glng.toDouble()))
                            .title(item.name ?: "")
                    )
                marker?.let {
                    it.tag = item
                    markerList.add(marker)
                }
            }
        }
    }

    /**
     * Restores the normal store icon on the selected marker. The reference is kept, so a later
     * reset repaints the same marker.
     */
    private fun resetCurrentMarker() {
        currentCheckMarker?.let {
            if (it == currentCheckMarker) {
                currentCheckMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.store_marker))
            }
        }
    }

    /**
     * 清除 售后/商店 所有标识
     */
    private fun clearAllMarkers() {
        // Removes every store marker; the currently selected marker is among them when there is
        // one.
        if (markerList.size > 0) {
            for (i in markerList.indices) {
                markerList[i].remove()
            }
            markerList.clear()
        }
        LogUtils.i(TAG, "-=-=-=-=-=-=-=-=-=-=清空并销毁地图上所有的商店图标。。。。。")
    }

    /**
     * 定时更新地图坐标点 type ：1：开始  2：结束
     */
    private fun positioningSwitch(type: Int) {
        // Acts only when the ride status stored under "<mac>_ride_status" is not "1", so an active
        // ride keeps its positioning untouched. Type 1 stops and restarts the client after 2000
        // ms, and type 2 only stops it. Without a device nothing happens.
        deviceBean?.let {
            if (SpUtils.getStringNotSp(String.format("%s_ride_status", it.mac ?: "")) != "1") {
                if (type == 1) {
                    mLocationClient?.stopLocation()
                    handler.postDelayed({
                        mLocationClient?.startLocation()
                    }, 2000)
                } else {
                    mLocationClient?.stopLocation()
                }
            }
        }
    }

    /**
     * Stops positioning, then after 2000 ms sets the new interval and restarts. Before the map is
     * ready, or after deactivateMethod, the client is null and the call does nothing.
     */
    fun resetPositioningInterval(interval: Long) {
        mLocationClient?.stopLocation()
        handler.postDelayed({
            mLocationClient?.interval = interval
            mLocationClient?.startLocation()
        }, 2000)
    }

    /**
     * Each lifecycle override forwards the matching call to the MapView, which needs them to load
     * and release map resources.
     */
    override fun onStart() {
        super.onStart()
        view?.findViewById<MapView>(R.id.mapView)?.onStart()
    }

    /**
     * Restarts positioning on return to the screen unless a ride is active.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<MapView>(R.id.mapView)?.onResume()
        //判断当前是否在骑行中，骑行中则不再定位
        positioningSwitch(1)
    }

    /**
     * Pause is forwarded only; positioning keeps running until onStop.
     */
    override fun onPause() {
        super.onPause()
        view?.findViewById<MapView>(R.id.mapView)?.onPause()
    }

    /**
     * Lets the MapView store its own state in the same bundle that initView hands back to its
     * onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    /**
     * Forwards the memory warning so the MapView can release what it can.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        view?.findViewById<MapView>(R.id.mapView)?.onLowMemory()
    }

    /**
     * Stops positioning when the screen is no longer visible, again unless a ride is active.
     */
    override fun onStop() {
        super.onStop()
        view?.findViewById<MapView>(R.id.mapView)?.onStop()
        positioningSwitch(2)
    }

    /**
     * The MapView is destroyed before super.onDestroyView runs.
     */
    override fun onDestroyView() {
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
        super.onDestroyView()
    }

    /**
     * Unregisters from the bus so sticky events stop arriving. It also stops the location client
     * and drops the map listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        BusUtils.unregister(this)
        if (mLocationClient != null) {
            deactivateMethod()
        }
    }

    /**
     * The two handler message codes are only ever sent to this fragment's handler.
     */
    companion object {
        private const val TAG = "MapFragment"
        private const val HANDLER_RIDE_DATA = 100
        private const val HANDLER_SHOW_MARKER = 101
    }

    /**
     * Unused hook of the base fragment; all setup happens in initView, initListener and
     * initSubscribe.
     */
    override fun initData() {

    }

    /**
     * 获取距离
     */
    private fun getDistance(item: StoreBean): String {
        // A store missing either coordinate is measured to (0, 0). The straight-line distance in
        // metres is divided by 1000 and passed to PublicUtils.doubleRetainTwo, with "0" when that
        // returns null; 2,345 m becomes 2.345 before formatting.
        val lat: Double =
            if (!TextUtils.isEmpty(item.glat) && !TextUtils.isEmpty(item.glng)) item.glat.toDouble() else 0.0
        val lng: Double =
            if (!TextUtils.isEmpty(item.glat) && !TextUtils.isEmpty(item.glng)) item.glng.toDouble() else 0.0
        val disMi: Double =
            PolyUtil.computeDistanceBetween(LatLng(curLat, curLng), LatLng(lat, lng))
        return PublicUtils.doubleRetainTwo(disMi / 1000) ?: "0"
    }

    /**
     * Writes the store's distance from the current position, converted to miles when the device
     * prefers them, followed by the matching unit.
     */
    private fun setStoreDistance(bean: StoreBean) {
        //判断是否是英制
        val isMile =
            SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", deviceBean?.mac ?: ""))
        val distanceTv = view?.findViewById<TextView>(R.id.store_distance_tv)
        distanceTv?.let {
            it.text = StringBuilder().append(
                String.format(
                    getString(R.string.distance_des),
                    if (isMile) PublicUtils.kilometerToMile(getDistance(bean)) else getDistance(bean)
                )
            ).append(getString(if (isMile) R.string.mi else R.string.km)).toString()
        }
    }

    /**
     * Takes whole kilometres. It either converts them to miles or passes them through
     * PublicUtils.doubleRetainTwo, then adds the unit, so 12 gives 12 km or its mile equivalent.
     */
    private fun setRouteDistance(it: Int) {
        //判断是否是英制
        val isMile =
            SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", deviceBean?.mac ?: ""))
        val mile =
            if (isMile) PublicUtils.kilometerToMile(it.toString()) else PublicUtils.doubleRetainTwo(
                PublicUtils.toDouble(it.toString())
            )
        val routeDistance = view?.findViewById<TextView>(R.id.distance_tv)
        routeDistance?.let { _it ->
            _it.text =
                String.format(
                    getString(R.string.distance_description),
                    StringBuilder().append(mile).append(getString(if (isMile) R.string.mi else R.string.km))
                        .toString()
                )
        }
    }

    /**
     * mMap is set first because setCenter, the marker message and startLocation all check it. The
     * location client is created with 10000 but not started until permission is granted. The
     * camera centres on curLat/curLng, which may still be 0.0 before any device or fix. Marker
     * taps return true, which stops the map's default info window and camera move for every
     * marker; only tagged store markers fill the store card.
     */
    private fun onMapReady(googleMap: GoogleMap) {
        LogUtils.i(TAG, "onMapReady: map 加载完成")
        mMap = googleMap
        mLocationClient = LocationClient(context, object : LocationClient.LocationCallBack {
            override fun locationCall(locationCall: LocationCall?) {
                onLocationChanged(locationCall)
            }
        }, 10000)

        overlay = WalkRouteOverlay(mMap)
        setCenter()
        handler.sendEmptyMessage(HANDLER_SHOW_MARKER)
        mMap?.setOnCameraIdleListener {
            //地图移动
            viewModel.getStoreList(
                deviceBean?.imei ?: "",
                0,
                (mMap?.cameraPosition?.target?.latitude ?: 0.0).toString(),
                (mMap?.cameraPosition?.target?.longitude ?: 0.0).toString()
            )
        }
        mMap?.setOnMarkerClickListener { marker ->
            marker.tag?.let {
                //重置之前的坐标
                resetCurrentMarker()
                currentCheckMarker = marker
                currentCheckMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.store_marker_press))
                val bean = it as StoreBean
                storeBean = bean
                targetLat =
                    if (!TextUtils.isEmpty(bean.glat) && !TextUtils.isEmpty(bean.glng)) bean.glat.toDouble() else 0.0
                targetLng =
                    if (!TextUtils.isEmpty(bean.glat) && !TextUtils.isEmpty(bean.glng)) bean.glng.toDouble() else 0.0
                //隐藏
                view?.findViewById<LinearLayout>(R.id.data_layout)?.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.store_data_layout)?.visibility = View.VISIBLE
                //图片
                val options = RequestOptions()
                    .placeholder(R.drawable.default_bg) // 占位图
                    .error(R.drawable.default_bg) // 加载失败时显示的图
                context?.let { it1 ->
                    Glide.with(it1.applicationContext)
                        .load(if (!TextUtils.isEmpty(bean.images)) bean.images else R.drawable.default_bg)
                        .apply(options).into(view?.findViewById<ImageView>(R.id.store_img)!!)
                }
                view?.findViewById<TextView>(R.id.store_name_tv)?.text = bean.name ?: ""
                setStoreDistance(bean)
                view?.findViewById<TextView>(R.id.store_address_tv)?.text = bean.address ?: ""
                targetAddress = bean.address ?: ""
                isShowStore = true
            }
            true
        }
        getLocationPermission()
    }

    /**
     * Both fine and coarse location must be granted; anything less shows the denied-permission
     * toast and positioning never starts.
     */
    private fun getLocationPermission() {
        PermissionX.init(this)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            .request { allGranted, _, _ ->
                if (allGranted) {
                    startLocation()
                } else {
                    Kit.showErrorToast(R.string.hint_denied_permission)
                }
            }
    }


    /**
     * Checks permission again right before enabling the location layer. The map's own button is
     * hidden, and the map takes its fixes from this fragment through the custom LocationSource.
     * Activation stores the listener in mListener, and deactivation stops the client and sets it
     * to null.
     */
    @SuppressLint("MissingPermission")
    private fun startLocation() {
        if (mMap != null) {
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) return
            // Use the default dot and accuracy circle
            mMap!!.isMyLocationEnabled = true
            // Hide the my location button of the default location provider
            // so that we can add our own button
            val uiSettings = mMap!!.uiSettings
            uiSettings.isMyLocationButtonEnabled = false
            // Use our own location source
            mMap!!.setLocationSource(object : LocationSource {
                override fun activate(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
                    activateMethod(onLocationChangedListener)
                }

                override fun deactivate() {
                    deactivateMethod()
                }
            })
            mLocationClient?.startLocation()
        }
    }

    /**
     * 定位回调
     */
    private fun onLocationChanged(locationCall: LocationCall?) {
        // Every fix overwrites curLat/curLng/curAddress, and a device list may later overwrite
        // them again. Only the first fix recentres the camera. The fix is then rewrapped as a
        // Location with the same accuracy so the map's dot and accuracy circle follow it.
        locationCall?.let {
            val currentAccuracy = it.accuracy

            curLat = it.lat
            curLng = it.lon
            curAddress = it.myAddress
            LogUtils.i(
                TAG,
                "onLocationChanged: 定位精确度=$currentAccuracy------- 定位类型 = ${it.provider} -----地址 = $curAddress"
            )
            if (isFirstLocation) {
                isFirstLocation = false
                setCenter()
                LogUtils.i(TAG, "onLocationChanged: 移动到中心位置")
            }
            LogUtils.i(TAG, "onLocationChanged: lat=" + curLat)
            LogUtils.i(TAG, "onLocationChanged: lng=" + curLng)
            // Update Marker via the location manager
            val loc = Location("LocationProvider")
            loc.latitude = curLat
            loc.longitude = curLng
            loc.accuracy = currentAccuracy
            mListener?.onLocationChanged(loc)
        }
    }

    /**
     * 居中
     */
    private fun setCenter() {
        // Does nothing before the map is ready; afterwards it animates to the current position at
        // DEFAULT_ZOOM.
        if (mMap != null) {
            mMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(curLat, curLng), DEFAULT_ZOOM.toFloat()
                )
            )
        }
    }

    /**
     * Once this runs, mLocationClient is null, so positioningSwitch and resetPositioningInterval
     * do nothing and no client exists to restart positioning.
     */
    private fun deactivateMethod() {
        mListener = null
        if (mLocationClient != null) {
            mLocationClient!!.stopLocation()
        }
        mLocationClient = null
    }

    /**
     * Only stores the listener; fixes reach it from onLocationChanged.
     */
    private fun activateMethod(onLocationChangedListener: LocationSource.OnLocationChangedListener) {
        mListener = onLocationChangedListener
    }
}
