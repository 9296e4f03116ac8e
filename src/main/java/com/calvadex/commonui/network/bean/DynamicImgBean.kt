/*
 * Serializable image entry that keeps its width and height as strings.
 */
package com.calvadex.commonui.network.bean

import java.io.Serializable

class DynamicImgBean : Serializable {
    var id = ""
    var path = ""
    var width = ""
    var height = ""
}
