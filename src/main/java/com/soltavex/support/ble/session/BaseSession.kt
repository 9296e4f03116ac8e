package com.soltavex.support.ble.session

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.core.ILink
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IResponse
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.link.BaseLink
import com.soltavex.support.ble.link.LinkGlobalSetting
import java.util.concurrent.ConcurrentHashMap

/**
 * Ties a link to the protocol of one device family. The link's events reach [sessionListener];
 * once the link is usable the subclass's [initConfig] runs its handshake, which ends with
 * onReady. Answers come in through [onReceived] and fill the response slot of their id.
 */
abstract class BaseSession(val link: ILink, val build: BaseBuilder<*>) : ISession, ILink.OnReceivedListener {

    /** The session key the handshake agreed on, for families that use one. */
    var key = 0

    /** Main-thread handler for heartbeats and delayed work; cleared on disconnect. */
    val handler = Handler(Looper.getMainLooper())

    var sessionListener: ISessionListener? = null

    private val responses = ConcurrentHashMap<Int, IResponse>()

    private val linkListener = object : ISessionListener {
        override fun onConnecting() {
            sessionListener?.onConnecting()
        }

        override fun onConnected() {
            sessionListener?.onConnected()
        }

        /** The link is usable: the handshake starts. */
        override fun onReady() {
            initConfig()
        }

        override fun onDisconnected() {
            handler.removeCallbacksAndMessages(null)
            sessionListener?.onDisconnected()
        }

        override fun onDeviceNoFound() {
            sessionListener?.onDeviceNoFound()
        }

        override fun onDeviceNoSupport() {
            sessionListener?.onDeviceNoSupport()
        }

        override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
            sessionListener?.onError(device, message, errorCode)
        }

        override fun onSendData(data: ByteArray, isSuccess: Boolean) {
            sessionListener?.onSendData(data, isSuccess)
        }
    }

    init {
        (link as BaseLink).bind(linkListener, this)
    }

    /**
     * Opens the link. Throws BleException when Bluetooth is off or unavailable.
     */
    override fun connect() {
        link.open()
    }

    override fun disConnect() {
        handler.removeCallbacksAndMessages(null)
        link.close()
        for (response in responses.values) {
            (response as? Response)?.clear()
        }
    }

    override fun isConnect(): Boolean = link.isOpen()

    override fun getResponse(cmd: Int): IResponse = responses.getOrPut(cmd) { Response() }

    override fun <T> call(command: ICommand<T>): ISessionCall<T> = SessionCall(this, listOf(command))

    override fun <T> call(vararg command: ICommand<T>): ISessionCall<T> = SessionCall(this, command.toList())

    override fun setListener(listener: ISessionListener) {
        sessionListener = listener
    }

    override fun getListener(): ISessionListener? = sessionListener

    override fun isReadLog(isReadLog: Boolean) {
        (link as BaseLink).readLog = isReadLog
    }

    fun debug(message: String) {
        if (LinkGlobalSetting.DEBUG) {
            Log.d(javaClass.simpleName, message)
        }
    }

    abstract override fun initConfig()

    abstract override fun send(command: ICommand<*>): IResponse

    abstract override fun onReceived(pack: IPack)
}
