/*
 * One news message in which read and every other field is a string that starts empty.
 */
package com.calvadex.commonui.network.bean

class NewsBean {

    var id = ""
    var uid = ""
    var type = ""
    var title = ""
    var content = ""
    var date = ""
    var read = ""
    var deviceName = ""
    var tagId = ""
}
