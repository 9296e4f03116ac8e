package com.calvadex.commonui.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.calvadex.commonui.R

/**
 * Full-screen bottom menu that offers to reply to another comment. Reply hands the ids given to
 * setData back through windowCall; cancel only closes the window. The caller shows it.
 */
@SuppressLint("ClickableViewAccessibility")
class ReplyWindow(
    private val activity: Activity,
    private val call: ReplyCall
) : PopupWindow(), View.OnClickListener {

    interface ReplyCall {
        fun windowCall(parentId: String, replyUser: String, replyNickname: String)
    }

    private val windowView: View = LayoutInflater.from(activity).inflate(R.layout.reply_window, null)
    private var parentId = ""
    private var replyUser = ""
    private var replyNickname = ""

    init {
        // A touch on the dimmed area around the menu closes it.
        windowView.findViewById<View>(R.id.popup_reply_layout).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                    dismiss()
                    true
                }
                else -> false
            }
        }
        windowView.findViewById<View>(R.id.reply_btn).setOnClickListener(this)
        windowView.findViewById<View>(R.id.cancel_btn).setOnClickListener(this)

        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity, R.color.transparent)))
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundAlpha(0.5f)
        contentView = windowView
        animationStyle = R.style.SelectPopupAnimation
        setOnDismissListener { setBackgroundAlpha(1f) }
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

    private fun setBackgroundAlpha(alpha: Float) {
        val attributes = activity.window.attributes
        attributes.alpha = alpha
        if (alpha == 1.0f) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        activity.window.attributes = attributes
    }
}
