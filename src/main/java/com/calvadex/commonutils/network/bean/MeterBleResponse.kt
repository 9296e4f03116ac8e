/*
 * Immutable pair of an integer command and its string value.
 */
package com.calvadex.commonutils.network.bean

class MeterBleResponse (val cmd:Int,val value:String)
