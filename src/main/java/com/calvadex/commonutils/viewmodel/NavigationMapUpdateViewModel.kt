/*
 * Loads navigation map images and function menus through the repository and streams each image to
 * a meter over a BLE session, while also recording navigation messages to a local file that can be
 * replayed later. A fetched image is Base64-decoded, stored by image index, and announced to the
 * device with its size and checksum. The device then sends requests naming a byte window, which is
 * sent in chunks with a 4-byte offset header and closed by a checksum check. Recorded lines carry
 * their seconds offset from the first message, and a one-second timer replays them in order,
 * feeding images back into the same send path.
 */
package com.calvadex.commonutils.viewmodel

import android.os.Build
import android.util.Base64
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.calvadex.commonutils.data.NavigationMapUpdateRepository
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.FunctionMenuBean
import com.calvadex.commonutils.network.bean.NavigationMapImageBean
import com.calvadex.commonutils.network.bean.ReportingNavData
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.LogUtils
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.NotifyCallback
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.meter.bf.BfOtaRequest
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.utils.BufferBuilder2
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class NavigationMapUpdateViewModel(private val repository: NavigationMapUpdateRepository) :
    ViewModel() {
    /**
     * Assigned by getNavigationMapImg and readLocalNavigation; every BLE call in
     * startUpdateNavigation and the send loop uses it, so one of those must run first.
     */
    lateinit var meterSession: ISession
    /**
     * Must be set before any local-file method, since each one resolves filesDir through it.
     */
    lateinit var appContext: AppCompatActivity
    private val _getNaviImageResult = MutableLiveData<MyResult<String>>()
    val getNaviImageResult: MutableLiveData<MyResult<String>>
        get() = _getNaviImageResult
    private val _getFunctionMenuResult = MutableLiveData<MyResult<ArrayList<FunctionMenuBean>>>()
    val getFunctionMenuResult: MutableLiveData<MyResult<ArrayList<FunctionMenuBean>>>
        get() = _getFunctionMenuResult

    /**
     * Seconds since the first recorded message, written as the first field of each recorded line.
     */
    var naviMsgTime = 0L

    /**
     * Wall-clock time of the first recorded message; 0 means recording has not started, and the
     * next save recreates the file.
     */
    var naviLastMsgTime = 0L

    /**
     * Both results are published with LiveData.value, which must be set on the main thread. An
     * error is published as a null payload plus the error id.
     */
    fun getFunctionMenu(packageName: String, parentId: String) {
        repository.getFunctionMenu(packageName, parentId, object :
            OnResultListener<ArrayList<FunctionMenuBean>> {
            override fun onSuccess(result: ArrayList<FunctionMenuBean>) {
                _getFunctionMenuResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getFunctionMenuResult.value = MyResult(null, id)
            }
        })
    }

    private var fileDataList = ArrayList<ByteArray>()
    /**
     * Holds images by image index and is looked up with the device's dataIndex. A second image
     * with the same index replaces the first.
     */
    private var fileDataMap = HashMap<Int, ByteArray>()
    /**
     * Stores the session before fetching, because the success callback goes straight into
     * startUpdateNavigation, which calls through meterSession.
     */
    fun getNavigationMapImg(session: ISession, bean: NavigationMapImageBean) {
        this.meterSession = session
        repository.getNavigationMapImg(bean, object : OnResultListener<String> {
            override fun onSuccess(result: String) {
                // The repository returns the image as Base64 text; the decoded bytes are what get
                // sent and checksummed.
                val imgData = Base64.decode(result, Base64.DEFAULT)
                fileDataList.add(imgData)
                fileDataMap[bean.imageIndex] = imgData
                startUpdateNavigation(imgData, imgIndex = bean.imageIndex)
            }

            override fun onError(id: Int, e: Throwable?) {
                LogUtils.i(TAG, "获取导航地图失败 $e")
            }
        })
    }

    private var currentFileIndex = 0
    private lateinit var currentFileData: ByteArray

    /**
     * 上次发送指令的时间戳，如果在3秒之内则不发送
     */
    private var lastPackageStartTimeStamp = 0L

    // 如果为false则可以发送请求
    private var packageIsSending = false

    /**
     * The guard refuses a new start only while a send is flagged and under 3000 ms have passed
     * since the last start. For example, a call 1200 ms after the previous start is dropped, and
     * one after 3500 ms goes through.
     */
    private fun startUpdateNavigation(data: ByteArray, imgIndex: Int, fromLocal: Boolean = false) {
        val isTimeout = (System.currentTimeMillis() - lastPackageStartTimeStamp) > 3000
        if (packageIsSending && !isTimeout) {
            Log.i(TAGN, "-----------有正在发送的数据且未超时，不处理")
            return
        }
        // The image is logged to the local file before sending, so readLocalNavigation can replay
        // it later. Images replayed from that file (fromLocal) are not logged again.
        if (!fromLocal) saveNaviImg(data, imgIndex)
        currentFileData = data
        currentFileIndex = imgIndex
        // The flag and timestamp are set before any BLE call, so a second image arriving during
        // setup hits the guard above.
        packageIsSending = true
        lastPackageStartTimeStamp = System.currentTimeMillis()
        // 订阅地图升级请求
        meterSession.call(CommandManager.meterCommands.navigationMapUpdateRequest(0x10, 0, 9))
            .subscribe(object : NotifyCallback<BfOtaRequest> {
                override fun onSuccess(call: ISessionCall<BfOtaRequest>, data: IResp<BfOtaRequest>) {

                    data.result?.let {
                        // Only notifications with cmd 0 and command 0x22 start a transfer; each
                        // one names the file index and the byte window to send.
                        if (it.cmd == 0 && it.command == 0x22) {
                            Log.i(TAGN, "-----------订阅导航地图更新请求 = $it")

                            // 接收到升级数据
                            sendUpdateNavigationMapUpdateData(it)
                        }
                    }
                }
            })

        // 订阅地图升级结果
        meterSession.call(CommandManager.meterCommands.navigationMapUpdateResult(0x10, 1, 1))
            .subscribe(object : NotifyCallback<MeterReadResult> {
                override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                    data.result?.let {
                        if (it.cmd == 1 && it.command == 0x22) {
                            // The first result byte is read as unsigned, so 0xFF logs as 255
                            // rather than -1.
                            val result = it.data[0].toInt() and 0xff
                            Log.i(TAGN, "-----------订阅导航地图更新结果 = $result")
                        }
                    }

                }
            })

        // 通知升级地图
        val sendBuffer = BufferBuilder2()
        // Payload is 11 bytes: 1-byte meter type, 4-byte file size, 4-byte whole-file checksum,
        // then 2-byte image index.
        sendBuffer.putU8(1) //遥控表类型
        sendBuffer.putU32(currentFileData.size) // 地图文件大小
        sendBuffer.putU32(getMapFileCheckSum()) //校验和
        sendBuffer.putU16(currentFileIndex)

        meterSession.call(
            CommandManager.meterCommands.eventNotification(
                0x10,
                3,
                sendBuffer.buffer()
            )
        ).enqueue(object : SessionCallback<MeterWriteResult> {
            override fun onSuccess(call: ISessionCall<MeterWriteResult>, data: IResp<MeterWriteResult>) {
                Log.i("通知地图更新", "-----------已发送 ===")
                data.result?.let { sendData ->
                    Log.i("通知地图更新", "-----------发送通知 = $sendData")
                }
            }

            override fun onFailure(call: ISessionCall<MeterWriteResult>, e: Throwable) {
            }
        })
    }

    private var naviUpdateLastPackageTime: Long = 0

    private var naviUpdateStartTime = 0L

    private var naviUpdateRequestIsEnd = false

    var TAGN = "NavigationMapUpdateViewModel"

    /**
     * 发送导航地图升级数据
     */
    private fun sendUpdateNavigationMapUpdateData(request: BfOtaRequest) {
        // Pack 0 marks a new window, so the end flag left by the previous window is cleared here.
        if (request.currentPack == 0) {
            // 第一包,记录开始时间，同时重置升级结束标记
            naviUpdateStartTime = System.currentTimeMillis()
            naviUpdateRequestIsEnd = false
        }
        naviUpdateLastPackageTime = System.currentTimeMillis()

        // If the device asks for an index that was never fetched or replayed, or the pack cannot
        // be built, nothing is sent and the loop stops.
        val fileData = fileDataMap[request.dataIndex] ?: return
        val data = getNaviUpdatePackData(request, fileData) ?: return

        Log.i(
            TAGN,
            "-----------发送升级地图数据 包据引=${request.currentPack} " +
                    ",数据索引=${request.dataIndex},包大小= ${request.packLength},,总大小= ${request.dataLength}" +
                    ",实际大小=${fileData.size}"
        )

        // Delay used both as the send interval and as the pause before the checksum check.
        val packTime = 10L

        meterSession.call(
            CommandManager.meterCommands.navigationMapUpdate(
                0x10,
                3,
                data
            )
        ).sendInterval(packTime)
            .enqueue(object : SessionCallback<BfOtaRequest> {
                // Each successful send either sends the next pack or ends the window with a check.
                // For example, with dataStart 0, dataLength 2048 and packLength 512, packs go at
                // 0, 512, 1024 and 1536; then 1536+512 is not below 2048, so the check is sent.
                override fun onSuccess(call: ISessionCall<BfOtaRequest>, data: IResp<BfOtaRequest>) {
                    // 发送下一包
                    if (request.currentPack + request.packLength < request.dataStart + request.dataLength
                        && !naviUpdateRequestIsEnd
                    ) {
                        // The request object is advanced in place and reused for the recursive
                        // call, so currentPack always holds the offset of the pack being sent.
                        request.currentPack += request.packLength
                        sendUpdateNavigationMapUpdateData(request)
                    } else {
                        Log.i(TAGN, "-----地图数据------单次校验=")
                        // Blocks the callback thread for the pause before the checksum call is
                        // queued.
                        Thread.sleep(packTime)

                        // 发送校验
                        meterSession.call(
                            CommandManager.meterCommands.navigationMapUpdateCheck(
                                0x10,
                                2,
                                request.dataStart,
                                getPackCheckSum(request, fileData)
                            )
                        ).retry(10).timeout(100L).enqueue(object : SessionCallback<MeterWriteResult> {
                            override fun onSuccess(call: ISessionCall<MeterWriteResult>, data: IResp<MeterWriteResult>) {
                                val result = data.result
                                Log.i(TAGN, "-----地图数据------单次校验成功= $result")
                            }

                            override fun onFailure(call: ISessionCall<MeterWriteResult>, e: Throwable) {
                            }
                        })
                    }
                }

                override fun onFailure(call: ISessionCall<BfOtaRequest>, e: Throwable) {
                }
            })
    }

    /**
     * Adds every byte as unsigned into an Int and then widens it. For example, bytes 0xFF and 0x01
     * give 256.
     */
    private fun getMapFileCheckSum(): Long {
        return currentFileData.fold(0) { initialSum, element -> initialSum + (element.toInt() and 0xff) }.toLong()
    }

    /**
     * 获取导航地图升级数据包
     */
    private fun getNaviUpdatePackData(request: BfOtaRequest?, allFileData: ByteArray): ByteArray? {
        request ?: return null
        // An offset equal to the file size passes here but is rejected below, once the length
        // shrinks to 0.
        if (request.currentPack < 0 || request.currentPack > allFileData.size) {
            LogUtils.d(
                TAG,
                "数据索引异常，返回空数据，不发送，request=$request ,currentPack = ${request.currentPack} ,indexFileData=${allFileData.size}"
            )
            return null
        }
        var packLength = request.packLength
        // With a 1800-byte file, offset 1536 and packLength 512, 2048 is at least 1800, so the
        // pack shrinks to 264 and the end flag stops the send loop. Exactly reaching the end also
        // sets the flag.
        if (request.currentPack.toLong() + request.packLength >= allFileData.size) {
            // 到达文件结尾，减少包大小
            packLength = allFileData.size - request.currentPack

            naviUpdateRequestIsEnd = true
        }
        // 减少之后可能是0，特殊处理如果小于等于0，返回null
        if (packLength <= 0) {
            LogUtils.d(
                TAG,
                "数据索引异常，返回空数据，不发送，request=$request ,dataIndex = ${request.dataIndex} ,indexFileData=${allFileData.size}"
            )
            return null
        }
        Log.i(
            "123456",
            "----getNaviUpdatePackData-------dataStart= ${request.currentPack} " +
                    ",dataIndex = ${request.dataIndex}, data = ${request.dataLength}} , allFileData.size = ${allFileData.size}}"
        )
        // For the 264-byte example the array is 268 bytes: the offset 1536 written by putS32 in
        // the first 4 bytes, then file bytes 1536 to 1799.
        val data = ByteArray(packLength + 4)
        // 前4字节是 即将发送的数据包在整个大文件中的起始下标，其余是数据
        val converter = BufferConverter2(4)
        converter.putS32(request.currentPack)
        System.arraycopy(converter.buffer(), 0, data, 0, 4)
        System.arraycopy(allFileData, request.currentPack, data, 4, packLength)
        return data
    }

    /**
     * 获取整个包的校验和
     * @param request 请求包含了本身的数据在整个大文件中的起始下标
     * @param fileData 整个文件的数据
     */
    private fun getPackCheckSum(request: BfOtaRequest?, fileData: ByteArray): Long {
        // With a null request this zero-filled buffer is summed, so the checksum is 0.
        var data = ByteArray(2048)
        if (request != null) {
            val dataStart = request.dataStart.toLong()
            // Invalid ranges return 0 without copying, so an out-of-range request never reaches
            // arraycopy.
            if (dataStart < 0 || dataStart > fileData.size || request.dataLength < 0) {
                LogUtils.d(
                    TAG,
                    "数据索引异常，不计算校验和，dataStart = ${request.dataStart} ,dataLength = ${request.dataLength} ,indexFileData=${fileData.size}"
                )
                return 0L
            }
            var dataLength = request.dataLength
            // The window is clipped to the file. For example, dataStart 0 with dataLength 2048 on
            // an 1800-byte file sums bytes 0 to 1799.
            if (dataStart + dataLength >= fileData.size) {
                dataLength = (fileData.size - dataStart).toInt()
            }
            data = ByteArray(dataLength)
            System.arraycopy(fileData, dataStart.toInt(), data, 0, dataLength)

            Log.i(
                "123456",
                "----xxx-------getPackCheckSum dataStart= ${request.dataStart} , dataLength = $dataLength} , allFileData.size = $fileData.size}"
            )
        }
        // Uses the same unsigned byte sum as getMapFileCheckSum, here over one window only.
        return data.fold(0) { initialSum, element -> initialSum + (element.toInt() and 0xff) }.toLong()
    }

    /**
     * Deletes any earlier recording before creating an empty file, so each recording session
     * starts fresh.
     */
    fun createNavigationLocalFile() {
        val mPath = appContext.filesDir.path.toString()
        val resultFile = File(mPath, "local_map_data.map")
        resultFile.delete()
        resultFile.createNewFile()
        LogUtils.d(
            TAG,
            "离线导航，创建文件"
        )
    }

    fun saveNavigationToLocal(type: Int, content: String) {
        // The first message creates the file and sets the base time; it is written with the
        // current naviMsgTime, which is 0 before any later message.
        if (naviLastMsgTime == 0L) {
            createNavigationLocalFile()
            naviLastMsgTime = System.currentTimeMillis()
        } else {
            // Integer division truncates, so a message 5.7 s after the first is recorded with
            // offset 5.
            naviMsgTime = (System.currentTimeMillis() - naviLastMsgTime) / 1000
        }
        val mPath = appContext.filesDir.path.toString()
        val resultFile = File(mPath, "local_map_data.map")

        if (resultFile.exists()) {
            val msg = "$naviMsgTime,$type,$content"
            LogUtils.d(
                TAG,
                "离线导航，保存导航消息，$msg，文件大小：${resultFile.length()}"
            )
            // Lines are appended only on API 26 and later; on older versions the message is logged
            // but not written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.write(resultFile.toPath(), "$msg \r\n".toByteArray(), StandardOpenOption.APPEND)
            }
        }
    }

    /**
     * Produces a line of the form offset,1,status,hex bytes.
     */
    fun saveNaviTxt(navData: ReportingNavData) {
        saveNavigationToLocal(1, "${navData.status},${HexString.valueOf(navData.data)}")
    }

    /**
     * Produces a line of the form offset,2,index,hex bytes; replay reads the index from field 2
     * and the bytes from field 3.
     */
    fun saveNaviImg(navData: ByteArray, index: Int) {
        saveNavigationToLocal(2, "$index,${HexString.valueOf(navData)}")
    }

    /**
     * Replays the recorded file against the given session; every line is read into memory before
     * the timer starts.
     */
    fun readLocalNavigation(session: ISession) {
        this.meterSession = session

        val mPath = appContext.filesDir.path.toString()
        val resultFile = File(mPath, "local_map_data.map")

        if (resultFile.exists()) {
            val msgList = resultFile.readLines()
            LogUtils.d(
                TAG,
                "离线导航，获取离线消息数量，${msgList.size}"
            )
            var readCount = 0
            var readTime = 0L
            // Runs on the Timer's own thread, first at once and then every 1000 ms, sending at
            // most one recorded line per tick.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    // 所有离线消息已下发，停止定时器
                    if (readCount >= msgList.size) {
                        cancel()
                        return
                    }
                    // readTime counts ticks and stands in for elapsed seconds, so it is compared
                    // directly with the recorded offsets.
                    readTime += 1
                    val msg = msgList[readCount]
                    LogUtils.d(
                        TAG,
                        "离线导航，获取导航消息，$msg"
                    )
                    val msgList = msg.split(",")
                    val msgTime = msgList[0].toLong()
                    if (msgList.size < 3) {
                        LogUtils.d(
                            TAG,
                            "离线导航，消息格式不合法！"
                        )
                        return
                    }
                    // A line is sent once the tick count reaches its offset. For example, offsets
                    // 0, 0 and 3 are sent on ticks 1, 2 and 3.
                    if (readTime >= msgTime) {
                        LogUtils.d(
                            TAG,
                            "离线导航，下发导航消息，$msg"
                        )
                        val msgType = msgList[1].toInt()
                        // Type 1 lines are posted on the bus as event 45, rebuilding
                        // ReportingNavData from the status in field 2 and the bytes in field 3.
                        if (msgType == 1) {
                            BusUtils.post(
                                CommonEvent(
                                    45,
                                    ReportingNavData(
                                        HexString.toBytes(msgList[3], " "),
                                        msgList[2].toInt(),
                                        null,
                                        true
                                    )
                                )
                            )
                        } else if (msgType == 2) {
                            // Replayed images go into the same index map as fetched ones, so
                            // device requests for that index find them.
                            val msgFileData = HexString.toBytes(msgList[3], " ")
                            val msgIndex = msgList[2].toInt()
                            fileDataList.add(msgFileData)
                            fileDataMap[msgIndex] = msgFileData
                            startUpdateNavigation(msgFileData, msgIndex, true)
                        }
                        // readCount advances only after a line is sent, so a line whose time has
                        // not come is checked again on the next tick.
                        readCount++
                    } else {
                        LogUtils.d(
                            TAG,
                            "离线导航，还未到时间，当前时间：$readTime，消息内容：$msg"
                        )
                    }
                }
            }, 0, 1000)
        }
    }

    companion object {
        private const val TAG = "NavicationMapUpdateViewModel"
    }
}
