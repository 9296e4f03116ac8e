/*
 * Serializable record that carries all of its settings as one string, gearSetStr.
 */
package com.calvadex.commonui.network.bean

import java.io.Serializable

class GearSettingBean : Serializable {
    var id = ""
    var gearName = ""
    var imei = ""
    var addDate = ""
    var gearSetStr = ""
}
