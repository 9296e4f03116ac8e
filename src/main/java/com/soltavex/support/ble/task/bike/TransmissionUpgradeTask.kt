/*
 * Uploads a firmware file to a device pack by pack over a BLE session, on a worker thread. start
 * unpacks the file into an array of packs with a total count and CRC, and startUpgrade sends those
 * to the device. The device's reply gives the pack index to resume from, and upgrade then sends
 * packs in a loop, moving to whatever index each reply names. Progress, completion and failures
 * are posted to the listener on the main thread. stop only raises a flag, which the loop checks
 * before each pack and each attempt.
 */
package com.soltavex.support.ble.task.bike

import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.protocol.base.model.UpgradeResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.task.BaseTask
import com.soltavex.support.ble.task.ITask
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.utils.AppExecutors
import com.soltavex.support.ble.utils.DataUtils
import com.soltavex.support.ble.utils.HexString
import java.io.File

class TransmissionUpgradeTask(
    private val session: ISession,
    val file: File,
    private val deviceType: Int,
    private val updateKey: String,
    listener: OnProgressListener<Boolean>
) : BaseTask<Boolean>(listener) {

    /**
     * Written by stop from the caller's thread and read on the worker, hence volatile. The shown
     * code never clears it, so once stopped, every later start also ends in the cancel failure.
     */
    @Volatile
    private var cancelled: Boolean = false
    /**
     * Index of the next pack to send, not a count of packs done; it is set from device replies
     * rather than simply incremented.
     */
    var finishPack: Int = 0
    var totalPack: Int = 0
    val progress = Progress()

    override fun start() {
        // 启动升级流程
        AppExecutors.WORK_THREAD.execute {
            try {
                if (!file.exists()) {
                    throw BleException(11, "文件不存在")
                }
                // The packs array is indexed by pack number, and that index is what is sent with
                // each pack.
                val result = DataUtils.unPack(file)
                val data = result.pack
                totalPack = result.totalPack
                finishPack = 0
                val crc = result.crc
                log("处理数据: ${file.absoluteFile}, crc: ${result.crc}, totalPack: ${result.totalPack}")
                progress.reset()
                progress.totalPack = totalPack
                progress.startTime = System.currentTimeMillis()
                // 请求启动升级
                finishPack = startUpgrade(totalPack, crc)
                upgrade(data)
                AppExecutors.MAIN_THREAD.execute {
                    listener.onComplete(true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AppExecutors.MAIN_THREAD.execute {
                    // Cancellation, start refusal, pack timeouts and incomplete transfers are
                    // BleExceptions and report FAIL; anything else, such as a file read error,
                    // reports ERROR.
                    if (e is BleException) {
                        listener.onStatusChanged(ITask.Status.FAIL, e)
                    } else {
                        listener.onStatusChanged(ITask.Status.ERROR, e)
                    }
                }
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

    private fun startUpgrade(totalPack: Int, crc: Int): Int {
        log("start upgrade")
        val result = session.call(
            CommandManager.blCommand.startUpgrade(
                totalPack,
                crc,
                deviceType,
                updateKey
            )
        ).execute().result
            ?: throw BleException(1, "启动升级失败")
        log("start upgrade: ${result.pack}")
        return result.pack
    }

    private fun upgrade(pack: Array<ByteArray>) {
        try {
            log("start upgrade pack")
            // 开始传输
            while (finishPack < totalPack) {
                checkCancelled()
                val data = pack[finishPack]
                log("start upgrade pack = $finishPack, data = ${HexString.valueOf(data)}")
                var isSuccess = false
                var nextPack = 0
                // The block returns true to stop retrying; count is 0 on the first attempt. Each
                // session call is made with retry(0) and a 5 s timeout, so repeats are governed
                // only here.
                retry(5) { count ->
                    checkCancelled()
                    if (count > 0) {
                        logWarning("retry $count, upgrade $finishPack")
                    }
                    val index = finishPack;
                    // The last pack is sent with the end-transmission command, whose reply is not
                    // read; it counts as sent once execute returns without throwing.
                    if (index == totalPack - 1) {
                        // 最后一包使用结束传输指令
                        session.call(
                            CommandManager.blCommand.endWriteTransmission(index, data)
                        ).retry(0).timeout(5 * 1000).execute()
                        nextPack = totalPack
                        isSuccess = true
                    } else {
                        val result = session.call(
                            CommandManager.blCommand.upgrade(index, data)
                        ).retry(0).timeout(5 * 1000).execute()
                            .result
                        if (result != null) {
                            // The device's reply decides the next index, so it can ask for a pack
                            // again or skip ahead.
                            nextPack = result.pack
                        }
                        isSuccess = result != null
                    }
                    return@retry isSuccess
                }
                if (!isSuccess) {
                    throw BleException(6, "发送pack = ${finishPack}超时")
                }
                // If a reply jumps past the end, the loop still exits. For example, with totalPack
                // 10 and a reply of 12, the completeness check below throws code 7.
                finishPack = nextPack
                progress.finishPack = finishPack
                progress.sampleSpeed(1)
                AppExecutors.MAIN_THREAD.execute {
                    listener.onProgress(progress)
                }
                log("send pack ${finishPack - 1} success, progress: ${progress.percent}%, ${finishPack} / ${totalPack}, speed=${progress.speed}B/s, time=${progress.timeUsed}")
            }
            if (finishPack != totalPack) {
                logError("end upgrade: 发送pack不完整")
                throw BleException(7, "发送不完整: total = $totalPack, finish = $finishPack")
            }
        } finally {
            log("end upgrade pack cmd ")
        }
    }
}
