package com.calvadex.commonutils.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.calvadex.commonutils.network.bean.CameraResult

/**
 * Reads the cropped picture at uri (the output startPhotoZoom chose) and hands over its file path
 * with the compressed bitmap, on this task's thread.
 */
class PhotoZoomTask(
    private val context: Context,
    private val uri: Uri?,
    private val listener: OnCameraListener
) : Runnable {

    override fun run() {
        val cropUri = uri ?: return
        val path = uriToFilePath(context, cropUri) ?: return
        val bitmap = BitmapFactory.decodeFile(path) ?: return
        listener.success(CameraResult(path, PublicUtils.comp(bitmap)))
    }
}
