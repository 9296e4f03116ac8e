package com.calvadex.map.utils

/**
 * getStartAndEndAddress always passes non-null strings.
 */
interface StartAndEndAddressListener {
    fun resultAddress(startAddress: String, endAddress: String)
}
