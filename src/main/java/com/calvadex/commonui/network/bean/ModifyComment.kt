/*
 * Pairs a dynamic id with a comment that may be null.
 */
package com.calvadex.commonui.network.bean

class ModifyComment(val dynamicId: String, val commentBean: CommentBean?) {
}
