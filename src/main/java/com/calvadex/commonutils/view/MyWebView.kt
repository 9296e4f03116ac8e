package com.calvadex.commonutils.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports its scroll position to a listener, so a page can tell when the reader
 * has reached its end.
 */
class MyWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    private var scrollListener: ((l: Int, t: Int, oldl: Int, oldt: Int) -> Unit)? = null

    fun setOnCustomScrollChangeListener(listener: (l: Int, t: Int, oldl: Int, oldt: Int) -> Unit) {
        scrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListener?.invoke(l, t, oldl, oldt)
    }
}
