/*
 * Decodes a fixed-layout binary status record into public fields and renders them as text. A
 * caller hands raw bytes to setBuffer, which walks them once, in order, through a BufferConverter2
 * cursor. Each field is filled from a consecutive unsigned, signed, hex, ASCII or raw read, and
 * reserved gaps are stepped over. toString and toStringCn only read what setBuffer last stored, so
 * they show the defaults until a long-enough buffer has been decoded.
 */
package com.soltavex.support.ble.protocol.meter.bf

import com.soltavex.support.ble.core.BufferDeserializable
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

/**
 * All fields are mutable and start at zero or empty, and keep those values until setBuffer accepts
 * a buffer.
 */
class BfIotFunctionInfo : BufferDeserializable {
    var sign: Int = 0
    var power: Int = 0
    /**
     * Hex text of the six raw bytes at positions 4–9, not a numeric value.
     */
    var speedSenser: String = ""
    var lockStatus: Int = 0
    var backupPower: Int = 0
    var backupCharge: Int = 0
    var vibrationLevel: Int = 0
    var voiceStatus: Int = 0
    var playVoice: Int = 0
    var voiceLevel: Int = 0
    var moveAlarm: Int = 0
    var fallAlarm: Int = 0
    var removeAlarm: Int = 0
    var lowPowerAlarm: Int = 0
    var timestamp: Long = 0L
    var timezone: Int = 0
    var gpsInterval: Int = 0
    var gpsType: Int = 0
    var wifiLocation: Int = 0
    var transportModel: Int = 0
    var v36_charge: Int = 0
    var ble_log: Int = 0
    var ride_route: Int = 0
    var sleep_time: Int = 0
    var theft_mode: Int = 0
    var autoTheftMode: Int = 0
    var isMeter: Int = 0
    var reportingInterval: Int = 0
    var locationTimestamp: Long = 0
    var locationStatus: Int = 0
    /**
     * Eight ASCII bytes at positions 94–101, kept as text and never parsed into a number;
     * longitude takes bytes 103–110 the same way.
     */
    var latitude: String = ""
    var latitudeHemisphere: Int = 0
    var longitude: String = ""
    var longitudeHemisphere: Int = 0
    var gpsNum: Int = 0
    var accuracy: Int = 0
    var altitude: Int = 0
    var alarmBell: Int = 0
    var rideStatus: Int = 0
    var bleProtocolVersion: Int = 0
    var networkProtocolVersion: Int = 0
    var antiTheftAutoShutdownTime: Long = 0
    /**
     * Sixteen raw bytes at positions 133–148, only ever shown as hex.
     */
    var meterPwd: ByteArray = byteArrayOf()
    /**
     * Holds the whole buffer most recently accepted by setBuffer.
     */
    var data: ByteArray = byteArrayOf()

    override fun setBuffer(buffer: ByteArray) {
        // Shorter buffers are ignored outright: every field, data included, keeps its prior value,
        // and the caller gets no signal of the rejection.
        if (buffer.size < 153) {
            return
        }
        data = buffer
        // Reads are sequential, so each field's position is the sum of the widths before it; for
        // example, lockStatus sits at byte 10 after 2+2+6 bytes.
        val converter = BufferConverter2(buffer)
        sign = converter.getU16()
        power = converter.getU16()
        speedSenser = HexString.valueOf(converter.getBytes(6))
        lockStatus = converter.getU8()
        // Steps over bytes 11–43, so backupPower starts at byte 44.
        converter.offset(33)
        backupPower = converter.getU16()
        backupCharge = converter.getU8()
        vibrationLevel = converter.getU8()
        voiceStatus = converter.getU8()
        playVoice = converter.getU8()
        // Skips bytes 50–52, putting voiceLevel at 53 and the four alarm flags at 54–57.
        converter.offset(3)
        voiceLevel = converter.getU8()
        moveAlarm = converter.getU8()
        fallAlarm = converter.getU8()
        removeAlarm = converter.getU8()
        lowPowerAlarm = converter.getU8()
        // timestamp occupies bytes 58–61, and the signed timezone occupies 62–65.
        timestamp = converter.getU32()
        timezone = converter.getS32()
        // Skips bytes 66–75; gpsInterval then reads bytes 76–77.
        converter.offset(10)
        gpsInterval = converter.getU16()
        gpsType = converter.getU8()
        wifiLocation = converter.getU8()
        transportModel = converter.getU8()
        v36_charge = converter.getU8()
        ble_log = converter.getU8()
        ride_route = converter.getU8()
        sleep_time = converter.getU8()
        theft_mode = converter.getU8()
        autoTheftMode = converter.getU8()
        isMeter = converter.getU8()
        reportingInterval = converter.getU8()
        // Four bytes at 89–92, right after reportingInterval at byte 88.
        locationTimestamp = converter.getU32()
        locationStatus = converter.getU8()

        latitude = converter.getAsciiString(8)

        latitudeHemisphere = converter.getU8()

        longitude = converter.getAsciiString(8)

        longitudeHemisphere = converter.getU8()

        gpsNum = converter.getU8()
        accuracy = converter.getU8()
        altitude = converter.getU16()
        // The five-byte gap (116–120) and the two reserved bytes (121–122) together put alarmBell
        // at byte 123.
        converter.offset(5)
        converter.offset(2)//两字节保留
        alarmBell = converter.getU8()
        rideStatus = converter.getU8()
        bleProtocolVersion = converter.getU16()
        networkProtocolVersion = converter.getU16()
        antiTheftAutoShutdownTime = converter.getU32()
        // The last read ends at byte 148, so 149 bytes are consumed and the final bytes of a
        // 153-byte buffer are not read.
        meterPwd = converter.getBytes(16)
    }

    /**
     * Lists the fields in read order, mixing "=" and ":" separators; meterPwd is shown as hex.
     */
    override fun toString(): String {
        return "BfIotFunctionInfo(sign=$sign, power=$power, speedSenser=$speedSenser, lockStatus=$lockStatus, backupPower=$backupPower,backupCharge=$backupCharge,vibrationLevel=$vibrationLevel,voiceStatus=$voiceStatus,voiceStatus=$voiceStatus,voiceLevel=$voiceLevel,moveAlarm=$moveAlarm,fallAlarm=$fallAlarm,removeAlarm=$removeAlarm,lowPowerAlarm=$lowPowerAlarm,timestamp=$timestamp,timezone:$timezone,gpsInterval:$gpsInterval,gpsType:$gpsType,wifiLocation:$wifiLocation,transportModel:$transportModel,v36_charge:$v36_charge,ble_log:$ble_log,ride_route:$ride_route,sleep_time:$sleep_time,theft_mode:$theft_mode,autoTheftMode:$autoTheftMode,isMeter:$isMeter,reportingInterval:$reportingInterval,locationTimestamp:$locationTimestamp,locationStatus:$locationStatus,latitude:$latitude,latitudeHemisphere$latitudeHemisphere,longitude$longitude,longitudeHemisphere:$longitudeHemisphere,gpsNum:$gpsNum,accuracy:$accuracy,altitude:$altitude,alarmBell:$alarmBell,rideStatus:$rideStatus,bleProtocolVersion:$bleProtocolVersion,networkProtocolVersion:$networkProtocolVersion，antiTheftAutoShutdownTime:$antiTheftAutoShutdownTime, meterPwd: ${HexString.valueOf(meterPwd)})"
    }

    /**
     * Builds a Chinese-labelled summary. A flag equal to 1 reads as on and any other value as off.
     * lockStatus 1 shows unlocked, and gpsType 1 or 2 shows single or continuous positioning.
     * sleep_time 0 shows off, otherwise it is shown in minutes, and power gets a percent sign.
     */
    fun toStringCn(): String {
        return "IOT-功能表信息(信号值=$sign, 电量=$power%, 加速度传感器=$speedSenser" +
                ", 状态=${if (lockStatus==1){"解锁"}else{"上锁"}}, 备用电池低电量阈值=$backupPower"+
                ",主动开启系统给备用电池充电功能=${if (backupCharge==1){"开启"}else{"关闭"}}" +
                ",震动等级=${vibrationLevel}档,语音提示总开关=${if (voiceStatus==1){"开启"}else{"关闭"}},播放语音="+
                "${playVoice},语音功能音量大小=${voiceLevel}档," +
                "移动报警=$moveAlarm,倒地报警=$fallAlarm,非法拆除报警=$removeAlarm,IOT低电量报警=$lowPowerAlarm,系统时间=${timestamp}"+
                ",时区时差:$timezone,定位追踪间隔:${gpsInterval},定位功能:${if(gpsType==1){"单次定位"}else if(gpsType==2){"持续定位"}else {"关闭"}},WIFI辅助定位功能:${if(wifiLocation==1){"开启"}else{"关闭"}},运输模式:${if(transportModel==1){"开启"}else{"关闭"}},车辆36V电源开启状态:${if(v36_charge==1){"开启"}else{"关闭"}} ,蓝牙打印log:${if(ble_log==1){"开启"}else{"关闭"}},骑行轨迹:${if(ride_route==1){"开启"}else{"关闭"}})" +
                ",关锁休眠:${if(sleep_time==0){"关闭"}else{"${sleep_time}分钟"}},防盗模式:${if(theft_mode==1){"开启"}else{"关闭"}},自动防盗模式:${if(autoTheftMode==1){"开启"}else{"关闭"}}"+
                ",是否带仪表:${if(isMeter==1){"有仪表"}else{"无仪表"}},网络上报间隔:${reportingInterval},定位时间戳:${locationTimestamp},定位状态:${locationStatus},纬度:${latitude},纬度半球:${latitudeHemisphere},经度:${longitude},经度半球:${longitudeHemisphere},卫星个数:${gpsNum},定位精度:${accuracy},海拔高度:${altitude}"+
                ",警铃开关:${alarmBell},骑行状态:${rideStatus},设备支持的蓝牙协议版本:${bleProtocolVersion},设备支持的网络协议版本:${networkProtocolVersion},防盗模式自动关机时间 单位秒:${antiTheftAutoShutdownTime},修改仪表的密码：默认1234 ；每位值为1-4: ${HexString.valueOf(meterPwd)})"

    }


}
