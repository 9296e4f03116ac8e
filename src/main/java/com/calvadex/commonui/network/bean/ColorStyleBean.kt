/*
 * Pairs an Int colorBg with an isCheck flag defaulting to false.
 */
package com.calvadex.commonui.network.bean

class ColorStyleBean(var colorBg: Int, var isCheck: Boolean = false)
