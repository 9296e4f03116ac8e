package com.calvadex.map.utils

/**
 * Both addresses are declared nullable, but getStartAndEndAddress always passes non-null strings.
 */
interface StartAndEndAddressListener {
    fun resultAddress(startAddress: String?, endAddress: String?)
}
