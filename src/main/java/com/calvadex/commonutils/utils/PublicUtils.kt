/*
 * Collects stateless helpers in one object: hashing and device ids, a TLS-configured OkHttp
 * client, status bar and keyboard control, bitmap compression, merging and QR rendering, decimal
 * arithmetic and unit conversion, camera, gallery and crop intents, notifications, asset-backed
 * area-code lookups and a connectivity check. Most methods work synchronously on the Context or
 * Activity they are given and return at once. The photo, album, video and OSS helpers instead
 * start a new Thread that runs a task object holding the caller's listener, so their work happens
 * off the calling thread. Several helpers chain: getUniqueId hashes through md5, comp finishes in
 * compressImage, the km/mile converters round through doubleRetainTwo, both area-code lookups read
 * the same asset through getAssetsJSON, and the capture starters take their timestamped file from
 * getFileName and getPhotoFileName.
 */
package com.calvadex.commonutils.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.calvadex.commonutils.R
import com.calvadex.commonutils.network.bean.AreaBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.lcw.library.imagepicker.ImagePicker

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigDecimal
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import java.util.Locale
import java.util.Timer

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONException

/**
 * Declared as a Kotlin object, so every helper is called as PublicUtils.name without an instance,
 * and no field keeps state between calls. The lint suppression covers the hardware identifiers
 * read in getUniqueId.
 */
@SuppressLint("HardwareIds")
object PublicUtils {

    /**
     * Md5加密
     */
    fun md5(string: String): String {
        // Empty input short-circuits to an empty string without hashing.
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        var md5 = ""
        try {
            val md: MessageDigest = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray encodes as UTF-8 here, so non-ASCII text is hashed as its UTF-8
            // bytes.
            val bytes: ByteArray = md.digest(string.toByteArray())
            for (i in bytes) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 prints as "ff".
                // Single digits are zero-padded below, for example 10 becomes "0a", which keeps
                // the digest at 32 hex characters.
                var temp = Integer.toHexString(i.toInt() and 0xFF)
                if (temp.length == 1) {
                    temp = "0$temp"
                }
                md5 += temp
            }
        } catch (e: NoSuchAlgorithmException) {
            // When MD5 is unavailable, the empty string built so far is returned.
            e.printStackTrace()
        }
        return md5
    }


    /**
     * 获取设备ID
     */
    fun getUniqueId(context: Context): String {
        // Either value can be null. String concatenation turns a null into the text "null", so a
        // hash is still produced from the combined text.
        val id: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val serial: String? = Build.SERIAL
        println("getUniqueId:" + md5(id + serial))
        return md5(id + serial)
    }


    /**
     * 得到okhttp对象，使用系统默认的证书校验
     */
    @Throws(Exception::class)
    fun getSSLOkHttpClient(): OkHttpClient {
        // A null KeyStore makes the factory load the platform's default trusted certificates, so
        // the first trust manager is the system X509 one.
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        val trustManager: X509TrustManager = trustManagerFactory.trustManagers[0] as X509TrustManager
        val handshakeSSLSocketFactory = SSLContext.getInstance("SSL")
        // The same trust manager goes to both the SSLContext and OkHttp's builder, because OkHttp
        // requires the manager to match the socket factory it is given.
        handshakeSSLSocketFactory.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        val ssfFactory = handshakeSSLSocketFactory.socketFactory
        return OkHttpClient.Builder().sslSocketFactory(ssfFactory, trustManager).build()
    }

    /**
     * 设置透明状态栏
     */
    fun setStatusBarView(context: Activity, view: View) {
        // On API 19 and above, the window draws beneath a translucent status bar, and the passed
        // view is resized to the status bar's height so it can act as a spacer. Older versions
        // leave everything unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            context.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getStatusBarHeight(context)
            )

            // Assigning LinearLayout.LayoutParams expects the view's parent to be a LinearLayout.
            view.layoutParams = params
        }
    }

    /**
     * Looks up the framework's status_bar_height dimension by name. getIdentifier returns 0 when
     * the name is not found, so the method then returns 0; otherwise it returns the size in
     * pixels.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId: Int =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * 解决父布局和ScrollView之间的滑动冲突
     */
    fun scrollViewSlidingConflict(activity: Activity, scrollView: ScrollView) {
        val rootView = activity.window.decorView
        val viewTreeObserver: ViewTreeObserver = rootView.viewTreeObserver
        // The listener is added to the decor view's tree and is not removed here, so it runs on
        // every global layout of that window. Each call adds another listener.
        viewTreeObserver.addOnGlobalLayoutListener(ScrollingConflictListener(rootView, scrollView))
    }

    /**
     * 设置状态栏字为黑色
     */
    fun setAndroidNativeLightStatusBar(activity: Activity, dark: Boolean) {
        // Light status bar icons exist only from API 23. Assigning systemUiVisibility replaces all
        // flags rather than adding one, so each branch also clears any flags set earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            if (dark) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }


    /**
     * 图片压缩
     */
    fun comp(image: Bitmap?): Bitmap? {
        val baos = ByteArrayOutputStream()
        image?.compress(Bitmap.CompressFormat.JPEG, 100, baos) // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        // The size check uses integer kilobytes. 1,100,000 bytes is 1074 kB, which exceeds 1024,
        // so the image is re-encoded at quality 50; 1,048,575 bytes gives 1023 and keeps quality
        // 100.
        if (baos.toByteArray().size / 1024 > 1024) { // 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            baos.reset() // 重置baos即清空baos
            image?.compress(Bitmap.CompressFormat.JPEG, 50, baos) // 这里压缩50%，把压缩后的数据存放到baos中
        }
        val isBm = ByteArrayInputStream(baos.toByteArray())
        val newOpts = BitmapFactory.Options()
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true
        // With inJustDecodeBounds set, only outWidth and outHeight are filled. That read consumes
        // the stream, so a second stream over the same bytes is built for the real decode.
        BitmapFactory.decodeStream(isBm, null, newOpts)
        newOpts.inJustDecodeBounds = false
        val w = newOpts.outWidth
        val h = newOpts.outHeight
        val hh = 800f // 这里设置高度为800f
        val ww = 480f // 这里设置宽度为480f
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        var be = 1 // be=1表示不缩放
        // Only the longer side is compared against its limit. For example, 1920x1080 is wider than
        // 480, so be = (1920 / 480).toInt() = 4 and the decode is about a quarter size. A square
        // image takes neither branch and keeps be at 1.
        if (w > h && w > ww) { // 如果宽度大的话根据宽度固定大小缩放
            be = (newOpts.outWidth / ww).toInt()
        } else if (w < h && h > hh) { // 如果高度高的话根据高度固定大小缩放
            be = (newOpts.outHeight / hh).toInt()
        }
        // inSampleSize must be at least 1, so any smaller value is forced back to 1.
        if (be <= 0) be = 1
        newOpts.inSampleSize = be // 设置缩放比例
        // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        newOpts.inPreferredConfig = Bitmap.Config.RGB_565 // 降低图片从ARGB888到RGB565
        val isBm2 = ByteArrayInputStream(baos.toByteArray())
        val bitmap = BitmapFactory.decodeStream(isBm2, null, newOpts)
        // The downscaled bitmap is then re-encoded by compressImage toward a 100 kB target.
        return compressImage(bitmap) // 压缩好比例大小后再进行质量压缩
    }

    /**
     * 质量压缩方法
     */
    private fun compressImage(image: Bitmap?): Bitmap? {
        val baos = ByteArrayOutputStream()
        // The non-null assertion means a null bitmap, such as a failed decode in comp, throws
        // here.
        image!!.compress(Bitmap.CompressFormat.JPEG, 100, baos) //质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        var options = 100
        // Quality steps down 100, 90, …, 0 until the JPEG is no larger than 100 integer kB, which
        // is up to 102,399 bytes. At quality 0 the loop stops even if the data is still larger.
        while (baos.toByteArray().size / 1024 > 100 && options > 0) { //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset() //重置baos即清空baos
            options -= 10 //每次都减少10
            image.compress(Bitmap.CompressFormat.JPEG, options, baos) //这里压缩options%，把压缩后的数据存放到baos中
        }
        val isBm = ByteArrayInputStream(baos.toByteArray()) //把压缩后的数据baos存放到ByteArrayInputStream中
        // Decoding without options yields the default ARGB_8888 config, not the RGB_565 chosen in
        // comp.
        return BitmapFactory.decodeStream(isBm, null, null) //把ByteArrayInputStream数据生成图片
    }


    /**
     * 设置保留两位小数
     */
    fun doubleRetainTwo(value: Double): String? {
        // BigDecimal(Double) keeps the exact binary value, and rounding works on that value. So
        // 2.675, which is stored slightly below 2.675, becomes "2.67". The result is never null
        // even though the type allows it.
        val bigDecimal = BigDecimal(value)
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
    }

    /**
     * 设置保留一位小数
     */
    fun doubleRetainOne(value: Double): String? {
        // Same exact-binary rounding at one decimal place; 2.25 is exact in binary and rounds
        // half-up to "2.3".
        val bigDecimal = BigDecimal(value)
        return bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).toString()
    }

    /**
     * kilometerToMile
     */
    fun kilometerToMile(value: String): String {
        var replaceStr = value
        if (value.contains(",")) {
            replaceStr = value.replace(",", ".")
        }
        // Example: "10" gives 10 / 1.6093 = 6.2138…, which rounds to "6.21".
        val mi = replaceStr.toDouble() / 1.6093
        return doubleRetainTwo(mi) ?: "0"
    }

    /**
     * Inverse of kilometerToMile: "5,5" becomes 5.5, then 5.5 × 1.6093 = 8.85115, which rounds to
     * "8.85".
     */
    fun mileToKilometer(value: String): String {
        var replaceStr = value
        if (value.contains(",")) {
            replaceStr = value.replace(",", ".")
        }
        val kl = replaceStr.toDouble() * 1.6093
        return doubleRetainTwo(kl) ?: "0"
    }

    /**
     * 根据手机的分辨率dp转px
     */
    fun dip2px(context: Context, dpValue: Float): Int {
        // 获取当前手机的像素密度
        val scale: Float = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * 输入框输入的文本字段转DOUBLE
     */
    fun toDouble(value: String): Double {
        // Only commas are swapped, so "1,234.5" becomes "1.234.5" and throws. Empty or blank text
        // also throws NumberFormatException.
        return if (value.contains(",")) {
            value.replace(",", ".").toDouble()
        } else value.toDouble()
    }

    fun toFloat(value: String): Float {
        return if (value.contains(",")) {
            value.replace(",", ".").toFloat()
        } else value.toFloat()
    }

    /**
     * Performs the same comma-to-dot swap without parsing, so the returned text may still be
     * non-numeric.
     */
    fun replace(value: String): String {
        return if (value.contains(",")) {
            value.replace(",", ".")
        } else value
    }

    /**
     * 判断字符串是否是数字
     */
    fun isNumber(str: String): Boolean {
        // matches requires the whole string to be digits. "123" is true, while "", "-1" and "1.5"
        // are false. Digit strings of any length pass.
        return str.matches("[0-9]+".toRegex())
    }

    fun getVersionInfo(context: Context, type: Int): String? {
        val packageManager = context.packageManager
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Type 1 returns versionCode as text, type 2 returns versionName, and any other type
        // returns null. If the package lookup failed, packageInfo is still null and the !! throws
        // for types 1 and 2.
        return if (type == 1) {
            "" + packageInfo!!.versionCode
        } else if (type == 2) {
            packageInfo!!.versionName
        } else null
    }

    /**
     * Files go in a bicycle folder under the app's external cache, and mkdir creates only that one
     * level. If externalCacheDir is null, File(null, name) resolves to a relative path.
     */
    private fun getFileName(activity: Activity, isShoot: Boolean): File {
        val path: File? = activity.externalCacheDir
        val filepath = File(path, "bicycle")
        if (!filepath.exists()) {
            filepath.mkdir()
        }
        return File(filepath, getPhotoFileName(isShoot))
    }

    /**
     * The quoted prefixes are literal text and the timestamp has one-second resolution, so two
     * calls within the same second produce the same name. The format uses the default locale.
     */
    private fun getPhotoFileName(isShoot: Boolean): String {
        val date = Date(System.currentTimeMillis())
        val dateFormat =
            SimpleDateFormat(if (isShoot) "'VIDEO'_yyyyMMdd_HHmmss" else "'IMG'_yyyyMMdd_HHmmss")
        return dateFormat.format(date) + if (isShoot) ".mp4" else ".jpg"
    }

    //启动摄像头
    fun startShoot(activity: Activity, reqCode: Int): Uri {
        val fileName: File = getFileName(activity, true)
        val fileUri = if (Build.VERSION.SDK_INT < 24) Uri.fromFile(fileName) else FileProvider.getUriForFile(
            activity,
            activity.packageName + ".provider",
            fileName
        )
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)

        //限制秒数
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10)
        // The output Uri tells the capture app where to write the video; the extra above caps
        // recording at 10 seconds.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)

        // Every activity that can handle the intent gets read and write access to the Uri, because
        // another app cannot open a content Uri without that grant.
        val resInfoList: List<ResolveInfo> = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resInfo in resInfoList) {
            activity.grantUriPermission(
                resInfo.activityInfo.packageName,
                fileUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        activity.startActivityForResult(intent, reqCode)
        // The returned Uri is where the recording will be once the result for reqCode arrives.
        return fileUri
    }

    /**
     * 启动摄像头拍照
     */
    fun startCameraPicCut(activity: Activity, reqCode: Int): File {
        // Follows the same file, Uri and grant steps as startShoot, but for a still photo with a
        // .jpg name.
        val fileName: File = getFileName(activity, false)
        val uri: Uri = if (Build.VERSION.SDK_INT < 24) Uri.fromFile(fileName) else FileProvider.getUriForFile(
            activity,
            activity.packageName + ".provider",
            fileName
        )
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        //授权
        val resInfoList: List<ResolveInfo> = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resInfo in resInfoList) {
            val packageName = resInfo.activityInfo.packageName
            activity.grantUriPermission(
                packageName,
                uri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        activity.startActivityForResult(intent, reqCode)
        // Returns the File rather than its Uri, which matches the File parameter of
        // getCameraResult.
        return fileName
    }

    /**
     * 启动android原生图片选择
     */
    fun startImageCapture(activity: Activity, reqCode: Int) {
        // ACTION_PICK on the external images collection lets the user choose one image. The
        // selected Uri comes back in the result Intent for reqCode.
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "image/*"
        )
        activity.startActivityForResult(intent, reqCode)
    }

    /**
     * 启动图片裁减
     */
    fun startPhotoZoom(activity: Activity, uri: Uri, reqCode: Int): Uri? {
        // The extras ask the crop activity for a 1:1 crop scaled to 150x150. The result is
        // requested both inline as return-data and as a file written to the output Uri.
        val intent = Intent("com.android.camera.action.CROP")
        if (Build.VERSION.SDK_INT >= 24) {
            // On API 24 and above, the crop app is granted read access to the input Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        intent.setDataAndType(uri, "image/*")
        // 设置裁剪
        intent.putExtra("crop", "true")
        // aspectX aspectY 是宽高的比例
        intent.putExtra("scale", true)
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 150)
        intent.putExtra("outputY", 150)
        intent.putExtra("return-data", true)
        intent.putExtra(
            "outputFormat",
            Bitmap.CompressFormat.JPEG.toString()
        )

        var newIconPath: Uri? = null
        // On API 30 and above, the output is a newly inserted MediaStore image row with an IMG_
        // name. insert may return null, and that null is then passed on as the output. Older
        // versions write to a millisecond-named file in the external cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val iconPath = getPhotoFileName(false)
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, iconPath)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            newIconPath = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newIconPath)
        } else {
            newIconPath = Uri.fromFile(
                File(activity.externalCacheDir?.absolutePath.toString() + "/" + System.currentTimeMillis() + ".jpg")
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newIconPath)
        }

        activity.startActivityForResult(intent, reqCode)
        // Returns the output location so the caller can read the cropped image once the result for
        // reqCode arrives.
        return newIconPath
    }

    /**
     * 得到优化后图片质量方法
     *
     * @param uri uri 路径
     */
    fun getPhotoZoomResult(context: Context, uri: Uri?, listener: OnCameraListener) {
        // Each call starts a new thread that runs PhotoZoomTask with the Uri and listener, and the
        // call itself returns immediately.
        Thread(PhotoZoomTask(context, uri, listener)).start()
    }

    /**
     * 保存图片到系统相册
     *
     * @return 图片的绝对路径
     */
    fun saveImageToGallery(context: Context, bmp: Bitmap?): String {
        // 首先保存图片
        val appDir: File? = context.externalCacheDir
        // Uses the same bicycle cache folder as the capture helpers and names the JPEG by the
        // current milliseconds.
        val filepath = File(appDir, "bicycle")
        if (!filepath.exists()) {
            filepath.mkdir()
        }
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(filepath, fileName)
        try {
            FileOutputStream(file).use { fos ->
                bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // 其次把文件插入到系统图库
        try {
            // insertImage copies the file into the system image collection under fileName as its
            // title; the Uri it returns is not kept.
            MediaStore.Images.Media.insertImage(
                context.contentResolver, file.absolutePath, fileName, null
            )
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        // 最后通知图库更新
        context.sendBroadcast(
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
        )
        // Returns the cache path even when writing failed, because the exceptions above are only
        // printed.
        return file.absolutePath
    }

    /**
     * 初始化oss对象
     */
    fun getOss(context: Context, listener: OnInitOssListener) {
        // Starts a new thread that runs OssInitTask with the listener and context; the call
        // returns immediately.
        Thread(OssInitTask(listener, context)).start()
    }

    fun getScreenWidth(context: Context): Int {
        val dm = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The default display's metrics give the pixel width in the current orientation.
        windowManager.defaultDisplay.getMetrics(dm)
        return dm.widthPixels //得到宽度
    }

    /**
     * 获取拍照结果
     *
     * @param inputPhotoFile 图片本地文件路径
     */
    fun getCameraResult(context: Context, inputPhotoFile: File?, listener: OnCameraListener) {
        // Runs CameraResultTask on a new thread for the file returned by startCameraPicCut; the
        // listener is handed to the task.
        Thread(CameraResultTask(context, inputPhotoFile, listener)).start()
    }

    /**
     * 获取相册结果
     *
     * @param data intent
     */
    fun getAlbumResult(context: Context, data: Intent?, listener: OnCameraListener) {
        // Runs AlbumResultTask on a new thread with the result Intent, which may be null when
        // nothing was picked.
        Thread(AlbumResultTask(context, data, listener)).start()
    }

    fun getThreadAlbumResult(data: Intent, listener: OnListCameraListener) {
        // Runs ListAlbumResultTask on a new thread and hands it a list listener instead of a
        // single-result one.
        Thread(ListAlbumResultTask(data, listener)).start()
    }


    /**
     * 提供精确的加法运算。
     *
     * @param v1 被加数
     * @param v2 加数
     * @return 两个参数的和
     */
    fun add(v1: Double, v2: Double): Double {
        // Converting through toString uses each double's shortest decimal form. So 0.1 + 0.2 gives
        // exactly 0.3, whereas plain double addition gives 0.30000000000000004.
        val b1 = BigDecimal(v1.toString())
        val b2 = BigDecimal(v2.toString())
        return b1.add(b2).toDouble()
    }

    /**
     * 提供精确的减法运算。
     *
     * @param v1 被减数
     * @param v2 减数
     * @return 两个参数的差
     */
    fun sub(v1: Double, v2: Double): Double {
        // Example: 1.0 - 0.9 gives 0.1 here, compared with 0.09999999999999998 when using doubles.
        val b1 = BigDecimal(v1.toString())
        val b2 = BigDecimal(v2.toString())
        return b1.subtract(b2).toDouble()
    }

    /**
     * 提供精确的乘法运算。
     *
     * @param v1 被乘数
     * @param v2 乘数
     * @return 两个参数的积
     */
    fun mul(v1: Double, v2: Double): Double {
        // Example: 1.1 × 3 gives 3.3, compared with 3.3000000000000003 when using doubles.
        val b1 = BigDecimal(v1.toString())
        val b2 = BigDecimal(v2.toString())
        return b1.multiply(b2).toDouble()
    }

    /**
     * 提供（相对）精确的除法运算，当发生除不尽的情况时，保留两位小数，
     * 以后的数字四舍五入。
     *
     * @param v1 被除数
     * @param v2 除数
     * @return 两个参数的商
     */
    fun divide(v1: Double, v2: Double): Double {
        val b1 = BigDecimal(v1.toString())
        val b2 = BigDecimal(v2.toString())
        // The quotient is rounded half-up to two decimals, so 10 / 3 gives 3.33 and 2 / 3 gives
        // 0.67. A zero divisor throws ArithmeticException.
        return b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    /**
     * 设置字体
     */
    fun setFont(context: Context, view: View?, str: String) {
        // Loads assets/fonts/<str>.ttf on every call, and createFromAsset throws if that asset is
        // missing. A null view, or one that is not a TextView, is left unchanged.
        val typeface = Typeface.createFromAsset(context.assets, "fonts/$str.ttf")
        when (view) {
            is TextView -> view.setTypeface(typeface)
            is EditText -> view.setTypeface(typeface)
            is Button -> view.setTypeface(typeface)
            is CheckBox -> view.setTypeface(typeface)
        }
    }


    /**
     * Lists the supported language codes; getCurrentLanguage falls back to "en" when the system
     * language is not in this list.
     */
    fun getLanguageArray(): Array<String> {
        return arrayOf("zh", "en")
    }

    fun getCurrentLanguage(): String {
        // A stored language takes precedence. Without one, the system language is used if it is
        // supported, otherwise "en". For example, no stored value with system "fr" gives "en", and
        // system "zh" gives "zh".
        var locale: String? = Locale.getDefault().language
        val language = SpUtils.getStringNotSp("language")
        if (TextUtils.isEmpty(language)) {
            if (!getLanguageArray().contains(locale)) {
                locale = "en"
            }
        } else {
            locale = language
        }
        return locale!!
    }

    /**
     * 重启应用程序
     */
    fun restartApp(context: Context) {
        // Closes any connection to the stored current device through both connection managers
        // before the restart, so the app relaunches disconnected.
        val currentDevice = SpUtils.getStringNotSp("current_device")
        if (DeviceManager.isConnect(currentDevice)) {
            DeviceManager.disconnect(currentDevice)
        }
        if (CalvadexBLEProxy.isConnect(currentDevice)) {
            CalvadexBLEProxy.disconnect(currentDevice)
        }

        // All tracked activities are finished first. The launcher intent with CLEAR_TOP then
        // starts the app's entry activity again.
        ActivityCollector.finishAll()
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        //启动应用，参数为需要自动启动的应用的入口Activity
        context.startActivity(intent)
    }

    /**
     * 获取通知管理
     */
    fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * 发布通知
     *
     * @param content 通知内容
     */
    fun sendNotification(context: Context, title: String, content: String, appIcon: Int, cls: Class<*>?) {
        // cls is the activity opened when the notification is tapped. CLEAR_TOP together with
        // SINGLE_TOP reuses an existing instance at the top of the stack rather than stacking a
        // new one.
        val intent = Intent(context, cls)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // API 31 and above require an explicit mutability flag, so IMMUTABLE is used there and
        // older versions pass 0. Because the request code is always 0, the same target class gets
        // the same PendingIntent across notifications.
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            PendingIntent.FLAG_IMMUTABLE
        }else 0
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, flags
        )
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // "push" is the channel id. On API 26 and above, the notification appears only if a
        // channel with that id exists. The big text style lets long content expand.
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, "push")
                .setContentIntent(pendingIntent) //关联PendingIntent
                .setSmallIcon(appIcon) //设置状态栏内的小图标
                .setTicker(title) //设置状态栏的显示的信息
                .setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(soundUri)
        val notify = builder.build()
        // Each post gets a fresh id from getNotificationId, so new notifications usually appear
        // beside earlier ones rather than replacing them.
        getNotificationManager(context).notify(getNotificationId(), notify)
    }

    /**
     * Uses the last five digits of the current millisecond time, so ids fall in 0..99999 and
     * repeat every 100 seconds. A time ending in …1234567 gives 34567.
     */
    private fun getNotificationId(): Int {
        var notifyId = System.currentTimeMillis().toString()
        notifyId = notifyId.substring(notifyId.length - 5, notifyId.length)
        return notifyId.toInt()
    }

    /**
     * 根据电压(mV)分段估算电量百分比
     */
    fun getDevicePowerPercentage(power: Int): Int {
        // power is in millivolts. Each voltage band maps linearly onto a percentage band: 4.0–4.2
        // V maps to 80–100, 3.87–4.0 V to 60–80, and so on down to 5% at 3.5 V. Below 3.5 V it
        // falls to 0 at 2.5 V. Above 4.2 V it is 100.
        val v = power.toDouble() / 1000
        val result: Double = if (4.0 < v && v <= 4.2) {
            100 * (1 - (4.2 - v))
        } else if (v > 4.2) {
            100.0
        } else if (3.87 < v && v <= 4.00) {
            // Example: 3900 mV is 3.9 V, which gives 80 - (0.1 / 0.13) × 20 ≈ 64.6.
            80 - (4.00 - v) / 0.13 * 20
        } else if (3.79 < v && v <= 3.87) {
            60 - (3.87 - v) / 0.08 * 20
        } else if (3.73 < v && v <= 3.79) {
            40 - (3.79 - v) / 0.06 * 20
        } else if (3.70 < v && v <= 3.73) {
            20 - (3.73 - v) / 0.03 * 5
        } else if (3.68 < v && v <= 3.70) {
            15 - (3.70 - v) / 0.02 * 5
        } else if (3.5 < v && v <= 3.68) {
            10 - (3.68 - v) / 0.18 * 5
        } else {
            val rest = 5 - (3.5 - v) * 5
            if (0 > rest) {
                0.0
            } else rest
        }
        // toInt truncates, so 64.6 is reported as 64, and a value just below a whole number drops
        // a point.
        return result.toInt()
    }

    /**
     * readLine strips line breaks and lines are appended with nothing between them, so the file
     * comes back as one line; that is harmless for JSON. A missing asset yields an empty string.
     */
    fun getAssetsJSON(fileName: String, context: Context): String {
        val stringBuilder = StringBuilder()
        try {
            val assetManager = context.assets
            BufferedReader(
                InputStreamReader(assetManager.open(fileName))
            ).use { bf ->
                var line: String?
                while (bf.readLine().also { line = it } != null) {
                    stringBuilder.append(line)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }

    fun getDrawable(context: Context, locale: String): Drawable? {
        // Builds a drawable name flag_<locale lowercased> in the app's own package, so "CN"
        // becomes flag_cn. If there is no such drawable, the id is 0 and ContextCompat.getDrawable
        // throws Resources.NotFoundException.
        val resourceId: Int = context.resources.getIdentifier("flag_${locale.lowercase(Locale.getDefault())}", "drawable", context.packageName)
        return ContextCompat.getDrawable(context, resourceId)
    }

    /**
     * 根据区号码获取国家Drawable
     */
    fun areaCodeToDrawable(context: Context, phoneCode: String): Drawable? {
        // Starts at "CN", so an unmatched code or an entry without a locale shows the flag_cn
        // drawable.
        var locale = "CN"
        try {
            // The asset is parsed twice. JSONArray checks it, and its toString then goes to Gson.
            // Malformed or empty text raises JSONException, which is caught.
            val jsonArray = JSONArray(getAssetsJSON("code.json", context))
            //解析JSONObject的操作,return读取出目标的东西
            val gson = Gson()
            val areaBeanList: List<AreaBean> = gson.fromJson(jsonArray.toString(), object : TypeToken<List<AreaBean>>() {}.type)
            // Stops at the first entry whose code equals phoneCode exactly; entries with an empty
            // code never match.
            for (areaBean in areaBeanList) {
                if (!TextUtils.isEmpty(areaBean.code) && areaBean.code == phoneCode) {
                    areaBean.locale?.let {
                        locale = it
                    }
                    break
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return getDrawable(context, locale)
    }

    fun areaCodeToName(context: Context, phoneCode: String): String {
        // Returns empty text when no entry matches. The name language follows getCurrentLanguage:
        // "zh" selects the zh field and every other language selects en.
        var name = ""
        try {
            val jsonArray = JSONArray(getAssetsJSON("code.json", context))
            //解析JSONObject的操作,return读取出目标的东西
            val gson = Gson()
            val areaBeanList: List<AreaBean> = gson.fromJson(jsonArray.toString(), object : TypeToken<List<AreaBean>>() {}.type)
            for (areaBean in areaBeanList) {
                if (!TextUtils.isEmpty(areaBean.code) && areaBean.code == phoneCode) {
                    name = if (getCurrentLanguage() == "zh"){
                        areaBean.zh ?: ""
                    }else{
                        areaBean.en ?: ""
                    }
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return name
    }


    /**
     * 隐藏软键盘
     */
    fun hideSoftInput(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            // Hiding uses the decor view's window token, so no reference to the focused view is
            // needed.
            imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        }
    }

    /**
     * 显示软键盘
     */
    fun showSoftInput(edit: EditText, time: Int) {
        // Focus is taken immediately. The keyboard work in SoftInputTask runs after time
        // milliseconds on the background thread of a new Timer created by each call.
        edit.isFocusable = true
        edit.isFocusableInTouchMode = true
        edit.requestFocus()
        Timer().schedule(
            SoftInputTask(
                edit
            ), time.toLong()
        )
    }

    /**
     * 复制到剪切板
     */
    fun copyToBoard(content: String) {
        // Uses the context from Kit rather than a caller's context. The success toast is shown
        // after the clip is set.
        val cmb: ClipboardManager = Kit.getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", content)
        if (clip != null) {
            cmb.setPrimaryClip(clip)
        }
        Kit.showToast(R.string.copy_to_board_success)
    }

    /**
     * 截取全屏
     */
    fun screenshot(context: Activity): Bitmap {
        // 获取屏幕
        val dView: View = context.window.decorView
        // Captures from the decor view's drawing cache. The top of the visible display frame gives
        // the status bar height.
        dView.buildDrawingCache()
        val rect = Rect()
        dView.getWindowVisibleDisplayFrame(rect)
        // 获取状态栏高度
        val statusBarHeights = rect.top
        val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // 获取屏幕宽和高
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val widths: Int = metrics.widthPixels
        val height: Int = metrics.heightPixels
        dView.isDrawingCacheEnabled = true

        // 创建图片
        val bitmap = Bitmap.createBitmap(dView.drawingCache, 0, 0, widths,
            if (statusBarHeights + height <= dView.height) statusBarHeights + height else height
        )
        // 销毁视图缓存
        dView.destroyDrawingCache()
        return bitmap
    }

    /**
     * 合并指定控件的截图  isBaseMax true 按照宽度较大的图片缩放
     */
    fun mergeBitmap(topBitmap: Bitmap?, bottomBitmap: Bitmap?, isBaseMax: Boolean): Bitmap? {
        // Returns null after logging both inputs when either one is null or recycled.
        if (topBitmap == null || topBitmap.isRecycled || bottomBitmap == null || bottomBitmap.isRecycled) {
            Log.i("=====", "topBitmap=$topBitmap;bottomBitmap=$bottomBitmap")
            return null
        }
        // topBitmap,bottomBitmap的顺序为要合并的View怎么摆放，就怎么图片的传递顺序
        var bottomBitmap: Bitmap? = bottomBitmap
        var topBitmap: Bitmap? = topBitmap
        // The shared width is the larger width when isBaseMax is true, otherwise the smaller one.
        // Only one image is rescaled, with its aspect ratio kept. For example, top 1080x200 and
        // bottom 720x1000 with isBaseMax true leave the top as is and scale the bottom to
        // 1080x1500.
        val width: Int = if (isBaseMax) {
            if (topBitmap!!.width > bottomBitmap!!.width) topBitmap.width else bottomBitmap.width
        } else {
            if (topBitmap!!.width < bottomBitmap!!.width) topBitmap.width else bottomBitmap.width
        }
        if (topBitmap.width != width) {
            val height = (topBitmap.height * 1f / topBitmap.width * width).toInt()
            topBitmap = Bitmap.createScaledBitmap(topBitmap, width, height, false)
        } else if (bottomBitmap!!.width != width) {
            val height = (bottomBitmap.height * 1f / bottomBitmap.width * width).toInt()
            bottomBitmap = Bitmap.createScaledBitmap(bottomBitmap, width, height, false)
        }
        // The output height is the sum of both heights, 1700 in the example. The top is drawn at
        // the origin and the bottom in the band that starts at the top's height.
        val height = topBitmap!!.height + bottomBitmap!!.height
        // mergeBitmap即为合并后的图片
        val mergeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mergeBitmap)
        // 顶部图片显示的范围
        val topRect = Rect(0, 0, topBitmap.width, topBitmap.height)
        // 底部图片显示的范围
        val bottomRect = Rect(0, 0, bottomBitmap.width, bottomBitmap.height)
        val bottomRect2 = Rect(0, topBitmap.height, width, height)
        canvas.drawBitmap(topBitmap, topRect, topRect, null)
        // bottomRect2需要注意Rect的四个参数(left, top, right, bottom)
        canvas.drawBitmap(bottomBitmap, bottomRect, bottomRect2, null)
        return mergeBitmap
    }

    /**
     * 将顶部图片覆盖在底部图片上  isBaseMax true 按照宽度较大的图片缩放
     */
    fun coverBitmap(topBitmap: Bitmap?, bottomBitmap: Bitmap?, isBaseMax: Boolean): Bitmap? {
        if (topBitmap == null || topBitmap.isRecycled || bottomBitmap == null || bottomBitmap.isRecycled) {
            Log.i("=====", "topBitmap=$topBitmap;bottomBitmap=$bottomBitmap")
            return null
        }
        var bottomBitmap: Bitmap? = bottomBitmap
        var topBitmap: Bitmap? = topBitmap
        // Uses the same width choice and single rescale as mergeBitmap.
        val width: Int = if (isBaseMax) {
            if (topBitmap!!.width > bottomBitmap!!.width) topBitmap.width else bottomBitmap.width
        } else {
            if (topBitmap!!.width < bottomBitmap!!.width) topBitmap.width else bottomBitmap.width
        }
        if (topBitmap.width != width) {
            val height = (topBitmap.height * 1f / topBitmap.width * width).toInt()
            topBitmap = Bitmap.createScaledBitmap(topBitmap, width, height, false)
        } else if (bottomBitmap!!.width != width) {
            val height = (bottomBitmap.height * 1f / bottomBitmap.width * width).toInt()
            bottomBitmap = Bitmap.createScaledBitmap(bottomBitmap, width, height, false)
        }
        // The output takes the scaled top's height. The bottom is drawn first at its own size from
        // the origin, with anything beyond that height clipped, and the top is drawn over it
        // across the full width.
        val height = topBitmap!!.height
        // mergeBitmap即为合并后的图片
        val mergeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mergeBitmap)
        // 顶部图片显示的范围
        val topRect = Rect(0, 0, topBitmap.width, topBitmap.height)
        // 底部图片显示的范围
        val bottomRect = Rect(0, 0, bottomBitmap!!.width, bottomBitmap.height)
        val bottomRect2 = Rect(0, 0, width, height)
        // Example: top 1080x600 and bottom 540x400 with isBaseMax false give width 540. The top is
        // scaled to 540x300, and only the first 300 rows of the bottom remain before the top
        // covers them.
        canvas.drawBitmap(bottomBitmap, bottomRect, bottomRect, null)
        canvas.drawBitmap(topBitmap, topRect, bottomRect2, null)
        return mergeBitmap
    }


    /**
     * 根据View创建Bitmap
     */
    fun createBitmapFromView(view: View): Bitmap? {
        // For an ImageView backed by a BitmapDrawable, the drawable's own bitmap is returned, so
        // recycling the result also affects the ImageView.
        if (view is ImageView) {
            val drawable: Drawable? = view.drawable
            if (drawable != null && drawable is BitmapDrawable) {
                return drawable.bitmap
            }
        }
        view.clearFocus()
        // Other views are drawn at their laid-out size. A view that has not been measured has a
        // width or height of 0, and createBitmap throws IllegalArgumentException for that.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        if (bitmap != null) {
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            canvas.setBitmap(null)
        }
        return bitmap
    }


    /**
     * 得到动态请求时间
     */
    fun getDynamicTime(context: Context, date: Long): String? {
        // date is in epoch seconds and is compared with the current seconds. Zero or negative
        // differences count as 1 second.
        var time = System.currentTimeMillis() / 1000 - date
        val min: Long
        var hour: Long
        val day: Long
        if (time <= 0) {
            time = 1
        }
        // Under 60 s reads as 1 minute. From 60 to 3599 s the value is floored to minutes, so 150
        // gives 2. From 3600 to 86399 s it is floored to hours. From 86400 s it is floored to
        // days, so 200000 gives 2.
        return if (1 <= time && 59 >= time) {
            String.format(context.getString(R.string.minutes_ago), "1")
        } else if (60 <= time && 3599 >= time) {
            min = time / 60
            String.format(context.getString(R.string.minutes_ago), min.toString() + "")
        } else if (3600 <= time && 86400 > time) {
            hour = time / 3600
            String.format(context.getString(R.string.an_hour_ago), hour.toString() + "")
        } else {
            day = time / 86400
            String.format(context.getString(R.string.days_ago), day.toString() + "")
        }
    }

    /**
     * 根据网络视频地址得到绘图
     */
    fun getNetVideoBitmap(context: Activity, videoUrl: String?, listener: OnCameraListener) {
        // Each call runs NetVideoBitmapTask on a new thread for the remote URL and hands it the
        // listener.
        Thread(NetVideoBitmapTask(videoUrl, context, listener)).start()
    }

    /**
     * 根据本地视频地址得到绘图
     */
    fun getLocalVideoBitmap(context: Activity, videoUri: Uri?, listener: OnCameraListener) {
        // Each call runs LocalVideoBitmapTask on a new thread for the local Uri and hands it the
        // listener.
        Thread(LocalVideoBitmapTask(context, videoUri, listener)).start()
    }


    /**
     * 图片选择器
     */
    fun pictureSelection(activity: Activity, imageSize: Int, requestCode: Int) {
        // Sets up the shared ImagePicker instance for images only, without a camera button and
        // without mixing types, with at most imageSize picks loaded through GlideLoader. It then
        // launches the picker for requestCode.
        ImagePicker.getInstance().setTitle(activity.getString(R.string.picture_selection)) //设置标题
            .showCamera(false) //设置是否显示拍照按钮
            .showImage(true) //设置是否展示图片
            .showVideo(false) //设置是否展示视频
            .setSingleType(true) //设置图片视频不能同时选择
            .setMaxCount(imageSize) //设置最大选择图片数目
            .setImageLoader(GlideLoader())
            .start(activity, requestCode) //开启图片选择器
    }


    /**
     * 生成二维码图片
     */
    fun createQRCodeBitmap(
        content: String?, width: Int, height: Int,
        character_set: String, error_correction_level: String, margin: String, color_black: Int, color_white: Int
    ): Bitmap? {
        // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
        if (TextUtils.isEmpty(content)) {
            // Null or empty content returns null before any encoding.
            return null
        }
        if (width < 0 || height < 0) {
            // Negative sizes are rejected here with null.
            return null
        }
        try {
            /** 1.设置二维码相关配置  */
            val hints = Hashtable<EncodeHintType, Any?>()
            //设置字符编码
            if (!TextUtils.isEmpty(character_set)) {
                // Each hint is added only when its text is non-empty. Error correction and margin
                // are passed as strings, which the ZXing encoder converts to a level name and an
                // integer.
                hints[EncodeHintType.CHARACTER_SET] = character_set
            }
            //设置错误级别
            if (!TextUtils.isEmpty(error_correction_level)) {
                hints[EncodeHintType.ERROR_CORRECTION] = error_correction_level
            }
            //设置空白边距
            if (!TextUtils.isEmpty(margin)) {
                hints[EncodeHintType.MARGIN] = margin
            }
            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象  */
            val bitMatrix: BitMatrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)

            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值  */
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    //bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                    if (bitMatrix[x, y]) {
                        // Pixels are stored row by row: (x, y) sits at index y × width + x, so x =
                        // 3, y = 2 with width 100 gives 203.
                        pixels[y * width + x] = color_black//自定义二维码颜色
                    } else {
                        pixels[y * width + x] = color_white //自定义背景颜色值
                    }
                }
            }

            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,之后返回Bitmap对象  */
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The stride equals width because the array holds exactly one row per width pixels.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        // Reached only when encoding throws WriterException.
        return null
    }

    /**
     * byte数组转成Bitmap保存在本地图片
     */
    fun bytesToImageFile(context: Context, bytes: ByteArray): String? {
        return try {
            // Writes the bytes unchanged to a millisecond-named .jpeg file in the app's external
            // files directory; the bytes are not decoded or checked. A null directory makes the
            // path start with "null/".
            val fileName: String = context.getExternalFilesDir(null)?.path + "/" + System.currentTimeMillis() + ".jpeg"
            val file = File(fileName)
            FileOutputStream(file).use { fos ->
                fos.write(bytes, 0, bytes.size)
                fos.flush()
                fos.close()
            }
            fileName
        } catch (e: Exception) {
            // Any failure is printed and an empty string is returned in place of a path.
            e.printStackTrace()
            ""
        }
    }

    /**
     * typeKey selects which flag applies: the five known keys read iot, can, ble, circle_ble and
     * uart in that order. A flag of 1 shows the view, 2 removes it from layout, and any other
     * value hides it while keeping its space. An unknown key or a null view leaves the view
     * unchanged.
     */
    fun showView(typeKey: String, view: View?, iot: Int, ble: Int, can: Int, uart: Int, circle_ble: Int) {
        when (typeKey) {
            "SoofunEBike_V1" -> {
                view?.let {
                    when (iot) {
                        1 -> it.visibility = View.VISIBLE
                        2 -> it.visibility = View.GONE
                        else -> it.visibility = View.INVISIBLE
                    }
                }
            }
            "SoofunBleBike_V1" -> {
                view?.let {
                    when (can) {
                        1 -> it.visibility = View.VISIBLE
                        2 -> it.visibility = View.GONE
                        else -> it.visibility = View.INVISIBLE
                    }
                }
            }
            "SoofunEBike_Ble_V1" -> {
                view?.let {
                    when (ble) {
                        1 -> it.visibility = View.VISIBLE
                        2 -> it.visibility = View.GONE
                        else -> it.visibility = View.INVISIBLE
                    }
                }
            }
            "SoofunEBike_Circle_Ble_V1" ->{
                view?.let {
                    when (circle_ble) {
                        1 -> it.visibility = View.VISIBLE
                        2 -> it.visibility = View.GONE
                        else -> it.visibility = View.INVISIBLE
                    }
                }
            }
            "SoofunBleBike_UART_V1" -> {
                view?.let {
                    when (uart) {
                        1 -> it.visibility = View.VISIBLE
                        2 -> it.visibility = View.GONE
                        else -> it.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * String 转 int 字符串，无法转换时原样返回
     */
    fun stringToIntString(value: String): String {
        var intStr = value
        try {
            // Parsing and printing again normalizes integers, so "007" becomes "7" and "+5"
            // becomes "5". Text such as "1.5" or "abc", or values outside the Int range, fail and
            // are returned unchanged.
            intStr = value.toInt().toString()
        } catch (e: Exception) {
        }
        return intStr
    }


    /**
     * 网络是否连接
     */
    fun isNetwork(context: Context): Boolean {
        val conManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            ?: return false
        // Returns true as soon as any network reported by allNetworkInfo is CONNECTED. This
        // reflects link state, not whether a remote host can be reached.
        val networkInfo = conManager.allNetworkInfo
        if (networkInfo != null && networkInfo.isNotEmpty()) {
            for (network in networkInfo) {
                if (network.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }
        }
        return false
    }
}
