/*
 * Downloads a data blob from a carport device pack by pack on a worker thread and hands it to the
 * listener as text. start asks the device for the pack count, CRC and device type, then transfer
 * reads packs in order into one buffer. transfer retries each pack, verifies the whole buffer with
 * CRC-16 and trims trailing zero bytes. Results, progress and failures reach the listener on the
 * main thread, and stop raises a flag that is checked before the transfer and before every read
 * attempt.
 */
package com.soltavex.support.ble.task.carport

import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.protocol.base.model.ReadResult
import com.soltavex.support.ble.protocol.carport.model.CarportStartReadResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.task.BaseTask
import com.soltavex.support.ble.task.ITask
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.utils.AppExecutors
import com.soltavex.support.ble.utils.BufferBuilder
import com.soltavex.support.ble.utils.BufferConverter
import com.soltavex.support.ble.utils.CRC

class CarportReadTask(
    val session: ISession,
    listener: OnProgressListener<String>
) : BaseTask<String>(listener) {
    /**
     * Set from another thread by stop and never cleared in the shown code, so a stopped task fails
     * on every later run with BleException code 5.
     */
    @Volatile
    private var cancelled: Boolean = false
    var finishPack: Int = 0
    var totalPack: Int = 0
    val progress = Progress()

    override fun start() {
        // 启动读取流程
        AppExecutors.WORK_THREAD.execute {
            try {
                log("start get fw info total pack")
                // 请求开始读取，获取总包数
                val result = session.call(
                    CommandManager.carportCommand.startRead()
                ).execute().result
                // A missing start reply reports FAIL with a null error instead of throwing, so the
                // listener gets no exception object in this case.
                if (result == null) {
                    AppExecutors.MAIN_THREAD.execute {
                        listener.onStatusChanged(ITask.Status.FAIL, null)
                    }
                    return@execute
                }
                log("end get fw info total pack: $result")
                totalPack = result.totalPack
                finishPack = 0
                val crc = result.crc
                val deviceType = result.deviceType
                progress.reset()
                progress.totalPack = totalPack
                progress.startTime = System.currentTimeMillis()
                val success: Boolean
                checkCancelled()
                val data = transfer(deviceType, crc)
                // An empty result is treated as failure. This happens when totalPack is 0 and the
                // CRC of empty data matches, or when there were no bytes before the trailing zeros
                // were cut off.
                success = data.isNotEmpty()
                AppExecutors.MAIN_THREAD.execute {
                    if (success) {
                        // String(ByteArray) in Kotlin decodes as UTF-8.
                        listener.onComplete(String(data))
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
        val bufferBuilder = BufferBuilder()
        // 开始传输
        while (finishPack < totalPack) {
            checkCancelled()
            log("get pack: $finishPack")
            var isSuccess = false
            // The block returns true to stop retrying, and count above 0 marks a repeat. Each read
            // uses a 1 s timeout with session-level retry(0), so repeats come only from this
            // block.
            retry(5) { count ->
                checkCancelled()
                if (count > 0) {
                    logWarning("retry $count,  get fw info pack $finishPack")
                }
                val result = session.call(
                    CommandManager.carportCommand.read(finishPack, deviceType)
                ).retry(0).timeout(1000).execute().result?.let {
                    // Bytes are appended only when the reply's pack number matches the one
                    // requested, so a stale or out-of-order reply adds nothing and counts as a
                    // failed attempt. A matching reply with null data counts as success but
                    // appends nothing.
                    if (it.pack == finishPack) it.data?.let { bytes ->
                        bufferBuilder.putBytes(bytes)
                    }
                    return@let it
                }
                isSuccess = result != null && result.pack == finishPack
                return@retry isSuccess
            }
            if (!isSuccess) {
                throw BleException(6, "获取pack = ${finishPack}超时")
            }
            // Unlike the upgrade flow, the index always advances by exactly one, so packs are
            // concatenated strictly in request order.
            finishPack ++
            progress.finishPack = finishPack
            progress.sampleSpeed(1)
            AppExecutors.MAIN_THREAD.execute {
                listener.onProgress(progress)
            }
            log("get pack ${finishPack - 1} success, progress: ${progress.percent}%, ${finishPack} / ${totalPack}, speed=${progress.speed}B/s, time=${progress.timeUsed}")
        }
        if (finishPack != totalPack) {
            logError("end get fw info: 下载不完整")
            throw BleException(7, "下载不完整: total = $totalPack, finish = $finishPack")
        }
        val data = bufferBuilder.buffer()
        // The CRC-16 covers the entire buffer, including any zero padding, so it is checked before
        // trimming.
        val calCrc = CRC.crc16(data)
        if (calCrc != crc) {
            logError("end get fw info: crc校验失败")
            throw BleException(8, "crc校验失败: 目标 = $crc, 当前 = $calCrc")
        }
        //去掉末端多余的0
        var index = data.size
        var lastIndex = data.size
        while (--lastIndex >= 0) {
            if (data[lastIndex] != 0x00.toByte()) {
                index = lastIndex + 1
                break
            }
        }
        val dataNoEmpty = BufferConverter.copy(data, 0, index)

        log("end get fw info: ${String(dataNoEmpty)}")
        return dataNoEmpty
    }
}
