/*
 * Receives the OSS client built by OssInitTask, on that task's thread.
 */
package com.calvadex.commonutils.utils

import com.alibaba.sdk.android.oss.OSS

interface OnInitOssListener {
    fun success(oss: OSS)
}
