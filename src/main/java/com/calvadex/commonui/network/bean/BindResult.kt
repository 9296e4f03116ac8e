/*
 * Holds result and lockId strings, both empty until set.
 */
package com.calvadex.commonui.network.bean

class BindResult {

    var result: String = ""
    var lockId: String = ""

}
