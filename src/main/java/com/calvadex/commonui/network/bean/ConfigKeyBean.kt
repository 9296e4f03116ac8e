/*
 * Groups provider keys into three nullable inner objects, each null until set.
 */
package com.calvadex.commonui.network.bean

class ConfigKeyBean {
    var ali: Ali? = null
    var s3: S3? = null
    /**
     * Refers to the inner Map below, not Kotlin's Map.
     */
    var map: Map? = null

    /**
     * Being inner, each nested class needs a ConfigKeyBean instance to construct.
     */
    inner class Ali {
        var aliOSSKeyID: String = ""
        var aliOSSKeySecret: String = ""
    }

    inner class S3 {
        var keyid: String = ""
        var keysecret: String = ""
        var keyid_CN: String = ""
        var keysecret_CN: String = ""
    }

    inner class Map {
        var gaodeMapsAPIKey: String = ""
        var gaodeStaticMapsAPIKey: String = ""
        var googleMapsAPIKey: String = ""
        var googleStaticMapsAPIKey: String = ""
        var amapTrackServiceID: String = ""
    }
}
