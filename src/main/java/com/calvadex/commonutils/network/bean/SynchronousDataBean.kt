package com.calvadex.commonutils.network.bean

/**
 * Not Serializable, unlike the other beans. Every code is stored as text, so an unset setting
 * reads as "" rather than 0.
 */
class SynchronousDataBean {
    var id="" //设备ID
    var lockId=""
    var imei=""
    var antiTheft="" //防盗1开0关
    var batVoltage="" //电池电压
    var current="" //电池电流
    var scooterPower="" //Scooter power种的power
    var speed="" //当前速度
    var maxSpeed="" //最大速度
    var avgSpeed="" //平均速度
    var lightModel="" //灯模式0关 1开 2疾闪3呼吸
    var ridingMileage="" //骑行里程
    var totalMileage="" //续航/剩余里程
    var gear="" //档位 0自动 其余数字手动
    var bluetoothName="" //蓝牙名称
    var bikeWheel="" //轮胎尺寸 0700C 1 26C 2 24C 3 20C
    var perimeter="" //周长mm
    var cruiseControl="" //巡航 0关 1开
    var personalizedRide="" //个性化Ride只在Ride E侧显示1自动 0手动
    var autoCharge="" //自动充电和唤醒 只在Ride O侧显示1开4关
    var sysRestRemind="" //系统重启提醒 只在Ride O侧显示1开4关
    var unitSwitch="" //单位切换 只在Ride O侧显示 1km/h 4mph
    var outoPowerOff="" //自动关机
    var remoteDiagnosisModel="" //远程诊断 0关1开只在Ride o侧显示
    /**
     * The off value differs by field (0, 1, 3 or 4 here), so check each field's own code before
     * comparing.
     */
    var warnAllSwitch="" //报警功能总开关 1关 0开
    var warnMove="" //移动 0关1开
    var warnFallDown="" //碰倒防跌落阈值 0低1中2高4关
    var warnTearDown="" //拆前车防拆阈值 1低2中3高4关
    var warnLowerPower="" //低电量 0低1中2高3关
    var warnArea="" //围栏电子
    var warnAntiTheft="" //震动防盗阈值 1低 2中 3高 4关
    var startDefaultGear="" //启动默认档位 只在Ride o侧显示 1最高2记忆3默认
    var gearSetStr="" //自动与手动 只在Ride o侧显示
    var gearSet="" //档位设置 只在Ride o侧显示
    var otherFile=""
    var gpsinterval="" //GPS间隔，以秒为单位
   }
