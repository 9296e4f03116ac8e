/*
 * Receives download events: start, success, or failure with an error message.
 */
package com.calvadex.commonutils.utils.download

interface FileDownloadListener {
    fun onStart();

    fun onSuccess();

    fun onFailure(errorMsg: String);
}
