package com.calvadex.commonutils.utils

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider

/**
 * Builds the OSS client with the keys in Configuration (set from the server's config keys), as
 * OssUtils does, and hands it over.
 */
class OssInitTask(private val listener: OnInitOssListener, private val context: Context) : Runnable {

    override fun run() {
        val credentialProvider = OSSPlainTextAKSKCredentialProvider(
            Configuration.OSS_ACCESS_KEY_ID,
            Configuration.OSS_ACCESS_KEY_SECRET
        )
        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000 // 连接超时15秒
        conf.socketTimeout = 15 * 1000 // socket超时15秒
        conf.maxConcurrentRequest = 5 // 最大并发请求数5个
        conf.maxErrorRetry = 2 // 失败后最大重试次数2次
        listener.success(OSSClient(context, Configuration.OSS_ENDPOINT, credentialProvider, conf))
    }
}
