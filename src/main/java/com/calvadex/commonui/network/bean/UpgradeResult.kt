/*
 * Immutable result with a required status; the progress and return fields default to zero or
 * empty.
 */
package com.calvadex.commonui.network.bean

class UpgradeResult(
    val status: Int,
    val progress: Int = 0,
    val dataReturnStatus: Int = 0,
    val dataReturnValue: Int = 0,
    val dataReturnDes: String = ""
) {


}
