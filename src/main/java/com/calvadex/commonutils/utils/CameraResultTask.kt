package com.calvadex.commonutils.utils

import android.content.Context
import android.graphics.BitmapFactory
import com.calvadex.commonutils.network.bean.CameraResult
import java.io.File

/**
 * Reads the photo the camera wrote to inputPhotoFile and hands over its path with the compressed
 * bitmap. The listener is called on this task's thread; nothing is delivered when there is no
 * readable photo.
 */
class CameraResultTask(
    private val context: Context,
    private val inputPhotoFile: File?,
    private val listener: OnCameraListener
) : Runnable {

    override fun run() {
        val file = inputPhotoFile ?: return
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return
        listener.success(CameraResult(file.absolutePath, PublicUtils.comp(bitmap)))
    }
}
