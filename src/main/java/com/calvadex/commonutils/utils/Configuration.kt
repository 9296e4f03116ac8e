/*
 * Holds the shared settings the app reads by name: device-type identifier strings, the industry
 * and phone codes, and storage bucket names, regions, endpoints and public URL prefixes. The
 * `const` values are fixed when the code is compiled. The credential fields are mutable @JvmField
 * properties, so both Kotlin and Java code can assign them at runtime.
 */
package com.calvadex.commonutils.utils

object Configuration {
    const val DEVICE_TYPE_SoofunBleBike_V1 = "SoofunBleBike_V1" //BLE蓝牙车的标识
    const val DEVICE_TYPE_SoofunEBike_V1 = "SoofunEBike_V1"  //电机车的标识
    const val DEVICE_TYPE_SoofunEBike_Ble_V1 = "SoofunEBike_Ble_V1" //电机BLE车的标识
    const val DEVICE_TYPE_CABLE_LOCK_BLE_V1 = "Cable_Lock_Ble_V1" //电缆锁的标识
    const val DEVICE_TYPE_SoofunEBike_Circle_Ble_V1 = "SoofunEBike_Circle_Ble_V1" //电机圈存储BLE车的标识
    const val DEVICE_TYPE_SoofunBleBike_UART_V1 = "SoofunBleBike_UART_V1"

    const val industryType = "1"

    const val PHONE_CODE = "86"

    const val S3_BUCKET_NAME = "calvadex-go-en-app"
    @JvmField
    var S3_ACCESS_KEY = ""
    @JvmField
    var S3_SECRET_KEY = ""

    const val S3_BUCKET_NAME_CN = "bafanggo-app"
    @JvmField
    var S3_ACCESS_KEY_CN = ""
    @JvmField
    var S3_SECRET_KEY_CN = ""


    const val BUCKET_NAME_LOG = "omni-lock-logs"
    /**
     * Each region goes with its own bucket. The URL prefixes below repeat the same region and
     * bucket names, so changing one of these means changing its matching prefix as well.
     */
    const val S3_REGION = "eu-central-1"
    const val S3_REGION_CN = "cn-north-1"
    const val S3_IMAGE_PATH_PREFIX_CN = "https://s3.cn-north-1.amazonaws.com.cn/bafanggo-app/"
    const val S3_IMAGE_PATH_PREFIX = "https://s3.eu-central-1.amazonaws.com/calvadex-go-en-app/"

    /**
     * This host is the bucket name followed by the endpoint's host, so all three values must
     * change together.
     */
    const val OSS_BUCKET = "omnismart-img.oss-cn-shenzhen.aliyuncs.com"
    const val OSS_BUCKET_NAME = "omnismart-img"
    const val OSS_ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com"
    @JvmField
    var OSS_ACCESS_KEY_ID = ""
    @JvmField
    var OSS_ACCESS_KEY_SECRET = ""

    const val BUGLY_KEY_ID = "YOUR_BUGLY_APP_ID"
    const val BUGLY_KEY_SECRET = "YOUR_BUGLY_APP_KEY"

    const val BUCKET_NAME_FILE = "omni-lock-version"
    const val BUCKET_NAME_FILE_BF = "calvadex-go-app"
}
