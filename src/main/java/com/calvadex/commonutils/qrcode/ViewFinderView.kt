package com.calvadex.commonutils.qrcode

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

/**
 * The scan frame drawn over the camera preview: a square in the middle with corner marks and a
 * moving line, the area around it dimmed.
 */
class ViewFinderView(context: Context) : View(context) {

    private val maskPaint = Paint().apply { color = Color.parseColor("#60000000") }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val laserPaint = Paint().apply { color = Color.parseColor("#00C853") }
    private val density = resources.displayMetrics.density
    private var laserOffset = 0

    /**
     * The square the user is asked to hold the code in, known once the view is laid out.
     */
    var framingRect: Rect? = null
        private set

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val side = (minOf(w, h) * 0.65f).toInt()
        val left = (w - side) / 2
        val top = (h - side) / 2
        framingRect = Rect(left, top, left + side, top + side)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = framingRect ?: return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, frame.top.toFloat(), maskPaint)
        canvas.drawRect(0f, frame.top.toFloat(), frame.left.toFloat(), frame.bottom.toFloat(), maskPaint)
        canvas.drawRect(frame.right.toFloat(), frame.top.toFloat(), w, frame.bottom.toFloat(), maskPaint)
        canvas.drawRect(0f, frame.bottom.toFloat(), w, h, maskPaint)

        val length = 20 * density
        val thick = 4 * density
        val l = frame.left.toFloat()
        val t = frame.top.toFloat()
        val r = frame.right.toFloat()
        val b = frame.bottom.toFloat()
        canvas.drawRect(l, t, l + length, t + thick, borderPaint)
        canvas.drawRect(l, t, l + thick, t + length, borderPaint)
        canvas.drawRect(r - length, t, r, t + thick, borderPaint)
        canvas.drawRect(r - thick, t, r, t + length, borderPaint)
        canvas.drawRect(l, b - thick, l + length, b, borderPaint)
        canvas.drawRect(l, b - length, l + thick, b, borderPaint)
        canvas.drawRect(r - length, b - thick, r, b, borderPaint)
        canvas.drawRect(r - thick, b - length, r, b, borderPaint)

        // The line sweeps down the frame and starts again at the top.
        laserOffset = (laserOffset + (4 * density).toInt()) % frame.height()
        val y = t + laserOffset
        canvas.drawRect(l + thick, y, r - thick, y + 2 * density, laserPaint)
        postInvalidateDelayed(LASER_DELAY, frame.left, frame.top, frame.right, frame.bottom)
    }

    companion object {
        private const val LASER_DELAY = 30L
    }
}
