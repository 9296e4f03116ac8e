/*
 * Groups the lock settings, the last ride record and a function menu list. The list starts empty;
 * the other two start as null.
 */
package com.calvadex.commonutils.network.bean

class RideDataBean {
    var lockSet: SynchronousDataBean? = null
    var record: LastRideDataBean? = null
    var funList: ArrayList<FunctionMenuBean> = ArrayList()
}
