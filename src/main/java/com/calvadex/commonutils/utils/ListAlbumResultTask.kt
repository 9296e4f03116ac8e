package com.calvadex.commonutils.utils

import android.content.Intent
import android.graphics.BitmapFactory
import com.calvadex.commonutils.network.bean.CameraResult
import com.lcw.library.imagepicker.ImagePicker

/**
 * Reads the pictures chosen in the image picker (their paths under EXTRA_SELECT_IMAGES) and hands
 * over each path with its compressed bitmap, in the picked order, on this task's thread. Files that
 * cannot be decoded are left out.
 */
class ListAlbumResultTask(
    private val data: Intent,
    private val listener: OnListCameraListener
) : Runnable {

    override fun run() {
        val results = ArrayList<CameraResult>()
        data.getStringArrayListExtra(ImagePicker.EXTRA_SELECT_IMAGES)?.forEach { path ->
            BitmapFactory.decodeFile(path)?.let { results.add(CameraResult(path, PublicUtils.comp(it))) }
        }
        listener.success(results)
    }
}
