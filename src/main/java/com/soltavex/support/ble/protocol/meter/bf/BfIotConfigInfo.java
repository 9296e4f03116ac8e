/*
 * Holds a device's IOT settings decoded from one reply of at least 238 bytes. setBuffer reads the
 * fields front to back through a single BufferConverter2 and keeps the raw buffer alongside them.
 * The getters expose each field. Each setter overwrites only its own value, without re-encoding
 * anything or touching the raw data. toStringCn renders every field for display.
 */
package com.soltavex.support.ble.protocol.meter.bf;

import com.soltavex.support.ble.core.BufferDeserializable;
import com.soltavex.support.ble.utils.BufferConverter2;

/**
 * IOT configuration table (meter table 0xA1, read from address 0, 238 bytes), least significant
 * byte first: the usual fixed-width ASCII header (hardware and software version 24 bytes each,
 * model 24, SN 40), then ICCID 20, IMEI 16, server 32, port U16, APN 16, APN user 12,
 * APN password 12 and the Bluetooth name 16. Shorter buffers are ignored.
 */
public class BfIotConfigInfo implements BufferDeserializable {

    /**
     * Empty until a buffer of 238 bytes or more is accepted; after that it holds that array
     * itself, not a copy.
     */
    private byte[] data = new byte[0];
    private String hardVersion = "";
    private String softVersion = "";
    private String model = "";
    private String sn = "";
    private String iccid = "";
    private String imei = "";
    private String server = "";
    private int port;
    private String apn = "";
    private String apnUser = "";
    private String apnPassword = "";
    private String bleName = "";

    @Override
    public void setBuffer(byte[] buffer) {
        // A short buffer leaves every field as it was, so on a first call the strings stay empty
        // and port stays 0, and no error is raised. A longer buffer is taken, and bytes after the
        // 238th are never read.
        if (buffer.length < 238) {
            return;
        }
        data = buffer;
        // No offsets are passed, so the converter keeps its own read position and the reads below
        // must stay in layout order: each field starts where the widths before it end.
        BufferConverter2 converter = new BufferConverter2(buffer);
        hardVersion = converter.getAsciiString(24);
        softVersion = converter.getAsciiString(24);
        model = converter.getAsciiString(24);
        sn = converter.getAsciiString(40);
        iccid = converter.getAsciiString(20);
        imei = converter.getAsciiString(16);
        server = converter.getAsciiString(32);
        // The port sits at offset 180, after 24+24+24+40+20+16+32 bytes of text; the remaining
        // 16+12+12+16 text bytes bring the total to 182+56 = 238.
        port = converter.getU16();
        apn = converter.getAsciiString(16);
        apnUser = converter.getAsciiString(12);
        apnPassword = converter.getAsciiString(12);
        bleName = converter.getAsciiString(16);
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Replaces only the raw bytes; the parsed fields keep their values.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public String getHardVersion() {
        return hardVersion;
    }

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

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getApnUser() {
        return apnUser;
    }

    public void setApnUser(String apnUser) {
        this.apnUser = apnUser;
    }

    public String getApnPassword() {
        return apnPassword;
    }

    public void setApnPassword(String apnPassword) {
        this.apnPassword = apnPassword;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    /**
     * Prints the parsed fields in layout order with Chinese labels; the raw data is left out.
     */
    public String toStringCn() {
        return "IOT配置表（"
                + "硬件版本号=" + hardVersion + ","
                + "软件版本号=" + softVersion + ","
                + "型号=" + model + ","
                + "SN=" + sn + ","
                + "ICCID=" + iccid + ","
                + "IMEI=" + imei + ","
                + "服务器=" + server + ","
                + "端口=" + port + ","
                + "APN=" + apn + ","
                + "APN用户名=" + apnUser + ","
                + "APN密码=" + apnPassword + ","
                + "蓝牙名称=" + bleName + "）";
    }
}
