package com.calvadex.commonutils.network.bean

import java.io.Serializable

/**
 * One area code entry of the code.json asset; isSelect marks the entry currently chosen.
 */
class AreaBean : Serializable {
    var code: String? = null
    var locale: String? = null
    var zh: String? = null
    var en: String? = null
    var isSelect: Boolean = false
}
