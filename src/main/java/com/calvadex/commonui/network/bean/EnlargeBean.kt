/*
 * Bundles a layout, a seek bar, two views and an enlarge flag; only the layout reference is fixed.
 */
package com.calvadex.commonui.network.bean

import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

class EnlargeBean(
    val layout: LinearLayout,
    var seekBar: SeekBar,
    var isEnlarge: Boolean,
    var line1: View,
    var line2: View
)
