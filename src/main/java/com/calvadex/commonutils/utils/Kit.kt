package com.calvadex.commonutils.utils

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Holds the application context and shows toasts. init must run first (App.onCreate). Toasts may
 * be asked for from any thread; they are shown on the main thread.
 */
object Kit {
    private lateinit var app: Application
    private val mainHandler = Handler(Looper.getMainLooper())

    // Read as Kit.context and called as Kit.getContext(): both give the application context.
    @get:JvmName("context")
    val context: Context get() = app
    fun getContext(): Context = app

    fun init(app: Application) {
        this.app = app
    }

    fun showToast(resId: Int) = showToast(app.getString(resId))

    fun showToast(msg: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    fun showErrorToast(resId: Int) = showToast(resId)

    fun showErrorToast(msg: String) = showToast(msg)

    fun showSuccessToast(resId: Int) = showToast(resId)
}
