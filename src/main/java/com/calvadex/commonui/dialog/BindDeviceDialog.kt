/*
 * Shows a scanned device before binding. Its icon, name and address come from a ScanBean passed to
 * setData, and the "bind now" button reports confirmation to the listener. setData must be called
 * before the first show, because onCreate fills the views only once.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.ScanBean
import com.calvadex.commonutils.utils.DeviceManager

class BindDeviceDialog(context: Context?) : Dialog(
    context!!, R.style.myDialog
) {

    private var listener: OnConfirmListener? = null

    /**
     * Stays null until setData is called; while it is null, the image and text views keep their
     * layout defaults.
     */
    private var scanBean : ScanBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_bind_device)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        scanBean?.let {

            // When a device bean is present, its icon is chosen by typeKey, using an empty key
            // when typeKey is null; without a bean, the generic unknown image is shown instead.
            if(it.deviceBean != null){
                findViewById<ImageView>(R.id.device_img).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.device_unknown_img).visibility = View.GONE
                findViewById<ImageView>(R.id.device_img).setImageResource(
                    DeviceManager.getDeviceIcon(it.deviceBean?.typeKey?: "")
                )
            }else{
                findViewById<ImageView>(R.id.device_img).visibility = View.GONE
                findViewById<ImageView>(R.id.device_unknown_img).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.device_unknown_img).setImageResource(R.drawable.unknown_img)
            }
            // The bean's name is used only when it is non-empty. For example, an empty bean name
            // with a scanned name of "X" shows "X", and with both missing the text is empty.
            findViewById<TextView>(R.id.device_name_tv).text = if(it.deviceBean != null && !TextUtils.isEmpty(it.deviceBean?.name))
                it.deviceBean?.name ?: "" else it.device?.name ?: ""
            findViewById<TextView>(R.id.device_mac_tv).text = it.device?.address ?: ""
        }


        // Closing dismisses the dialog without calling the listener.
        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.bind_now_btn).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?){
        this.listener = listener
    }

    fun setData(scanBean: ScanBean){
        this.scanBean = scanBean
    }

    interface OnConfirmListener {
        fun onConfirm()
    }



}
