package com.calvadex.commonutils.qrcode.zbar

/**
 * A decoded code: its text and its format.
 */
class Result(
    val contents: String?,
    val barcodeFormat: BarcodeFormat?,
)
