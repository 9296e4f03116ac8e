/*
 * Sends a file to a device in numbered packs over a BLE session on a worker thread, and reports
 * progress and the outcome to the listener on the main thread. start() unpacks the file into packs
 * with a pack count and CRC, fetches a communication key, asks the device to begin writing, then
 * sends packs in a loop. The device's replies pick the next pack index, so finishPack moves only
 * as those replies say. stop() only raises a flag, which the loop checks before each pack and each
 * attempt.
 */
package com.soltavex.support.ble.task.hj

import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.sub.HJSession
import com.soltavex.support.ble.task.BaseTask
import com.soltavex.support.ble.task.ITask
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.utils.AppExecutors
import com.soltavex.support.ble.utils.DataUtils
import com.soltavex.support.ble.utils.HexString
import java.io.File

class HJUpgradeTask(session: ISession, file: File, deviceKey: String, deviceType: Int, updateKey: String, listener: OnProgressListener<Boolean>)
    : BaseTask<Boolean>(listener) {

    private val session = session
    private val progress = Progress()

    /**
     * stop() writes this on the caller's thread and the worker loop reads it, so it is volatile to
     * make the change visible there.
     */
    @Volatile
    private var cancelled = false
    private val deviceKey = deviceKey
    private val updateKey = updateKey
    private val file = file
    private val deviceType = deviceType
    /**
     * start() sets these from the unpacked file; totalPack bounds the send loop and finishPack is
     * the index of the next pack to send.
     */
    private var totalPack = 0
    private var finishPack = 0

    override fun start() {
        AppExecutors.WORK_THREAD.execute {
            try {
                if (!file.exists()) {
                    // This is checked before unpacking, and as a BleException it is reported as
                    // FAIL rather than ERROR.
                    throw BleException(11, "文件不存在")
                }
                val unPack = DataUtils.unPack(file)
                val pack = unPack.pack
                totalPack = unPack.totalPack
                finishPack = 0
                val totalCRC = unPack.crc
                log("处理数据: ${file.absoluteFile}, crc: ${unPack.crc}, totalPack: ${unPack.totalPack}")

                this.progress.reset()
                this.progress.totalPack = this.totalPack
                this.progress.startTime = System.currentTimeMillis()
                // The key is fetched first so it is set on the session before startUpgrade and the
                // pack writes are sent.
                getKey()
                // The device's reply gives the starting pack, so a transfer can begin past zero;
                // with 10 packs and a reply of 4, packs 4 to 9 are sent.
                finishPack = startUpgrade(totalPack, totalCRC)
                upgrade(pack)

                AppExecutors.MAIN_THREAD.execute(Runnable {
                    listener.onComplete(true)
                })
            } catch (e: Exception) {
                // Cancellation, missing replies and failed sends raise BleException and are
                // reported as FAIL; any other exception is reported as ERROR.
                e.printStackTrace()
                AppExecutors.MAIN_THREAD.execute(Runnable {
                    if (e is BleException) {
                        listener.onStatusChanged(ITask.Status.FAIL, e)
                    } else {
                        listener.onStatusChanged(ITask.Status.ERROR, e)
                    }
                })
            }
        }
    }

    override fun stop() {
        cancelled = true
    }

    private fun checkCancelled() {
        if (cancelled) {
            throw BleException(5, "取消执行")
        }
    }


    /**
     * 获取key, 保存在session里面
     */
    private fun getKey() {
        log("start get key")
        // A null result means no key came back and aborts the upgrade; the key is stored only when
        // the session is a HJSession.
        session.call(CommandManager.hjCommand.getKey(deviceKey)).execute().result?.let {
            log("start get key: ${it.key}")
            if (session is HJSession) {
                session.setCommunicationKey(it.key)
            }
        } ?: throw BleException(1, "获取key失败")
    }

    private fun startUpgrade(totalPack: Int, crc: Int): Int {
        log("start upgrade")
        // The request passes start offset 0, the pack count, the whole-file CRC, the device type
        // and the update key; a null reply aborts the upgrade.
        return session.call(CommandManager.hjCommand.startWrite(0, totalPack, crc, deviceType, updateKey)).execute().result?.let {
            log("start upgrade: ${it.pack}")
            it.pack
        } ?: throw BleException(1, "启动升级失败")
    }

    private fun upgrade(pack: Array<ByteArray>) {
        try {
            log("start upgrade pack")
            while (finishPack < totalPack) {
                //如果取消了, 直接退出
                checkCancelled()
                // 发送一包数据, 返回最新的包数
                val data = pack[finishPack]
                log("start upgrade pack = $finishPack, data = ${HexString.valueOf(data)}")

                var success = false
                var next = 0

                // retry(5) runs this block and reads success from its return value; it is the
                // attempt number, so nonzero values are repeats of the same pack.
                retry(5) {
                    checkCancelled()
                    if (it > 0) {
                        logWarning("retry $it, upgrade $finishPack")
                    }

                    // The last pack is sent with endWrite and its reply is not read: once
                    // execute() returns, next becomes totalPack and the loop ends.
                    if (finishPack == totalPack - 1) {
                        session.call(CommandManager.hjCommand.endWrite(finishPack, data)).retry(0).timeout(5000L).execute()
                        next = totalPack
                        success = true
                    } else {
                        // Each write sets retry(0) with a 5000 ms timeout, so repeats come only
                        // from the surrounding retry; the reply's pack is the next index, which
                        // need not be finishPack + 1.
                        val write = session.call(CommandManager.hjCommand.write(finishPack, data)).retry(0).timeout(5000L).execute().result
                        write?.run {
                            next = this.pack
                        }
                        success = write != null
                    }
                    success
                }

                // success keeps the value set by the last attempt that ran.
                if (!success) {
                    throw BleException(6, "发送pack = $finishPack" + "超时")
                }
                finishPack = next
                progress.finishPack = next
                progress.sampleSpeed(1)
                // The same Progress object is posted each time while the worker goes on updating
                // it.
                AppExecutors.MAIN_THREAD.execute(Runnable { listener.onProgress(progress) })
                log("send pack ${finishPack - 1} success, progress: ${progress.percent}%, $finishPack / $totalPack, speed=${progress.speed}B/s, time=${progress.timeUsed}")
            }
            // The loop also ends when a reply jumps past totalPack, so an overshoot is caught
            // here; with a total of 10 and a reply of 12, a BleException is thrown.
            if (finishPack != totalPack) {
                logError("end upgrade: 发送pack不完整")
                throw BleException(7,
                    "发送不完整: total = $totalPack, finish = $finishPack")
            }
        } finally {
            log("end upgrade pack")
        }
    }
}
