package com.calvadex.commonutils.utils

import android.app.Activity
import android.media.MediaMetadataRetriever
import com.calvadex.commonutils.network.bean.CameraResult

/**
 * Takes the first frame of the video at videoUrl and hands it over with the url on the UI thread.
 * Nothing is delivered when the video cannot be read.
 */
class NetVideoBitmapTask(
    private val videoUrl: String?,
    private val context: Activity,
    private val listener: OnCameraListener
) : Runnable {

    override fun run() {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoUrl, HashMap<String, String>())
            val bitmap = retriever.frameAtTime ?: return
            context.runOnUiThread { listener.success(CameraResult(videoUrl, bitmap)) }
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
    }
}
