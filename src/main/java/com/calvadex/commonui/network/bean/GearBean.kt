/*
 * Title with a check flag that defaults to false when it is omitted.
 */
package com.calvadex.commonui.network.bean

class GearBean(
    var title: String,
    var isCheck: Boolean = false
)
