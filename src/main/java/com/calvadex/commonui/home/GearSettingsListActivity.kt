/*
 * Lists a device's saved gear configurations in a pull-to-refresh list and lets the user rename,
 * delete or apply one, or pick the default parameters instead. The device comes in as an intent
 * extra read in init. initData asks the view model for that device's configurations by imei, and
 * the observers in initSubscribe fill the adapter or show an error. A successful rename or delete
 * triggers another fetch. Applying an entry or the defaults hands a result with a "setting_type"
 * extra back to the caller and closes the screen.
 */
package com.calvadex.commonui.home

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.ModifyNameDialog
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.network.bean.GearSettingBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.CameraWindow
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.activity_gear_setting_list.*
import org.greenrobot.eventbus.Subscribe

class GearSettingsListActivity : BaseActivity() {
    /**
     * Button inside the list header. It stays null until initView inflates the header, which is
     * why initListener reaches it with a safe call.
     */
    private var applyDefaultParams: LinearLayout? = null
    private lateinit var adapter: GearSettingListAdapter
    /**
     * Lazy, so the factory is built with this activity only on first use, after the activity
     * exists.
     */
    internal val deviceViewModel by lazy {
        val factory = ViewModelFactory(this)
        ViewModelProvider(this, factory).get(DeviceViewModel::class.java)
    }

    /**
     * The item most recently tapped in the list. It is set on every item click.
     */
    private var settingBean: GearSettingBean? = null

    override fun setLayoutViewId(): Int {
        return R.layout.activity_gear_setting_list
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.parameter_settings)
        parameter_settings_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = GearSettingListAdapter()
        parameter_settings_list.adapter = adapter
        // Inflated without a parent because the adapter, not a ViewGroup here, takes ownership of
        // the header.
        val headerView = layoutInflater.inflate(R.layout.gear_setting_list_header_layout, null)
        applyDefaultParams = headerView.findViewById(R.id.apply_default_params)
        adapter.addHeaderView(headerView)
        // The spinner shows from the start. Only the getGearConfigResult observer turns it off,
        // once a result arrives.
        parameter_settings_swipe.isRefreshing = true
    }

    internal var deviceBean: DeviceBean? = null
    override fun init() {
        // A missing extra yields null. In that case initData sends no request.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initData() {
        // run makes imei refer to deviceBean.imei. Nothing is fetched when deviceBean is null.
        deviceBean?.run {
            deviceViewModel.getGearConfig(imei)
        }
    }

    override fun initListener() {
        // A pull repeats exactly the same fetch as the first load.
        parameter_settings_swipe.setOnRefreshListener {
            initData()
        }
        applyDefaultParams?.setOnClickListener {
            PromptDialog(this).run {
                setTitle(getString(R.string.use_default_config_title))
                setContent(getString(R.string.use_default_config_content))
                isShowCancel(true)
                setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                    override fun onConfirm() {
                        val intent = Intent()
                        // Type 1 carries no configuration data, so the caller gets only the choice
                        // of defaults.
                        intent.putExtra("setting_type", 1)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }

                    override fun onCancel() {
                    }
                })
                show()
            }
        }

        // Opens the rename/apply/delete popup for the tapped row.
        adapter.setOnItemClickListener { _, _, position ->
            settingBean = adapter.getItem(position)
            showSelectorPopup(settingBean!!)
        }
    }

    private fun showSelectorPopup(setting: GearSettingBean) {
        val window = CameraWindow(this, true, false, object : CameraWindow.CameraWindowCall {
            // 0: rename, 1: apply, 2: delete
            override fun windowCall(status: Int) {
                when (status) {
                    0 -> {
                        ModifyNameDialog(this@GearSettingsListActivity).run {
                            setTitle(getString(R.string.save_config_title))
                            setContentName(getString(R.string.config_name))
                            setContent(setting.gearName)
                            setDialogTips(getString(R.string.gear_config_sava_tips))
                            setOnConfirmListener(object : ModifyNameDialog.OnConfirmListener {
                                override fun onConfirm(content: String) {
                                    // Sends the new name together with the entry's id and a null
                                    // third argument. On success, the updateGearConfigResult
                                    // observer reloads the list.
                                    deviceViewModel.updateGearConfig(deviceBean!!.imei, content, null, setting.id)
                                }

                                override fun onClose() {
                                }
                            })
                            show()
                        }
                    }
                    1 -> {
                        PromptDialog(this@GearSettingsListActivity).run {
                            setTitle(getString(R.string.application_parameters))
                            setContent(getString(R.string.application_parameters_confirm))
                            isShowCancel(true)
                            setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                                override fun onConfirm() {
                                    val intent = Intent()
                                    // Type 2 also carries the entry's name and settings string, so
                                    // the caller can apply this configuration instead of the
                                    // defaults.
                                    intent.putExtra("setting_type", 2)
                                    intent.putExtra("gearName", setting.gearName)
                                    intent.putExtra("gearSetStr", setting.gearSetStr)
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                }

                                override fun onCancel() {
                                }
                            })
                            show()
                        }
                    }
                    2 -> {
                        PromptDialog(this@GearSettingsListActivity).run {
                            setTitle(getString(R.string.hint))
                            setContent(getString(R.string.delete_this_item))
                            isShowCancel(true)
                            setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                                override fun onConfirm() {
                                    // Deletes by the entry's id. The list reloads only when
                                    // deleteGearConfigResult reports success.
                                    deviceViewModel.deleteGearConfig(setting.id)
                                }

                                override fun onCancel() {
                                }
                            })
                            show()
                        }
                    }
                }

            }
        })
        // The three labels are set before the window is shown, anchored to the bottom of the swipe
        // layout with no offset.
        window.apply {
            setContent1(getString(R.string.edit_name))
            setContent2(getString(R.string.apply))
            setContent3(getString(R.string.delete))
            showAtLocation(parameter_settings_swipe, Gravity.BOTTOM, 0, 0)
        }
    }

    /**
     * Each observer is tied to this activity's lifecycle and skips a null result. Error and
     * success are checked independently, so a result carrying both would show a toast and also act
     * on the data.
     */
    override fun initSubscribe() {
        deviceViewModel.getGearConfigResult.observe(this, Observer<MyResult<ArrayList<GearSettingBean>>?> { result ->
            result?.run {
                // The spinner stops whether the fetch failed or succeeded.
                parameter_settings_swipe.isRefreshing = false
                error?.let {
                    Kit.showErrorToast(it)
                }
                success?.let {
                    handlerDevice(it)
                }
            }
        })

        deviceViewModel.deleteGearConfigResult.observe(this, Observer<MyResult<Int>?> { result ->
            result?.run {
                error?.let {
                    Kit.showErrorToast(it)
                }
                // After a delete succeeds, the list is fetched again instead of the row being
                // removed locally, so it matches the server.
                success?.let {
                    Kit.showSuccessToast(R.string.successfully_deleted)
                    initData()
                }
            }
        })

        deviceViewModel.updateGearConfigResult.observe(this, Observer<MyResult<Int>?> { result ->
            result?.run {
                error?.let {
                    Kit.showErrorToast(it)
                }
                // A rename refreshes the same way, so the new name comes from a fresh fetch.
                success?.let {
                    Kit.showSuccessToast(R.string.successful_operation)
                    initData()
                }
            }
        })
    }

    /**
     * setList replaces the whole list with the fetched one. An empty list clears every row.
     */
    private fun handlerDevice(list: ArrayList<GearSettingBean>) {
        adapter.setList(list)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * An event bus handler that reloads the list.
     */
    @Subscribe
    fun refresh(event: CommonEvent) {
        // Only events of type 8 that carry no object trigger a reload. All other events are
        // ignored.
        if (event.type == 8 && event.`object` == null) {
            initData()
        }
    }

    companion object {
        private const val TAG = "GearSettingListActivity"
        /**
         * Starts the screen for a result. The caller receives requestCode back along with the
         * "setting_type" extras set when the user applies a choice.
         */
        fun start(context: Activity, deviceBean: DeviceBean?, requestCode: Int) {
            val intent = Intent(context, GearSettingsListActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
