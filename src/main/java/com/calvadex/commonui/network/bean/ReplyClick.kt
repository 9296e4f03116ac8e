/*
 * Immutable holder of a comment position, a reply position and an optional comment.
 */
package com.calvadex.commonui.network.bean

class ReplyClick(
    val commentPosition: Int = 0,
    val replyPosition: Int = 0,
    val commentBean: CommentBean? = null
) {
}
