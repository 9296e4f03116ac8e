/*
 * Holds one user's profile and notification settings as a mutable object with no behaviour of its
 * own, serializable through Java serialization. Every field is a String defaulting to empty, so an
 * unset value and a blank one look the same.
 */
package com.calvadex.commonutils.network.bean

import java.io.Serializable

class User : Serializable {

    var id:String =""
    var nickname:String = ""
    var password:String = ""
    var phone:String = ""
    var phoneCode:String = ""
    var email:String = ""
    var avatar:String = ""
    var registerDate:String = ""
    var loginDate:String = ""
    var money:String = ""
    var cityId:String = ""
    var carFactoryId:String = ""
    var carFactoryName:String = ""
    var role:String = ""
    var lang:String = ""
    var timeZone:String = ""
    var sex:String = ""
    var country:String = ""
    var cityName:String = ""
    var status:String = ""
    var birthday:String = ""
    var note:String = ""
    /**
     * The switch fields store their values as strings, and nothing here converts them to Boolean.
     */
    var screenSwitch:String = ""
    var lowBatterySwitch:String = ""
    var lockPoliceSwitch:String = ""
    var enclosurePoliceSwitch:String = ""
    var appNoticeSwitch:String = ""
    var smsNoticeSwitch:String = ""
    var emailNoticeSwitch:String = ""
    var phoneNoticeSwitch:String = ""

}
