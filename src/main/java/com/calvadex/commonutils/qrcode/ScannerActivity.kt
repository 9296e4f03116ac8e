/*
 * Lets the user return a code to the calling activity, either by scanning it with the camera or by
 * typing it. ZBarScannerView decodes frames and calls back handleResult. QR and EAN-13 results
 * beep, vibrate and finish with the code under the "resultString" extra, and the typed path in
 * initListener uses the same extra. The camera starts in onResume and stops in onPause, and the
 * beep player is released in onDestroy.
 */
package com.calvadex.commonutils.qrcode

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Vibrator
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import com.calvadex.commonutils.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.qrcode.zbar.Result
import com.calvadex.commonutils.qrcode.zbar.ZBarScannerView
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils

/**

扫描识别Activity

 */


class ScannerActivity : BaseActivity(), ZBarScannerView.ResultHandler {

    /**
     * Null when MediaPlayer.create fails to load the sound, so every use goes through a null
     * check.
     */
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var vibrator: Vibrator
    /**
     * Assigned in initView; onResume and onPause read it, so they must not run before initView.
     */
    private lateinit var zBarScannerView: ZBarScannerView
    override fun setLayoutViewId(): Int = R.layout.activity_scanner

    override fun init() {
        mediaPlayer = MediaPlayer.create(this, R.raw.beep)
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
    }

    override fun initView() {
        PublicUtils.scrollViewSlidingConflict(this@ScannerActivity, findViewById<ScrollView>(R.id.input_scroll))

        PublicUtils.setAndroidNativeLightStatusBar(this@ScannerActivity, false)
        PublicUtils.setStatusBarView(this@ScannerActivity, findViewById(R.id.scanner_status_bar))

        zBarScannerView = ZBarScannerView(this, ViewFinderView(this), this)
        val container = findViewById<FrameLayout>(R.id.container)
        container.addView(zBarScannerView)
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.scanner_back_layout).setOnClickListener{finish()}

        // Empty input shows a toast and keeps the activity open; otherwise the text is returned
        // unchanged, without the "=" trimming applied to scans.
        findViewById<Button>(R.id.input_done_btn).setOnClickListener{

            val inputEditText = findViewById<EditText>(R.id.input_et)
            val inputString = inputEditText.text.toString()

            if (TextUtils.isEmpty(inputString)) {
                Kit.showErrorToast(R.string.input_code)

            } else {
                val intent = Intent().apply {
                    putExtra("resultString", inputString)
                }
                setResult(RESULT_OK, intent)
                finish()
            }
        }

    }


    private fun lightClick() {
        if (zBarScannerView.isFlashOn) {
            zBarScannerView.flash = false
        } else {
            zBarScannerView.flash = true
        }
    }

    override fun onResume() {
        super.onResume()
        zBarScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        zBarScannerView.stopCamera()
        // Turns the torch off so it is not left lit while the camera is stopped.
        zBarScannerView.flash = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }

    }

    companion object {
        const val TAG = "ScannerActivity"
        /**
         * The result comes back to the caller's onActivityResult with this requestCode; when the
         * result is RESULT_OK, the caller reads the code from the "resultString" extra.
         */
        fun start(context: Activity, requestCode: Int) {
            val intent = Intent(context, ScannerActivity::class.java)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun handleResult(rawResul: Result?) {
        LogUtils.i(TAG,"扫描结果回调 ===: Contents = ${rawResul?.contents}, Format = ${rawResul?.barcodeFormat?.name}")


        var resultStr = rawResul?.contents
        val barcodeFormatName = rawResul?.barcodeFormat?.name

        when {
            // Finishing without setResult leaves the default cancelled result, so the caller gets
            // no code.
            TextUtils.isEmpty(resultStr) || TextUtils.isEmpty(barcodeFormatName) -> {
                Kit.showErrorToast(R.string.scanning_failed)
                finish()
            }

            "QRCODE" == barcodeFormatName || "EAN13" == barcodeFormatName -> {
                scanSuccessMusic()

                // Keeps only the text after the last "=": "id=5&code=ABC" becomes "ABC", and text
                // ending in "=" becomes empty.
                if (resultStr!!.contains("=")) {
                    val j = resultStr.lastIndexOf("=")
                    resultStr = resultStr.substring(j + 1, resultStr.length)
                }

                val intent = Intent().apply {
                    // 返回扫描结果
                    putExtra("resultString", resultStr)
                }
                setResult(RESULT_OK, intent)
                finish()
            }
            else -> {
                zBarScannerView.oneMoreFrame
            }
        }


    }

    private fun scanSuccessMusic(){
        mediaPlayer?.start()
        vibrator.vibrate(200)
    }
}
