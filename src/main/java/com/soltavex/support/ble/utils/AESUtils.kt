package com.soltavex.support.ble.utils

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128 in ECB mode without padding, one or more whole 16-byte blocks at a time.
 */
object AESUtils {

    private const val KEY_SIZE = 16

    /**
     * The key is zero-padded or cut to 16 bytes, so an empty key means the all-zero key.
     */
    fun encrypt(data: ByteArray, key: ByteArray): ByteArray {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data)
    }

    fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(data)
    }

    private fun cipher(mode: Int, key: ByteArray): Cipher {
        val keyBytes = key.copyOf(KEY_SIZE)
        return Cipher.getInstance("AES/ECB/NoPadding").apply {
            init(mode, SecretKeySpec(keyBytes, "AES"))
        }
    }
}
