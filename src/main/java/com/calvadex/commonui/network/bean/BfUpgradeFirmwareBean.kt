/*
 * Groups one BfFirmwareBean per module; each slot stays null until assigned.
 */
package com.calvadex.commonui.network.bean

class BfUpgradeFirmwareBean {
    var battery: BfFirmwareBean? = null
    var control: BfFirmwareBean? = null
    var iot: BfFirmwareBean? = null
    var meter: BfFirmwareBean? = null
    var sensing: BfFirmwareBean? = null
}
