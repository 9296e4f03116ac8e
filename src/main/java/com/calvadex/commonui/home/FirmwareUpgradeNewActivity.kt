/*
 * Shows a device's current and new firmware versions and then upgrades the device over BLE, either
 * from a local file path or after downloading the firmware through the view model. `init` reads
 * the two beans that `start` puts in the intent, and `initData` fills in the version texts.
 * Confirming the hint dialog on the main button either asks the view model to download the file or
 * calls `startUpgrade` directly. When a download is used, the observer in `initSubscribe` calls
 * `startUpgrade` with the downloaded file's path. Three flags, shared by the listeners and
 * callbacks, decide whether a download result is acted on, whether back asks before leaving, and
 * whether the main button upgrades or closes.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.HintDialog
import com.calvadex.commonui.home.viewmodel.FirmwareUpgradeViewModel
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.dialog.RequestDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.download.FileDownloadUtils
import com.calvadex.commonutils.view.ArcView

class FirmwareUpgradeNewActivity : BaseActivity() {
    /**
     * Built lazily on first access, which is the observer registration in `initSubscribe` or the
     * download request in the confirm listener.
     */
    internal val firmwareUpgradeViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        ).get(FirmwareUpgradeViewModel::class.java)
    }

    private var deviceBean: DeviceBean? = null
    /**
     * Stays null when no extra was passed; `initData` then leaves the version texts untouched, and
     * a download request gets an empty URL.
     */
    internal var versionInfoBean: VersionInfoBean? = null

    /**
     * Set after a download request and cleared by the first result the observer receives. Any
     * result delivered while it is false is ignored and cannot start an upgrade.
     */
    internal var isDownloadFirmware = false
    /**
     * True from `startUpgrade` until `onFinish` reports a status. While it is true, both back
     * paths ask for confirmation before stopping the upgrade.
     */
    private var isStartUpgrade = false
    /**
     * Set only on status 0. After that, the main button stops the BLE upgrade and closes the
     * screen instead of offering another upgrade.
     */
    internal var isUpgradeSuccess = false

    /**
     * Created in `initView`. The click listener and the download observer both use it, so they
     * must not run before `initView`.
     */
    lateinit var fileDownloadUtils: FileDownloadUtils


    companion object {
        private const val TAG = "FirmwareUpgradeNewActivity"
        /**
         * The extra keys must match the ones `init` reads back with `getSerializableExtra`.
         */
        fun start(context: Context, deviceBean: DeviceBean?, versionInfoBean: VersionInfoBean?) {
            val intent = Intent(context, FirmwareUpgradeNewActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            intent.putExtra("versionInfoBean", versionInfoBean)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_firmware_upgrade
    }

    override fun init() {
        // The nullable casts turn a missing extra into null instead of throwing.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        versionInfoBean = intent.getSerializableExtra("versionInfoBean") as VersionInfoBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.firmware_upgrade)
        fileDownloadUtils = FileDownloadUtils(this)
        fileDownloadUtils.setPackLen(upPackSize)
    }

    /**
     * This property is initialised when the activity is constructed, so it already holds 128 when
     * `initView` passes it to `setPackLen`, even though it is declared after that method.
     */
    private val upPackSize = 128

    override fun initData() {
        if (versionInfoBean != null) {
            if (!TextUtils.isEmpty(versionInfoBean!!.manualUpgradePath)) { // 包含 不需要查询网络历史更新信息
                findViewById<TextView>(R.id.new_version_tv).visibility = View.GONE
                findViewById<TextView>(R.id.new_version_tv2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.details_layout).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.new_version_tv).text =
                    versionInfoBean!!.deviceFirmwareVersionBean?.newVersionName ?: ""
                findViewById<TextView>(R.id.new_version_tv2).text =
                    versionInfoBean!!.deviceFirmwareVersionBean?.newVersionName ?: ""
                findViewById<TextView>(R.id.new_version_tv3).text =
                    versionInfoBean!!.deviceFirmwareVersionBean?.newVersionName ?: ""
                // The size text is `packNum` followed by "KB", placed into `R.string.size`. For
                // example, 512 gives "512KB", and a missing firmware bean gives "0KB".
                findViewById<TextView>(R.id.size_tv).text = String.format(
                    getString(R.string.size),
                    (versionInfoBean!!.deviceFirmwareVersionBean?.packNum ?: 0L).toString() + "KB"
                )
                findViewById<TextView>(R.id.details_tv).text =
                    versionInfoBean!!.deviceFirmwareVersionBean?.newVersionContent ?: ""
            }
            // The current version is filled in on both branches, including the local-path case
            // that hides the new-version views.
            findViewById<TextView>(R.id.current_version_tv).text =
                versionInfoBean!!.softwareVersion ?: ""
        }
    }

    override fun initListener() {
        // The title back button also goes through `finishUpgrade`, so the same exit prompt applies
        // there during an upgrade.
        baseBackLayout.setOnClickListener { finishUpgrade() }
        findViewById<Button>(R.id.btn_download_update).setOnClickListener {
            // After a successful upgrade the button reads done, and tapping it stops the BLE
            // upgrade and closes the screen.
            if (!isUpgradeSuccess) {
                val hintDialog = HintDialog(this)
                hintDialog.setContent(getString(R.string.upgrade_des))
                hintDialog.setBtnTv(getString(R.string.understood))
                hintDialog.setOnConfirmListener { // 本地有固件文件路径时直接升级，否则先下载固件
                    if (TextUtils.isEmpty(versionInfoBean?.manualUpgradePath)) {
                        // This loading dialog is dismissed by the download observer when a result
                        // arrives.
                        RequestDialog.show(this@FirmwareUpgradeNewActivity)
                        firmwareUpgradeViewModel.downloadFirmwareFile(
                            fileDownloadUtils,
                            versionInfoBean?.deviceFirmwareVersionBean?.newVersionFileUrlAws ?: ""
                        )
                        isDownloadFirmware = true
                    } else {
                        // This branch goes straight to the BLE upgrade, without the connection
                        // check that the download path performs in `initSubscribe`.
                        startUpgrade(versionInfoBean?.manualUpgradePath)
                    }

                }
                hintDialog.show()
            } else {
                CalvadexBLEProxy.stopUpgrade()
                finish()
            }

        }
    }

    override fun onBackPressed() {
        // While an upgrade runs, the system back key is routed into the exit confirmation.
        if (isStartUpgrade) {
            finishUpgrade()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * During an upgrade, confirming the prompt stops the BLE upgrade and finishes the activity,
     * while cancelling does nothing, so the upgrade continues. Otherwise the screen closes at
     * once.
     */
    private fun finishUpgrade() {
        if (isStartUpgrade) {
            val promptDialog = PromptDialog(this)
            promptDialog.setTitle(getString(R.string.hint))
            promptDialog.setContent(getString(R.string.whether_to_exit_the_upgrade))
            promptDialog.isShowCancel(true)
            promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                override fun onCancel() {
                }

                override fun onConfirm() {
                    CalvadexBLEProxy.stopUpgrade()
                    this@FirmwareUpgradeNewActivity.finish()
                }


            })
            promptDialog.show()
        } else {
            finish()
        }
    }

    //开始升级
    internal fun startUpgrade(path: String?) {
        // Swaps the version layout for the progress layout and resets the arc to 0 of 100, so a
        // retry starts from an empty display.
        findViewById<LinearLayout>(R.id.new_version_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.progress_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.progress_tv).text = "0"
        findViewById<ArcView>(R.id.progress_view).setValues(100, 0)
        findViewById<Button>(R.id.btn_download_update).text =
            getString(R.string.updating)
        // Set before the BLE call, so a back press made while the transfer starts already asks for
        // confirmation.
        isStartUpgrade = true
        CalvadexBLEProxy.startUpgrade(this, path, object : CalvadexBLEProxy.NewMeterUpgradeListener {
            override fun onFinish(status: Int) {
                LogUtils.i(
                    TAG, "------------升级状态---------- " +
                            "$status     "
                )
                // Status 0 is treated as success. Status 10 and every other value show the same
                // failure text and toast.
                when (status) {
                    0 -> {
                        findViewById<TextView>(R.id.data_return_status_tv).visibility =
                            View.VISIBLE
                        findViewById<TextView>(R.id.data_return_status_tv).text =
                            String.format(
                                getString(R.string.status_des),
                                String.format(
                                    getString(R.string.upgrading_result),
                                    getString(R.string.success)
                                )
                            )
                        findViewById<Button>(R.id.btn_download_update).isEnabled = true
                        findViewById<Button>(R.id.btn_download_update).text =
                            getString(R.string.done)
                        Kit.showSuccessToast(R.string.upgrade_successed)
                        // Events 19 and 49 go to bus subscribers on success. Event 19 is posted
                        // again from `onDestroy`.
                        BusUtils.post(CommonEvent(19, null))
                        BusUtils.post(CommonEvent(49, null))
                        // Clearing the running flag lets back close without a prompt. The success
                        // flag switches the main button to its close behaviour.
                        isStartUpgrade = false
                        isUpgradeSuccess = true

                    }
                    10 -> {
                        findViewById<TextView>(R.id.data_return_status_tv).text =
                            String.format(
                                getString(R.string.status_des),
                                String.format(
                                    getString(R.string.upgrading_result),
                                    getString(R.string.fail)
                                )
                            )
                        // The button is re-enabled, but `isUpgradeSuccess` stays false. A new tap
                        // therefore shows the hint dialog and retries, and the label keeps the
                        // updating text.
                        findViewById<Button>(R.id.btn_download_update).isEnabled = true
                        isStartUpgrade = false
                        Kit.showErrorToast(R.string.upgrade_failed)
                    }
                    else -> {
                        findViewById<TextView>(R.id.data_return_status_tv).text =
                            String.format(
                                getString(R.string.status_des),
                                String.format(
                                    getString(R.string.upgrading_result),
                                    getString(R.string.fail)
                                )
                            )
                        findViewById<Button>(R.id.btn_download_update).isEnabled = true
                        isStartUpgrade = false
                        Kit.showErrorToast(R.string.upgrade_failed)
                    }
                }
            }

            // `precent` is drawn against a maximum of 100. For example, 37 fills 37/100 of the arc
            // and shows "37". The button stays disabled while progress arrives.
            override fun onProgress(realSize: Int, precent: Int) {
                LogUtils.i(
                    TAG, "------------升级进度---------- " +
                            "$realSize      $precent     "
                )
                findViewById<Button>(R.id.btn_download_update).isEnabled = false
                findViewById<ArcView>(R.id.progress_view).setValues(100, precent)
                findViewById<TextView>(R.id.progress_tv).text = precent.toString()
                isStartUpgrade = true
            }
        })
    }

    override fun initSubscribe() {
        firmwareUpgradeViewModel.downloadFirmwareResult.observe(this, {
            // Handles only results that follow a download request made on this screen, then clears
            // the flag so the same result cannot start a second upgrade.
            if (!isDownloadFirmware) return@observe
            isDownloadFirmware = false
            it?.let {
                RequestDialog.dismiss(this)
                // Error and success are checked independently, so a result carrying both shows the
                // error toast and still tries to upgrade.
                it.error?.let { errorId -> Kit.showErrorToast(errorId) }
                it.success?.let {

                    // A null device checks the empty MAC. When no connection is reported, a toast
                    // is shown and `return@let` leaves only this success block.
                    if (!CalvadexBLEProxy.isConnect(deviceBean?.mac ?: "")) {
                        Kit.showErrorToast(R.string.device_no_connect)
                        return@let
                    }
                    // Uses the same `FileDownloadUtils` instance that was handed to
                    // `downloadFirmwareFile`, so its firmware file is the one just downloaded.
                    startUpgrade(fileDownloadUtils.fwFile().absolutePath)
                }
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted on every destroy, including after a success that already posted event 19.
        BusUtils.post(CommonEvent(19, null))
    }


}
