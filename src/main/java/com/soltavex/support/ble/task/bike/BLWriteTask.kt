/*
 * Sends a hex-text payload to a device in numbered packs on the worker thread, and reports
 * progress and outcome on the main thread. start unpacks the text and asks the device to begin
 * with startWrite. The pack index in that reply is where sending begins. write then sends packs
 * until that index reaches totalPack, and each reply names the next pack to send. The last pack
 * goes out as endWrite, whose reply carries the command that quitTransfer later passes to
 * endTransmission. stop only raises a flag, which write checks before each pack and each attempt.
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

class BLWriteTask(
    private val session: ISession,
    private val data: String,
    private val deviceType: Int,
    listener: OnProgressListener<Boolean>,
) : BaseTask<Boolean>(listener) {
    /**
     * These counters are written only on the worker thread. finishPack holds the index of the next
     * pack to send.
     */
    private var totalPack = 0
    private var finishPack = 0
    /**
     * Zero means no endWrite reply has arrived yet, and quitTransfer refuses to run while it is
     * zero.
     */
    private var finishCmd = 0
    private val progress = Progress()

    /**
     * Volatile, so a value set by stop on any thread is seen by the worker loop.
     */
    @Volatile
    private var cancelled = false

    override fun start() {
        AppExecutors.WORK_THREAD.execute {
            try {
                val result = DataUtils.unPack(data)
                val payload = result.pack
                totalPack = result.totalPack
                finishPack = 0
                val crc = result.crc
                log("处理数据: ${data}, crc: ${result.crc}, totalPack: ${result.totalPack}")

                progress.reset()
                progress.totalPack = totalPack
                progress.startTime = System.currentTimeMillis()

                // The device decides the first pack: with totalPack 10 and a reply pack of 4,
                // packs 4 to 9 are sent and packs 0 to 3 are never sent.
                finishPack = startWrite(totalPack, crc)

                write(payload)

                AppExecutors.MAIN_THREAD.execute {
                    listener.onComplete(true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AppExecutors.MAIN_THREAD.execute {
                    // BleException, which is raised for a refused start, a timeout, cancellation
                    // or an incomplete send, maps to FAIL; any other exception maps to ERROR.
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

    private fun startWrite(totalPack: Int, crc: Int): Int {
        log("start write")
        // A null result counts as a refused start, whatever its cause.
        val result = session.call(CommandManager.blCommand.startWrite(totalPack, crc, deviceType)).execute().result
        if (result == null) {
            throw BleException(1, "启动下载失败")
        } else {
            log("start write: ${result.pack}")
            return result.pack
        }
    }

    private fun write(payload: Array<ByteArray>) {
        try {
            log("start write pack")
            while (finishPack < totalPack) {
                // Cancellation is checked here and again inside each attempt, so a call already in
                // flight is not cut short; the next check throws.
                checkCancelled()
                val data = payload[finishPack]
                log("start write pack = $finishPack, data = ${HexString.valueOf(data)}")

                var writeSuccess = false
                var nextPack = 0
                // writeSuccess is the block's result, and it stays readable afterwards for the
                // check below.
                retry(5) {
                    checkCancelled()
                    if (it > 0) {
                        logWarning("retry $it, write $finishPack")
                    }
                    // the last pack ends the write and returns the command used to quit transfer mode
                    if (finishPack == totalPack - 1) {
                        val result = session.call(CommandManager.blCommand.endWrite(finishPack, data))
                            .retry(0).timeout(5000).execute().result
                        // The last pack always moves the index to totalPack, whether or not the
                        // device replied; writeSuccess still decides whether an exception follows.
                        nextPack = totalPack
                        if (result != null) {
                            writeSuccess = true
                            finishCmd = result.cmd
                        } else {
                            writeSuccess = false
                        }
                    } else {
                        val result = session.call(CommandManager.blCommand.write(finishPack, data))
                            .retry(0).timeout(5000).execute().result
                        if (result != null) {
                            writeSuccess = true
                            // The reply, not the local index, names the next pack, so the device
                            // can ask for a pack again or skip ahead.
                            nextPack = result.pack
                        } else {
                            writeSuccess = false
                        }
                    }
                    writeSuccess
                }

                if (!writeSuccess) {
                    throw BleException(6, "发送pack = ${finishPack}超时")
                }
                // Progress is published only after a pack is acknowledged.
                finishPack = nextPack
                progress.finishPack = finishPack
                progress.sampleSpeed(1)
                AppExecutors.MAIN_THREAD.execute {
                    listener.onProgress(progress)
                }
                log("get pack ${finishPack - 1} success, progress: ${progress.percent}%, $finishPack / $totalPack, speed=${progress.speed}B/s, time=${progress.timeUsed}")
            }
            // Reached when a reply pack jumps past the end: with totalPack 10 and a reply of 12,
            // the loop stops at 12 and this throws.
            if (finishPack != totalPack) {
                logError("end write: 发送pack不完整")
                throw BleException(7, "发送不完整: total = $totalPack, finish = $finishPack")
            }
        } finally {
            log("end write pack")
            // Runs after success, failure and cancellation alike. When the last pack was never
            // acknowledged and the loop did not finish, the loop's exception is kept.
            if (finishCmd != 0 || finishPack == totalPack) {
                quitTransfer()
            }
        }
    }

    private fun quitTransfer() {
        log("quit transfer mode: ${HexString.valueOf(finishCmd)}")
        // Reached when the start reply already equals totalPack: no endWrite is sent, so
        // finishPack equals totalPack while finishCmd is still zero.
        if (finishCmd == 0) {
            throw BleException(9, "退出写模式失败")
        }
        // The reply is read but not checked, so a failed endTransmission does not prevent
        // onComplete(true).
        session.call(CommandManager.blCommand.endTransmission(finishCmd)).execute().result
    }
}
