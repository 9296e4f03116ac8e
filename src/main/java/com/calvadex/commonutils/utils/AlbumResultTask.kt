package com.calvadex.commonutils.utils

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import com.calvadex.commonutils.network.bean.CameraResult

/**
 * Reads the picture picked from the album (the result intent's data uri) and hands over its file
 * path with the compressed bitmap, on this task's thread.
 */
class AlbumResultTask(
    private val context: Context,
    private val data: Intent?,
    private val listener: OnCameraListener
) : Runnable {

    override fun run() {
        val uri = data?.data ?: return
        val path = uriToFilePath(context, uri) ?: return
        val bitmap = BitmapFactory.decodeFile(path) ?: return
        listener.success(CameraResult(path, PublicUtils.comp(bitmap)))
    }
}
