/*
 * Receives all decoded picker images at once; the list can be empty.
 */
package com.calvadex.commonutils.utils

import com.calvadex.commonutils.network.bean.CameraResult

interface OnListCameraListener {
    fun success(result: ArrayList<CameraResult>)
}
