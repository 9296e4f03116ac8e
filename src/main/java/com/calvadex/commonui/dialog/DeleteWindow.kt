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
 * Full-screen bottom menu to delete a comment or a reply. Delete passes code 0 to windowCall and
 * cancel passes 1; either closes the window. The caller shows it.
 */
@SuppressLint("ClickableViewAccessibility")
class DeleteWindow(
    private val activity: Activity,
    private val call: DeleteWindowCall
) : PopupWindow(), View.OnClickListener {

    interface DeleteWindowCall {
        fun windowCall(code: Int)
    }

    private val windowView: View = LayoutInflater.from(activity).inflate(R.layout.delete_window, null)

    init {
        // A touch on the dimmed area around the menu closes it.
        windowView.findViewById<View>(R.id.popup_delete_layout).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                    dismiss()
                    true
                }
                else -> false
            }
        }
        windowView.findViewById<View>(R.id.delete_btn).setOnClickListener(this)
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

    override fun onClick(v: View) {
        when (v.id) {
            R.id.delete_btn -> call.windowCall(0)
            R.id.cancel_btn -> call.windowCall(1)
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
