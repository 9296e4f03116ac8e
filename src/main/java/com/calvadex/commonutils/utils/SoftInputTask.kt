package com.calvadex.commonutils.utils

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.util.TimerTask

/**
 * Shows the soft keyboard for edit. It runs on a Timer thread, so the request is posted to the
 * view's thread.
 */
class SoftInputTask(private val edit: EditText) : TimerTask() {

    override fun run() {
        edit.post {
            val imm = edit.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
