/*
 * Keeps one shared loading dialog in the companion object. Both show overloads build it only when
 * none exists and otherwise reuse it. Both dismiss and onStop close it and clear the shared
 * instance and message, so the next show builds a fresh dialog. The message reaches the view only
 * in onCreate, which runs on the first show of each new instance.
 */
package com.calvadex.commonutils.dialog

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.calvadex.commonutils.R
import com.calvadex.commonutils.base.BaseActivity

class RequestDialog(context: Context?, themeResId: Int) : Dialog(context!!, R.style.requestDialog) {

    companion object {
        /**
         * Read by initView; it is set by show(context, message) and cleared whenever the shared
         * dialog is let go.
         */
        private var myMessage: String? = null
        private var dialog_message: TextView? = null
        /**
         * The single shared instance; null means the next show builds a new one bound to the
         * caller's context.
         */
        private var requestDialog: RequestDialog? = null

        fun show(context: Context) {
            // Returns without showing for a BaseActivity that is finishing or destroyed; other
            // Context types skip this check.
            if (context is BaseActivity) {
                if (context.isFinishing || context.isDestroyed) return
            }
            // An existing instance is reused as is, so it stays bound to the context it was first
            // built with.
            if (requestDialog == null) {
                requestDialog = RequestDialog(context, 0)
            }
            try {
                requestDialog?.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun show(context: Context, message: String?) {
            if (context is BaseActivity) {
                if (context.isFinishing || context.isDestroyed) return
            }
            // Stored before the dialog is built because initView reads it only once, when a new
            // instance is first shown.
            myMessage = message
            if (requestDialog == null) {
                requestDialog = RequestDialog(context, 0)
            }
            try {
                requestDialog?.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * If the activity is finishing or destroyed, this returns early unless the dialog is that
         * activity's own, which is dismissed and let go so the next show builds a new one.
         */
        fun dismiss(context: Context) {
            if (context is BaseActivity) {
                if (context.isFinishing || context.isDestroyed) {
                    // The identity check on baseContext tells whether the dialog was built for
                    // this very activity.
                    if ((requestDialog?.context as? ContextWrapper)?.baseContext !== context) return
                }
            }
            if (requestDialog != null) {
                try {
                    requestDialog?.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Clearing both here means a later show starts over with a new dialog and no
                // leftover message.
                myMessage = null
                requestDialog = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_dialog_layout)
        initView()
        setCanceledOnTouchOutside(false)
    }

    private fun initView() {
        dialog_message = findViewById<View>(R.id.request_dialog_message) as TextView
        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(myMessage)) {
            dialog_message?.text = myMessage
        }
    }

    /**
     * Clears the shared state in the same way as the companion's dismiss, so it is reset however
     * the dialog stops.
     */
    override fun onStop() {
        super.onStop()

        if (requestDialog != null) {
            try {
                requestDialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            myMessage = null
            requestDialog = null
        }
    }
}
