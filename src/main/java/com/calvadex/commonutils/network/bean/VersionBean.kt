/*
 * Describes one app version record as an immutable data class, with generated equals, hashCode and
 * copy.
 */
package com.calvadex.commonutils.network.bean

data class VersionBean(
    val appId: Int,
    val appName: String,
    val content: String,
    val date: Long,
    val id: Int,
    val required: Int,
    val url: String,
    val versionCode: Int,
    val versionName: String
)
