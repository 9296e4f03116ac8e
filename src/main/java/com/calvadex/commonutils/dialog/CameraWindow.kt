package com.calvadex.commonutils.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.calvadex.commonutils.R

/**
 * Full-screen bottom menu: take a photo (0), album (1), record a video (2, shown when isShowShoot)
 * and remove the picture (3, shown when isShowRemove). The first three labels can be replaced to
 * use it as another menu. It is not shown here; the caller must show it. The chosen position is
 * passed to windowCall and the window closes.
 */
class CameraWindow(
    activity: Activity,
    isShowShoot: Boolean,
    isShowRemove: Boolean,
    private val call: CameraWindowCall
) : DimmedPopupWindow(activity, R.layout.camera_window, R.id.popup_camera_layout), View.OnClickListener {

    interface CameraWindowCall {
        fun windowCall(position: Int)
    }

    private val content1Tv: TextView = windowView.findViewById(R.id.content1_tv)
    private val content2Tv: TextView = windowView.findViewById(R.id.content2_tv)
    private val content3Tv: TextView = windowView.findViewById(R.id.content3_tv)
    private val content4Tv: TextView = windowView.findViewById(R.id.content4_tv)

    init {
        content1Tv.setOnClickListener(this)
        content2Tv.setOnClickListener(this)
        content3Tv.setOnClickListener(this)
        content4Tv.setOnClickListener(this)
        windowView.findViewById<View>(R.id.cancel_btn).setOnClickListener(this)
        content3Tv.visibility = if (isShowShoot) View.VISIBLE else View.GONE
        content4Tv.visibility = if (isShowRemove) View.VISIBLE else View.GONE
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
}
