/*
 * Shows a non-cancellable connecting dialog with a spinning image, kept as one shared instance in
 * the companion object. show reuses that instance unless none exists or its activity is finishing
 * or destroyed. The message overload stores text that initData copies into title_tv when a new
 * instance is created. Closing through the cancel button or dismiss reaches onStop, which clears
 * the shared reference so the next show builds a fresh dialog.
 */
package com.calvadex.commonutils.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonutils.R

class BLEConnectDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    /**
     * One shared dialog. The context only matters when the dialog is created; later calls reuse
     * that instance unless its activity is finishing or destroyed.
     */
    companion object {
        private var dialogMessage: TextView? = null

        private var connectDialog: BLEConnectDialog? = null

        private var myMessage: String? = null

        private fun isStale(dialog: BLEConnectDialog): Boolean {
            // A themed Dialog wraps its context, so the activity is the wrapper's base context; if
            // that is not an Activity the dialog is never treated as stale.
            val owner = (dialog.context as? ContextWrapper)?.baseContext as? Activity ?: return false
            return owner.isFinishing || owner.isDestroyed
        }

        fun show(context: Context?) {
            if (connectDialog == null || isStale(connectDialog!!)) {
                connectDialog = BLEConnectDialog(context)
            }
            connectDialog?.show()
        }

        /**
         * myMessage is kept after the dialog closes, so a later show(context) shows this text too.
         * It is applied only in onCreate, so it reaches the screen only when a new instance is
         * built.
         */
        fun show(context: Context?, message: String?) {
            myMessage = message
            if (connectDialog == null || isStale(connectDialog!!)) {
                connectDialog = BLEConnectDialog(context)
            }
            connectDialog?.show()
        }

        fun dismiss() {
            if (connectDialog != null) {
                connectDialog?.dismiss()
                connectDialog = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_ble_connect)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        // Held in the companion, so it points at this instance's view until onStop clears it.
        dialogMessage = findViewById<View>(R.id.title_tv) as TextView
        if (myMessage != null && dialogMessage != null) {
            dialogMessage!!.text = myMessage
        }
        val rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.refresh)
        rotateAnimation.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.connect_img).startAnimation(rotateAnimation)
        // Calls the instance's own dismiss, not the companion one; onStop then clears the shared
        // reference.
        findViewById<TextView>(R.id.cancel_btn).setOnClickListener { dismiss() }
    }

    override fun onStop() {
        super.onStop()
        dialogMessage = null
        if (connectDialog != null) {
            connectDialog?.dismiss()
            connectDialog = null
        }
    }
}
