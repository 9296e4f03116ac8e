/*
 * Runtime-retained marker that the command factories read by reflection, calling
 * setNoResponse(true) on the command they build.
 */
package com.soltavex.support.ble.rover.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * 方法注解类，用来标记所标记的方法是否需要服务器返回
 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
@Retention(AnnotationRetention.RUNTIME)
annotation class NoResponse
