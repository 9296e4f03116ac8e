/*
 * Shows a non-cancelable reminder that firmware is available for a device, with a description
 * naming the device and firmware type, a time and a details text. The public setData stores the
 * values and the private setData draws them; initData calls it after wiring the buttons during
 * onCreate. Passing isUpdate as true redraws a dialog that has already been created. The close and
 * cancel buttons both report onCancel, and upgrade-now reports onConfirm.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.MyTagHandler

/**
 * 固件升级弹窗
 */
class FirmwareUpgradeDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    private var deviceList = ArrayList<DeviceBean>()
    private var imei: String? = null
    private var versionName: String? = null
    private var time: String? = null
    private var details: String? = null
    /**
     * Firmware type code that getVersionType turns into a display string; it stays 0 until setData
     * sets it.
     */
    private var table = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_firmware_upgrade)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            listener?.onCancel()
            dismiss()
        }

        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            listener?.onCancel()
            dismiss()
        }

        findViewById<Button>(R.id.btn_upgrade_now).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }

        setData()
    }

    private fun setData() {
        // 取第一个匹配的设备名称
        var deviceName = ""
        for (device in deviceList) {
            // A null imei is compared as an empty string; the first device with a matching imei
            // supplies the name, otherwise the name stays empty.
            if ((imei ?: "") == device.imei) {
                deviceName = device.name ?: ""
                break
            }
        }

        val tag0 = "<tag0>$deviceName</tag0>"
        val tag1 = "<tag1>${getVersionType(table)}</tag1>"
        val desStr = String.format(context.getString(R.string.upgrade_reminder_des), tag0, tag1)
        findViewById<TextView>(R.id.content_des_tv).text =
            Html.fromHtml(desStr, null, MyTagHandler(context, null, 2, R.color.main_color, false))
        findViewById<TextView>(R.id.content_des_tv).apply {
            isClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }

        // time holds seconds as a string; when it is null or empty, the current time in seconds is
        // used.
        val upgradeTime = if (TextUtils.isEmpty(time)) {
            System.currentTimeMillis() / 1000
        } else {
            time!!.toLong()
        }
        findViewById<TextView>(R.id.alarm_time_tv).text = CalendarUtils.s2Date(upgradeTime, "yyyy-MM-dd HH:mm:ss")

        // A null details value clears the text.
        findViewById<TextView>(R.id.detail_tv).text = details ?: ""
    }

    interface OnConfirmListener {
        fun onCancel()
        fun onConfirm()
    }

    private var listener: OnConfirmListener? = null

    /**
     * Chooses an entry of firmware_version_type by code: 0xA3, 0xA4, 0xA5 and 0xA7 select entries
     * 1 to 4, and any other code, including the default 0, selects entry 0, so the array needs at
     * least five entries.
     */
    private fun getVersionType(type: Int): String{
        var types = context.resources.getStringArray(R.array.firmware_version_type)[0]
        when(type) {
            0xA3 -> types = context.resources.getStringArray(R.array.firmware_version_type)[1]
            0xA4 -> types = context.resources.getStringArray(R.array.firmware_version_type)[2]
            0xA5 -> types = context.resources.getStringArray(R.array.firmware_version_type)[3]
            0xA7 -> types = context.resources.getStringArray(R.array.firmware_version_type)[4]
        }
        return types
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    /**
     * Overwrites every stored value; with isUpdate false they take effect only when onCreate runs,
     * and with true the views are redrawn at once.
     */
    fun setData(deviceList: ArrayList<DeviceBean>, isUpdate: Boolean, imei: String, versionName: String, time: String, details: String, table: Int) {
        this.deviceList = deviceList
        this.imei = imei
        this.versionName = versionName
        this.time = time
        this.details = details
        this.table = table
        if (isUpdate) {
            setData()
        }
    }
}
