package com.calvadex.commonutils.dialog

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
import com.calvadex.commonutils.R

/**
 * Full-screen popup over the dimmed activity, set up like the project's select windows: a touch on
 * the dimmed area (the view outsideId of the layout) closes it, and so do Back and outside taps.
 * The activity is dimmed once it is built and restored when it is dismissed. The caller shows it.
 */
@SuppressLint("ClickableViewAccessibility")
abstract class DimmedPopupWindow(protected val activity: Activity, layout: Int, outsideId: Int) : PopupWindow() {

    protected val windowView: View = LayoutInflater.from(activity).inflate(layout, null)

    init {
        windowView.findViewById<View>(outsideId).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                    dismiss()
                    true
                }
                else -> false
            }
        }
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
