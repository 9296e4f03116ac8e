/*
 * Immutable id, integer status and a nullable value of any type.
 */
package com.calvadex.commonutils.network.bean

class ModifyDynamic(val dynamicId: String, val status: Int, val `object`: Any?)
