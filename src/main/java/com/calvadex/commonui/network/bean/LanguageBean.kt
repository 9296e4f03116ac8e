/*
 * Holds one selectable language entry: two titles, a language value and a checked flag.
 */
package com.calvadex.commonui.network.bean

class LanguageBean(var title: String, var title2: String, var language: String, var isCheck: Boolean = false)
