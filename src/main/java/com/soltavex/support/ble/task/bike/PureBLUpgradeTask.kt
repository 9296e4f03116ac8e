/*
 * Sends a firmware file to a device in numbered packs on the worker thread, and reports progress
 * and outcome on the main thread. start checks that the file exists, unpacks it, and sends
 * startPureUpgrade with the pack count, crc, device type and updateKey. Only a reply with
 * isSuccess set leads on to upgrade. upgrade sends packs strictly in order from 0 and moves to the
 * next pack only after a successful reply, so the device cannot steer the index. No closing
 * command follows the last pack, and stop only raises a flag that is checked before each pack and
 * each attempt.
 */
package com.soltavex.support.ble.task.bike

import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.task.BaseTask
import com.soltavex.support.ble.task.ITask
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.utils.AppExecutors
import com.soltavex.support.ble.utils.DataUtils
import com.soltavex.support.ble.utils.HexString
import java.io.File

class PureBLUpgradeTask(
    private val session: ISession,
    private val file: File,
    private val deviceType: Int,
    private val updateKey: String,
    listener: OnProgressListener<Boolean>,
) : BaseTask<Boolean>(listener) {
    /**
     * finishPack is the index of the next pack. Because it only grows by one, it is also the count
     * of acknowledged packs.
     */
    private var totalPack = 0
    private var finishPack = 0
    private val progress = Progress()

    @Volatile
    private var cancelled = false

    override fun start() {
        AppExecutors.WORK_THREAD.execute {
            try {
                // A missing file ends as FAIL, because it is thrown as a BleException.
                if (!file.exists()) {
                    throw BleException(11, "文件不存在")
                }
                val result = DataUtils.unPack(file)
                val payload = result.pack
                totalPack = result.totalPack
                // Sending always starts at pack 0; nothing from the device moves this starting
                // point.
                finishPack = 0
                val crc = result.crc
                log("处理数据: ${file.absoluteFile}, crc: ${result.crc}, totalPack: ${result.totalPack}")

                progress.reset()
                progress.totalPack = totalPack
                progress.startTime = System.currentTimeMillis()

                val startResult = startUpgrade(totalPack, crc)
                // A non-null reply with isSuccess false skips sending entirely and ends with
                // onComplete(false) rather than a FAIL status, while a null reply throws instead.
                if (startResult) {
                    upgrade(payload)
                }

                AppExecutors.MAIN_THREAD.execute {
                    listener.onComplete(startResult)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AppExecutors.MAIN_THREAD.execute {
                    // BleException, which covers cancellation and per-pack timeouts, maps to FAIL;
                    // other exceptions map to ERROR.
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

    private fun startUpgrade(totalPack: Int, crc: Int): Boolean {
        log("start upgrade")
        val result = session.call(CommandManager.blCommand.startPureUpgrade(totalPack, crc, deviceType, updateKey)).execute().result
        if (result == null) {
            throw BleException(1, "启动升级失败")
        } else {
            return result.isSuccess
        }
    }

    private fun upgrade(payload: Array<ByteArray>) {
        try {
            log("start upgrade pack")
            while (finishPack < totalPack) {
                // Also checked inside each attempt; a call already in flight finishes before the
                // flag is seen.
                checkCancelled()
                val data = payload[finishPack]
                log("start upgrade pack = $finishPack, data = ${HexString.valueOf(data)}")

                var writeSuccess = false
                // finishPack is advanced inside the block, so it changes only on success, and the
                // timeout message below names the pack that failed.
                retry(5) {
                    checkCancelled()
                    if (it > 0) {
                        logWarning("retry $it, upgrade $finishPack")
                    }
                    if (finishPack == totalPack - 1) {
                        // Both branches send the same pureUpgrade command. The reply must be
                        // non-null and report isSuccess to count as acknowledged.
                        val result = session.call(CommandManager.blCommand.pureUpgrade(finishPack, data))
                            .retry(0).timeout(5000).execute().result
                        if (result != null && result.isSuccess) {
                            writeSuccess = true
                            // For the last pack this equals finishPack + 1, the same step as the
                            // other branch: with totalPack 10, index 9 becomes 10.
                            finishPack = totalPack
                        } else {
                            writeSuccess = false
                        }
                    } else {
                        val result = session.call(CommandManager.blCommand.pureUpgrade(finishPack, data))
                            .retry(0).timeout(5000).execute().result
                        if (result != null && result.isSuccess) {
                            writeSuccess = true
                            finishPack++
                        } else {
                            writeSuccess = false
                        }
                    }
                    writeSuccess
                }

                if (!writeSuccess) {
                    throw BleException(6, "发送pack = ${finishPack}超时")
                }
                // Progress is posted only after an acknowledged pack. With an empty payload, where
                // totalPack is 0, the loop is skipped, no progress is posted, and a successful
                // start still ends with onComplete(true).
                progress.finishPack = finishPack
                progress.sampleSpeed(1)
                AppExecutors.MAIN_THREAD.execute {
                    listener.onProgress(progress)
                }
                // finishPack has already moved on, so finishPack - 1 is the pack just sent: after
                // pack 3, the line shows 4 of totalPack.
                log("send pack ${finishPack - 1} success, progress: ${progress.percent}%, $finishPack / $totalPack, speed=${progress.speed}B/s, time=${progress.timeUsed}")
            }
            if (finishPack != totalPack) {
                logError("end upgrade: 发送pack不完整")
                throw BleException(7, "发送不完整: total = $totalPack, finish = $finishPack")
            }
        } finally {
            // Nothing is sent to the device on exit, whatever the outcome.
            log("end upgrade pack")
        }
    }

}
