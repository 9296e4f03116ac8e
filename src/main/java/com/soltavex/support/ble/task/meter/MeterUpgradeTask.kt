/*
 * Runs a firmware upgrade of a meter over a BLE session, reading the whole file into memory first.
 * The task sends a start command with the file length and a byte-sum checksum, and the meter
 * replies with a window given as dataStart, dataLength and packLength. The task streams
 * offset-prefixed packets through that window, then asks the meter to verify the window's
 * checksum, and the reply supplies the next window. A separate subscription to result
 * notifications decides success or failure; on success an optional second phase follows the
 * meter's own 0..100 progress reports. Progress and completion are posted to the main thread, but
 * failure statuses from session callbacks go to the listener directly.
 */
package com.soltavex.support.ble.task.meter

import android.util.Log
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.NotifyCallback
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.exception.BleException
import com.soltavex.support.ble.protocol.meter.bf.BfOtaRequest
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.task.BaseTask
import com.soltavex.support.ble.task.ITask
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.utils.AppExecutors
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.DataUtils2
import java.io.File
import java.io.FileInputStream

/**
 * isDataReturn selects the second, meter-reported progress phase after success, and isBfMeter
 * selects the send interval between data packets.
 */
class MeterUpgradeTask(
    private val session: ISession,
    private val deviceType: Int,
    private val file: File,
    private val isDataReturn: Boolean,
    private val isBfMeter: Boolean,
    listener: OnProgressListener<Boolean>
) : BaseTask<Boolean>(listener) {

    /**
     * During transfer, totalPack is fileLength, so finishPack values are byte offsets; during the
     * data-return phase it is 100 and values are percentages.
     */
    private val progress = Progress()
    /**
     * Set by stop and checked only by upgradeV2 before each packet, so a packet already queued
     * still completes.
     */
    private var cancelled: Boolean = false

    /**
     * Filled in start before startUpgrade runs, and read by every packet and checksum builder.
     */
    private lateinit var allFileData: ByteArray

    /**
     * The 128-byte packs feed only getCheckSum; packet data itself comes from allFileData.
     */
    private var upAllPack: Array<ByteArray> = arrayOf()
    private var fileLength: Int = 0
    private var finishPack = 0
    /**
     * The window most recently granted by the meter, replaced after each successful window check.
     */
    private var otaRequest: BfOtaRequest? = null
    /**
     * Set by getPackData when a packet reaches the end of the file, so the window loop stops early
     * and goes to the check step.
     */
    private var otaRequestIsEnd: Boolean = false

    override fun start() {
        AppExecutors.WORK_THREAD.execute(object : Runnable {
            override fun run() {
                try {
                    if (!file.exists()) {
                        throw BleException(11, "文件不存在")
                    }
                    // The file is read once here only to learn its length.
                    fileLength = file.readBytes().size
                    Log.i("MeterUpgradeTask", "-----------文件总长度 = $fileLength")
                    //要升级的数据进行拆包
                    upAllPack = DataUtils2.unPack(file, 128).pack
                    val all = ByteArray(fileLength)
                    val file = file
                    var readLen = 0
                    FileInputStream(file).use { fis ->
                        while ((fis.read(all).also { readLen = it }) != -1) {
                            Log.i("MeterUpgradeTask", "getUpgradeData:  readLen=$readLen")
                        }
                    }
                    allFileData = ByteArray(fileLength)
                    System.arraycopy(all, 0, allFileData, 0, fileLength)
                    progress.reset()
                    // The denominator becomes the byte length so that upgradeV2 can report its
                    // byte offset directly as progress.
                    progress.totalPack = fileLength
                    progress.startTime = System.currentTimeMillis()
                    //准备完成，通知升级
                    startUpgrade()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A BleException such as the missing-file case maps to FAIL, and any other
                    // exception maps to ERROR.
                    AppExecutors.MAIN_THREAD.execute(object : Runnable {
                        override fun run() {
                            if (e is BleException) {
                                listener.onStatusChanged(ITask.Status.FAIL, e)
                            } else {
                                listener.onStatusChanged(ITask.Status.ERROR, e)
                            }
                        }
                    })
                }
            }
        })
    }

    override fun stop() {
        cancelled = true
    }

    /**
     * Sums every byte as unsigned across all packs, so bytes 0xFF and 0x01 give 255 + 1 = 256; the
     * total is kept in an Int and only widened to Long on return.
     */
    private fun getCheckSum(): Long {
        var checkSum = 0

        // 遍历每个字节并累加
        for (packet in upAllPack) {
            for (byte in packet) {
                checkSum += byte.toInt() and 0xFF // 确保字节作为无符号数处理
            }
        }
        Log.i("MeterUpgradeTask", "-----------获取固件总字节校验和 = $checkSum")
        return checkSum.toLong()
    }

    private fun checkCancelled() {
        if (cancelled) {
            throw BleException(5, "取消执行")
        }
    }

    private fun startUpgrade() {
        // This subscription is registered before the start command so that the final result
        // notification, cmd 0x00 and command 0x34, is not missed.
        session.call(CommandManager.meterCommands.upgradeV2Result(deviceType, 0, 1))
            .subscribe(object : NotifyCallback<MeterReadResult> {
                override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                    if (data.result != null && data.result!!.cmd == 0x00 && data.result!!.command == 0x34) {
                        val status = data.result!!.data[0].toInt() and 0xFF
                        Log.i("MeterUpgradeTask", "-----------监听到V2升级结果 = $status")
                        // Status 0 is success, 1, 4 and 8 are failures, and any other status value
                        // is ignored without changing the task's state.
                        when (status) {
                            1 -> {
                                listener.onStatusChanged(ITask.Status.FAIL, BleException(1, "监听到V2升级结果" + "升级失败"))
                            }
                            0 -> {
                                handlerUpgradeSuccess()
                            }
                            4 -> {
                                listener.onStatusChanged(ITask.Status.FAIL, BleException(1, "设备处于不可升级状态"))
                            }
                            8 -> {
                                listener.onStatusChanged(ITask.Status.FAIL, BleException(1, "固件校验失败"))
                            }
                        }
                    }
                }
            })

        //升级开始
        val upgradeData = ByteArray(4)
        System.arraycopy(allFileData, 0, upgradeData, 0, 4)
        // The meter answers with a BfOtaRequest window; only a reply with cmd 0x00 and command
        // 0x31 starts the transfer, and any other reply leaves the task waiting.
        session.call(CommandManager.meterCommands.startUpgradeV2(deviceType, 0, fileLength, getCheckSum()))
            .enqueue(object : SessionCallback<BfOtaRequest> {
                override fun onSuccess(call: ISessionCall<BfOtaRequest>, data: IResp<BfOtaRequest>) {
                    data.result?.let { result ->
                        Log.i("MeterUpgradeTask", "-----------已发送开始升级= $result")
                        if (result.cmd == 0x00 && result.command == 0x31) {
                            otaRequest = result
                            otaRequestIsEnd = false
                            finishPack = 0
                            // The first packet always starts at offset 0, whatever dataStart the
                            // reply carries.
                            upgradeV2(finishPack)
                        }
                    }
                }

                override fun onFailure(call: ISessionCall<BfOtaRequest>, e: Throwable) {
                    listener.onStatusChanged(ITask.Status.ERROR, BleException(1, "启动升级失败"))
                }
            })
    }


    /**
     * Without data return, progress jumps straight to fileLength and the upgrade is complete. With
     * it, progress restarts on a 0..100 scale driven by the meter's reports.
     */
    private fun handlerUpgradeSuccess() {
        if (!isDataReturn) {
            setProgress(fileLength)
            complete()
            Log.i("MeterUpgradeTask", "-----------升级成功")
        } else {
            progress.reset()
            progress.totalPack = 100
            progress.startTime = System.currentTimeMillis()
            handlerUpgradeDataReturn()
        }
    }

    private fun complete() {
        AppExecutors.MAIN_THREAD.execute(object : Runnable {
            override fun run() {
                listener.onComplete(true)
            }
        })
    }

    /**
     * Stores the raw value as finishPack, so callers pass a byte offset in the transfer phase or a
     * percentage in the data-return phase.
     */
    private fun setProgress(currentProgress: Int) {
        progress.finishPack = currentProgress
        progress.sampleSpeed(1)
        AppExecutors.MAIN_THREAD.execute(object : Runnable {
            override fun run() {
                listener.onProgress(progress)
            }
        })
    }

    private fun handlerUpgradeDataReturn() {
        //读取升级进度
        setProgress(0)
        // Setting progress to 0 here gives the listener a fresh start on the 0..100 scale before
        // any report arrives.
        session.call(CommandManager.meterCommands.meterRead(0x10, 0x07, 2))
            .subscribe(object : NotifyCallback<MeterReadResult> {
                override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                    data.result?.let { result ->
                        if (result.data.size != 2) {
                            listener.onStatusChanged(ITask.Status.FAIL, BleException(1, "数据回传失败"))
                            return@let
                        }
                        if (result.cmd == 0x07 && result.command == 0x01) {
                            val converter = BufferConverter2(result.data)
                            val status = converter.u8
                            val value = converter.u8
                            // Payload [5, 0] completes the task at 100, while a payload such as
                            // [2, 37] only reports 37.
                            if (status == 5 && value == 0) {
                                setProgress(100)
                                complete()
                            } else {
                                setProgress(value)
                            }
                            Log.i(
                                "MeterUpgradeTask",
                                "获取并处理升级其他类型(需要数据回传)状态：" + result.toString() + "----------status = $status----value = $value"
                            )
                        }
                    }
                }
            })
    }

    /**
     * Sends one packet and, on success, either recurses to the next offset or checks the window,
     * so packets within a window go out strictly one after another.
     */
    private fun upgradeV2(dataStart: Int) {
        Log.i("MeterUpgradeTask", "start upgrade pack")
        finishPack = dataStart
        otaRequestIsEnd = false
        try {
            // A cancellation surfaces as FAIL with the cancel exception.
            checkCancelled()
        } catch (e: BleException) {
            listener.onStatusChanged(ITask.Status.FAIL, e)
            return
        }
        otaRequest?.let { ota ->
            setProgress(dataStart)
            val data: ByteArray? = getPackData(finishPack)
            data?.let {
                Log.i("MeterUpgradeTask", "-----------开始=$dataStart ,大小= ${ota.dataLength}" + ",实际大小=${it.size}")
                session.call(CommandManager.meterCommands.sendUpgradeDataV2(deviceType, 0, it))
                    .sendInterval(if (isBfMeter) 10 else 100)
                    .enqueue(object : SessionCallback<Void> {
                        override fun onSuccess(call: ISessionCall<Void>, data: IResp<Void>) {
                            Log.i("MeterUpgradeTask", "-----------结果=${data.result}")
                            // With dataStart 0, packLength 128 and a window of 0 plus 2048,
                            // offsets 0 to 1920 are sent; at 1920, 1920 + 128 is not below 2048,
                            // so the window check follows.
                            if (dataStart + ota.packLength < ota.dataStart + ota.dataLength && !otaRequestIsEnd) {
                                upgradeV2(dataStart + ota.packLength)
                            } else {
                                Log.i("MeterUpgradeTask", "-----------单次校验=")
                                session
                                    .call(
                                        CommandManager.meterCommands.upgradeCheckV2(
                                            deviceType, 0, ota.dataStart,
                                            getPackCheckSum(ota.dataStart.toLong())
                                        )
                                    )
                                    .retry(10)
                                    .timeout(100)
                                    .enqueue(object : SessionCallback<BfOtaRequest> {
                                        override fun onSuccess(call: ISessionCall<BfOtaRequest>, data: IResp<BfOtaRequest>) {
                                            if (data.result != null && data.result!!.cmd == 0x00 && data.result!!.command == 0x31) {
                                                Log.i("MeterUpgradeTask", "-----------单次校验成功= ${data.result}")
                                                otaRequest = data.result
                                                // The meter's new dataStart sets where the next
                                                // window begins.
                                                upgradeV2(data.result!!.dataStart.toInt())
                                            }
                                        }

                                        override fun onFailure(call: ISessionCall<BfOtaRequest>, e: Throwable) {
                                            listener.onStatusChanged(ITask.Status.ERROR, BleException(1, "单次校验失败"))
                                        }
                                    })
                            }
                        }

                        override fun onFailure(call: ISessionCall<Void>, e: Throwable) {
                            listener.onStatusChanged(ITask.Status.ERROR, BleException(1, "传输数据失败"))
                        }
                    })
            }
        }
    }

    /**
     * Returns null only when no window is held yet; otherwise it builds a frame for the packet at
     * dataStart.
     */
    private fun getPackData(dataStart: Int): ByteArray? {
        var data: ByteArray? = null
        otaRequest?.let { ota ->
            var len = ota.packLength
            // With a file size of 1000, packLength 128 and dataStart 896, the sum 1024 is at least
            // 1000, so len becomes 104 and the end flag is set; an exact fit also sets the flag.
            if (dataStart + ota.packLength >= allFileData.size) {
                len -= ((dataStart + ota.packLength) - allFileData.size)
                otaRequestIsEnd = true
            }
            // The frame is always packLength + 4 bytes, so a trimmed last packet leaves its unused
            // tail as zeros.
            data = ByteArray(ota.packLength + 0x04)

            // The first 4 bytes carry the packet's file offset, written by putS32.
            val startBuffer = BufferConverter2(0x04).apply { putS32(dataStart) }.buffer()
            System.arraycopy(startBuffer, 0, data, 0, startBuffer.size)
            System.arraycopy(allFileData, dataStart, data, 0x04, len)
        }

        return data
    }

    /**
     * Sums the bytes of the current window; with a file size of 3000, dataStart 2048 and
     * dataLength 2048, the overshoot is 1096, so len is 952.
     */
    private fun getPackCheckSum(dataStart: Long): Long {
        var len = 0x800
        var checkSum = 0
        var data: ByteArray = ByteArray(0x800)
        otaRequest?.let { ota ->
            len = ota.dataLength
            data = ByteArray(len)
            if (dataStart + ota.dataLength >= allFileData.size) {
                len -= ((dataStart + ota.dataLength) - allFileData.size).toInt()
            }
        }
        // Bytes past len stay zero in data, so summing the whole buffer adds nothing for them.
        System.arraycopy(allFileData, dataStart.toInt(), data, 0, len)
        data.forEach { byte ->
            checkSum += byte.toInt() and 0xFF
        }

        return checkSum.toLong();
    }

    companion object {
        private const val TAG = "MeterUpgradeTask"
    }

}
