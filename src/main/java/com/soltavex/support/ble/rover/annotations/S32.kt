package com.soltavex.support.ble.rover.annotations

/**
 * Marks a command parameter sent as four bytes, signed (from an Int).
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class S32
