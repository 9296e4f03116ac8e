/*
 * Uploads a firmware file to a carport device over a BLE session as a numbered series of packets.
 * start unpacks the file on a worker thread and sends a start command whose reply gives the packet
 * index to begin from. upgrade then writes packets from that index, retrying each through retry(5)
 * and advancing by the index the device returns. Progress and the final result go to the listener
 * on the main thread. stop sets a flag that is checked before each packet and each try; when it is
 * set, a BleException aborts the upload.
 */
package com.soltavex.support.ble.task.carport

import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.protocol.base.model.WriteResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.task.BaseTask
import com.soltavex.support.ble.task.ITask
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.utils.AppExecutors
import com.soltavex.support.ble.utils.DataUtils
import com.soltavex.support.ble.utils.HexString
import java.io.File

class CarportUpgradeTask(
        private val session: ISession,
        val file: File,
        private val deviceType: Int,
        private val updateKey: String,
        listener: OnProgressListener<Boolean>
) : BaseTask<Boolean>(listener) {
    val progress = Progress()
    var totalPack = 0
    /**
     * Index of the next packet to send, which is also the number of packets already acknowledged.
     */
    var finishPack = 0
    /**
     * Volatile because stop is called on another thread than the worker loop that reads this flag.
     */
    @Volatile
    private var cancelled = false

    override fun start() {
        AppExecutors.WORK_THREAD.execute {
            try {
                if (!file.exists()) throw BleException(11, "文件不存在")
                val unpack = DataUtils.unPack(file)
                val pack = unpack.pack
                totalPack = unpack.totalPack
                finishPack = 0

                val crc = unpack.crc

                log("处理数据: ${file.absoluteFile}, crc: ${unpack.crc}, totalPack: ${unpack.totalPack}")

                progress.reset()
                progress.totalPack = totalPack
                progress.startTime = System.currentTimeMillis()

                // The device's reply sets the first index to send, so the upload may begin
                // mid-file: a reply of 3 with totalPack 10 sends packets 3 to 9.
                finishPack = startUpgrade(totalPack, crc)
                upgrade(pack)
                AppExecutors.MAIN_THREAD.execute {
                    listener.onComplete(true)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AppExecutors.MAIN_THREAD.execute {
                    // BleException marks an expected failure such as a missing file, a cancel or a
                    // timeout, and is reported as FAIL; any other exception is reported as ERROR.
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
        if (cancelled) throw BleException(5, "取消执行")
    }

    /**
     * Returns the packet index from the device's reply and throws code 1 when there is no result.
     */
    fun startUpgrade(totalPack: Int, crc: Int): Int {
        log("start upgrade")
        val code = session.call(
                CommandManager.getCarportCommand().startWrite(0, totalPack, crc, deviceType, updateKey)
        ).execute()

        val result: WriteResult? = code.getResult()

        if (result == null) {
            throw BleException(1, "启动升级失败")
        }

        log("start upgrade: ${result.pack}")

        return result.pack
    }

    fun upgrade(packs: Array<ByteArray>) {
        try {
            log("start upgrade pack")
            // Indexes packs by finishPack, so packs must hold at least totalPack entries.
            while (finishPack < totalPack) {
                checkCancelled()

                val pack = packs[finishPack]

                log("start upgrade pack = $finishPack, data = ${HexString.valueOf(pack)}")
                var isSuccess = false
                var tmpPack = 0

                retry(5) { times: Int ->
                    checkCancelled()

                    var success = false
                    if (times > 0) {
                        logWarning("retry $times, upgrade $finishPack")
                    }
                    // The last packet goes through endWrite and its reply is not read, so tmpPack
                    // is set to totalPack, which ends the loop: with totalPack 10, index 9 moves
                    // finishPack to 10.
                    if (finishPack == totalPack - 1) {
                        session.call(
                                CommandManager.getCarportCommand().endWrite(finishPack, pack)
                        ).retry(0).timeout(5000L).execute()
                        tmpPack = totalPack
                        success = true
                    } else {
                        // The next index comes from the device's reply, so it need not be
                        // finishPack + 1. A null result leaves success false, so retry tries
                        // again.
                        val writeStatus = session.call(
                                CommandManager.getCarportCommand().write(finishPack, pack)
                        ).retry(0).timeout(5000L).execute()

                        val writeResult = writeStatus.result
                        if (writeResult != null) {
                            tmpPack = writeResult.pack
                            success = true
                        }
                    }
                    isSuccess = success
                    return@retry success
                }

                if (!isSuccess) {
                    throw BleException(6, "发送pack = ${finishPack}超时")
                }

                // finishPack moves only after a successful try, so a failed packet never advances
                // it.
                finishPack = tmpPack
                progress.finishPack = finishPack
                progress.sampleSpeed(1)

                AppExecutors.MAIN_THREAD.execute {
                    listener.onProgress(progress)
                }
                log("send pack ${finishPack - 1} success, progress: ${progress.percent}%, $finishPack / $totalPack, speed=${progress.speed}B/s, time=${progress.timeUsed}")
            }

            // The loop also stops when a reply jumps past the end: a reply of 12 with totalPack 10
            // throws code 7 here.
            if (finishPack != totalPack) {
                logError("end upgrade: 发送pack不完整")
                throw BleException(7, "发送不完整: total = $totalPack, finish = $finishPack")
            }

        } finally {
            // Logged on success, on cancel and on failure alike.
            log("end upgrade pack")
        }
    }
}
