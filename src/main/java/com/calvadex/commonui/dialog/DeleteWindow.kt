package com.calvadex.commonui.dialog

import android.app.Activity
import android.view.View
import com.calvadex.commonui.R
import com.calvadex.commonutils.dialog.DimmedPopupWindow

/**
 * Full-screen bottom menu to delete a comment or a reply. Delete passes code 0 to windowCall and
 * cancel passes 1; either closes the window. The caller shows it.
 */
class DeleteWindow(
    activity: Activity,
    private val call: DeleteWindowCall
) : DimmedPopupWindow(activity, R.layout.delete_window, R.id.popup_delete_layout), View.OnClickListener {

    interface DeleteWindowCall {
        fun windowCall(code: Int)
    }

    init {
        windowView.findViewById<View>(R.id.delete_btn).setOnClickListener(this)
        windowView.findViewById<View>(R.id.cancel_btn).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.delete_btn -> call.windowCall(0)
            R.id.cancel_btn -> call.windowCall(1)
        }
        dismiss()
    }
}
