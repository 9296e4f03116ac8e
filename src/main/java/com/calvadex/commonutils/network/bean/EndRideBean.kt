/*
 * Holds a code and a timestamp; extraData alone is read-only after construction.
 */
package com.calvadex.commonutils.network.bean

class EndRideBean(var code: Int, var timeStamp: Long,val extraData:Int)
