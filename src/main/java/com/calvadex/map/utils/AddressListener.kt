/*
 * Callback that receives one resolved address string, as from MapUtils.getAddressFromLatLng.
 */
package com.calvadex.map.utils

interface AddressListener {
    fun resultAddress(address: String)
}
