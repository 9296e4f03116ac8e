/*
 * Shows an animated dial gauge: MeterLayout6 inflates its layout and hands each new reading to the
 * nested MeterView6. updateVal animates currentData from the value on screen to the target. Each
 * animation frame rounds that value and invalidates the view, and onDraw then redraws the number,
 * unit label, white track, orange progress arc and pointer from it. Arc sweep and pointer angle
 * both change by 5.4 degrees per unit, so the pointer stays at the arc's end. textPaint is shared
 * by the text and the pointer, so each drawing step sets its own color.
 */
package com.calvadex.commonutils.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import com.calvadex.commonutils.R
import kotlin.math.min

class MeterLayout6 : FrameLayout {
    constructor(context: Context?) : super(context!!)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // meterView is assigned only here, so update works only on layouts built through this
        // constructor.
        initView(context)
    }

    private fun initView(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.meter_layout6,
            this
        )
        meterView = findViewById(R.id.mv)
    }

    lateinit var meterView: MeterView6

    /**
     * Stores the unit flag and starts the animation toward data; the animator triggers the
     * redraws.
     */
    fun update(data: Float, isMi: Boolean) {
        meterView.updateVal(data, isMi);
    }

    class MeterView6 : View {

        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

        /**
         * Shared by drawText and drawPointer; its size and color are overwritten on every frame.
         */
        protected var textPaint: Paint
        private var currentData = 0.0f
        private lateinit var whiteArcPaint: Paint
        private lateinit var orangeArcPaint: Paint
        private var len = 0
        protected var mArcRect: RectF? = null
        private lateinit var pointerPath: Path
        private var mRadius = 0f
        private var isMi:Boolean = false
        private var valueAnimator: ValueAnimator? = null

        init {
            textPaint = Paint()
            textPaint.isAntiAlias = true
            textPaint.isAntiAlias = true
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.textSize = 140f
            textPaint.color = Color.WHITE
            textPaint.typeface = Typeface.DEFAULT

            pointerPath = Path()

            orangeArcPaint = Paint()
            orangeArcPaint.isAntiAlias = true
            orangeArcPaint.color = Color.parseColor("#ED6D00")
            orangeArcPaint.strokeWidth = dp2px(15f)
            orangeArcPaint.style = Paint.Style.STROKE

            whiteArcPaint = Paint()
            whiteArcPaint.isAntiAlias = true
            whiteArcPaint.strokeWidth = dp2px(20f)
            whiteArcPaint.color = Color.WHITE
            whiteArcPaint.style = Paint.Style.STROKE
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            var widthSize = MeasureSpec.getSize(widthMeasureSpec)
            var heightSize = MeasureSpec.getSize(heightMeasureSpec)
            // This is the side of a square view, and the dial's center and radius derive from it,
            // so a 300×500 space gives a 300×300 view.
            len = min(widthSize, heightSize)
            mRadius = (len / 2).toFloat()
            setMeasuredDimension(len, len)
            mArcRect = RectF(
                -len / 8f,
                -len / 8f,
                len / 4f - len / 8f,
                len / 4f - len / 8f
            )
        }

        /**
         * drawText restores its own canvas state and the arcs use untransformed coordinates.
         * drawPointer leaves the canvas translated and rotated, so it must come last.
         */
        override fun onDraw(canvas: Canvas) {
            drawText(canvas)
            drawWhiteArc(canvas)
            drawOrangeArc(canvas)
            drawPointer(canvas)
        }

        private fun drawWhiteArc(canvas: Canvas) {
            canvas.save()
            // The track spans 258 degrees starting at 141 degrees, measured clockwise from the
            // right, and is inset 80dp on each side. The orange arc reaches the track's end at a
            // value near 47.7.
            canvas.drawArc(
                RectF(
                    dp2px(80f),
                    dp2px(80f),
                    2 * mRadius - dp2px(80f),
                    2 * mRadius - dp2px(80f)
                ), 141f, 258f, false, whiteArcPaint
            )
        }

        private fun drawOrangeArc(canvas: Canvas) {
            canvas.save()
            val vars = currentData
            var sweepAngle: Float = 0.0f
            // Sweep angle grows with the current value, matching the pointer rotation
            if (vars > 0.0f) {
                // Equals 5.4 × value − 1.5: a value of 40 gives 16 + 200 − 1.5 = 214.5 degrees,
                // ending at 357.5 degrees.
                sweepAngle = (currentData / 4 * 1.6f + (currentData * 5 - 1.5f))
            }
            canvas.drawArc(
                RectF(
                    dp2px(80f),
                    dp2px(80f),
                    2 * mRadius - dp2px(80f),
                    2 * mRadius - dp2px(80f)
                ),
                143f, sweepAngle, false, orangeArcPaint
            )
        }

        private fun drawPointer(canvas: Canvas) {
            // Equals 5.4 × value + 142: at 0 the pointer sits at 142 degrees, and at 40 it sits at
            // 358 degrees, half a degree past the orange arc's end.
            var h = currentData * 5 + 144 + currentData / 4 * 1.6f - 2
            canvas.translate((len / 2).toFloat(), (len / 2).toFloat())
            canvas.rotate(h)
            // Triangle pointing outward, with its tip a third of the side from the center and its
            // base 7px either side of the ray.
            pointerPath.moveTo((len / 3).toFloat(), 0.0f)
            pointerPath.lineTo((len / 3.75).toFloat(), -7.0f)
            pointerPath.lineTo((len / 3.75).toFloat(), 0.0f)
            pointerPath.lineTo((len / 3.75).toFloat(), 7.0f)
            pointerPath.close()
            textPaint.isAntiAlias = true
            // drawText left this paint orange, so white is set again before the pointer.
            textPaint.color = Color.WHITE
            canvas.drawPath(pointerPath, textPaint)
        }

        fun drawText(canvas: Canvas) {
            canvas.save()
            canvas.translate((len / 2).toFloat(), (len / 2).toFloat())

            textPaint.color = Color.parseColor("#ED6D00")
            textPaint.textSize = dp2px(40f)
            textPaint.typeface = Typeface.DEFAULT

            // toInt truncates, so 47.9 shows as 47.
            canvas.drawText(currentData.toInt().toString(), 0f, dp2px(5f), textPaint)

            textPaint.textSize = dp2px(15f)
            textPaint.typeface = Typeface.DEFAULT

            canvas.drawText(
                context.getString(if(isMi) R.string.mi_h else R.string.km_h),
                0f, dp2px(30f), textPaint
            )

            canvas.restore()
        }

        private fun dp2px(dp: Float): Float {
            // Uses the system display density, not the view's context; at density 2, 80dp becomes
            // 160px.
            val scale = Resources.getSystem().displayMetrics.density
            return ((dp * scale))
        }

        fun updateVal(data: Float, isMi:Boolean) {
            this.isMi = isMi;
            // Only one animator drives currentData, and the new one starts from wherever the
            // cancelled one left it.
            valueAnimator?.cancel()
            val animator = ValueAnimator.ofFloat(currentData, data)
            valueAnimator = animator
            // Allows 10 ms per unit of change: moving from 0 to 60 takes 600 ms, and equal values
            // give 0 ms.
            animator.duration = (10 * Math.abs(currentData - data)).toLong()
            animator.addUpdateListener {
                val value = animator.animatedValue as Float
                Log.e("value", "value is :" + value)
                // Keeps one decimal: 12.34 becomes 123.4, rounds to 123, and ends as 12.3.
                currentData = Math.round(value * 10) / 10f
                invalidate()
            }
            animator.interpolator = DecelerateInterpolator()
            animator.start()
        }

    }

}
