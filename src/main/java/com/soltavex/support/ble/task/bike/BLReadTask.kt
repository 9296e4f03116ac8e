/*
 * Downloads a block of data from the device pack by pack on a worker thread and hands it to the
 * listener as a string on the main thread. start first asks for the pack count, CRC and device
 * type. transfer then requests each pack in index order, appending accepted payloads to one
 * buffer. It checks the buffer's CRC16 and trims trailing zero bytes. stop only sets a volatile
 * flag; checkCancelled polls it before each command and turns it into BleException code 5, which
 * is reported as FAIL like every BleException, while other exceptions report ERROR.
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
import com.soltavex.support.ble.utils.BufferBuilder
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.CRC

class BLReadTask(val session: ISession, listener: OnProgressListener<String>) : BaseTask<String>(listener) {

    private val progress = Progress()
    /**
     * Written by stop on the caller's thread and read on the worker thread, hence volatile.
     */
    @Volatile
    private var cancelled = false

    /**
     * finishPack is both the index of the next pack to request and the count of packs already
     * accepted.
     */
    private var totalPack = 0
    private var finishPack = 0

    override fun start() {
        AppExecutors.WORK_THREAD.execute {
            try {
                log("start get fw info total pack")

                // 获取pack总数、crc、设备类型
                val cmd0 = CommandManager.blCommand.startRead()
                val startResult = session.call(cmd0).execute().result
                // A missing reply is reported as FAIL with no exception attached.
                if (startResult == null) {
                    AppExecutors.MAIN_THREAD.execute {
                        listener.onStatusChanged(ITask.Status.FAIL, null)
                    }
                    return@execute
                }

                log("end get fw info total pack: $startResult")
                // 获取pack总数, 初始化下载进度
                totalPack = startResult.totalPack
                finishPack = 0
                val crc = startResult.crc
                val deviceType = startResult.deviceType
                progress.reset()
                progress.totalPack = totalPack
                progress.startTime = System.currentTimeMillis()

                // Checked here so a stop issued during the start command aborts before any pack is
                // requested.
                checkCancelled()
                val buf = transfer(deviceType, crc)
                // An empty result, for example when totalPack is 0, is treated as failure.
                val success = buf.isNotEmpty()
                AppExecutors.MAIN_THREAD.execute {
                    if (success) {
                        listener.onComplete(String(buf))
                    } else {
                        listener.onStatusChanged(ITask.Status.FAIL, null)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                AppExecutors.MAIN_THREAD.execute {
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

    private fun transfer(deviceType: Int, crc: Int): ByteArray {
        log("start get fw info")
        val builder = BufferBuilder()
        while (finishPack < totalPack) {
            checkCancelled()
            log("get pack: $finishPack")
            var success = false
            retry(5) {
                checkCancelled()
                if (it > 0) {
                    logWarning("retry $it,  get fw info pack $finishPack")
                }
                val cmd = CommandManager.blCommand.read(finishPack, deviceType)
                val result = session.call(cmd)
                    .retry(0)
                    .timeout(1000L)
                    .execute().result
                // A reply carrying a different pack index counts as a failed attempt, so packs
                // reach the buffer strictly in order.
                success = result != null && result.pack == finishPack
                if (success) {
                    // Data is appended only on the successful attempt, so retries never duplicate
                    // bytes.
                    result?.data?.let(builder::putBytes)
                }
                success
            }
            if (!success) {
                throw BleException(6, "获取pack = ${finishPack}超时")

            }
            finishPack += 1
            progress.finishPack = finishPack
            progress.sampleSpeed(1)

            AppExecutors.MAIN_THREAD.execute {
                listener.onProgress(progress)
            }

            log("get pack ${finishPack - 1} success, progress: ${progress.percent}%, $finishPack / $totalPack, speed=${progress.speed}B/s, time=${progress.timeUsed}")
        }

        // finishPack rises by one from 0, so this fires only when totalPack is negative and the
        // loop never ran.
        if (finishPack != totalPack) {
            logError("end get fw info: 下载不完整")
            throw BleException(7, "下载不完整: total = $totalPack, finish = $finishPack")
        }

        val buf = builder.buffer()
        // The CRC covers the whole received buffer, including trailing zero padding.
        if (CRC.crc16(buf) != crc) {
            logError("end get fw info: crc校验失败")
            throw BleException(8, "crc校验失败: 目标 = $crc, 当前 = ${CRC.crc16(buf)}")
        }

        // Scans backwards for the last non-zero byte: for [0x41, 0x42, 0x00, 0x00], end becomes 2.
        // If every byte is zero, end keeps the full size.
        var end = buf.size
        for (i in end - 1 downTo 0) {
            if (buf[i] != 0.toByte()) {
                end = i + 1
                break
            }
        }

        val ret = BufferConverter.copy(buf, 0, end)
        log("end get fw info: ${String(ret)}")
        return ret

    }
}
