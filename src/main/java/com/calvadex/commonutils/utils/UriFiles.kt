package com.calvadex.commonutils.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The local file behind uri, for uploading it by path: a file uri gives its own path; any other
 * uri is copied into the external cache folder "bicycle" (where PublicUtils keeps its shots),
 * keeping ".mp4" for videos and ".jpg" otherwise, since the upload picks its suffix from the path.
 * Null when the content cannot be read.
 */
internal fun uriToFilePath(context: Context, uri: Uri): String? {
    if (ContentResolver.SCHEME_FILE == uri.scheme) {
        return uri.path
    }
    val isVideo = context.contentResolver.getType(uri)?.startsWith("video") == true ||
            uri.lastPathSegment?.endsWith(".mp4") == true
    val folder = File(context.externalCacheDir, "bicycle")
    if (!folder.exists()) {
        folder.mkdirs()
    }
    val file = File(folder, System.currentTimeMillis().toString() + if (isVideo) ".mp4" else ".jpg")
    return try {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { inputStream -> FileOutputStream(file).use { inputStream.copyTo(it) } }
        file.absolutePath
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }
}
