/*
 * Decodes a controller reply payload into named integer fields and one firmware string, all in a
 * single pass at construction. The constructor walks the byte array with a BufferConverter2. It
 * alternates offset calls with one-byte (u8) and two-byte (u16) reads in a fixed order and stores
 * each value in a public mutable property. An empty array skips decoding, so every field keeps its
 * default. toString prints cmd, every decoded field and the firmware string, but not the raw
 * bytes.
 */
package com.soltavex.support.ble.protocol.meter.zy

import com.soltavex.support.ble.utils.BufferConverter2

/**
 * cmd is only stored and printed. Decoding uses data alone and never checks cmd, so the caller
 * must pass a payload whose layout matches the read sequence in init.
 */
class ZyControllerResult(var cmd: Int = 0, var data: ByteArray = ByteArray(0)) {

    /**
     * Stays "" unless data is non-empty. It is filled by the last read in init, after every
     * integer field.
     */
    var firmwareVersion = ""

    var outputRatedDutyCycle = 0

    var wheelDiameterCode = 0

    var gearValue = 0

    var magneticSteel = 0

    var implementationModel = 0

    var backlight = 0

    var assistSensorPedalStopDelayTime = 0

    var currentLimitParameterSetting = 0

    var powerAssistedSensorSignalDetectionMode = 0

    var averageDischargeCurrentValue = 0

    var wheelSpeedPulseTimeMeasurement = 0

    var faultInformationCode = 0

    var cumulativeScanNumber = 0

    var pushFlag = 0

    var headlightMark = 0

    var kilometerSpeed = 0

    var speedLimit = 0

    var trumpet = 0

    var speedGear = 0

    var powerGear = 0

    var softAndHardStartFlag = 0

    var cruiseControlFlag = 0

    var zeroStartFlag = 0

    var powerAssistedGear = 0

    var speedLimitGear = 0

    var motorLearningBit = 0

    var lockCarSign = 0

    var assistSensorType = 0

    var wheelDiameterInformation = 0

    var speedLimitModeSwitch = 0

    var powerGear2 = 0

    var whetherTheHighGearIsOpen = 0

    var isBluetoothTurnedOn = 0

    var errorSequenceNumberIndex = 0

    var bodyUSBChargingStatus = 0

    var realTimeCurrentValue = 0

    var wheelSpeedCycleTime = 0

    var shutdownScreen = 0

    var errorCode = 0

    var motorWorkIndicator = 0

    var meterCommunicationFail = 0

    var batteryVoltage = 0

    var workingCurrentValue = 0

    init {
        // Only an empty array skips decoding. The default constructor passes ByteArray(0), which
        // leaves every integer at 0 and firmwareVersion at "".
        if (data.isNotEmpty()) {
            val bf = BufferConverter2(data)
            // offset(30) runs before any field is read. Each later read depends on the position
            // left by every earlier read and offset call. Inserting, removing or changing the
            // width of one read shifts every field after it.
            bf.offset(30)
            outputRatedDutyCycle = bf.u8
            wheelDiameterCode = bf.u8
            gearValue = bf.u8
            magneticSteel = bf.u8
            implementationModel = bf.u8
            backlight = bf.u8
            assistSensorPedalStopDelayTime = bf.u8
            currentLimitParameterSetting = bf.u8
            powerAssistedSensorSignalDetectionMode = bf.u8

            // The offset calls here and below are 8, 8, 7 and 16. Each one must stay at its place
            // between the same two reads for the later fields to line up.
            bf.offset(8)
            averageDischargeCurrentValue = bf.u8
            // This is one of three u16 reads, along with kilometerSpeed and wheelSpeedCycleTime.
            // Their byte order is whatever BufferConverter2.u16 uses. Swapping one for a u8 moves
            // all later fields.
            wheelSpeedPulseTimeMeasurement = bf.u16
            faultInformationCode = bf.u8
            cumulativeScanNumber = bf.u8

            bf.offset(8)
            pushFlag = bf.u8
            headlightMark = bf.u8
            kilometerSpeed = bf.u16
            speedLimit = bf.u8
            trumpet = bf.u8
            speedGear = bf.u8
            powerGear = bf.u8
            softAndHardStartFlag = bf.u8
            cruiseControlFlag = bf.u8
            zeroStartFlag = bf.u8
            powerAssistedGear = bf.u8
            speedLimitGear = bf.u8
            motorLearningBit = bf.u8
            lockCarSign = bf.u8
            assistSensorType = bf.u8
            wheelDiameterInformation = bf.u8
            speedLimitModeSwitch = bf.u8
            powerGear2 = bf.u8
            whetherTheHighGearIsOpen = bf.u8
            isBluetoothTurnedOn = bf.u8

            // This gap is 7, unlike the 8 used before pushFlag and averageDischargeCurrentValue,
            // so it cannot be merged with those offsets.
            bf.offset(7)

            errorSequenceNumberIndex = bf.u8
            bodyUSBChargingStatus = bf.u8
            realTimeCurrentValue = bf.u8
            wheelSpeedCycleTime = bf.u16
            shutdownScreen = bf.u8

            errorCode = bf.u8
            motorWorkIndicator = bf.u8
            meterCommunicationFail = bf.u8
            batteryVoltage = bf.u8
            workingCurrentValue = bf.u8

            bf.offset(16)
            // This is the final read: 32 bytes decoded as ASCII after offset(16). It is the only
            // text field in the result.
            firmwareVersion = bf.getAsciiString(32)
        }
    }

    /**
     * Fields appear in the same order init reads them, ending with firmwareVersion. The data array
     * is left out.
     */
    override fun toString(): String {
        return "ZyControllerResult(cmd=$cmd, outputRatedDutyCycle=$outputRatedDutyCycle, wheelDiameterCode=$wheelDiameterCode, gearValue=$gearValue, magneticSteel=$magneticSteel, implementationModel=$implementationModel, backlight=$backlight, assistSensorPedalStopDelayTime=$assistSensorPedalStopDelayTime, currentLimitParameterSetting=$currentLimitParameterSetting, powerAssistedSensorSignalDetectionMode=$powerAssistedSensorSignalDetectionMode, averageDischargeCurrentValue=$averageDischargeCurrentValue, wheelSpeedPulseTimeMeasurement=$wheelSpeedPulseTimeMeasurement, faultInformationCode=$faultInformationCode, cumulativeScanNumber=$cumulativeScanNumber, pushFlag=$pushFlag, headlightMark=$headlightMark, kilometerSpeed=$kilometerSpeed, speedLimit=$speedLimit, trumpet=$trumpet, speedGear=$speedGear, powerGear=$powerGear, softAndHardStartFlag=$softAndHardStartFlag, cruiseControlFlag=$cruiseControlFlag, zeroStartFlag=$zeroStartFlag, powerAssistedGear=$powerAssistedGear, speedLimitGear=$speedLimitGear, motorLearningBit=$motorLearningBit, lockCarSign=$lockCarSign, assistSensorType=$assistSensorType, wheelDiameterInformation=$wheelDiameterInformation, speedLimitModeSwitch=$speedLimitModeSwitch, powerGear2=$powerGear2, whetherTheHighGearIsOpen=$whetherTheHighGearIsOpen, isBluetoothTurnedOn=$isBluetoothTurnedOn, errorSequenceNumberIndex=$errorSequenceNumberIndex, bodyUSBChargingStatus=$bodyUSBChargingStatus, realTimeCurrentValue=$realTimeCurrentValue, wheelSpeedCycleTime=$wheelSpeedCycleTime, shutdownScreen=$shutdownScreen, errorCode=$errorCode, motorWorkIndicator=$motorWorkIndicator, meterCommunicationFail=$meterCommunicationFail, batteryVoltage=$batteryVoltage, workingCurrentValue=$workingCurrentValue, firmwareVersion=$firmwareVersion)"
    }

}
