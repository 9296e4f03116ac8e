/*
 * Base screen for the app's activities: it wraps each subclass layout inside a shared frame with a
 * title bar, back area and two menu slots, then calls a fixed series of overridable hooks.
 * Creation applies the stored locale, records the activity in ActivityCollector, loads the frame
 * and the subclass layout, registers on the event bus and applies the keep-screen-on setting. Bus
 * events can re-apply the language and recreate the screen, refresh the screen-on flag, or raise a
 * login prompt. A running flag, true between onStart and onStop, makes sure that prompt only
 * appears on a visible screen.
 */
package com.calvadex.commonutils.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.calvadex.commonutils.R
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.PushBean
import com.calvadex.commonutils.utils.ActivityCollector
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

import java.util.Locale

import org.greenrobot.eventbus.Subscribe

/**
 * Title：所有activity的基类
 */
abstract class BaseActivity : AppCompatActivity() {
    companion object {
        const val TAG = "BaseActivity"
    }

    /**
     * Each subclass returns the layout resource that is inflated into base_content_view.
     */
    protected abstract fun setLayoutViewId(): Int
    /**
     * These title-bar views are bound in loadLayoutView, so reading them from init() or earlier
     * throws UninitializedPropertyAccessException; from initView onward they are set.
     */
    lateinit var backImg: ImageView
    lateinit var baseMenuView: LinearLayout
    lateinit var baseMenuView2: LinearLayout
    lateinit var baseTitleView: LinearLayout
    lateinit var baseBackLayout: LinearLayout
    lateinit var menuImg: ImageView
    lateinit var menuImg2: ImageView
    lateinit var titleTv: TextView
    lateinit var menuTv: TextView

    /**
     * 是否在运行
     */
    private var isRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT ends this instance at once,
        // before it is collected, laid out or registered on the bus.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        //设置app语言
        changeAppLanguage()
        LogUtils.i(TAG, "onCreate: ${this::class.java.simpleName}")
        //添加Activity到ActivityCollector类中
        ActivityCollector.addActivity(this)
        // init() runs before any layout is set, so it must not touch views or the title-bar
        // fields.
        init()
        //加載出主要內容布局
        setContentView(R.layout.activity_base)
        // This also runs every later hook, so hook work happens before the bus registration below.
        loadLayoutView(setLayoutViewId(), savedInstanceState)
        BusUtils.register(this)
        screenOn()
    }


    /**
     * * 加載主要內容布局
     * @param layoutId
     */
    private fun loadLayoutView(layoutId: Int, savedInstanceState: Bundle?) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The null parent means the root's own layout params are dropped; the MATCH_PARENT params
        // passed to addView fill the content area instead.
        val view = inflater.inflate(layoutId, null)
        findViewById<LinearLayout>(R.id.base_content_view).addView(
            view, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        val statusBarView = findViewById<View>(R.id.base_status_bar_view)
        PublicUtils.setStatusBarView(this, statusBarView)
        baseBackLayout = findViewById<LinearLayout>(R.id.base_back_layout)
        // The back area closes this screen; subclasses can replace the listener in their hooks.
        baseBackLayout.setOnClickListener { finish() }
        baseTitleView = findViewById<LinearLayout>(R.id.base_title_view)
        baseMenuView = findViewById<LinearLayout>(R.id.base_menu_layout)
        baseMenuView2 = findViewById<LinearLayout>(R.id.base_menu_layout2)
        titleTv = findViewById<TextView>(R.id.base_title_text)
        backImg = findViewById<ImageView>(R.id.base_back_img)
        menuImg = findViewById<ImageView>(R.id.base_menu_img)
        menuImg2 = findViewById<ImageView>(R.id.base_menu_img2)
        menuTv = findViewById<TextView>(R.id.base_right_title)
        // The hooks run in a fixed order: initView(), initView(savedInstanceState), initData,
        // initListener, initSubscribe; overrides can rely on earlier ones having run.
        initView()
        initView(savedInstanceState)
        initData()
        initListener()
        initSubscribe()
    }

    /**
     * 初始化ViewModel ViewModelStoreOwner --> Activity或者Fragment都是ViewModelStoreOwner
     */
    inline fun <reified T : ViewModel> getViewModel(factory: ViewModelProvider.Factory): T {
        // The reified type supplies the class, and the provider is scoped to this activity, so
        // repeated calls for the same type get the same instance across configuration changes.
        return ViewModelProvider(this, factory).get(T::class.java)
    }

    /**
     * 运行
     */
    fun isRunning(): Boolean {
        return isRunning
    }

    override fun onStart() {
        super.onStart()
        isRunning = true
    }

    override fun onStop() {
        super.onStop()
        isRunning = false
    }

    override fun onDestroy() {
        super.onDestroy()
        //销毁Activity从ActivityCollector类中
        ActivityCollector.removeActivity(this)
        // Unregistering here pairs with the register call in onCreate, so a destroyed activity no
        // longer receives bus events.
        BusUtils.unregister(this)
    }


    /**
     * 接收EventBus 语言切换、屏幕常亮、其他设备登入信息
     */
    @Subscribe
    fun switchLanguage(event: CommonEvent) {
        when (event.type) {
            // Type 4 re-reads the language and recreates the screen, so every view is inflated
            // again under the new locale.
            4 -> {
                changeAppLanguage()
                recreate()
            }
            5 -> {
                screenOn()
            }
            9 -> {
                val pushBean = event.`object` as PushBean
                val token = SpUtils.getStringSp("sp_token")
                // A push needs both a non-empty type and a stored token; otherwise it is ignored.
                if (!TextUtils.isEmpty(pushBean.type) && !TextUtils.isEmpty(token)) {
                    when (pushBean.type) {
                        "1" -> {
                            //其他设备登入
                            if (!isRunning) {
                                return
                            }
                            showRemoteLoginDialog()
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog is built once and then kept, so later pushes reuse it instead of stacking new
     * dialogs.
     */
    private var remoteLoginDialog: PromptDialog? = null

    //其他设备登入提示框
    private fun showRemoteLoginDialog() {
        if (remoteLoginDialog == null) {
            // The first call builds the dialog with no cancel button and a confirm action that
            // posts CommonEvent(0, null).
            remoteLoginDialog = PromptDialog(this)
            remoteLoginDialog?.let { dialog ->
                dialog.isShowCancel(false)
                dialog.setTitle(getString(R.string.remote_login_title))
                dialog.setContent(getString(R.string.remote_login_content))
                dialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                    override fun onConfirm() {
                        BusUtils.post(CommonEvent(0, null))
                    }

                    override fun onCancel() {

                    }
                })
                dialog.show()
            }

        } else {
            remoteLoginDialog?.let { dialog ->
                if (dialog.isShowing) {
                    return
                }
                dialog.isShowCancel(false)
                dialog.setTitle(getString(R.string.remote_login_title))
                dialog.setContent(getString(R.string.remote_login_content))
                dialog.show()
            }
        }

    }


    /**
     * 设置屏幕常亮
     */
    private fun screenOn() {
        // The is_always_on preference adds or clears the flag; this runs at creation and again for
        // each type 5 event.
        if (SpUtils.getBooleanNotSp("is_always_on")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }


    /**
     * 设置app 语言
     */
    private fun changeAppLanguage() {
        //本地语言设置
        val language = PublicUtils.getCurrentLanguage()
        val myLocale = Locale(language)
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        // The change is written into the shared Resources configuration, which later getString
        // calls and inflations read.
        conf.setLocale(myLocale)
        res.updateConfiguration(conf, dm)
    }

    /**
     * 初始化
     */
    protected open fun init() {

    }

    /**
     * 初始化view
     */
    protected open fun initView(savedInstanceState: Bundle?) {

    }

    /**
     * 初始化view
     */
    protected open fun initView() {

    }


    /**
     * 初始化監聽事件
     */
    protected open fun initListener() {

    }


    /**
     * 初始化訂閱事件，subscription，被觀察者訂閱
     */
    protected open fun initSubscribe() {

    }


    /**
     * Activity中的接口回調
     */
    protected open fun initData() {

    }

}
