/*
 * Runs a firmware upgrade for one device: it shows the new and current versions, downloads the
 * firmware file, starts the upgrade over the device's session, and shows the progress and status
 * reports that follow. The device and version beans come from the intent and drive every later
 * step. `upgradeV2` is set from the device type key or from a version read from the meter, and it
 * decides which upgrade call runs and how progress is counted. The four LiveData observers in
 * `initSubscribe` form the chain: download result, then upgrade reports, then log upload result.
 * That last result decides whether the screen closes. `upgradeStatus` and `isStartUpgrade` carry
 * the outcome between these steps, and `DeviceEvent` data-send events are passed to the upgrade
 * view model.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.HintDialog
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.FirmwareUpgradeViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.dialog.RequestDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.download.FileDownloadUtils
import com.calvadex.commonutils.view.ArcView
import com.soltavex.support.ble.utils.BufferConverter2
import org.greenrobot.eventbus.Subscribe
import java.text.NumberFormat
import java.util.Locale

class FirmwareUpgradeActivity : BaseActivity() {
    companion object {
        private const val TAG = "FirmwareUpgradeActivity"
        /**
         * The extra keys "deviceBean" and "versionInfoBean" must match the ones `init` reads back
         * with `getSerializableExtra`. Either bean may be null, and the setup that depends on it
         * is then skipped.
         */
        fun start(context: Context, deviceBean: DeviceBean?, versionInfoBean: VersionInfoBean?) {
            val intent = Intent(context, FirmwareUpgradeActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            intent.putExtra("versionInfoBean", versionInfoBean)
            context.startActivity(intent)
        }
    }

    /**
     * Set only when the upgrade reports status 0. After that, the download button just finishes
     * the activity instead of starting another download.
     */
    var isUpgradeSuccess: Boolean = false
    var versionInfoBean: VersionInfoBean? = null
    private var deviceBean: DeviceBean? = null
    /**
     * Stays false until `initData` or the meter reply sets it. While it is false, the v1 path is
     * used: `upAllPack` sizes the progress, `startUpgrade(0)` is sent, and `cancelUpgrade(false)`
     * runs on exit.
     */
    private var upgradeV2 //是否使用v2升级
            : Boolean = false
    /**
     * True while an upgrade is running. Leaving the screen then asks for confirmation instead of
     * finishing at once.
     */
    private var isStartUpgrade: Boolean = false
    /**
     * Starts at 0. Only 1 is reported as "1" in the uploaded log; every other value is reported as
     * "0". After the log upload, 1 finishes the screen, 3 cancels the upgrade and then finishes,
     * and 0 or 2 leave the screen open.
     */
    private var upgradeStatus = 0 //1:升级成功  2:升级失败  3:主动退出

    private val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(ScooterViewModel::class.java)
    }

    internal val firmwareUpgradeViewModel: FirmwareUpgradeViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        ).get(FirmwareUpgradeViewModel::class.java)
    }

    private val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }

    /**
     * Created in `initView`, so any access before that throws. The same instance is handed to the
     * download and upgrade calls, and its `upAllPack` and `allFileData` sizes later give the
     * progress totals.
     */
    internal lateinit var fileDownloadUtils: FileDownloadUtils
    private val upPackSize = 128
    /**
     * Makes the download observer handle only a result that follows a confirmed click. LiveData
     * hands its latest value to an observer when the observer becomes active, so a stored result
     * could otherwise start an upgrade that nobody asked for. The flag is cleared on the first
     * result it accepts.
     */
    var isDownloadFirmware: Boolean = false
    override fun setLayoutViewId(): Int = R.layout.activity_firmware_upgrade

    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        versionInfoBean = intent.getSerializableExtra("versionInfoBean") as VersionInfoBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.firmware_upgrade)
        fileDownloadUtils = FileDownloadUtils(this)
        fileDownloadUtils.setPackLen(upPackSize)
    }

    override fun initData() {
        // With no version bean, every text view keeps its layout text. The size line inserts
        // `packNum` with a "KB" suffix into the size string: `packNum` 256 shows as "256KB", and a
        // missing value shows as "0KB".
        if (versionInfoBean != null) {
            (findViewById<TextView>(R.id.new_version_tv)).text =
                versionInfoBean!!.deviceFirmwareVersionBean?.newVersionName ?: ""
            (findViewById<TextView>(R.id.new_version_tv2)).text =
                versionInfoBean!!.deviceFirmwareVersionBean?.newVersionName ?: ""
            (findViewById<TextView>(R.id.new_version_tv3)).text =
                versionInfoBean!!.deviceFirmwareVersionBean?.newVersionName ?: ""
            (findViewById<TextView>(R.id.current_version_tv)).text =
                versionInfoBean!!.softwareVersion ?: ""
            (findViewById<TextView>(R.id.size_tv)).text =
                String.format(
                    getString(R.string.size),
                    "${versionInfoBean!!.deviceFirmwareVersionBean?.packNum ?: 0}KB"
                )
            (findViewById<TextView>(R.id.details_tv)).text =
                versionInfoBean!!.deviceFirmwareVersionBean?.newVersionContent ?: ""
        }
        if (deviceBean != null) {
            // This type key switches to v2 at once without asking the device. Every other type
            // asks the meter, and upgrade mode stays v1 unless the reply says otherwise. With no
            // device bean, neither branch runs.
            if (deviceBean!!.typeKey == "SoofunEBike_Ble_V1") {
                upgradeV2 = true
            } else {
                readBleVersion()
            }
        }
    }

    /**
     * 读取ble版本号
     */
    private fun readBleVersion() {
        // A missing bean gives an empty mac, so the connection check fails and no read is sent.
        // The reply comes back through `readDataResult`.
        val mac = deviceBean?.mac ?: ""
        if (DeviceManager.isConnect(mac)) {
            val session = DeviceManager.getSession(deviceBean?.mac)
            session?.let {
                // The 129 passed here is the cmd value that the `readDataResult` observer checks
                // for before reading a version from the reply.
                scooterViewModel.readDataFromMeter(
                    it,
                    16,
                    129,
                    2
                )
            }
        }
    }

    override fun initListener() {
        // The title-bar back button goes through the same exit check as the system back key.
        baseBackLayout.setOnClickListener {
            finishUpgrade()
        }
        findViewById<Button>(R.id.btn_download_update).setOnClickListener {
            // Before success, the button asks for confirmation and then downloads. After success,
            // it has been relabelled "done" and only closes the screen.
            if (!isUpgradeSuccess) {
                with(HintDialog(this)) {
                    setContent(getString(R.string.upgrade_des))
                    setBtnTv(getString(R.string.understood))
                    setOnConfirmListener(object : HintDialog.OnConfirmListener {
                        override fun onConfirm() {
                            // The blocking request dialog shown here stays up until the download
                            // observer dismisses it, on either success or error.
                            RequestDialog.show(this@FirmwareUpgradeActivity)
                            BusUtils.post(CommonEvent(56, null))
                            firmwareUpgradeViewModel.downloadFirmwareFile(
                                fileDownloadUtils,
                                versionInfoBean?.deviceFirmwareVersionBean?.newVersionFileUrlAws
                                    ?: ""
                            )
                            // Lets the download observer accept the next result it receives.
                            isDownloadFirmware = true
                        }
                    })
                    show()
                }
            } else {
                finish()
            }
        }
    }

    /**
     * Does not call super, so back can only close the screen through `finishUpgrade`.
     */
    override fun onBackPressed() {
        finishUpgrade()
    }

    /**
     * While an upgrade runs, confirming exit does not close the screen directly. It sets status 3
     * and uploads the log, and the log-result observer then cancels the upgrade and finishes.
     * Pressing cancel leaves everything unchanged.
     */
    private fun finishUpgrade() {
        if (isStartUpgrade) {
            val dialog = PromptDialog(this)
            dialog.setTitle(getString(R.string.hint))
            dialog.setContent(getString(R.string.whether_to_exit_the_upgrade))
            dialog.isShowCancel(true)
            dialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                override fun onConfirm() {
                    upgradeStatus = 3
                    uploadFirmwareLog()
                }

                override fun onCancel() {

                }
            })
            dialog.show()
        } else {
            finish()
        }
    }

    /**
     * 上传升级日志
     */
    private fun uploadFirmwareLog() {
        // No log file is attached here, so an empty URL is sent.
        uploadLog("")
    }

    /**
     * Does nothing without a version bean. Missing fields are sent as empty strings. The last
     * argument describes the version change: softwareVersion "1.2" and newVersionName "1.3" give
     * "1.2 -> 1.3". The type comes from `getType(table)`.
     */
    internal fun uploadLog(logUrl: String?) {
        if (versionInfoBean != null) {
            deviceViewModel.uploadFirmwareLog(
                deviceBean?.imei ?: "",
                versionInfoBean!!.deviceFirmwareVersionBean?.newVersionId ?: "",
                logUrl ?: "",
                "Android",
                if (upgradeStatus == 1) "1" else "0",
                getType(versionInfoBean!!.table),
                "${versionInfoBean?.softwareVersion ?: ""} -> ${versionInfoBean!!.deviceFirmwareVersionBean?.newVersionName ?: ""}"
            )
        }
    }

    override fun initSubscribe() {
        // Errors only show a toast. A reply whose cmd is 129 has its data decoded with
        // `BufferConverter2`, and its u16 value picks the mode: 0x0116 gives v2, and 0x0114 keeps
        // v1.
        scooterViewModel.readDataResult.observe(this, { result ->
            result?.let {
                it.error?.let { it1 ->
                    Kit.showErrorToast(it1)
                }
                it.success?.let { it1 ->
                    if (it1.cmd == 129) {
                        val bufferConverter = BufferConverter2(it1.data)
                        upgradeV2 = bufferConverter.u16 >= 0x0115
                    }
                }
            }
        })

        // The flag check runs before the null check, so any value received while no download is
        // pending is dropped.
        firmwareUpgradeViewModel.downloadFirmwareResult.observe(this, { result ->
            if (!isDownloadFirmware) {
                return@observe
            }
            isDownloadFirmware = false
            result?.let {
                RequestDialog.dismiss(this)
                it.error?.let { it1 ->
                    Kit.showErrorToast(it1)
                    // A failed download is logged as a failure (status 2). `isStartUpgrade` stays
                    // false, so the user can still leave freely.
                    upgradeStatus = 2
                    uploadFirmwareLog()
                }
                it.success?.let { it1 ->
                    val session = DeviceManager.getSession(deviceBean?.mac ?: "")
                    // The upgrade starts only if the device's session exists and is connected at
                    // the moment the download finishes. Otherwise a toast is shown and nothing
                    // else changes.
                    if (session != null && session.isConnect()) {
                        BusUtils.post(CommonEvent(18, null))
                        if (upgradeV2) {
                            //升级v2
                            firmwareUpgradeViewModel.firmwareUpgradeV2(
                                this, session, fileDownloadUtils,
                                versionInfoBean?.table ?: 0, deviceBean!!
                            )
                        } else {
                            //升级v1
                            firmwareUpgradeViewModel.firmwareUpgrade(
                                this, session, fileDownloadUtils,
                                versionInfoBean?.table ?: 0, deviceBean!!
                            )
                        }
                    } else {
                        Kit.showErrorToast(R.string.device_no_connect)
                    }
                }
            }
        })
        // Status 0 means finished, 1 means started, 2 is a pack-count progress report, and 3 is a
        // stage report read from `dataReturnStatus`. An error clears `isStartUpgrade` and logs a
        // failure.
        firmwareUpgradeViewModel.firmwareUpgradeResult.observe(this, { result ->
            result?.let {
                it.error?.let { it1 ->
                    isStartUpgrade = false
                    Kit.showErrorToast(it1)
                    upgradeStatus = 2
                    uploadFirmwareLog()
                }
                it.success?.let { it1 ->
                    when (it1.status) {
                        // Re-enables the button as "done", marks success, and uploads the log with
                        // status 1. The log observer then closes the screen.
                        0 -> {
                            findViewById<TextView>(R.id.data_return_status_tv).visibility =
                                View.VISIBLE
                            var result = getString(R.string.upgrading_result)
                            result = String.format(result, getString(R.string.success))
                            findViewById<TextView>(R.id.data_return_status_tv).text =
                                String.format(getString(R.string.status_des), result)
                            findViewById<Button>(R.id.btn_download_update).isEnabled = true
                            findViewById<Button>(R.id.btn_download_update).text =
                                getString(R.string.done)

                            Kit.showSuccessToast(R.string.upgrade_successed)
                            isStartUpgrade = false
                            isUpgradeSuccess = true
                            BusUtils.post(CommonEvent(19, null))
                            BusUtils.post(CommonEvent(49, null))
                            upgradeStatus = 1
                            uploadFirmwareLog()
                        }
                        // Swaps the version layout for the progress layout. The arc total is the
                        // number of packs from whichever list matches the mode. Only v1 needs
                        // `startUpgrade(0)` from here.
                        1 -> {
                            findViewById<LinearLayout>(R.id.new_version_layout).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.progress_layout).visibility =
                                View.VISIBLE
                            findViewById<TextView>(R.id.progress_tv).text = "0"
                            if (!upgradeV2) {
                                findViewById<ArcView>(R.id.progress_view).setValues(
                                    fileDownloadUtils.upAllPack().size,
                                    0
                                )
                            } else {
                                findViewById<ArcView>(R.id.progress_view).setValues(
                                    fileDownloadUtils.allFileData().size,
                                    0
                                )
                            }
                            findViewById<Button>(R.id.btn_download_update).text =
                                getString(R.string.updating)

                            if (!upgradeV2) {
                                firmwareUpgradeViewModel.startUpgrade(0)
                            }
                            isStartUpgrade = true
                        }

                        // The button stays disabled while progress arrives. Its total is taken
                        // from the same list that status 1 used.
                        2 -> {
                            findViewById<Button>(R.id.btn_download_update).isEnabled = false
                            var totalPackNum = fileDownloadUtils.upAllPack().size
                            if (upgradeV2) {
                                totalPackNum = fileDownloadUtils.allFileData().size
                            }
                            findViewById<ArcView>(R.id.progress_view).setValues(
                                totalPackNum,
                                it1.progress
                            )
                            // `Locale.US` makes the decimal separator '.', which the cut below
                            // looks for.
                            val numberFormat = NumberFormat.getInstance(Locale.US)
                            numberFormat.maximumFractionDigits = 2
                            // Worked case: progress 37 of 120 gives 30.8333, which is formatted as
                            // "30.83" and then cut to "30". The shown value is therefore always
                            // rounded down to a whole percent.
                            val currencyStr =
                                numberFormat.format(it1.progress / totalPackNum.toDouble() * 100)
                            if (currencyStr.contains(".")) {
                                val index = currencyStr.lastIndexOf(".")
                                findViewById<TextView>(R.id.progress_tv).text =
                                    currencyStr.substring(0, index)
                            } else {
                                findViewById<TextView>(R.id.progress_tv).text = currencyStr
                            }
                            isStartUpgrade = true
                        }

                        3 -> {
                            findViewById<TextView>(R.id.data_return_status_tv).visibility =
                                View.VISIBLE
                            // Stage 1 only shows text. Stage 2 shows its text and logs a failure.
                            // Stage 3 carries a percent, so the arc uses a total of 100. Stages 4
                            // and 5 are checks where a `dataReturnValue` of 0 means success.
                            when (it1.dataReturnStatus) {
                                1 -> {
                                    var result = getString(R.string.upgrading_beging)
                                    result = String.format(getString(R.string.status_des), result)
                                    findViewById<TextView>(R.id.data_return_status_tv).text = result
                                }

                                2 -> {
                                    var result = getString(R.string.upgrading_to_boot)
                                    result = String.format(getString(R.string.status_des), result)
                                    findViewById<TextView>(R.id.data_return_status_tv).text = result
                                    upgradeStatus = 2
                                    uploadFirmwareLog()
                                }

                                3 -> {
                                    var result = getString(R.string.packet_in_transit)
                                    result = String.format(getString(R.string.status_des), result)
                                    findViewById<TextView>(R.id.data_return_status_tv).text = result
                                    // Unlike status 2, this stage's progress is already a percent
                                    // and is shown as it is.
                                    findViewById<TextView>(R.id.progress_tv).text =
                                        it1.progress.toString()
                                    findViewById<ArcView>(R.id.progress_view).setValues(
                                        100,
                                        it1.progress
                                    )
                                    findViewById<Button>(R.id.btn_download_update).text =
                                        getString(R.string.updating)
                                    isStartUpgrade = true
                                }

                                4 -> {
                                    if (it1.dataReturnValue == 0) {
                                        var result = getString(R.string.upgrading_check_result)
                                        result = String.format(result, getString(R.string.success))
                                        result = String.format(getString(R.string.status_des), result)
                                        findViewById<TextView>(R.id.data_return_status_tv).text =
                                            result
                                    } else {
                                        var result = getString(R.string.upgrading_check_result)
                                        result = String.format(result, getString(R.string.fail))
                                        result = String.format(getString(R.string.status_des), result)
                                        findViewById<TextView>(R.id.data_return_status_tv).text =
                                            result
                                        // A failed check ends the upgrade state and logs the
                                        // failure, so leaving no longer asks for confirmation.
                                        Kit.showErrorToast(R.string.upgrade_failed)
                                        isStartUpgrade = false
                                        upgradeStatus = 2
                                        uploadFirmwareLog()
                                    }
                                }

                                5 -> {
                                    if (it1.dataReturnValue == 0) {
                                        var result = getString(R.string.upgrading_result)
                                        result = String.format(result, getString(R.string.success))
                                        result = String.format(getString(R.string.status_des), result)
                                        findViewById<TextView>(R.id.data_return_status_tv).text =
                                            result
                                    } else {
                                        var result = getString(R.string.upgrading_result)
                                        result = String.format(result, getString(R.string.fail))
                                        result = String.format(getString(R.string.status_des), result)
                                        findViewById<TextView>(R.id.data_return_status_tv).text =
                                            result
                                        // A failed final result is handled the same way as a
                                        // failed check: toast, upgrade state cleared, failure
                                        // logged.
                                        Kit.showErrorToast(R.string.upgrade_failed)
                                        isStartUpgrade = false
                                        upgradeStatus = 2
                                        uploadFirmwareLog()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        // An upload error only shows a toast, so a confirmed exit (status 3) stays on screen until
        // a later upload succeeds.
        deviceViewModel.uploadFirmwareLogResult.observe(this) { result ->
            result?.let {
                it.error?.let { it1 ->
                    Kit.showErrorToast(it1)
                }
                it.success?.let {
                    if (upgradeStatus == 1) {
                        finish()
                    } else if (upgradeStatus == 3) {
                        // The cancel call receives the current mode, so it matches the protocol
                        // that was started.
                        firmwareUpgradeViewModel.cancelUpgrade(upgradeV2)
                        finish()
                    }
                }
            }
        }
    }

    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        // Only data-send events are passed on, with their data and send status, so the view model
        // can continue the upgrade. All other device events are ignored.
        if (event.status == DeviceEvent.STATUS_DATA_SEND) {
            firmwareUpgradeViewModel.onSendData(event.data, event.dataStatus)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posts the same event that a successful upgrade sends, every time the screen is
        // destroyed, whatever the outcome.
        BusUtils.post(CommonEvent(19, null))
    }

    /**
     * Gives the part name sent in the log, so table 165 becomes "meter". Any table not listed
     * gives an empty string.
     */
    private fun getType(table: Int): String {
        return when (table) {
            164 -> "battery"
            163 -> "control"
            16 -> "iot"
            167 -> "sensing"
            165 -> "meter"
            else -> ""
        }
    }
}
