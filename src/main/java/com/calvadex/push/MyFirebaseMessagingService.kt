/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved under the key
 * "pushToken". A message with a non-empty data payload is turned into a PushBean from its title,
 * content, pushType and tagId entries, then posted on the event bus as a CommonEvent with code 9.
 */
package com.calvadex.push

import android.os.Handler
import android.os.Looper
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.PushBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.SpUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Handler on the main looper; onMessageReceived posts its work here so the bus event is sent
     * from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onNewToken(token: String) {
        SpUtils.putNotSp("pushToken", token)
        LogUtils.i(TAG, "onNewToken : 刷新了推送token : " + token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        handler.post {
            val data = remoteMessage.data
            // Messages that carry no data payload post nothing.
            if (!data.isEmpty()) {
                LogUtils.i(TAG, "onMessageReceived: 推送消息内容=" + remoteMessage.data)
                // Any missing key becomes an empty string, so PushBean never receives null.
                val title = remoteMessage.data["title"] ?: ""
                val content = remoteMessage.data["content"] ?: ""
                val pushType = remoteMessage.data["pushType"] ?: ""
                val tagId = remoteMessage.data["tagId"] ?: ""
                BusUtils.post(CommonEvent(9, PushBean(pushType, title, content, tagId)))
            }
        }
    }

    companion object {
        private const val TAG = "MyFirebaseMessagingService"
    }
}
