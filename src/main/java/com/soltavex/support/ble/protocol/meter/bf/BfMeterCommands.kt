/*
 * Sends read and write commands to a meter over a MeterSession and reports each outcome through a
 * MutableLiveData of MetterResult supplied by the caller. Each command method builds a request
 * with CommandManager.meterCommands, passes it to session.call and enqueues it. On success a write
 * posts its result code, and a read wraps the returned bytes in a Bf...Info object by assigning
 * its buffer. On failure the exception message is posted as the error. Reads get
 * retry(CmdReTryCount) and timeout(500), while writes are enqueued without either; getBatteryInfo
 * chains two reads through a private LiveData observed on an activity and joins them into one
 * 244-byte block.
 */
package com.soltavex.support.ble.protocol.meter.bf

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.protocol.meter.model.MeterWriteResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.sub.MeterSession
import com.soltavex.support.ble.utils.BufferBuilder2
import com.soltavex.support.ble.utils.HexString

/**
 * Nothing is returned to the caller; every outcome reaches the caller only through the LiveData it
 * passes in, so the caller must observe that LiveData to see replies.
 */
class BfMeterCommands(msession: MeterSession) {
    val TAG: String = "BfMetterCommands"
    /**
     * Every command in this class goes through this session, which is set once in init from the
     * constructor argument.
     */
    var session: MeterSession
    init {
        session = msession;
    }
    /**
     * Device-type codes passed as the first argument of meterRead or meterWrite to pick the target
     * of each command; DeviceType_IOT is used by lock, unlock, syncTime and the function-info read
     * alike.
     */
    val DeviceType_IOT = 0x10;
    val DeviceType_IOT_CONFIG = 0xA1;
    val DeviceType_IOT_CAN = 0xA2;
    val DeviceType_IOT_BF_CONTROLLER = 0xA3;
    val DeviceType_IOT_BF_BATTERY = 0xA4;
    val DeviceType_IOT_BF_Meter= 0xA5;
    val DeviceType_IOT_BF_Sensor= 0xA7;
    val DeviceType_IOT_BF_Besst= 0xA8;
    val DeviceType_IOT_BF_Personalized= 0xA9;

    /**
     * Read each time a read request is built, so a new value affects only reads issued after the
     * change; write commands never use it.
     */
    var CmdReTryCount=4;
    /**
     * 设置重试次数
     */
    fun setCommandReTryCount(count:Int){
        CmdReTryCount=count;
    }
    /**
     * 解锁
     */
    fun unlock(callback: MutableLiveData<MetterResult<Int>>) {
        // Writes the single signed byte 1 to index 0x0E of the IOT device; lock writes 0 to the
        // same index, so the two commands differ only in that byte.
        session.call(
            CommandManager.meterCommands.meterWrite(
                DeviceType_IOT,
                0x0E,
                BufferBuilder2()
                    .putS8(1)
                    .buffer(),
            )
        ).enqueue(object : SessionCallback<MeterWriteResult> {
            override fun onSuccess(call: ISessionCall<MeterWriteResult>, data: IResp<MeterWriteResult>) {
                // When the response has no result object nothing is posted, so the observer sees
                // no change at all rather than an error.
                data.result?.let {
                    callback.value =  MetterResult(it.result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterWriteResult>, e: Throwable) {
                // A Throwable whose message is null posts nothing; otherwise the message becomes
                // the error and the success value stays null.
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 锁车
     */
    fun lock(callback: MutableLiveData<MetterResult<Int>>) {
        // Same request as unlock with the byte 0, and the same handling of results and failures.
        session.call(
            CommandManager.meterCommands.meterWrite(
                DeviceType_IOT,
                0x0E,
                BufferBuilder2()
                    .putS8(0)
                    .buffer(),
            )
        ).enqueue(object : SessionCallback<MeterWriteResult> {
            override fun onSuccess(call: ISessionCall<MeterWriteResult>, data: IResp<MeterWriteResult>) {
                data.result?.let {
                    callback.value =  MetterResult(it.result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterWriteResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取IOT配置信息
     */
    fun getIotConfigInfo(callback: MutableLiveData<MetterResult<BfIotConfigInfo>>) {
        // The length argument here is 237, written as 238-1, read from offset 0 of the config
        // device.
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT_CONFIG,
                0x00,
                238-1,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    val result = BfIotConfigInfo()
                    // The raw reply bytes become the info object's buffer with no length check
                    // here, so a reply shorter than requested reaches BfIotConfigInfo as it is.
                    result.buffer = it.data
                    callback.value =  MetterResult(result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取IOT功能信息
     */
    fun getIotFunctionInfo(callback: MutableLiveData<MetterResult<BfIotFunctionInfo>>) {
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT,
                0x04,
                154-1,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    val result = BfIotFunctionInfo()
                    result.buffer = it.data
                    // Logs the same bytes twice, once through toStringCn and once as hex, before
                    // they are posted.
                    Log.d("getIotFunctionInfo,","获取IOT功能表信息:"+result.toStringCn());
                    Log.d("getIotFunctionInfo,","获取IOT功能表信息,HEX:"+HexString.valueOf(it.data));
                    callback.value =  MetterResult(result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取IOT CAN信息
     */
    fun getIotCanInfo(callback: MutableLiveData<MetterResult<BfIotCanInfo>>) {
        // Reads 97 bytes (98-1) from offset 0 of the CAN device; retry, timeout and result
        // handling match the other reads.
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT_CAN,
                0x00,
                98-1,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    val result = BfIotCanInfo()
                    result.buffer = it.data
                    callback.value =  MetterResult(result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取控制器信息
     */
    fun getControllerInfo(callback: MutableLiveData<MetterResult<BfControllerInfo>>) {
        // Uses the same 237-byte length as the config read, but addresses the controller device
        // type.
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT_BF_CONTROLLER,
                0x00,
                238-1,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    val result = BfControllerInfo()
                    result.buffer = it.data
                    callback.value =  MetterResult(result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 控制器 - 档位切换
     */
    fun changeGear(gear:Int,callback: MutableLiveData<MetterResult<Int>>) {
        // The Int gear is written with putU16 at index 0xC0 of the controller, so it is sent as an
        // unsigned 16-bit value.
        session.call(
            CommandManager.meterCommands.meterWrite(
                DeviceType_IOT_BF_CONTROLLER,
                0xC0,
                BufferBuilder2()
                    .putU16(gear) 
                    .buffer(),
            )
        ).enqueue(object : SessionCallback<MeterWriteResult> {
            override fun onSuccess(call: ISessionCall<MeterWriteResult>, data: IResp<MeterWriteResult>) {
                data.result?.let {
                    callback.value =  MetterResult(it.result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterWriteResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取仪表信息
     */
    fun getMeterInfo(callback: MutableLiveData<MetterResult<BfMeterInfo>>) {
        // Reads 198 bytes (199-1) from offset 0 of the meter device and wraps them in BfMeterInfo.
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT_BF_Meter,
                0x00,
                199-1,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    val result = BfMeterInfo()
                    result.buffer = it.data
                    callback.value =  MetterResult(result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取传感器信息
     */
    fun getSensorInfo(callback: MutableLiveData<MetterResult<BfSensorInfo>>) {
        // Reads 164 bytes (165-1) from offset 0 of the sensor device and wraps them in
        // BfSensorInfo.
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT_BF_Sensor,
                0x00,
                165-1,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    val result = BfSensorInfo()
                    result.buffer = it.data
                    callback.value =  MetterResult(result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取IOT Besst信息
     */
    fun getIotBesstInfo(callback: MutableLiveData<MetterResult<BfIotBesstInfo>>) {
        // Reads 224 bytes (225-1) from offset 0 of the Besst device and wraps them in
        // BfIotBesstInfo.
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT_BF_Besst,
                0x00,
                225-1,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    val result = BfIotBesstInfo()
                    result.buffer = it.data
                    callback.value =  MetterResult(result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取所有个性化值项
     */
    fun getPersonalizedInfo(callback: MutableLiveData<MetterResult<BfPersonalizedInfo>>) {
        // Reads 115 bytes (116-1) from offset 0 of the personalized device and wraps them in
        // BfPersonalizedInfo.
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT_BF_Personalized,
                0x00,
                116-1,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    val result = BfPersonalizedInfo()
                    result.buffer = it.data
                    callback.value =  MetterResult(result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 获取所有电池信息(244字节，分两包读取后拼接)
     */
    fun getBatteryInfo(context:AppCompatActivity,callback: MutableLiveData<MetterResult<BfBatteryInfo>>) {
        // Private channel for one packet at a time; getBatteryInfoPack posts each packet here, and
        // the observer below decides whether to ask for the next one.
        val c:MutableLiveData<MetterResult<ByteArray>> = MutableLiveData();
        var packageStart=0;
        var packageLength=200;
        var packNumber=0;
        // Filled by two copies, 200 bytes at offset 0 and 44 bytes at offset 200, then handed
        // whole to BfBatteryInfo.
        var buffer=  ByteArray(244);


        // Bound to the activity's lifecycle, so packets arrive only while it is active. These
        // captured counters always describe the next request, not the packet that just arrived,
        // because they are advanced right after each request is sent.
        c.observe(context, Observer {

            it.success?.let {
                // The offset works because the lengths alternate. On the first packet packNumber
                // is 1 and packageLength is already 44, giving offset 0. On the second, packNumber
                // is 2 and packageLength is back at 200, giving offset 200.
                it.copyInto(buffer, (packNumber - 1) * packageLength);
                // After the first packet packageStart is 200, so the second read (200, 44) is
                // sent. After the second packet it is 244, which ends the loop and posts the
                // result.
                if (packageStart<244){
                    Log.d("getBatteryInfo,","获取下一包数据,packageStart:"+packageStart+",packageLength:"+packageLength);
                    getBatteryInfoPack(packageStart,packageLength,c);
                    packageStart+=packageLength;
                    // Swaps between 200 and 44, because each packet's length plus the next one's
                    // equals 244.
                    packageLength=244-packageLength;
                    packNumber++;
                }else{
                    Log.d("getBatteryInfo,","获取完整数据,size:"+buffer.size);
                    val result = BfBatteryInfo()
                    result.buffer = buffer
                    callback.value =  MetterResult(result);
                }

            }
            // An error from either packet is forwarded at once and stops the chain, since no
            // further read is issued.
            it.error?.let {
                callback.value = MetterResult(null,it)
            }

        })
        // The first read is sent before any packet arrives, with start 0 and length 200.
        Log.d("getBatteryInfo,","获取第一包数据,packageStart:"+packageStart+",packageLength:"+packageLength);
        getBatteryInfoPack(packageStart,packageLength,c);
        // Advanced after the request is enqueued; the reply comes back later through the callback,
        // and by then the observer expects start 200, length 44 and packNumber 1.
        packageStart+=packageLength;
        packageLength=244-packageLength;
        packNumber++;

    }
    /**
     * 读取一包电池数据
     */
    fun getBatteryInfoPack(packageStart: Int,packageLength: Int,callback: MutableLiveData<MetterResult<ByteArray>>) {
        // Reads one slice of the battery device at the given offset and length. Unlike the other
        // reads, the length is passed through unchanged, and the raw bytes are posted with no
        // wrapper object.
        session.call(
            CommandManager.meterCommands.meterRead(
                DeviceType_IOT_BF_BATTERY,
                packageStart,
                packageLength,
            )
        ).retry(CmdReTryCount).timeout(500).enqueue(object : SessionCallback<MeterReadResult> {
            override fun onSuccess(call: ISessionCall<MeterReadResult>, data: IResp<MeterReadResult>) {
                data.result?.let {
                    callback.value =  MetterResult(it.data);
                }

            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }
    /**
     * 同步时间
     */
    fun syncTime(callback: MutableLiveData<MetterResult<Int>>) {
        session.call(
            CommandManager.meterCommands.meterWrite(
                DeviceType_IOT,
                0x3E,
                BufferBuilder2()
                    .putU32(System.currentTimeMillis()/1000) //time
                    .buffer(),
            )
        ).enqueue(object : SessionCallback<MeterWriteResult> {
            override fun onSuccess(call: ISessionCall<MeterWriteResult>, data: IResp<MeterWriteResult>) {
                data.result?.let {
                    // Posts the device's write result code, just as the lock and gear commands do.
                    callback.value =  MetterResult(it.result);
                }

            }

            override fun onFailure(call: ISessionCall<MeterWriteResult>, e: Throwable) {
                e.message?.let { callback.value = MetterResult(null,it) }
            }

        })
    }


}
