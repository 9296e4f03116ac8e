package com.soltavex.support.ble.session

import com.soltavex.support.ble.core.IPackResolver
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.profile.ProfileManager

/**
 * Settings of one session and its link. The setters chain; [build] makes the session.
 */
abstract class BaseBuilder<T : ISession> {
    var address: String? = null
        private set
    var deviceKey: String? = null
        private set
    var aesKey: ByteArray? = null
        private set
    var keyOrg: ByteArray? = null
        private set

    /** The device key as bytes; empty until [deviceIntKey] is set. */
    var deviceByteKey: ByteArray = ByteArray(0)
        private set
    var deviceType: String? = null
        private set
    var updateKey: String? = null
        private set

    /** The ATT MTU asked for after connecting; 23 is the default every device supports. */
    var mtu: Int = 23
        private set
    var profileManager: ProfileManager? = null
        private set
    var packAdapter: IPackResolver? = null
        private set

    fun address(address: String): BaseBuilder<T> = apply { this.address = address }

    fun deviceKey(deviceKey: String): BaseBuilder<T> = apply { this.deviceKey = deviceKey }

    fun aesKey(aesKey: ByteArray): BaseBuilder<T> = apply { this.aesKey = aesKey }

    fun keyOrg(keyOrg: ByteArray): BaseBuilder<T> = apply { this.keyOrg = keyOrg }

    /**
     * A numeric password, sent as its decimal digits in ASCII in a 4-byte key, the same form
     * PersonalLockUpdateSession gives a text key: 1234 gives 31 32 33 34.
     */
    fun deviceIntKey(key: Int): BaseBuilder<T> = apply {
        val digits = key.toString().toByteArray(Charsets.US_ASCII)
        deviceByteKey = digits.copyOf(maxOf(4, digits.size))
    }

    fun deviceType(deviceType: String): BaseBuilder<T> = apply { this.deviceType = deviceType }

    fun updateKey(updateKey: String): BaseBuilder<T> = apply { this.updateKey = updateKey }

    fun mtu(mtu: Int): BaseBuilder<T> = apply { this.mtu = mtu }

    fun profileManager(profileManager: ProfileManager): BaseBuilder<T> = apply { this.profileManager = profileManager }

    fun packAdapter(packAdapter: IPackResolver): BaseBuilder<T> = apply { this.packAdapter = packAdapter }

    abstract fun build(): T
}
