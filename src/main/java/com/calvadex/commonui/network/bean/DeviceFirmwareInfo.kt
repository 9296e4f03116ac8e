/*
 * Mutable holder for one setting: its text value, unit, optional choices, limits, and its table
 * and address location.
 */
package com.calvadex.commonui.network.bean

class DeviceFirmwareInfo {
    var name: String = ""
    var value: String = ""
    var unit: String = ""
    var valueOptions : List<String>? = null
    var maxValue: Int = 0
    var maxLength: Int = 0

    var valueIndex = 0
    var writeType: Int  =0
    var dataTable = 0
    var dataAddress = 0
}
