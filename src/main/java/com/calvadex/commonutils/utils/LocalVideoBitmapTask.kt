package com.calvadex.commonutils.utils

import android.app.Activity
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.calvadex.commonutils.network.bean.CameraResult

/**
 * Takes the first frame of the recorded video at videoUri and hands it over, with the video's file
 * path, on the UI thread. Nothing is delivered when the video cannot be read.
 */
class LocalVideoBitmapTask(
    private val context: Activity,
    private val videoUri: Uri?,
    private val listener: OnCameraListener
) : Runnable {

    override fun run() {
        val uri = videoUri ?: return
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val bitmap = retriever.frameAtTime ?: return
            val path = uriToFilePath(context, uri) ?: return
            context.runOnUiThread { listener.success(CameraResult(path, bitmap)) }
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
    }
}
