/*
 * Receives the result of a single log-file upload and, in both cases, continues by asking the
 * owning fragment to upload the ride data.
 */
package com.calvadex.commonui.home

import com.calvadex.commonutils.utils.ImageUploadUtils
import com.calvadex.commonutils.utils.LogUtils

class HandlerLogUploadCallback(private val handler: VehicleChildFragmentHandler) : ImageUploadUtils.UploadSingleCallBack {
    override fun uploadFail() {
        LogUtils.d("VehicleChildFragment1", "上传日志文件失败")
        // A failed log upload does not stop the ride upload; the ride data is sent with an empty
        // log URL.
        handler.owner.uploadRideData("")
    }

    override fun uploadSuccess(fileUrl: String) {
        LogUtils.d("VehicleChildFragment1", "上传日志文件成功,$fileUrl")
        handler.owner.uploadRideData(fileUrl)
    }
}
