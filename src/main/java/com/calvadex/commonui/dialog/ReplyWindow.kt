package com.calvadex.commonui.dialog

import android.app.Activity
import android.view.View
import com.calvadex.commonui.R
import com.calvadex.commonutils.dialog.DimmedPopupWindow

/**
 * Full-screen bottom menu that offers to reply to another comment. Reply hands the ids given to
 * setData back through windowCall; cancel only closes the window. The caller shows it.
 */
class ReplyWindow(
    activity: Activity,
    private val call: ReplyCall
) : DimmedPopupWindow(activity, R.layout.reply_window, R.id.popup_reply_layout), View.OnClickListener {

    interface ReplyCall {
        fun windowCall(parentId: String, replyUser: String, replyNickname: String)
    }

    private var parentId = ""
    private var replyUser = ""
    private var replyNickname = ""

    init {
        windowView.findViewById<View>(R.id.reply_btn).setOnClickListener(this)
        windowView.findViewById<View>(R.id.cancel_btn).setOnClickListener(this)
    }

    fun setData(parentId: String, replyUser: String, replyNickname: String) {
        this.parentId = parentId
        this.replyUser = replyUser
        this.replyNickname = replyNickname
    }

    override fun onClick(v: View) {
        if (v.id == R.id.reply_btn) {
            call.windowCall(parentId, replyUser, replyNickname)
        }
        dismiss()
    }
}
