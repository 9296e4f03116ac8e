/*
 * Draws a square, circular gauge. The outer layout inflates a layout file and passes each reading
 * to the inner view. That view animates from the shown value to the new one and repaints a
 * gradient-filled sector, a ringed centre with the number and unit, and a pointer. onMeasure must
 * run before drawing, because it sets len, mRadius, mArcRect and arcShader, which the draw steps
 * dereference. currentData is the shared state: the animator writes it and all three draw steps
 * read it.
 */
package com.calvadex.commonutils.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import com.calvadex.commonutils.R

class MeterLayout5 : FrameLayout {
    lateinit var meterView: MeterView5

    /**
     * Only the two-argument constructor inflates the layout and assigns meterView, so update needs
     * the view to be built that way.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val attInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        attInflater.inflate(R.layout.meter_layout5, this)
        // The type of meterView makes findViewById cast the view with id mv in meter_layout5 to
        // MeterView5.
        meterView = findViewById(R.id.mv)
    }

    fun update(data: Float, isMi: Boolean) {
        meterView.updateVal(data, isMi)
    }

    class MeterView5 : View {
        private var isMi = false
        private var mRadius = 0f
        private var currentData = 0f
        private var animator: ValueAnimator? = null
        /**
         * With null positions these four stops sit evenly at 0, 1/3, 2/3 and 1 of the radius. The
         * fill stays transparent out to two thirds of the radius, then fades to orange at the rim.
         */
        protected var colors = intArrayOf(
            0x00000000,
            0x00000000,
            0x00000000,
            Color.parseColor("#ED6D00")
        )
        protected var arcPaint: Paint? = null
        protected var centerCirclePaint: Paint? = null
        protected var textPaint: Paint? = null
        private var pointerPath: Path? = null
        protected var arcShader: Shader? = null
        protected var mArcRect: RectF? = null
        private var orangeArcPaint: Paint? = null

        /**
         * The side of the square the view measures to, in pixels; it stays 0 until onMeasure runs.
         */
        private var len = 0

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
            centerCirclePaint = Paint()
            centerCirclePaint!!.style = Paint.Style.STROKE
            centerCirclePaint!!.strokeWidth = dp2px(5f)
            centerCirclePaint!!.textAlign = Paint.Align.CENTER
            centerCirclePaint!!.color = Color.parseColor("#ED6D00")
            centerCirclePaint!!.isAntiAlias = true

            textPaint = Paint()
            textPaint!!.isAntiAlias = true
            textPaint!!.textAlign = Paint.Align.CENTER
            textPaint!!.textSize = 140f
            textPaint!!.color = Color.parseColor("#ED6D00")
            textPaint!!.typeface = Typeface.DEFAULT_BOLD

            pointerPath = Path()

            orangeArcPaint = Paint()
            orangeArcPaint!!.isAntiAlias = true
            orangeArcPaint!!.color = Color.parseColor("#ED6D00")
            orangeArcPaint!!.strokeWidth = 39f
            orangeArcPaint!!.style = Paint.Style.STROKE
            orangeArcPaint!!.setShadowLayer(10f, 10f, 10f, Color.parseColor("#99000000"))

            arcPaint = Paint()
            arcPaint!!.isAntiAlias = true
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)

            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            // Takes the shorter side, so the view stays square; for example 1080 by 800 gives len
            // 800 and mRadius 400.
            len = Math.min(widthSize, heightSize)

            mRadius = (len / 2).toFloat()
            setMeasuredDimension(len, len)

            // Centred on the origin because it is drawn after translating to the view centre; it
            // reaches len/6 each way, about 133 px when len is 800.
            mArcRect = RectF(
                -len / 6f, -len / 6f,
                len / 3f - len / 6f,
                len / 3f - len / 6f
            )

            // Uses untranslated view coordinates, which match drawSectorArc because that step does
            // not translate the canvas.
            arcShader = RadialGradient(
                mRadius,
                mRadius,
                mRadius,
                colors,
                null,
                Shader.TileMode.REPEAT
            )
        }

        /**
         * Order matters: drawPointer translates and rotates without save/restore, so it has to
         * come last.
         */
        override fun onDraw(canvas: Canvas) {
            drawSectorArc(canvas)
            drawCenterCircle(canvas)
            drawPointer(canvas)
        }

        fun drawCenterCircle(canvas: Canvas) {
            canvas.save()
            canvas.translate((len / 2).toFloat(), (len / 2).toFloat())

            canvas.drawArc(mArcRect!!, 0f, 360f, true, centerCirclePaint!!)

            // textPaint is shared with the pointer, so size and typeface are reset on every frame.
            // toInt truncates, so 87.9 shows as 87.
            textPaint!!.textSize = dp2px(40f)
            textPaint!!.typeface = Typeface.DEFAULT
            val vel = currentData.toInt()
            canvas.drawText("$vel", 0f, dp2px(5f), textPaint!!)
            textPaint!!.textSize = dp2px(15f)
            textPaint!!.typeface = Typeface.DEFAULT

            canvas.drawText(
                if (isMi) context.getString(R.string.mi_h) else context.getString(R.string.km_h),
                0f,
                dp2px(30f),
                textPaint!!
            )
            canvas.restore()
        }

        private fun dp2px(dp: Float): Float {
            // Uses the system display density, not the view's own resources.
            return dp * Resources.getSystem().displayMetrics.density
        }

        private fun drawPointer(canvas: Canvas) {
            canvas.translate((len / 2).toFloat(), (len / 2).toFloat())
            // Pointer starts at 140 degrees, matching the start of the sector arc
            canvas.rotate(5 * currentData + 140 + currentData / 4 * 1.3f)
            // Builds a thin triangle from a tip at len/3.5 on the x-axis to a 14 px base at len/6.
            // At zero rotation it points along +x, which matches how drawArc measures angles.
            pointerPath!!.moveTo(
                (len / 3.5).toFloat()
                , 0f
            )
            pointerPath!!.lineTo(
                (len / 6).toFloat(),
                -7f
            )
            pointerPath!!.lineTo(
                (len / 6).toFloat(),
                0f
            )
            pointerPath!!.lineTo(
                (len / 6).toFloat(),
                7f
            )
            pointerPath!!.close()
            textPaint!!.isAntiAlias = true
            canvas.drawPath(pointerPath!!, textPaint!!)
        }

        private fun drawSectorArc(canvas: Canvas) {
            canvas.save()
            arcPaint!!.style = Paint.Style.FILL
            arcPaint!!.shader = arcShader
            // Reduces to a square inset 25 px from each edge: 25 to 2·mRadius−25.
            val rect = RectF(
                (2 * mRadius - mRadius * 2 + 25),
                (2 * mRadius - mRadius * 2 + 25),
                (mRadius * 2 - 25),
                (mRadius * 2 - 25)
            )

            // The sweep is 5.325 degrees per unit, the same formula as the pointer rotation, so
            // the sector edge follows the pointer; a reading of 50 sweeps 266.25 degrees from 140.
            canvas.drawArc(rect, 140f, 5 * currentData + currentData / 4 * 1.3f, true, arcPaint!!)
            canvas.restore()
        }

        fun updateVal(data: Float, isMi: Boolean) {
            this.isMi = isMi
            // Cancelling the previous animator keeps two animators from writing currentData at
            // once.
            animator?.cancel()
            // Starting from currentData means an interrupted animation carries on from the shown
            // value.
            val valueAnimator = ValueAnimator.ofFloat(currentData, data)
            // The duration is 10 ms per unit of change: 0 to 60 takes 600 ms, and an unchanged
            // value gives 0.
            valueAnimator.duration = (Math.abs(currentData - data) * 10).toLong()
            valueAnimator.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                Log.e("value", "value is :$value")
                // Rounds to one decimal, for example 47.36 becomes 474 and then 47.4.
                currentData = Math.round(value * 10) / 10f
                invalidate()
            }
            valueAnimator.interpolator = DecelerateInterpolator()
            animator = valueAnimator
            valueAnimator.start()
        }
    }
}
