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
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvadex.commonutils.R

/**
 * Full-screen bottom menu: take a photo (0), album (1), record a video (2, shown when isShowShoot)
 * and remove the picture (3, shown when isShowRemove). The first three labels can be replaced to
 * use it as another menu. It is not shown here; the caller must show it. The chosen position is
 * passed to windowCall and the window closes.
 */
@SuppressLint("ClickableViewAccessibility")
class CameraWindow(
    private val activity: Activity,
    isShowShoot: Boolean,
    isShowRemove: Boolean,
    private val call: CameraWindowCall
) : PopupWindow(), View.OnClickListener {

    interface CameraWindowCall {
        fun windowCall(position: Int)
    }

    private val windowView: View = LayoutInflater.from(activity).inflate(R.layout.camera_window, null)
    private val content1Tv: TextView = windowView.findViewById(R.id.content1_tv)
    private val content2Tv: TextView = windowView.findViewById(R.id.content2_tv)
    private val content3Tv: TextView = windowView.findViewById(R.id.content3_tv)
    private val content4Tv: TextView = windowView.findViewById(R.id.content4_tv)

    init {
        // A touch on the dimmed area around the menu closes it.
        windowView.findViewById<View>(R.id.popup_camera_layout).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                    dismiss()
                    true
                }
                else -> false
            }
        }
        content1Tv.setOnClickListener(this)
        content2Tv.setOnClickListener(this)
        content3Tv.setOnClickListener(this)
        content4Tv.setOnClickListener(this)
        windowView.findViewById<View>(R.id.cancel_btn).setOnClickListener(this)
        content3Tv.visibility = if (isShowShoot) View.VISIBLE else View.GONE
        content4Tv.visibility = if (isShowRemove) View.VISIBLE else View.GONE

        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity, R.color.transparent)))
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundAlpha(0.5f)
        setContentView(windowView)
        animationStyle = R.style.SelectPopupAnimation
        setOnDismissListener { setBackgroundAlpha(1f) }
    }

    fun setContent1(text: String) {
        content1Tv.text = text
    }

    fun setContent2(text: String) {
        content2Tv.text = text
    }

    fun setContent3(text: String) {
        content3Tv.text = text
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.content1_tv -> call.windowCall(0)
            R.id.content2_tv -> call.windowCall(1)
            R.id.content3_tv -> call.windowCall(2)
            R.id.content4_tv -> call.windowCall(3)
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
