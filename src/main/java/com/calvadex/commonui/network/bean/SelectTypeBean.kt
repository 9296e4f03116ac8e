/*
 * Mutable title and selection flag, defaulting to empty and unselected.
 */
package com.calvadex.commonui.network.bean

class SelectTypeBean(var title: String = "", var isSelect: Boolean = false)
