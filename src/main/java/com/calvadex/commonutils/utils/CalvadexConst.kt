package com.calvadex.commonutils.utils

/**

常量类

 */
object CalvadexConst {

    /* ********************** EBOX ************************ */

    const val EBoxInfCurrent = 65 /*EBIKE BUS 电流。*/
    const val EBoxInfVoltage = 66  /*EBIKE BUS 电压。*/
    const val EBoxInfSpeed = 68 /*EBIKE BUS 速度。*/
    const val EBoxInfMaxSpeed = 72 /*EBIKE BUS 最大速度。*/
    const val EBoxInfAverageSpeed = 73 /*EBIKE BUS 平均速度。*/
    const val EBoxInfMotorStatus = 55 /*EBIKE BUS 系统参数（电机状态）*/
    const val EBoxInfOdo = 70
    const val EBoxInfTrip = 71
    const val EBoxInfHeadLight = 64 /*EBIKE BUS 前大灯开关。*/
    const val EBoxInfBatteryCapacity = 67 /*EBIKE BUS 电池电量。*/
    const val EBoxInfBatteryCapacity_AH = 80 /* EBIKE BUS 电池电量*/

    const val EBoxInfTemperature = 69 /*EBIKE BUS 温度。*/

    const val EBoxInfMaintainMile = 76 /*EBIKE BUS 保养里程*/
    const val EBoxInfCadence = 75 /*EBIKE BUS 踏频*/
    const val EBoxInfPASLevel = 74 /*EBIKE BUS 助力等级*/

    const val EBoxInfBMSFullCapacity = 102 /*EBIKE BUS BMS满电容量*/
    const val EBoxInfBMSRemainCapacity = 101 /*EBIKE BUS BMS剩余电量*/
    const val EBoxInfBMSVoltage = 97 /*EBIKE BUS BMS电压*/
    const val EBoxInfBMSTemperature = 96 /*EBIKE BUS BMS温度*/
    const val EBoxInfBMSRelPercent = 99 /*EBIKE BUS BMS相对容量*/
    const val EBoxInfBMSAbsPercent = 100 /*EBIKE BUS BMS绝对容量*/
    const val EBoxInfBMSCycleCount = 103 /*EBIKE BUS BMS循环次数*/
    const val EBoxInfBMSCurrent = 98 /*EBIKE BUS BMS电流*/
    const val EBoxInfBMSCurChaInterval = 104 /*EBIKE BUS BMS当前充电间隔*/
    const val EBoxInfBMSMaxChaInterval = 105 /*EBIKE BUS BMS最大充电间隔*/
    const val EBoxInfBMSNowCapacity = 106 /*EBIKE BUS 电池当前容量*/

    const val EBoxErrorCode = 9 /*EBIKE BUS  故障码*/

    const val EBoxInfRemainDistance = 113 /*EBIKE BUS 剩余距离*/
    const val EBoxInfCal = 112 /*EBIKE BUS 热量*/
    /**
     * Differs in value from EBoxInfPASLevel (74) despite the same description; the two are not
     * interchangeable.
     */
    const val EBoxInfPASNum = 114 /*EBIKE BUS 助力等级*/

    /**
     * Same value as APPGet_Version, so a when on the value alone cannot tell these two apart.
     */
    const val EBoxInfPINStatus = 213 /*获取是否存在PIN状态*/
    const val EBoxRes_SetPIN = 214
    const val EBoxInfLockState = 253 /*加锁状态*/

    /* ********************** 本地设置 ************************ */
    const val EBoxSystemParam1 = 24593 /* 系统综合参数(16param)  宏定义*/
    /**
     * The 130 to 163 range holds the local set commands. PAS level, headlight and device name have
     * the same values as APPSetPASLevel, APPSetHeadLight and APPSetDevice_Name.
     */
    const val EBoxResCurrentLimit=130 /*设置限流值(16param, 单位 1%)*/
    const val EBoxResSpeedLimit=135 /*设置限速(16param, 单位:0.1km/h) */
    const val EBoxResPASLevel=137 /*设置助力等级(16paran, 0x0001~0x0009)*/
    const val EBoxResWheelDiameter=139 /*轮径*/
    const val EBoxResHeadLight=163   // 车灯状态(16param,0关5开)
    const val EBoxResDevice_Name=162

    /* ********************** 外设 Electrical Box Device Info ***********************/
    const val EBoxPanelInfo = 864
    const val EBoxControllerInfo = 608
    const val EBoxSensorInfo = 352
    const val EBoxBatteryInfo = 1120


    /* ********************** Sensor 载荷传感器状态 ************************ */
    const val EBoxSensorModel = 90114 /* sensor Model */
    /**
     * Each device block follows one layout from its base value: HW version = base, SW version =
     * base + 1, model = base + 2, serial = base + 3. Sensor starts at 90112, controller at 155648,
     * panel at 221184 and battery at 286720.
     */
    const val EBoxSensorHWVersion = 90112 /* 版本*/
    const val EBoxSensorSWVersion = 90113 /* 版本*/
    const val EBoxSensorSerialNum = 90115 /* 序列号*/
    const val EBoxInfHeartRate= 212 /* Heart rate 心率*/
    const val EBoxInfTorque = 210/*Torque 扭矩*/
    const val EBoxInfTwist = 211/*Twist 力矩*/
    /*state read only */

    /* ********************** Panel 信息 ************************ */
    const val EBoxPanelModel = 221186 /* panel Model  Fet*/
    const val EBoxPanelHWVersion = 221184 /* 版本*/
    const val EBoxPanelSWVersion = 221185 /* 版本*/
    const val EBoxVersion = 11 /* 版本*/
    const val EBoxPanelSerialNum = 221187 /* 序列号*/
    const val EBoxBackLightNum = 215 /* 背光等级 */
    const val EBoxLightSensNum = 216 /* 环境光强度等级 */

    const val EBoxInfSensor_Model =209 /*EBIKE BUS 传感器型号。*/

    /* ********************** Motor 信息 ************************ */
    const val EBoxControllerModel = 155650 /* controller Model */
    const val EBoxControllerHWVersion = 155648 /* 版本*/
    const val EBoxControllerSWVersion = 155649 /* 版本*/
    const val EBoxControllerSerialNum = 155651 /* 序列号*/
    const val EBoxControllerInfTrip = 235 /*EBIKE BUS 单次里程。*/
    const val EBoxControllerPASLevel = 234 /* PAS挡位 */
    const val EBoxMotorTemp = 233 /* 电机温度 */
    const val EBoxControllerTemp = 232 /* 控制器温度 */
    const val EBoxSOH = 231 /* SOH */
    const val EBoxManPower = 230 /* 人力功率*/
    const val EBoxControllerPASNum = 236 /* PAS判断数值 */

    /* ********************** Battery 信息 ************************ */
    const val EBoxBatteryModel = 286722 /* battery Model  Fet*/
    const val EBoxBatteryHWVersion = 286720 /* 版本*/
    const val EBoxBatterySWVersion = 286721 /* 版本*/
    const val EBoxBatterySerialNum = 286723 /* 序列号*/
    const val EBoxBatteryCellNum = 217 /*EBOX cell number*/


    /*PAS依次***/
    const val EBoxPASLevelCurrentLimit_1 = 6295872
    const val EBoxPASLevelCurrentLimit_2 = 6295873
    const val EBoxPASLevelCurrentLimit_3 = 6295874
    const val EBoxPASLevelCurrentLimit_4 = 6295875
    const val EBoxPASLevelCurrentLimit_5 = 6295876
    const val EBoxPASLevelCurrentLimit_6 = 6295877
    const val EBoxPASLevelCurrentLimit_7 = 6295878
    const val EBoxPASLevelCurrentLimit_8 = 6295879
    const val EBoxPASLevelCurrentLimit_9 = 6295880
    /**
     * Speed limits are not contiguous with level 1. Level 1 is 6295881, then levels 2 to 9 are
     * 6295888 + (n - 2), so 6295882 to 6295887 are skipped. Adding the level to the level 1 value
     * gives wrong values.
     */
    const val EBoxPASLevelSpeedLimit_1 = 6295881
    const val EBoxPASLevelSpeedLimit_2 = 6295888
    const val EBoxPASLevelSpeedLimit_3 = 6295889
    const val EBoxPASLevelSpeedLimit_4 = 6295890
    const val EBoxPASLevelSpeedLimit_5 = 6295891
    const val EBoxPASLevelSpeedLimit_6 = 6295892
    const val EBoxPASLevelSpeedLimit_7 = 6295893
    const val EBoxPASLevelSpeedLimit_8 = 6295894
    const val EBoxPASLevelSpeedLimit_9 = 6295895

    const val EBoxBLECanType = 237 //CAN TYPE BLE TYPE
    const val EBoxBLEInfOdo = 238  //BLE里程
    const val EBoxBLEInfTrip = 239 //BLE 单次里程
    const val EBoxBLEMaxSpeed = 240 //BLE 最大速度
    const val EBoxBLEAverageSpeed = 241 //BLE 平均速度
    const val EBoxBLEMaintainMile = 242 //BLE 保养里程
    const val EBoxBLEAutoOff = 243 //循环间隔,单位秒 0：关闭  5：循环间隔5秒
    /**
     * Only the listed minute values are named. Zero keeps the system on.
     */
    const val EBoxSystemAutoOff = 244 //0：不关机   5：5分钟    10：10分钟   15：15分钟  30：30分钟  60：1小时  120：2小时  180：3小时
    const val BMSDesignCapacity = 245 //BMS 设计容量
    /* ********************** Calvadex APP ************************ */

    /*Control for Display 才用为二级指令 **/

    const val APPSetPASLevel = 137 //local set  PAS Level
    const val APPSetHeadLight = 163
    const val APPSetDevice_Name = 162

    /** Control for Display 才用为三级指令 */
    const val APPController_SetPIN = 164
    const val APPController_AuthPIN = 165
    const val APPController_ResetPIN = 166
    const val APPNavigationData = 167
    const val APPSetBackLight = 168
    const val APPClsSingleMile = 169 //Cls Single Mile
    const val APPSetLightSens = 171 //环境光强度等级

    const val APPSetMaintainMile = 172
    const val APPSetAutoOff = 173
    const val APPSetSportMode = 174

    const val APPSetECOMode = 175
    /************************控制器相关 *************** */
    const val APPController_PowerOnOff = 176 //开机或者关机
    const val APPSetAutoDrive = 177 //自动驾驶


    /*************获取BMS信息***************/
    const val APPGetBMS_Info = 161
    /*************获取OTA version *************/
    const val APPGet_Version = 213

}
