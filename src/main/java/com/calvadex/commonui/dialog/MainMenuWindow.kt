package com.calvadex.commonui.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.calvadex.commonui.R

/**
 * Small menu of the community tab, shown under the anchor as soon as it is built: post a new
 * dynamic (0) or open the friends list (1). The chosen position goes to the listener and the menu
 * closes.
 */
class MainMenuWindow(
    context: Context,
    anchor: View,
    private val listener: MenuClickListener
) : PopupWindow(), View.OnClickListener {

    interface MenuClickListener {
        fun onClick(position: Int)
    }

    init {
        val windowView = LayoutInflater.from(context).inflate(R.layout.main_menu_window, null)
        windowView.findViewById<View>(R.id.release_dynamic_layout).setOnClickListener(this)
        windowView.findViewById<View>(R.id.friends_list_layout).setOnClickListener(this)

        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.transparent)))
        isFocusable = true
        isOutsideTouchable = true
        contentView = windowView
        showAsDropDown(anchor)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.release_dynamic_layout -> listener.onClick(0)
            R.id.friends_list_layout -> listener.onClick(1)
        }
        dismiss()
    }
}
