/*
 * Drives a firmware upgrade of a connected meter over a BLE session and reports download and
 * upgrade progress through two LiveData streams. After downloadFirmwareFile fills a
 * FileDownloadUtils, a caller starts one of two paths. firmwareUpgrade sends numbered packs one at
 * a time through startUpgrade and finishes with a whole-file checksum. firmwareUpgradeV2 sends the
 * file in offset-tagged packs inside windows the device asks for, and confirms each window with a
 * checksum from getPackCheckSum. Both start methods store the session, downloader, command and
 * device in shared fields that every later step reads, and both paths end in
 * handlerUpgradeSuccess, which either reports completion at once or polls the device for status.
 */
package com.calvadex.commonui.home.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.UpgradeResult
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.download.FileDownloadListener
import com.calvadex.commonutils.utils.download.FileDownloadUtils
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.NotifyCallback
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.meter.bf.BfOtaRequest
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

/**
 * Holds the state of one upgrade at a time: each start method overwrites the shared fields, so
 * starting again replaces whatever the previous run left behind.
 */
class FirmwareUpgradeViewModel : ViewModel() {
    companion object {
        private const val TAG = "FirmwareUpgradeViewModel"
    }

    /**
     * downloadFirmwareResult is the same MutableLiveData object as this private field. Success
     * posts true; failure posts a null value with R.string.upgrade_failed.
     */
    private val _downloadFirmwareResult: MutableLiveData<MyResult<Boolean>> = MutableLiveData()
    val downloadFirmwareResult: MutableLiveData<MyResult<Boolean>> = _downloadFirmwareResult

    // LiveData for upgrade result
    private val _firmwareUpgradeResult: MutableLiveData<MyResult<UpgradeResult>> = MutableLiveData()
    /**
     * Carries both progress and final outcomes. The first UpgradeResult argument is 1 after a
     * start is accepted, 2 with a position while sending, 3 while polling device status and 0 on
     * completion; errors arrive as a null value with a string id.
     */
    val firmwareUpgradeResult: MutableLiveData<MyResult<UpgradeResult>> = _firmwareUpgradeResult

    // 当前升级指令
    private var currentUpgradeCommand = 0

    // 是否已取消升级
    private var isCancelUpgrade = false

    /**
     * Set only by the two start methods. handlerUpgradeSuccess and the V2 send and check steps
     * read its typeKey, so reaching them before a start throws for an uninitialized lateinit.
     */
    private lateinit var deviceBean: DeviceBean

    /**当前升级的包*/
    private var currentPack = 0

    /**再次升级的包*/
    private var againPack = -1

    /**是否再次升级*/
    private var isAgain = false

    /**
     * Like upgradeSession below, this is lateinit and assigned only by firmwareUpgrade or
     * firmwareUpgradeV2. startUpgrade, getCheckSum, the V2 helpers and cancelUpgrade all depend on
     * one of those having run first.
     */
    private lateinit var fileDownloadUtils: FileDownloadUtils

    private lateinit var upgradeSession: ISession

    // Function to download firmware file
    fun downloadFirmwareFile(fileDownloadUtils: FileDownloadUtils?, fwUrl: String) {
        // Works on the instance passed in, not the field. When it is null, nothing is downloaded
        // and no result is ever posted. Success does not start an upgrade by itself; it only posts
        // true.
        fileDownloadUtils?.downloadFile(fwUrl, object : FileDownloadListener {
            override fun onSuccess() {
                // Firmware download successful
                _downloadFirmwareResult.value = MyResult(true)
                LogUtils.i(TAG, "-------------  下载固件文件成功 ok ok ok  ")
            }

            // errorMsg is dropped, so every download failure maps to the same upgrade_failed id.
            override fun onFailure(errorMsg: String) {
                // Firmware download failed
                _downloadFirmwareResult.value = MyResult(null, R.string.upgrade_failed)
                LogUtils.i(TAG, "-------------  下载固件文件失败 ！！！  ")

            }

            // Start is ignored, so no in-progress value is posted before success or failure.
            override fun onStart() {
            }
        })
    }

    /**
     * 固件升级
     * @param upgradeCommand 升级目标的指令
     */
    fun firmwareUpgrade(
        context: FragmentActivity,
        session: ISession,
        fileDownloadUtils: FileDownloadUtils,
        upgradeCommand: Int,
        deviceBean: DeviceBean
    ) {
        // Resets every field that startUpgrade and the checksum step read, so a rerun after a
        // failed or cancelled attempt begins at pack 0 in normal numbering, with cancelling
        // undone.
        isCancelUpgrade = false
        currentUpgradeCommand = upgradeCommand
        this.fileDownloadUtils = fileDownloadUtils
        upgradeSession = session
        this.deviceBean = deviceBean
        currentPack = 0
        againPack = -1
        isAgain = false


        // Announces the upgrade with the file length, and an accepted reply is only reported as
        // UpgradeResult(1). Nothing in this method sends pack 0; sending begins only when
        // startUpgrade is called.
        session.call(
            CommandManager.getMeterCommands().startUpgrade(
                currentUpgradeCommand,
                fileLength = fileDownloadUtils.fileLength()
            )
        )
            .enqueue(object : SessionCallback<MeterWriteResult?> {
                override fun onSuccess(
                    call: ISessionCall<MeterWriteResult?>,
                    data: IResp<MeterWriteResult?>
                ) {
                    val meterWriteResult = data.result
                    // A null result posts nothing, so the caller sees neither success nor failure
                    // in that case.
                    if (meterWriteResult != null) {
                        LogUtils.i(
                            TAG, "-----------开始升级= " + meterWriteResult.toString()
                                    + "    文件长度 = " + fileDownloadUtils.fileLength().toLong()
                        )
                        // Result codes other than 0, 1, 4 and 8 fall through this when without
                        // posting anything.
                        when (meterWriteResult.result.toInt()) {
                            0 -> {
                                //升级请求成功
                                _firmwareUpgradeResult.value = MyResult(UpgradeResult(1))
                            }

                            1 -> {
                                //请求命令执行失败
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed)
                            }

                            4 -> {
                                //地址无效
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed_1)
                            }

                            8 -> {
                                //当前模式下禁止升级
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed)
                            }
                        }
                    }
                }

                // A transport failure is reported with the same id as a device refusal with code 1
                // or 8.
                override fun onFailure(call: ISessionCall<MeterWriteResult?>, e: Throwable) {
                    _firmwareUpgradeResult.value = MyResult(null, R.string.upgrade_failed)
                }
            })
    }

    /**获取总包的校验和*/
    private fun getCheckSum(): Long {
        // Adds every byte of every pack as an unsigned value, so 0xFF counts as 255 rather than
        // -1. For packs [0x01, 0xFF] and [0x80] the total is 1 + 255 + 128 = 384. Both the V1
        // check step and the V2 start request use this total over upAllPack.
        val fileAllData = fileDownloadUtils.upAllPack()

        var sum = 0
        for (pack in fileAllData) {
            for (i in pack) {
                sum += (i.toInt() and 0xff)
            }
        }
        return sum.toLong()
    }

    /**
     * 开始升级
     * @param pack 当前升级的包索引
     */
    fun startUpgrade(pack: Int) {
        // A cancelled run stops here, before posting progress or sending. In repeat mode
        // currentPack, which selects the data, just advances by one, and the argument only matters
        // as the index sent to the device.
        if (isCancelUpgrade) return
        if (isAgain) {
            currentPack += 1
        } else {
            currentPack = pack
        }
        // Progress is posted before the end check, so the last position seen before the checksum
        // step equals upTotalPack().
        _firmwareUpgradeResult.value = MyResult(UpgradeResult(2, currentPack))
        // Once currentPack reaches the pack count, the whole-file checksum replaces any further
        // data send. The return after it keeps the data path below from indexing past the last
        // pack.
        if (currentPack >= fileDownloadUtils.upTotalPack()) {
            //升级数据已全部发送完成,发送总包校验和
            LogUtils.i(
                TAG,
                "-----------已发送所有数据包 ---当前包数= " + currentPack + "---总包数= " + fileDownloadUtils.upTotalPack()
            )
            upgradeSession.call(
                CommandManager.getMeterCommands().upgradeCheck(currentUpgradeCommand, checkSum = getCheckSum())
            ).enqueue(object : SessionCallback<MeterWriteResult?> {
                override fun onSuccess(
                    call: ISessionCall<MeterWriteResult?>,
                    data: IResp<MeterWriteResult?>
                ) {
                    val meterWriteResult = data.result
                    if (meterWriteResult != null) {
                        LogUtils.i(TAG, "-----------升级结束 校验和 = " + meterWriteResult.toString())
                        // Same code table as the start reply; an unlisted code leaves the run
                        // waiting with nothing posted.
                        when (meterWriteResult.result.toInt()) {
                            0 -> {
                                //全部写成功，并成功保存到flash中,可以开始更新了
                                upgradeSession.call(CommandManager.getMeterCommands().deviceReset(
                                    currentUpgradeCommand
                                )
                                ).execute()
                                // The reset's reply is not inspected before success handling
                                // begins.
                                handlerUpgradeSuccess()
                            }

                            1 -> {
                                //请求命令执行失败
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed)
                            }

                            4 -> {
                                //地址无效
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed_1)
                            }

                            8 -> {
                                //当前模式下禁止升级
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed)
                            }
                        }
                    }
                }

                override fun onFailure(call: ISessionCall<MeterWriteResult?>, e: Throwable) {
                    _firmwareUpgradeResult.value = MyResult(null, R.string.upgrade_failed)
                }
            })
            return
        }

        // upAllPack() is read again here and in the send below; the end check above keeps
        // currentPack a valid index.
        LogUtils.i(
            TAG,
            "-----------每包大小 = " + fileDownloadUtils.upAllPack().get(currentPack).size
        )
        // The index sent is the argument pack, while the bytes come from currentPack. The two are
        // equal until repeat mode; after that the sent index restarts at 0.
        upgradeSession.call(
            CommandManager.getMeterCommands().sendUpgradeData(
                currentUpgradeCommand, pack, fileDownloadUtils.upAllPack()
                    .get(currentPack)
            )
        )
            .enqueue(object : SessionCallback<MeterWriteResult?> {
                override fun onSuccess(
                    call: ISessionCall<MeterWriteResult?>,
                    data: IResp<MeterWriteResult?>
                ) {
                    val meterWriteResult = data.result
                    if (meterWriteResult != null) {
                        LogUtils.i(TAG, "-----------升级中= " + meterWriteResult.toString())
                        // Only code 0 calls startUpgrade again, so any other code ends the chain
                        // of sends.
                        when (meterWriteResult.result.toInt()) {
                            // Each success triggers the next call, so packs go out strictly one at
                            // a time, each after the previous reply.
                            0 -> {
                                //当前包更新完成
                                if (currentPack + 1 > 255) {
                                    //已发送完第一个总包---从索引0开始再次发送
                                    isAgain = true
                                    // After pack index 255 succeeds, repeat mode starts: againPack
                                    // goes from -1 to 0 and currentPack from 255 to 256. Data pack
                                    // 256 then goes out as index 0, pack 257 as index 1, and so
                                    // on. Every later success takes this branch, because
                                    // currentPack stays above 254.
                                    againPack++
                                    startUpgrade(againPack)
                                } else {
                                    //升级未完成，继续发送
                                    startUpgrade(pack + 1)
                                }
                            }

                            1 -> {
                                //请求命令执行失败
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed)
                            }

                            4 -> {
                                //地址无效
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed_1)
                            }

                            8 -> {
                                //当前模式下禁止升级
                                _firmwareUpgradeResult.value =
                                    MyResult(null, R.string.upgrade_failed)
                            }
                        }
                    }
                }

                override fun onFailure(call: ISessionCall<MeterWriteResult?>, e: Throwable) {
                    _firmwareUpgradeResult.value = MyResult(null, R.string.upgrade_failed)
                }
            })
    }

    /**
     * Finishes without polling when the command is 0x10 or the device has one particular typeKey.
     * Every other device goes on to status polling before UpgradeResult(0) can appear. Both
     * upgrade paths end here, so the typeKey read needs deviceBean set by a start method.
     */
    private fun handlerUpgradeSuccess() {
        // 0x10 指令或 SoofunEBike_Ble_V1 设备直接判定为升级成功
        if (currentUpgradeCommand == 0x10 || deviceBean.typeKey == "SoofunEBike_Ble_V1") {
            _firmwareUpgradeResult.value = MyResult(UpgradeResult(0))
            LogUtils.i(TAG, "-----------升级成功")
            return
        }
        //获取并处理升级其他类型(需要数据回传)状态：
        handlerUpgradeDataReturn()
    }

    /**升级状态需要数据回传*/
    private fun handlerUpgradeDataReturn() {
        // Posts a 0 percent polling value first. It then subscribes rather than enqueues, so
        // onSuccess may run once per notification for this read, not just for the first reply.
        _firmwareUpgradeResult.value = MyResult(UpgradeResult(3, 0, 3, 0))
        upgradeSession.call(
            CommandManager.getMeterCommands().meterRead(
                0x10, 7, 2
            )
        ).subscribe(object : NotifyCallback<MeterReadResult?> {
            override fun onSuccess(
                call: ISessionCall<MeterReadResult?>,
                data: IResp<MeterReadResult?>
            ) {
                val meterReadResult = data.result
                if (meterReadResult != null) {
                    // Only two-byte payloads are read: the first byte as status and the second as
                    // value, both unsigned.
                    if (meterReadResult.data.size != 2) return
                    val eBuffer = BufferConverter2(meterReadResult.data)
                    val status = eBuffer.u8
                    val value = eBuffer.u8
                    // Status 5 with value 0 counts as finished. Any other pair is forwarded as
                    // progress rather than treated as an error; for example, status 4 with value
                    // 60 posts UpgradeResult(3, 60, 4, 60).
                    if (status == 5 && value == 0) {
                        //获取完成 100%
                        _firmwareUpgradeResult.value =
                            MyResult(UpgradeResult(3, 100, 3, 100))
                        // Two values are set in a row. Active observers receive both, while an
                        // observer that becomes active later sees only UpgradeResult(0).
                        _firmwareUpgradeResult.value = MyResult(UpgradeResult(0))
                    } else {
                        _firmwareUpgradeResult.value =
                            MyResult(UpgradeResult(3, value, status, value))
                    }
                    LogUtils.i(
                        TAG,
                        "获取并处理升级其他类型(需要数据回传)状态：" + meterReadResult.toString() + "----------status = " + status + "----value = " + value
                    )
                }
            }
        })
    }

    /**
     * 取消升级
     * @param upgradeV2 是否走V2取消
     */
    fun cancelUpgrade(upgradeV2: Boolean) {
        // The flag is read only at the start of startUpgrade and sendUpgradeV2Data. A request
        // already in flight still completes, and nothing here unsubscribes the V2 result listener;
        // the flag only stops the next send. upgradeSession is lateinit, so calling this before
        // either start method throws.
        isCancelUpgrade = true
        // The caller picks the cancel command that matches the path it started; both commands
        // share sessionCallback.
        if (upgradeV2) {
            upgradeSession.call(
                CommandManager.getMeterCommands().cancelUpgradeV2(currentUpgradeCommand)
            ).enqueue(sessionCallback)
        } else {
            upgradeSession.call(
                CommandManager.getMeterCommands().cancelUpgrade(currentUpgradeCommand)
            ).enqueue(sessionCallback)
        }
    }

    /**
     * Shared by both cancel commands. It only logs on success and ignores failure, so the outcome
     * of a cancel never reaches firmwareUpgradeResult.
     */
    private val sessionCallback = object : SessionCallback<MeterWriteResult?> {
        override fun onSuccess(
            call: ISessionCall<MeterWriteResult?>,
            data: IResp<MeterWriteResult?>
        ) {
            LogUtils.i(TAG, "取消升级")
        }

        override fun onFailure(call: ISessionCall<MeterWriteResult?>, e: Throwable) {
        }
    }

    // ======================= 公告键 =========================================================================
    private var otaRequest: BfOtaRequest? = null
    /**
     * otaRequest is the current V2 window: it is set from the device's reply to the start request
     * and replaced after each window checksum. otaRequestIsEnd turns true when getPackData clips a
     * pack at the end of the file, and it is cleared at the start of every sendUpgradeV2Data.
     */
    private var otaRequestIsEnd = false

    /** 升级数据开始发送的时间 */
    private var otaStartTime = 0L
    /**
     * Stores the same shared fields as firmwareUpgrade but leaves currentPack, againPack and
     * isAgain untouched, because this path tracks byte offsets through otaRequest. The result
     * listener is subscribed before the start request is sent, so it is in place by the time data
     * flows.
     */
    fun firmwareUpgradeV2(
        context: FragmentActivity,
        session: ISession,
        fileDownloadUtils: FileDownloadUtils,
        upgradeCommand: Int,
        deviceBean: DeviceBean
    ) {
        isCancelUpgrade = false
        currentUpgradeCommand = upgradeCommand
        this.fileDownloadUtils = fileDownloadUtils
        upgradeSession = session
        this.deviceBean = deviceBean

        // 1.监听 OTA 结果的返回
        session.call(
            CommandManager.getMeterCommands().upgradeV2Result(
                currentUpgradeCommand,
                0x00,
                0x01
            )
        ).subscribe(object : NotifyCallback<MeterReadResult?> {
            override fun onSuccess(
                call: ISessionCall<MeterReadResult?>,
                data: IResp<MeterReadResult?>
            ) {
                val meterReadResult = data.result
                // Only notifications with cmd 0x00 and command 0x34 are taken. Their first data
                // byte carries the outcome and is compared against the same codes as the V1
                // replies.
                if (meterReadResult != null && meterReadResult.cmd == 0x00 && meterReadResult.command == 0x34) {
                    LogUtils.i(
                        FirmwareUpgradeViewModel.Companion.TAG,
                        "-----------监听到V2升级结果= " + meterReadResult.toString() + "  size = " + meterReadResult.data.size
                    )
                    when (meterReadResult.data.get(0)) {
                        0x00.toByte() -> {
                            // Posts progress at the full file size before success handling, so the
                            // last position posted equals the file length in bytes.
                            _firmwareUpgradeResult.value = MyResult(
                                UpgradeResult(
                                    2,
                                    fileDownloadUtils.allFileData().size
                                )
                            )
                            handlerUpgradeSuccess()
                        }

                        0x01.toByte() -> {
                            //请求命令执行失败
                            _firmwareUpgradeResult.value = MyResult(null, R.string.upgrade_failed)
                        }

                        0x04.toByte() -> {
                            //地址无效
                            _firmwareUpgradeResult.value = MyResult(null, R.string.upgrade_failed_1)
                        }

                        0x08.toByte() -> {
                            //当前模式下禁止升级
                            _firmwareUpgradeResult.value = MyResult(null, R.string.upgrade_failed)
                        }
                    }
                }
            }
        })


        // 2.开始发送 OTA 请求,用于判断校验是否一致
        val checkSum = ByteArray(4)
        System.arraycopy(fileDownloadUtils.allFileData(), 0, checkSum, 0, 4)

        // The start request carries the file length and the getCheckSum total over upAllPack. The
        // reply fixes the first window's range and pack size, while sending always starts at
        // offset 0.
        session.call(
            CommandManager.getMeterCommands()
                .startUpgradeV2(currentUpgradeCommand, 0x00, fileDownloadUtils.fileLength(), getCheckSum())
        )
            .enqueue(object : SessionCallback<BfOtaRequest?> {
                override fun onSuccess(
                    call: ISessionCall<BfOtaRequest?>,
                    data: IResp<BfOtaRequest?>
                ) {
                    val otaRequestData = data.result
                    // A reply counts only if it is an OTA request (cmd 0x00, command 0x31). Its
                    // dataStart, dataLength and packLength define the first window. A failure
                    // posts upgrade_failed.
                    if (otaRequestData != null && otaRequestData.cmd == 0x00 && otaRequestData.command == 0x31) {
                        LogUtils.i(
                            FirmwareUpgradeViewModel.Companion.TAG,
                            "-----------已发送开始升级= $otaRequestData"
                        )
                        _firmwareUpgradeResult.value =
                            MyResult(UpgradeResult(1))
                        otaRequest = otaRequestData
                        otaRequestIsEnd = false
                        // Offset 0 also sets otaStartTime. Only this first pack is sent here;
                        // later packs follow from onSendData.
                        sendUpgradeV2Data( 0)
                    }
                }

                override fun onFailure(call: ISessionCall<BfOtaRequest?>, e: Throwable) {
                    _firmwareUpgradeResult.value = MyResult(null, R.string.upgrade_failed)
                }
            })
    }


    // 3.升级数据分包发送,成功后轮询获取下一次发送的 OTA 请求
    // 每包数据间隔要设置
    fun onSendData(data: ByteArray, isSuccess: Boolean) {
        // Takes the raw bytes of a finished write and its success flag, and needs at least 11
        // bytes. Only a successful write whose byte at index 5 is 0x32 continues. Its four bytes
        // from index 7 give the offset just written, read as an unsigned 32-bit value.
        LogUtils.i(TAG, "-----------onSendData,原始数据= " + HexString.valueOf(data))
        if (data[5] == (0x32.toByte()) && isSuccess) {
            val dataStartTemp = ByteArray(4)
            System.arraycopy(data, 7, dataStartTemp, 0, 4)
            val dataStart = BufferConverter2(dataStartTemp).u32.toInt()
            LogUtils.i(TAG, "-----------onSendData,第 ${dataStart}字节，发送完成")
            // Within a window, packs chain on write confirmations. With a window at dataStart 0,
            // dataLength 4096 and packLength 1024, confirming 2048 sends 3072 because 1024 + 2048
            // < 4096. Confirming 3072 gives 4096, which is not below 4096, so the window checksum
            // follows. A clipped last pack also goes straight to the checksum. Nothing happens
            // while otaRequest is null.
            otaRequest?.let {
                // 以下是成功后迭代查询下一包数据
                if (it.packLength + dataStart < it.dataStart + it.dataLength && !otaRequestIsEnd) {
                    //发送下一包数据
                    sendUpgradeV2Data(dataStart + it.packLength. toInt())
                } else {
                    //这里当前包发送完成，获取单次校验
                    LogUtils.i(TAG, "-----------单次校验=")

                    // Checks the window through getPackCheckSum at its start offset. The request
                    // allows up to 10 retries, and uses a shorter timeout for one device typeKey
                    // except on the final window.
                    upgradeSession.call(
                        CommandManager.getMeterCommands().upgradeCheckV2(currentUpgradeCommand, 0x00, it.dataStart,
                            getPackCheckSum(it.dataStart.toLong()))
                    ).retry(10)
                        .sendInterval(30).retryInterval(30).timeout(if (otaRequestIsEnd) 1000 else if (deviceBean.typeKey== "SoofunEBike_Ble_V1") 100 else 1000)
                        .enqueue(object :
                            SessionCallback<BfOtaRequest?> {
                            override fun onSuccess(
                                call: ISessionCall<BfOtaRequest?>,
                                data: IResp<BfOtaRequest?>, ) {
                                val otaRequestData = data.result
                                if (otaRequestData != null && otaRequestData.cmd == 0x00 && otaRequestData.command == 0x31) {
                                    LogUtils.i(
                                        FirmwareUpgradeViewModel.Companion.TAG,
                                        "-----------单次校验成功= $otaRequestData"
                                    )
                                    otaRequest = otaRequestData
                                    // The reply becomes the next window and sending resumes at its
                                    // dataStart, so the device's answer, not this code, decides
                                    // where the next pack begins.
                                    sendUpgradeV2Data( otaRequestData.dataStart.toInt())
                                }
                            }

                            override fun onFailure(
                                call: ISessionCall<BfOtaRequest?>,
                                e: Throwable
                            ) {
                                // A failure here posts upgrade_failed, and no further pack is
                                // sent, because only this chain issues the next send.
                                _firmwareUpgradeResult.value = MyResult(null, R.string.upgrade_failed)
                            }
                        })
                }
            }
        }
    }


    /**
     * Sends one pack at a byte offset and does not chain the next one itself; onSendData does
     * that. It does nothing if the run was cancelled, if otaRequest is null, or if getPackData
     * returns null.
     */
    private fun sendUpgradeV2Data( dataStart: Int) {
        if (isCancelUpgrade) return
        otaRequestIsEnd = false
        if (dataStart == 0) {
            //开始传输数据,起始时间
            otaStartTime = System.currentTimeMillis()
        }
        // Progress on this path is a byte offset, unlike the pack index V1 posts.
        _firmwareUpgradeResult.value = MyResult(UpgradeResult(2, dataStart))
        otaRequest?.let {
            // 升级包数据拆分开
            getPackData(dataStart)?.run {
                LogUtils.i(TAG, "-----------开始=$dataStart ,大小= ${it.dataLength},实际大小=${this.size}")
                val call = upgradeSession.call(
                    CommandManager.getMeterCommands()
                        .sendUpgradeDataV2(currentUpgradeCommand, 0x00, this)
                )
                // The send interval is 10 for one particular device typeKey and 30 otherwise; the
                // reply payload is only logged.
                call.sendInterval(if (deviceBean.typeKey== "SoofunEBike_Ble_V1") 10 else 30).enqueue(object : SessionCallback<Void?> {
                    override fun onSuccess(call: ISessionCall<Void?>, data: IResp<Void?>) {
                        val result = data.result
                        LogUtils.i(TAG, "-----------结果=$result")
                        // Only the reply to the final pack logs the total time since offset 0 was
                        // sent, in whole seconds.
                        if (otaRequestIsEnd) {
                            LogUtils.i(
                                TAG, "-----------耗时="
                                        + (System.currentTimeMillis() - otaStartTime) / 1000
                            )
                        }
                    }

                    override fun onFailure(call: ISessionCall<Void?>, e: Throwable) {
                    }
                })
            }
        }
    }

    /**
     * Builds one send frame: a four-byte offset prefix followed by up to packLength file bytes.
     * The length is clipped when the pack would reach or pass the end of the file. With packLength
     * 2048, a 5000-byte file and dataStart 4096, the sum is 6144, so packLength becomes 2048 -
     * 1144 = 904, exactly the bytes left, and otaRequestIsEnd is set. Returns null only when
     * otaRequest is null.
     */
    private fun getPackData( dataStart: Int): ByteArray? {
        otaRequest?.let {
            var packLength: Int = it.packLength.toInt()
            //分包判断
            if (dataStart + packLength >= fileDownloadUtils.allFileData().size) //结束最后几包
            {
                packLength -= (dataStart + it.packLength - fileDownloadUtils.allFileData().size)
                otaRequestIsEnd = true //传输最后一包了
            }
            LogUtils.i(
                TAG, "----xxx-------dataStart= " + dataStart + " , packLength = " + packLength
                        + "} , allFileData.size = "
                        + fileDownloadUtils.allFileData().size + ",otaRequestIsEnd=" + otaRequestIsEnd
            )
            val data = ByteArray(4 + it.packLength.toInt())
            // 写入数据起始
            val converter = BufferConverter2(4)
            // The offset goes through BufferConverter2 as a signed 32-bit value, the same
            // converter onSendData uses to read offsets back.
            converter.putS32(dataStart)
            val dataByteArray: ByteArray = converter.buffer()

            System.arraycopy(dataByteArray, 0, data, 0, 4)
            System.arraycopy(
                fileDownloadUtils.allFileData(),
                dataStart.toInt(),
                data,
                4,
                packLength.toInt()
            )
            return data
        }
        return null
    }

    /**对应包的校验和*/
    private fun getPackCheckSum(dataStart: Long): Long {
        //默认包大小
        var dataLength = 2048
        // The 2048-byte default is used only when otaRequest is null. Otherwise the buffer matches
        // the window's dataLength, and the copy length is clipped at the file end. With dataLength
        // 4096, a 5000-byte file and dataStart 4096, the copy shrinks by 8192 - 5000 = 3192 to 904
        // bytes, and the untouched zeros in the rest of the buffer add nothing to the sum.
        var validData = ByteArray(2048)
        otaRequest?.let {
            dataLength = it.dataLength
            validData = ByteArray(it.dataLength)
            //分包判断
            if (dataStart + it.dataLength >= fileDownloadUtils.allFileData().size)  //如果是最后几字节
            {
                dataLength -=
                    (dataStart.toInt() + it.dataLength) - fileDownloadUtils.allFileData().size
            }
        }
        LogUtils.i(
            TAG, "----xxx-------getPackCheckSum dataStart= " + dataStart + " , dataLength = " + dataLength
                    + "} , allFileData.size = "
                    + this + ".ossUtils.allFileData.size},otaRequestIsEnd=" + otaRequestIsEnd
        )
        //复制本包数据
        System.arraycopy(fileDownloadUtils.allFileData(), dataStart.toInt(), validData, 0, dataLength)
        //计算校验和
        var sum = 0
        // Bytes are summed as unsigned values, as in getCheckSum, but over one window only;
        // upgradeCheckV2 sends this total together with the window's start offset.
        for (i in validData) {
            sum += (i.toInt() and 0xff)
        }
        return sum.toLong()
    }

}
