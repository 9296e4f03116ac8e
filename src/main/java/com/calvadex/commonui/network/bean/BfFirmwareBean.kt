/*
 * Describes one firmware file in mutable fields; fileSize is a Long, type an Int, the rest strings
 * defaulting empty.
 */
package com.calvadex.commonui.network.bean

class BfFirmwareBean {
    var fileSize = 0L
    var type = 0
    var sha256 = ""
    var software = ""
    var level = ""
    var publishDate = ""
    var downloadUrl = ""
    var remark = ""
    var version = ""
    var filename = ""
    var firmwareName: String = ""
    var checkSum: String = ""
    var hardware: String = ""
}
