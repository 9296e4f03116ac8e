package com.calvadex.commonutils.qrcode.zbar

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.calvadex.commonutils.qrcode.ViewFinderView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.IOException

/**
 * Camera preview with the scan frame over it. Preview frames are decoded (ZXing) one at a time off
 * the main thread until a code is read; the result goes to the handler on the main thread and
 * decoding then waits until oneMoreFrame is read.
 */
@Suppress("DEPRECATION")
class ZBarScannerView(
    context: Context,
    viewFinder: ViewFinderView,
    private val resultHandler: ResultHandler
) : FrameLayout(context), SurfaceHolder.Callback, Camera.PreviewCallback {

    interface ResultHandler {
        fun handleResult(rawResult: Result?)
    }

    private val surfaceView = SurfaceView(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reader = MultiFormatReader()
    private var camera: Camera? = null
    private var isSurfaceReady = false

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(viewFinder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        surfaceView.holder.addCallback(this)
    }

    /**
     * Opens the back camera and starts decoding. Without a camera (or the permission) nothing
     * happens.
     */
    fun startCamera() {
        if (camera != null) {
            return
        }
        camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            e.printStackTrace()
            null
        }
        camera?.let {
            // The scanner screen is portrait, while camera frames are landscape.
            it.setDisplayOrientation(90)
            it.setOneShotPreviewCallback(this)
            if (isSurfaceReady) startPreview(it)
        }
    }

    fun stopCamera() {
        val opened = camera ?: return
        camera = null
        opened.setOneShotPreviewCallback(null)
        opened.stopPreview()
        opened.release()
    }

    val isFlashOn: Boolean
        get() = camera?.parameters?.flashMode == Camera.Parameters.FLASH_MODE_TORCH

    /**
     * The torch; setting it does nothing when the camera is closed or has no torch.
     */
    var flash: Boolean
        get() = isFlashOn
        set(value) {
            val opened = camera ?: return
            val parameters = opened.parameters
            if (parameters.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) {
                parameters.flashMode = if (value) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
                opened.parameters = parameters
            }
        }

    /**
     * Reading it asks for one more frame to decode, after a result that was not wanted.
     */
    val oneMoreFrame: Unit
        get() {
            camera?.setOneShotPreviewCallback(this)
        }

    override fun surfaceCreated(holder: SurfaceHolder) {
        isSurfaceReady = true
        camera?.let { startPreview(it) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isSurfaceReady = false
        camera?.stopPreview()
    }

    private fun startPreview(opened: Camera) {
        try {
            opened.setPreviewDisplay(surfaceView.holder)
            opened.startPreview()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * A preview frame (NV21): decoded on its own thread; without a code the next frame is asked
     * for.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val size = camera?.parameters?.previewSize ?: return
        val frame = data ?: return
        Thread {
            val decoded = decode(frame, size.width, size.height)
            mainHandler.post {
                val opened = this.camera ?: return@post
                if (decoded == null) {
                    opened.setOneShotPreviewCallback(this)
                } else {
                    resultHandler.handleResult(Result(decoded.text, BarcodeFormat.from(decoded.barcodeFormat)))
                }
            }
        }.start()
    }

    /**
     * Tries the frame as delivered, then turned a quarter: in the portrait screen a bar code held
     * across the screen lies along the landscape frame's height.
     */
    private fun decode(data: ByteArray, width: Int, height: Int): com.google.zxing.Result? {
        val turned = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                turned[x * height + height - 1 - y] = data[y * width + x]
            }
        }
        for ((bytes, w, h) in listOf(Triple(data, width, height), Triple(turned, height, width))) {
            try {
                val source = PlanarYUVLuminanceSource(bytes, w, h, 0, 0, w, h, false)
                return reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
            } catch (e: ReaderException) {
                // No code in this orientation.
            } finally {
                reader.reset()
            }
        }
        return null
    }
}
