/*
 * Sends commands to a cable lock over the BLE session that DeviceManager holds for a device's MAC
 * address, and turns the lock's status notifications into app-wide events. unlock sends a one-off
 * unlock command only if the device is connected, setUnlockMode and shutdown run commands on a
 * session the caller supplies, and handlerLockStatus subscribes to incoming status messages.
 * unlock and handlerLockStatus both store the context, DeviceViewModel and device they receive in
 * fields, and each call overwrites the previous values.
 */
package com.calvadex.commonui.home.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonui.network.bean.DeviceStatusBean
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.NotifyCallback
import com.soltavex.support.ble.protocol.bloom.model.BloomResult
import com.soltavex.support.ble.rover.CommandManager

//电缆锁
class CableLockViewModel : ViewModel() {

    private var deviceViewModel: DeviceViewModel? = null
    private var mContext: Context? = null
    private var handlerDevice: DeviceBean? = null
    private val map = HashMap<ISessionCall<BloomResult>, DeviceBean>()
    companion object {
        private val TAG = CableLockViewModel::class.java.simpleName
    }

    fun unlock(
        context: Context,
        viewModel: DeviceViewModel,
        device: DeviceBean,
    ) {
        mContext = context
        deviceViewModel = viewModel
        handlerDevice = device
        // Nothing is sent when the MAC is not connected, and the null passed to enqueue means no
        // callback here sees the reply.
        if (DeviceManager.isConnect(device.mac)) {
            val session = DeviceManager.getSession(device.mac)
            session?.call(CommandManager.bloomCommand.unlock())?.enqueue(null)
        }
    }

    fun setUnlockMode(session: ISession, isAppBtnUnlockMode: Boolean) {
        if (isAppBtnUnlockMode) {
            // Passing true selects mode value 16 and false selects 32, and both are run with
            // execute, unlike the enqueue in unlock.
            session.call(CommandManager.bloomCommand.setUnlockMode(16)).execute()
        } else {
            session.call(CommandManager.bloomCommand.setUnlockMode(32)).execute()
        }
    }

    fun shutdown(session: ISession) {
        // 关闭锁
        session.call(CommandManager.bloomCommand.shutdown(0x30)).execute()
        // The shutdown command is sent before the session is dropped so it goes out over the live
        // link, and the disconnect is skipped if the session is already down.
        if (session.isConnect()) {
            session.disConnect()
        }
    }

    fun handlerLockStatus(context: Context, device: DeviceBean, viewModel: DeviceViewModel) {
        mContext = context
        deviceViewModel = viewModel
        handlerDevice = device
        val session = DeviceManager.getSession(device.mac)
        val call = if (session != null) {
            session.call(CommandManager.bloomCommand.recv())
        } else {
            null
        }

        // Without a session no subscription is made, so no status event is ever posted for this
        // device.
        if (call != null) {
            call.subscribe(object : NotifyCallback<BloomResult> {
                override fun onSuccess(call: ISessionCall<BloomResult>, data: IResp<BloomResult>) {
                    val result = data.getResult()
                    if (result != null) {
                        LogUtils.i(TAG, result.toString())
                        // Both branches post the same event with code 53, wrapping the device and
                        // the raw result, so listeners read the lock state from the result itself;
                        // a null result posts nothing.
                        if (result.isUnlock()) {
                            //锁已经开了
                            BusUtils.postSticky(
                                CommonEvent(
                                    53,
                                    DeviceStatusBean(device, result)
                                )
                            )
                        } else {
                            //锁已经关了
                            BusUtils.postSticky(
                                CommonEvent(
                                    53,
                                    DeviceStatusBean(device, result)
                                )
                            )
                        }
                    }
                }
            })
        }
    }
}
