/*
 * A serializable name and path pair for a chosen file; either may be null.
 */
package com.calvadex.commonutils.network.bean

import java.io.Serializable

class FileSelectorBean(
    var fileName: String?,
    var filePath: String?,
) : Serializable
