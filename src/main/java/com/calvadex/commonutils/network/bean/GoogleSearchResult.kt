/*
 * Groups a request code, a result code and a nullable Intent so they travel together.
 */
package com.calvadex.commonutils.network.bean

import android.content.Intent

class GoogleSearchResult {
    var requestCode:Int
    var resultCode:Int
    /**
     * May be null; check before reading.
     */
    var data: Intent?
    constructor(requestCode: Int, resultCode:Int, data: Intent?){
        this.requestCode = requestCode
        this.resultCode = resultCode
        this.data = data
    }

}
