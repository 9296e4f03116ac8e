/*
 * Turns request failures into user feedback. serviceError picks a message by exception type for
 * transport failures. onFailure maps the server's code field to a toast, a hint dialog or a
 * CommonEvent posted through BusUtils. MyCallBack calls them when its isShowError flag is set, and
 * HandlerRefreshToken passes non-200 refresh codes to onFailure.
 */
package com.calvadex.commonutils.network

import android.content.Context
import android.text.TextUtils
import com.calvadex.commonutils.R
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.PushBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DialogUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException

object ExceptionHandler {
    /**
     * 请求异常时，按异常类型提示网络错误
     */
    fun serviceError(context: Context, throwable: Throwable) {
        val args = throwable.message
        // A throwable with a null or empty message is ignored: nothing is logged or shown.
        if (!TextUtils.isEmpty(args)) {
            if (args != null) {
                LogUtils.i("TAG", args)
            }
            var type = ""
            type = context.getString(R.string.request_error_text)
            // Branches are checked top down; only timeouts, refused connections and unknown hosts
            // show a toast, while the other branches just set type.
            if (throwable is SocketTimeoutException) {
                type = context.getString(R.string.internet_error)
                Kit.showErrorToast(type)
            } else if (throwable is ConnectException) {
                type = context.getString(R.string.internet_error)
                Kit.showErrorToast(type)
            } else if (throwable is RuntimeException) {
                type = context.getString(R.string.internet_error)
            } else if (throwable is UnknownHostException) {
                type = context.getString(R.string.internet_error)
                Kit.showErrorToast(type)
            } else if (throwable is UnknownServiceException) {
                type = context.getString(R.string.internet_error)
            }
        }
    }

    /**
     * 根据服务器返回的错误码给出提示
     */
    fun onFailure(context: Context?, code: Int, data: String?) {
        // Each branch also requires a non-null context, so a null context does nothing, and so
        // does a code not listed here, such as 200. Codes 101 and 102 post event 0 and show the
        // login-expired toast.
        if (code == 101 && context != null) {
            BusUtils.post(CommonEvent(0, null))
            Kit.showErrorToast(R.string.login_expired)
        } else if (code == 102 && context != null) {
            BusUtils.post(CommonEvent(0, null))

            Kit.showErrorToast(R.string.login_expired)
        } else if (code == 104 && context != null) {
            // Code 104 posts event 9 with a PushBean built from the remote-login title and content
            // strings.
            BusUtils.post(CommonEvent(9, PushBean("1",context.getString(R.string.remote_login_title),context.getString(R.string.remote_login_content))))
        } else if (code == 105 && context != null) {
        } else if (code == 201 && context != null) {
            Kit.showErrorToast(R.string.missing_parameter)
        } else if (code == 202 && context != null) {
        } else if (code == 203 && context != null) {
            Kit.showErrorToast(R.string.data_already_existing)
        } else if (code == 206 && context != null) {
            Kit.showErrorToast(R.string.request_error)
        } else if (code == 500 && context != null) {
            Kit.showErrorToast(R.string.service_error)
        } else if (code == 20005 && context != null) {
            // Code 20005 shows a hint dialog on context instead of a toast.
            DialogUtils.hintDialog(context, context.getString(R.string.account_has_been_frozen))
        }
    }
}
