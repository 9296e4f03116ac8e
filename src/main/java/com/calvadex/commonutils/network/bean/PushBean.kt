/*
 * Holds a push message's type, title, content and tag id. Each is nullable and defaults to an
 * empty string.
 */
package com.calvadex.commonutils.network.bean

class PushBean(
    var type: String? = "", //"information","activation"
    var title: String? = "",
    var content: String? = "",
    var tagId: String? = ""
)
