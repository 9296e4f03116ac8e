/*
 * Parses the controller table read from a meter into one field per value, in a single forward
 * pass, and keeps the raw bytes alongside. Until setBuffer accepts a buffer, the strings and
 * arrays are empty and the numbers are zero. The setters only overwrite their own field and never
 * write back into the raw bytes, so getData and the fields can drift apart after any set call.
 * toStringCn renders most fields as one Chinese-labelled line with scaling applied.
 */
package com.soltavex.support.ble.protocol.meter.bf;

import com.soltavex.support.ble.core.BufferDeserializable;
import com.soltavex.support.ble.utils.BufferConverter2;

/**
 * Controller table (meter table 0xA3, read from address 0, 238 bytes), least significant byte
 * first. 0-143: hardware and software version, model (24 bytes each), SN 40, customer number
 * and manufacturer (16 each); 144-159 reserved. From 160 the running values: power, single
 * mileage (0.1 km), total mileage (U32), remaining mileage, cadence, moment, speed and current
 * (0.01), voltage, controller and motor temperature (U8, 255 = none), boost state (U8), speed
 * limit (0.01 km/h), wheel diameter, tyre circumference, calories, current and total gear (U8),
 * wheel speed, wheel counter, last sensor test time, crank cadence pulses, the motor's master
 * and current gear (U8); 203-207 reserved. The settings sit at the addresses the screens write:
 * 0xD0 cruise control, 0xD1 boot default gear switch, 0xD2 boot gear, 0xD3 starting angle (U16),
 * 0xD5 acceleration, 0xD6-0xDF gear speed limits, 0xE0-0xE9 gear current limits, 0xEA buzzer.
 * Shorter buffers are ignored.
 */
public class BfControllerInfo implements BufferDeserializable {

    /**
     * This holds the accepted buffer itself, not a copy. getData hands out the same array, so a
     * caller that writes to either array changes both.
     */
    private byte[] data = new byte[0];
    private String hardVersion = "";
    private String softVersion = "";
    private String model = "";
    private String sn = "";
    private String customerNo = "";
    private String manufacturer = "";
    private int power;
    private int singleMileage;
    private int totalMileage;
    /**
     * The raw remaining mileage; toStringCn shows it multiplied by 0.01.
     */
    private int emainingMileage;
    private int cadence;
    private int moment;
    private int speed;
    private int electricCurrent;
    private int voltage;
    /**
     * One byte each for the controller and the motor. toStringCn prints "--" only for a motor
     * value of 255 and prints the controller value as read.
     */
    private int controllerTemperature;
    private int motorTemperature;
    private int boostState;
    private int speedLimit;
    private int wheelDiameter;
    private int tireCircumference;
    private int calories;
    private int currentGear;
    private int totalGear;
    private int wheelSpeed;
    private int wheelCounter;
    private int lastTestSenserTime;
    private int crankCadencePulseCounter;
    private int motorVariableSpeedMasterGear;
    private int motorSpeedCurrentGear;
    private int cruiseControl;
    private int bootDefaultGear;
    private int bootDefaultGearValue;
    private int motorStartingAngle;
    private int accelerationSettings;
    /**
     * Ten bytes each, from 0xD6 and from 0xE0, one per gear. Java bytes are signed, so a value
     * above 127 reads as negative unless it is masked with 0xFF.
     */
    private byte[] gearSpeedLimit = new byte[0];
    private byte[] gearCurrentLimit = new byte[0];
    private int buzzerSwitch;

    @Override
    public void setBuffer(byte[] buffer) {
        // The last value read, the buzzer byte, sits at 0xEA = 234. So 235 bytes is the least that
        // parses without running past the end, and a shorter buffer leaves every field and data as
        // they were.
        if (buffer.length < 235) {
            return;
        }
        data = buffer;
        BufferConverter2 converter = new BufferConverter2(buffer);
        hardVersion = converter.getAsciiString(24);
        softVersion = converter.getAsciiString(24);
        model = converter.getAsciiString(24);
        sn = converter.getAsciiString(40);
        customerNo = converter.getAsciiString(16);
        manufacturer = converter.getAsciiString(16);
        // Skips the reserved bytes 144-159. The next read starts at 160 = 3 × 24 + 40 + 2 × 16 +
        // 16.
        converter.offset(16);
        power = converter.getU16();
        singleMileage = converter.getU16();
        // Bytes 164-167. intValue keeps only the low 32 bits, so a count of 2^31 or more comes out
        // negative.
        totalMileage = converter.getU32().intValue();
        emainingMileage = converter.getU16();
        cadence = converter.getU16();
        moment = converter.getU16();
        speed = converter.getU16();
        electricCurrent = converter.getU16();
        voltage = converter.getU16();
        // The single bytes at 180-182 shift the alignment, so from speedLimit at 183 onward every
        // U16 starts at an odd offset.
        controllerTemperature = converter.getU8();
        motorTemperature = converter.getU8();
        boostState = converter.getU8();
        speedLimit = converter.getU16();
        wheelDiameter = converter.getU16();
        tireCircumference = converter.getU16();
        calories = converter.getU16();
        currentGear = converter.getU8();
        totalGear = converter.getU8();
        wheelSpeed = converter.getU16();
        wheelCounter = converter.getU16();
        lastTestSenserTime = converter.getU16();
        crankCadencePulseCounter = converter.getU16();
        motorVariableSpeedMasterGear = converter.getU8();
        motorSpeedCurrentGear = converter.getU8();
        // Skips the reserved bytes 203-207 and lands on 208 = 0xD0, the cruise-control address.
        // Adding, dropping or resizing any read above would shift every setting that follows.
        converter.offset(5);
        cruiseControl = converter.getU8();
        bootDefaultGear = converter.getU8();
        bootDefaultGearValue = converter.getU8();
        // Two bytes, 0xD3-0xD4, which is why the acceleration setting sits at 0xD5.
        motorStartingAngle = converter.getU16();
        accelerationSettings = converter.getU8();
        // 0xD6-0xDF, then 0xE0-0xE9 on the next line, so the buzzer byte that follows is at 0xEA.
        gearSpeedLimit = converter.getBytes(10);
        gearCurrentLimit = converter.getBytes(10);
        buzzerSwitch = converter.getU8();
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Replaces only the raw bytes and reparses nothing; the fields keep the values from the last
     * setBuffer.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public String getHardVersion() {
        return hardVersion;
    }

    /**
     * Like every setter here, this changes only the field. The bytes in data still hold the value
     * that was parsed.
     */
    public void setHardVersion(String hardVersion) {
        this.hardVersion = hardVersion;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getSingleMileage() {
        return singleMileage;
    }

    public void setSingleMileage(int singleMileage) {
        this.singleMileage = singleMileage;
    }

    public int getTotalMileage() {
        return totalMileage;
    }

    public void setTotalMileage(int totalMileage) {
        this.totalMileage = totalMileage;
    }

    public int getEmainingMileage() {
        return emainingMileage;
    }

    public void setEmainingMileage(int emainingMileage) {
        this.emainingMileage = emainingMileage;
    }

    public int getCadence() {
        return cadence;
    }

    public void setCadence(int cadence) {
        this.cadence = cadence;
    }

    public int getMoment() {
        return moment;
    }

    public void setMoment(int moment) {
        this.moment = moment;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getElectricCurrent() {
        return electricCurrent;
    }

    public void setElectricCurrent(int electricCurrent) {
        this.electricCurrent = electricCurrent;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public int getControllerTemperature() {
        return controllerTemperature;
    }

    public void setControllerTemperature(int controllerTemperature) {
        this.controllerTemperature = controllerTemperature;
    }

    public int getMotorTemperature() {
        return motorTemperature;
    }

    public void setMotorTemperature(int motorTemperature) {
        this.motorTemperature = motorTemperature;
    }

    public int getBoostState() {
        return boostState;
    }

    public void setBoostState(int boostState) {
        this.boostState = boostState;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public int getWheelDiameter() {
        return wheelDiameter;
    }

    public void setWheelDiameter(int wheelDiameter) {
        this.wheelDiameter = wheelDiameter;
    }

    public int getTireCircumference() {
        return tireCircumference;
    }

    public void setTireCircumference(int tireCircumference) {
        this.tireCircumference = tireCircumference;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getCurrentGear() {
        return currentGear;
    }

    public void setCurrentGear(int currentGear) {
        this.currentGear = currentGear;
    }

    public int getTotalGear() {
        return totalGear;
    }

    public void setTotalGear(int totalGear) {
        this.totalGear = totalGear;
    }

    public int getWheelSpeed() {
        return wheelSpeed;
    }

    public void setWheelSpeed(int wheelSpeed) {
        this.wheelSpeed = wheelSpeed;
    }

    public int getWheelCounter() {
        return wheelCounter;
    }

    public void setWheelCounter(int wheelCounter) {
        this.wheelCounter = wheelCounter;
    }

    public int getLastTestSenserTime() {
        return lastTestSenserTime;
    }

    public void setLastTestSenserTime(int lastTestSenserTime) {
        this.lastTestSenserTime = lastTestSenserTime;
    }

    public int getCrankCadencePulseCounter() {
        return crankCadencePulseCounter;
    }

    public void setCrankCadencePulseCounter(int crankCadencePulseCounter) {
        this.crankCadencePulseCounter = crankCadencePulseCounter;
    }

    public int getMotorVariableSpeedMasterGear() {
        return motorVariableSpeedMasterGear;
    }

    public void setMotorVariableSpeedMasterGear(int motorVariableSpeedMasterGear) {
        this.motorVariableSpeedMasterGear = motorVariableSpeedMasterGear;
    }

    public int getMotorSpeedCurrentGear() {
        return motorSpeedCurrentGear;
    }

    public void setMotorSpeedCurrentGear(int motorSpeedCurrentGear) {
        this.motorSpeedCurrentGear = motorSpeedCurrentGear;
    }

    public int getCruiseControl() {
        return cruiseControl;
    }

    public void setCruiseControl(int cruiseControl) {
        this.cruiseControl = cruiseControl;
    }

    public int getBootDefaultGear() {
        return bootDefaultGear;
    }

    public void setBootDefaultGear(int bootDefaultGear) {
        this.bootDefaultGear = bootDefaultGear;
    }

    public int getBootDefaultGearValue() {
        return bootDefaultGearValue;
    }

    public void setBootDefaultGearValue(int bootDefaultGearValue) {
        this.bootDefaultGearValue = bootDefaultGearValue;
    }

    public int getMotorStartingAngle() {
        return motorStartingAngle;
    }

    public void setMotorStartingAngle(int motorStartingAngle) {
        this.motorStartingAngle = motorStartingAngle;
    }

    public int getAccelerationSettings() {
        return accelerationSettings;
    }

    public void setAccelerationSettings(int accelerationSettings) {
        this.accelerationSettings = accelerationSettings;
    }

    public byte[] getGearSpeedLimit() {
        return gearSpeedLimit;
    }

    public void setGearSpeedLimit(byte[] gearSpeedLimit) {
        this.gearSpeedLimit = gearSpeedLimit;
    }

    public byte[] getGearCurrentLimit() {
        return gearCurrentLimit;
    }

    public void setGearCurrentLimit(byte[] gearCurrentLimit) {
        this.gearCurrentLimit = gearCurrentLimit;
    }

    public int getBuzzerSwitch() {
        return buzzerSwitch;
    }

    public void setBuzzerSwitch(int buzzerSwitch) {
        this.buzzerSwitch = buzzerSwitch;
    }

    /**
     * Applies the table's units as double arithmetic, so the printed numbers can carry
     * floating-point digits. Single mileage is multiplied by 0.1 and marked KM, so 125 stands for
     * 12.5 km. Remaining mileage, speed, current and speed limit are multiplied by 0.01. Wheel
     * speed and counter, sensor time, crank pulses, both motor gears, the boot gear switch and
     * both limit arrays are left out.
     */
    public String toStringCn() {
        return "控制器信息表（"
                + "硬件版本号=" + hardVersion + ","
                + "软件版本号=" + softVersion + ","
                + "型号=" + model + ","
                + "SN=" + sn + ","
                + "客户号=" + customerNo + ","
                + "制造商=" + manufacturer + ","
                + "功率=" + power + ","
                + "单里程=" + singleMileage * 0.1 + "KM" + ","
                + "总里程=" + totalMileage + ","
                + "剩余里程=" + emainingMileage * 0.01 + ","
                + "踏频=" + cadence + ","
                + "力矩=" + moment + ","
                + "速度=" + speed * 0.01 + ","
                + "电流=" + electricCurrent * 0.01 + ","
                + "电压=" + voltage + ","
                + "控制器温度=" + controllerTemperature + ","
                + "电机温度=" + (motorTemperature == 255 ? "--" : String.valueOf(motorTemperature)) + ","
                + "助推状态=" + boostState + ","
                + "限速=" + speedLimit * 0.01 + ","
                + "轮径=" + wheelDiameter + ","
                + "周长=" + tireCircumference + ","
                + "卡路里=" + calories + ","
                + "当前档位=" + currentGear + ","
                + "总档位=" + totalGear + ","
                + "定速巡航=" + cruiseControl + ","
                + "启动档位=" + bootDefaultGearValue + ","
                + "启动角度=" + motorStartingAngle + ","
                + "加速特性=" + accelerationSettings + ","
                + "蜂鸣器=" + buzzerSwitch + "）";
    }
}
