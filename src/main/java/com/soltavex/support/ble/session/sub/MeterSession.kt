/*
 * Runs a BLE session to a meter device over an ABDELink built with the scooter profile and the
 * meter pack adapter. initConfig performs a two-step handshake. It sends a meterRead, AES-encrypts
 * the returned bytes with aesKey, and sends them back through certification. Only a zero result
 * reports the session ready. Outgoing MeterCommands become MeterPacks in send, and onReceived
 * completes the IResponse registered under each incoming MeterPack's cmd.
 */
package com.soltavex.support.ble.session.sub

import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.core.IPack
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.IResponse
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.link.abde.ABDELink
import com.soltavex.support.ble.profile.sub.ScooterProfileManager
import com.soltavex.support.ble.protocol.base.MeterCommand
import com.soltavex.support.ble.protocol.meter.MeterPack
import com.soltavex.support.ble.protocol.meter.MeterPackAdapter
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.BaseBuilder
import com.soltavex.support.ble.session.BaseSession
import com.soltavex.support.ble.utils.AESUtils
import com.soltavex.support.ble.utils.BufferBuilder2
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

class MeterSession(build: BaseBuilder<MeterSession>) : BaseSession(
        ABDELink(
                build
                        .profileManager(ScooterProfileManager())
                        .packAdapter(MeterPackAdapter())
        ), build
) {
    val TAG = MeterSession::class.java.simpleName

    /**
     * Read from the builder at construction; a builder without an AES key makes the constructor
     * throw BleException with code 1, so the session cannot exist without one.
     */
    internal var aesKey = build.aesKey ?: throw BleException(1, "aes key = null")

    /**
     * Target id passed to every meter command this class builds; it is a var, so a caller can
     * change it before initConfig or later calls.
     */
    var iotID = 0x21

    override fun initConfig() {
        // Both handshake steps are asynchronous and chained: certification is enqueued only from
        // inside this read's success callback, and a failure of either step disconnects.
        call(CommandManager.meterCommands.meterRead(iotID, 0, 4))
                .enqueue(object : SessionCallback<MeterReadResult> { // 先获取 随机数
                    override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                        // If the read reply carries no result, nothing further is sent, so the
                        // session neither becomes ready nor disconnects.
                        data.result?.apply {
                            // The returned data is copied into a 16-byte buffer, which is the
                            // block encrypted below.
                            val bs = BufferConverter2(16).also {
                                it.putBytes(this.data)
                            }
                            val bs1 = AESUtils.encrypt(bs.buffer(), aesKey)
                            debug("$TAG ---------获取随机数----------- " + toString() + " data = " + HexString.valueOf(bs.buffer())
                                    + " aes = " + HexString.valueOf(bs1))
                            // Sends the encrypted buffer; the reply's result field then chooses
                            // between onReady and disconnect.
                            this@MeterSession.call(CommandManager.meterCommands.certification(iotID, 0x00, bs1))
                                    .enqueue(object : SessionCallback<MeterWriteResult> { // 发送加密数据
                                        override fun onSuccess(call: ISessionCall<MeterWriteResult>, data: IResp<MeterWriteResult>) {
                                            data.result?.apply {
                                                debug("$TAG 通讯认证成功: " + result + "    " + toString())
                                                // Only result 0 marks the session ready and clears
                                                // pending handler work. Any other result drops
                                                // the link.
                                                if (result == 0) {
                                                    sessionListener?.onReady()
                                                    handler.removeCallbacksAndMessages(null)
                                                } else {
                                                    this@MeterSession.disConnect()
                                                }
                                            }
                                        }

                                        override fun onFailure(call: ISessionCall<MeterWriteResult>, error: Throwable) {
                                            disConnect()
                                        }
                                    })
                        }

                    }

                    override fun onFailure(call: ISessionCall<MeterReadResult>, error: Throwable) {
                        disConnect()
                    }
                })
    }

    override fun send(command: ICommand<*>): IResponse {
        // A non-zero responseCmd overrides cmd as the reply key: cmd 0x10 with responseCmd 0 waits
        // on 0x10, while responseCmd 0x11 waits on 0x11, so onReceived must later see a pack with
        // that cmd.
        val cmd = if (command.responseCmd != 0) command.responseCmd else command.cmd
        val response = getResponse(cmd)
        response.reset()
        if (command is MeterCommand) {
            val pack = MeterPack().apply {
                this.command = command.cmd
                // The first data byte, masked to 0..255, becomes the target id, so data must hold
                // at least one byte or indexing throws; the whole array, that byte included, is
                // still sent as payload.
                this.targetId = command.data[0].toInt() and 0xff
                payload = command.data
            }
            link.sendTo(pack)
            debug("$TAG -------目标ID ${pack.targetId}" + "-------" + cmd + "----" + pack.payload.size + "--   走了发送数据")
        }
        // A command that is not a MeterCommand sends nothing but still gets its response object
        // back.
        return response
    }

    override fun onReceived(pack: IPack) {
        if (pack is MeterPack) {
            // Replies are matched to waiting requests only by pack.cmd; packs of any other type
            // are ignored.
            val response = getResponse(pack.cmd)
            response.setResult(pack.payload)
            debug("$TAG -------------" + pack.cmd + "-------" + "   走了响应数据")
        }
    }

    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            if (isConnect) {
                handler.postDelayed(this, 1000)
                call(CommandManager.meterCommands.eventNotification(iotID, 0x02, BufferBuilder2().putU32(System.currentTimeMillis() / 1000).buffer()))
                        .enqueue(object : SessionCallback<MeterWriteResult> {
                            override fun onSuccess(call: ISessionCall<MeterWriteResult>, data: IResp<MeterWriteResult>) {

                            }

                            override fun onFailure(call: ISessionCall<MeterWriteResult>, error: Throwable) {

                            }
                        })
            }
        }
    }

    /**
     * Its build only constructs the session, so aesKey must be set on the builder first or
     * construction throws.
     */
    class Builder : BaseBuilder<MeterSession>() {
        override fun build(): MeterSession {
            return MeterSession(this)
        }
    }
}
