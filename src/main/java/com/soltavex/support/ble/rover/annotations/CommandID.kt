/*
 * Runtime-retained marker that gives a method or accessor its command number and an optional
 * response command, which defaults to 0.
 */
package com.soltavex.support.ble.rover.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * 方法注解类，用来标记需要定义方法对应的Command
 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class CommandID(val value: Int, val responseCmd: Int = 0)
