/*
 * Pairs a camera capture's file path with its bitmap, and either may be null.
 */
package com.calvadex.commonutils.network.bean

import android.graphics.Bitmap

class CameraResult(
    var path: String?,
    var bitmap: Bitmap?,
)
