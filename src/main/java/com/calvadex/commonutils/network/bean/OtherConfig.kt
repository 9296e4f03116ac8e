package com.calvadex.commonutils.network.bean

/**
 * All fields default to an empty string, so a missing value arrives as "" rather than null.
 */
class OtherConfig {
    var lockColor: String = ""//""cable - gray "-- 灰"", "cable - black "-- 黑"	(必填)车身摄像头
    var lockType: String =
        ""//"hard": 标配 无蓝牙解锁；"Bluetooth": 标配带蓝牙解锁；"cable": 选配带蓝牙解锁；" uhf_hard ": rfid非接触   (必填)
    var bleUnlockTime: String = ""//蓝牙锁操作 蓝牙连接超时，超过则退出操作界面  (必填)
    var trackTime: String = "" //行程记录时长，寻车使用（小时）(必填))
    var rfidList: String =
        ""//可多选 cable：车身摄像头    handShake：蓝牙握手   ecableRFID：蓝牙RFID  uhf_hard ：rfid非接触 classic：经典车锁 (必填)
}
