/*
 * Holds an image's id, URLs and sizes as text, all empty by default.
 */
package com.calvadex.commonutils.network.bean

class ImageBean {
    var imageId:String = ""
    var imageUrls = ""
    var imageWidths = ""
    var imageHeights = ""
}
