/*
 * Mutable name-value string pair, with both strings defaulting to empty.
 */
package com.calvadex.commonui.network.bean

class SystemMessageChildBean(var name: String="",var value:String="") {
}
