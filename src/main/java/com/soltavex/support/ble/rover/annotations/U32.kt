package com.soltavex.support.ble.rover.annotations

/**
 * Marks a command parameter sent as four bytes, unsigned (from a Long).
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class U32
