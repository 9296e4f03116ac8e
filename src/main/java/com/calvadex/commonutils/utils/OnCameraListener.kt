/*
 * Receives one CameraResult, on the calling task's thread or the UI thread.
 */
package com.calvadex.commonutils.utils

import com.calvadex.commonutils.network.bean.CameraResult

interface OnCameraListener {
    fun success(result: CameraResult)
}
