package com.soltavex.support.ble.rover.annotations

/**
 * Marks a command parameter sent as two bytes, unsigned.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class U16
