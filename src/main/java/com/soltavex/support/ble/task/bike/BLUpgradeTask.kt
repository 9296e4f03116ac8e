/*
 * Sends a firmware file to the device pack by pack on a worker thread, reporting progress and
 * finally true to the listener on the main thread. start unpacks the file into packs with a count
 * and CRC. startUpgrade announces these with the device type and key, and takes the pack index the
 * device replies with as the starting point. upgrade then sends packs, following the next index
 * each reply names, with the last pack sent as an end-write. Once upgrade is entered, its finally
 * block always calls quitTransfer. Cancellation and FAIL/ERROR reporting follow the volatile-flag
 * pattern, with BleException meaning FAIL.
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

class BLUpgradeTask(private val session: ISession, private val file: File, private val deviceType: Int, private val updateKey: String, listener: OnProgressListener<Boolean>) : BaseTask<Boolean>(listener) {

    private val progress = Progress()
    @Volatile
    private var cancelled = false
    /**
     * Stays 0 unless an end-write reply arrives, so a transfer that fails earlier ends
     * transmission with 0.
     */
    private var finishCmd = 0

    private var totalPack = 0
    private var finishPack = 0

    override fun start() {
        AppExecutors.WORK_THREAD.execute {
            try {
                // A missing file fails with code 11 before any command is sent.
                if (!file.exists()) {
                    throw BleException(11, "文件不存在")
                }

                val data = DataUtils.unPack(file)
                val pack = data.pack
                totalPack = data.totalPack
                finishPack = 0
                val crc = data.crc
                log("处理数据: ${file.absoluteFile}, crc: ${data.crc}, totalPack: ${data.totalPack}")
                progress.reset()
                progress.totalPack = totalPack
                progress.startTime = System.currentTimeMillis()

                // The device's reply decides where sending resumes. For example, a reply of 40
                // with 100 packs makes sending start at pack 40; a reply equal to totalPack skips
                // the loop and goes straight to quitTransfer.
                finishPack = startUpgrade(totalPack, crc)
                upgrade(pack)
                AppExecutors.MAIN_THREAD.execute {
                    listener.onComplete(true)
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

    private fun startUpgrade(totalPack: Int, crc: Int): Int {
        log("start upgrade")
        // 启动升级
        val cmd0 = CommandManager.blCommand.startUpgrade(totalPack, crc, deviceType, updateKey)
        val startResult = session.call(cmd0).execute().result
        // A null reply fails with code 1 before upgrade runs, so quitTransfer is not called on
        // this path.
        if (startResult == null) {
            throw BleException(1, "启动升级失败")
        }
        log("start upgrade: ${startResult.pack}")
        return startResult.pack
    }

    private fun upgrade(pack: Array<ByteArray>) {

        try {
            log("start upgrade pack")
            while (finishPack < totalPack) {
                checkCancelled()
                // finishPack indexes pack directly, so an index from the device outside the
                // array's range throws and is reported as ERROR.
                val data = pack[finishPack]
                log("start upgrade pack = $finishPack, data = ${HexString.valueOf(data)}")
                var success = false
                var nextPack = 0
                retry(5) {
                    checkCancelled()
                    if (it > 0) {
                        logWarning("retry $it, upgrade $finishPack")
                    }
                    // The last pack is chosen by index and sets nextPack to totalPack, which ends
                    // the loop on success.
                    if (finishPack == totalPack - 1) {
                        // 最后一包, 发送结束写入
                        val last = CommandManager.blCommand.endWrite(finishPack, data)
                        val endResult = session.call(last).retry(0).timeout(5000L).execute().result
                        nextPack = totalPack
                        if (endResult != null) {
                            finishCmd = endResult.cmd
                        }
                        success = endResult != null
                    } else {
                        val writeCmd = CommandManager.blCommand.upgrade(finishPack, data)
                        val call = session.call(writeCmd)
                        val upgradeResult = call.retry(0).timeout(5000L).execute().result
                        if (upgradeResult != null) {
                            // The next index comes from the device and need not be finishPack + 1.
                            // A reply of 7 after sending pack 5 skips pack 6, and a reply of 5
                            // resends pack 5.
                            nextPack = upgradeResult.pack
                        }
                        success = upgradeResult != null
                    }
                    success
                }
                if (!success) {
                    throw BleException(6, "发送pack = ${finishPack}超时")

                }
                // 设备应答的下一包序号
                finishPack = nextPack
                progress.finishPack = finishPack
                progress.sampleSpeed(1)

                AppExecutors.MAIN_THREAD.execute {
                    listener.onProgress(progress)
                }

                log("send pack ${finishPack - 1} success, progress: ${progress.percent}%, $finishPack / $totalPack, speed=${progress.speed}B/s, time=${progress.timeUsed}")
            }

            // Fires when the device names an index past the end, for example 12 of 10 packs.
            if (finishPack != totalPack) {
                logError("end upgrade: 发送pack不完整")
                throw BleException(7, "发送不完整: total = $totalPack, finish = $finishPack")
            }
        } finally {
            log("end upgrade pack cmd = ${HexString.valueOf(finishCmd)}")
            // Runs on success, failure and cancellation alike, so the device leaves transfer mode
            // whenever packs were being sent.
            quitTransfer()
        }

    }

    private fun quitTransfer() {
        log("quit transfer mode: ${HexString.valueOf(finishCmd)}")
        val cmd = CommandManager.blCommand.endTransmission(finishCmd)
        // The reply is not inspected; only an exception from this call would change the outcome.
        session.call(cmd).execute().result
    }

}
