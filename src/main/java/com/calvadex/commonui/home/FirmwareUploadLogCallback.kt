/*
 * Passes the outcome of a single log-file upload to the activity's `uploadLog`: the returned URL
 * on success, an empty URL on failure. The firmware log is therefore reported either way.
 */
package com.calvadex.commonui.home

import com.calvadex.commonutils.utils.ImageUploadUtils
import com.calvadex.commonutils.utils.LogUtils

class FirmwareUploadLogCallback(private val activity: FirmwareUpgradeActivity) :
    ImageUploadUtils.UploadSingleCallBack {
    override fun uploadFail() {
        LogUtils.d("FirmwareUpgradeActivity", "上传日志文件失败")
        activity.uploadLog("")
    }

    override fun uploadSuccess(logUrl: String?) {
        LogUtils.d("FirmwareUpgradeActivity", "上传日志文件成功," + logUrl)
        activity.uploadLog(logUrl)
    }
}
