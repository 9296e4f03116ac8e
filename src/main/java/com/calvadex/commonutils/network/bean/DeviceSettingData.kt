/*
 * Mutable holder for one settings change: its type plus gear, light and sport mode.
 */
package com.calvadex.commonutils.network.bean

class DeviceSettingData(var setType:Int,var gear:Int,var lightStatus:Boolean,var sportModel:Int)
