/*
 * Hosts the app's four main tabs (vehicle, map, community, personal) and keeps the connection,
 * notification and guide state that spans them. initView starts BLE and MQTT, restores the saved
 * tab index and fills the fragment and tab-view lists before switchTab reads them by index.
 * switchTab hides the current fragment and adds or shows the chosen one, tagging it with its index
 * so getSaveFragment can reuse it after recreation. onResume keeps a bound ForegroundService
 * running while notifications are allowed, and the CommonEvent handler uses that service, signs
 * out, or shows a connect guide overlay.
 */
package com.calvadex.commonui.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.calvadex.commonui.R
import com.calvadex.commonui.community.DynamicFragment
import com.calvadex.commonui.network.AccountManagement
import com.calvadex.commonui.personal.NewPersonalFragment
import com.calvadex.commonui.utils.ForegroundService
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.GoogleSearchResult
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.MQTTUtils
import com.calvadex.commonutils.utils.NotificationUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.MainCheckFragment
import com.calvadex.map.MapFragment

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.Subscribe

class MainActivity : BaseActivity() {
    /**
     * 当前fragment
     */
    private var currentFragment: Fragment? = null

    /**
     * Time of the last back press that showed the toast, in milliseconds; 0 until the first press.
     */
    private var lastBack: Long = 0

    /**
     * Index into fragments, tabImgArray and tabTvArray. It is written to the saved state and read
     * back in initView.
     */
    var currentIndex = 0
    /**
     * Holds tabs 0 to 3 in the order the TAB_ constants use. It is filled once in initView.
     */
    private val fragments = ArrayList<Fragment>()


    override fun initSubscribe() {}

    override fun setLayoutViewId(): Int {
        return R.layout.activity_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        // BLE and MQTT start here and are stopped or destroyed in onDestroy.
        CalvadexBLEProxy.start(this)
        MQTTUtils.init(this)
        MQTTUtils.doConnection()

        PublicUtils.setAndroidNativeLightStatusBar(this, true)
        // After recreation, the tab that was open is restored instead of the default tab 0.
        savedInstanceState?.let {
            currentIndex = savedInstanceState.getInt("currentIndex")
        }
        // The tag strings match the tags switchTab gives when adding, so restored fragments are
        // found instead of duplicated.
        fragments.add(getSaveFragment("0"))
        fragments.add(getSaveFragment("1"))
        fragments.add(getSaveFragment("2"))
        fragments.add(getSaveFragment("3"))
        tabImgArray.add(vehicle_img)
        tabImgArray.add(map_img)
        tabImgArray.add(community_img)
        tabImgArray.add(personal_img)
        tabTvArray.add(tab_home_tv)
        tabTvArray.add(tab_map_tv)
        tabTvArray.add(tab_community_tv)
        tabTvArray.add(tab_mine_tv)
        // The three lists must be filled before this call, because switchTab and switchImg index
        // all of them.
        switchTab(currentIndex)
        initGuideGoLayout()
    }

    private fun initGuideGoLayout() {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // Pushes the guide content down by 263dp plus the status bar height and aligns it to the
        // end edge.
        params.topMargin =
            PublicUtils.dip2px(
                this,
                263f
            ) + PublicUtils.getStatusBarHeight(this)
        main_guide_go_content_layout.layoutParams = params
        main_guide_go_content_layout.gravity = Gravity.END
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentIndex", currentIndex)
    }

    /**
     * Returns the fragment the FragmentManager already holds under this tag, or else a new
     * instance. Tags "0" to "3" map to VehicleFragment, MapFragment, DynamicFragment and
     * NewPersonalFragment.
     */
    private fun getSaveFragment(tag: String): Fragment {
        var fragment: Fragment? = supportFragmentManager.findFragmentByTag(tag)
        if (null == fragment && tag == "0") {
            fragment = VehicleFragment()
        }
        if (null == fragment && tag == "1") {
            fragment = MapFragment()
        }
        if (null == fragment && tag == "2") {
            fragment = DynamicFragment()
        }
        if (null == fragment && tag == "3") {
            fragment = NewPersonalFragment()
        }
        return fragment!!
    }

    override fun initData() {
        initCheck()
    }

    /**
     * Puts MainCheckFragment into main_check_container under a fixed tag. An instance that is
     * already added is only shown, so recreation does not stack a second copy.
     */
    private fun initCheck() {
        var mainCheckFragment: Fragment? =
            supportFragmentManager.findFragmentByTag("MainCheckFragment")
        if (mainCheckFragment == null) {
            //显示检查发送状态界面
            mainCheckFragment = MainCheckFragment()
        }
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (!mainCheckFragment.isAdded) {
            fragmentTransaction.add(R.id.main_check_container, mainCheckFragment, "MainCheckFragment")
        } else {
            fragmentTransaction.show(mainCheckFragment)
        }
        fragmentTransaction.commit()

    }

    override fun initListener() {
        // The vehicle and map tabs set a light status bar (true), and the community and personal
        // tabs set false.
        vehicle_layout.setOnClickListener {
            PublicUtils.setAndroidNativeLightStatusBar(this, true)
            switchTab(TAB_VEHICLE)
        }
        map_layout.setOnClickListener {
            PublicUtils.setAndroidNativeLightStatusBar(this, true)
            switchTab(TAB_MAP)
        }
        community_layout.setOnClickListener {
            PublicUtils.setAndroidNativeLightStatusBar(this, false)
            switchTab(TAB_DYNAMIC)
        }
        personal_layout.setOnClickListener {
            PublicUtils.setAndroidNativeLightStatusBar(this, false)
            switchTab(TAB_PERSONAL)
        }
        //拦截引导层的点击
        main_guide_go_layout.setOnClickListener { }
        // Hides the overlay after opening VehicleSwitchingActivity, so the guide goes away once
        // acted on.
        btn_go_next.setOnClickListener {
            VehicleSwitchingActivity.start(this)
            main_guide_go_layout.visibility = View.GONE
        }
    }

    /**
     * Hides whichever fragment was current, then adds the target on its first use or shows it
     * otherwise.
     */
    private fun switchTab(tab: Int) {
        currentIndex = tab
        switchImg(tab)
        val fTransaction = supportFragmentManager.beginTransaction()
        // Runs earlier committed transactions first, so isAdded and findFragmentByTag below
        // reflect them.
        supportFragmentManager.executePendingTransactions()
        currentFragment?.let {
            fTransaction.hide(currentFragment!!)
        }
        if (!fragments[tab].isAdded && supportFragmentManager.findFragmentByTag(currentIndex.toString()) == null) {
            fTransaction.add(R.id.main_container, fragments[tab], currentIndex.toString())
        } else {
            fTransaction.show(fragments[tab])
        }
        currentFragment = fragments[tab]
        // Allowing state loss lets a tab switch commit even after the state has been saved.
        fTransaction.commitAllowingStateLoss()
    }


    //tab按钮
    private val tabArray =
        intArrayOf(R.drawable.tab_vehicle, R.drawable.tab_map, R.drawable.tab_dynamic, R.drawable.set)

    /**
     * Pressed icons, index-aligned with tabArray. switchImg loops over tabArray.size (4), so all
     * four arrays and lists must keep the same length and order.
     */
    private val tabArrayPress = intArrayOf(
        R.drawable.tab_vehicle_press,
        R.drawable.tab_map_press,
        R.drawable.tab_dynamic_press,
        R.drawable.set_orange
    )

    private val tabImgArray = ArrayList<ImageView>()
    private val tabTvArray = ArrayList<TextView>()


    /**
     * Gives the selected tab its pressed icon and pressed text color, and gives every other tab
     * the normal ones.
     */
    private fun switchImg(tab: Int) {
        val length = tabArray.size
        for (i in 0 until length) {
            if (tab == i) {
                tabImgArray[i].setImageResource(tabArrayPress[i])
                tabTvArray[i].setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.description_color_press
                    )
                )
            } else {
                tabImgArray[i].setImageResource(tabArray[i])
                tabTvArray[i].setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.description_color
                    )
                )
            }
        }
    }

    /**
     * Limits the guide overlay to one showing per activity instance, even if event 35 arrives
     * again.
     */
    private var isShowGuide = false

    @Subscribe
    fun logOut(event: CommonEvent) {
        // Type 0 signs out. Type 35 may show the guide. Types 54 and 55 start or stop the media
        // player on the bound service and do nothing while no service is bound.
        when (event.type) {
            0 -> AccountManagement.signOut(this)
            35 -> {
                // The overlay appears only while no "is_connect_guide" value is stored.
                if (TextUtils.isEmpty(SpUtils.getStringNotSp("is_connect_guide")) && !isShowGuide) {
                    isShowGuide = true
                    main_guide_go_layout?.visibility = View.VISIBLE
                }
            }
            54 -> mForegroundService?.startMediaPlayer()
            55 -> mForegroundService?.stopMediaPlayer()
        }
    }

    private var mForegroundService: ForegroundService? = null
    /**
     * Set while notifications are off and the permission check was started, so the next resume
     * knows to restart the service.
     */
    private var isCheckNotification: Boolean = false

    override fun onResume() {
        super.onResume()
        // Example: notifications are off, so the check runs and the flag is set. The user enables
        // them and returns, the service exists, so it is unbound and restarted after 1000 ms.
        if (NotificationUtils.isNotificationEnabled(this)) {
            if (mForegroundService == null) {
                startForegroundService()
            } else {
                if (isCheckNotification) {
                    //通知权限开启后延时重新启动前台服务
                    unbindService(mServiceConnection)
                    handler.postDelayed({ startForegroundService() }, 1000)
                }
            }
            isCheckNotification = false
        } else {
            isCheckNotification = true
            NotificationUtils.checkNotification(this)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    override fun onDestroy() {
        // Drops a pending delayed restart so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
        CalvadexBLEProxy.stop(this)
        try {
            // unbindService throws IllegalArgumentException when nothing is bound, for example
            // when notifications were never enabled.
            unbindService(mServiceConnection)
        } catch (e: IllegalArgumentException) {
            //服务未绑定
        }
        //关闭mqtt
        MQTTUtils.destroy()
    }

    /**
     * Keeps mForegroundService pointing at the bound service instance and clears it on disconnect.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mForegroundService = (service as ForegroundService.MyBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mForegroundService = null
        }
    }

    /**
     * The service is both started and bound, so it keeps running after this activity unbinds. The
     * title, content and icon extras are passed to it.
     */
    private fun startForegroundService() {
        val intent = Intent(this, ForegroundService::class.java)
        intent.putExtra("title", getString(R.string.application_name))
        intent.putExtra("content", getString(R.string.running))
        intent.putExtra("appIcon", R.drawable.about_icon)
        startService(intent)
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE)
    }

    override fun onBackPressed() {
        // Example: the first press at any time shows the toast, because lastBack is 0. A second
        // press within 2000 ms exits, and a later one shows the toast again.
        if (System.currentTimeMillis() - lastBack > 2000) {
            lastBack = System.currentTimeMillis()
            Kit.showToast(R.string.twice_back)
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 10001 is wrapped with its result code and data and posted as CommonEvent type 13
        // for bus subscribers.
        if (requestCode == 10001) {
            BusUtils.post(
                CommonEvent(
                    13,
                    GoogleSearchResult(requestCode, resultCode, data)
                )
            )
        }
    }

    fun getMainLayout(): View {
        return main_layout
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val TAB_VEHICLE = 0
        const val TAB_MAP = 1
        private const val TAB_DYNAMIC = 2
        private const val TAB_PERSONAL = 3

        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

}
