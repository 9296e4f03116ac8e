package com.calvadex.commonutils.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

/**
 * When the soft keyboard covers the bottom of the window, the ScrollView is scrolled to its end so
 * the field being typed into stays in sight.
 */
class ScrollingConflictListener(private val rootView: View, private val scrollView: ScrollView) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        val screenHeight = rootView.rootView.height
        // More than a quarter of the screen hidden is taken as the keyboard being shown.
        if (screenHeight - rect.bottom > screenHeight / 4) {
            scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
        }
    }
}
