package com.soltavex.support.ble.rover.annotations

/**
 * Marks a command parameter sent as one unsigned byte.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class U8
