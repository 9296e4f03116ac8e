package com.calvadex.commonutils.qrcode.zbar

/**
 * The kind of code read, named without separators: "QRCODE", "EAN13", "CODE128", ...
 */
class BarcodeFormat(val name: String) {

    companion object {
        /**
         * The format of a ZXing result, e.g. QR_CODE gives "QRCODE" and EAN_13 gives "EAN13".
         */
        fun from(format: com.google.zxing.BarcodeFormat): BarcodeFormat = BarcodeFormat(format.name.replace("_", ""))
    }
}
