/*
 * Draws a circular speed gauge: a radial-gradient pie wedge whose sweep follows the current value,
 * a grey disc, a white disc filled from the bottom by two moving sine-wave water layers, and the
 * speed number with its unit. MeterLayout2 inflates the layout holding a MeterView2, starts the
 * wave ticking and forwards values scaled by five. MeterView2.updateVal then animates currentData
 * and the water height up together, and each frame triggers a redraw. onMeasure must run before
 * the first draw, since it sizes the wave arrays and builds the arc rectangle and shader.
 * Background Timer threads change move and up and redraw through postInvalidate.
 */
package com.calvadex.commonutils.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.animation.ValueAnimator
import android.widget.FrameLayout

import com.calvadex.commonutils.R

import java.util.Timer
import java.util.TimerTask

import kotlin.math.sin

class MeterLayout2 : FrameLayout {
    lateinit var meterView: MeterView2

    constructor(context: Context?) : super(context!!) {
    }

    /**
     * Only this constructor inflates the layout and assigns meterView; the one-argument
     * constructor leaves it uninitialized, so calling update on such an instance throws.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        var inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.meter_layout2, this)
        meterView = findViewById<MeterView2>(R.id.mv)
        // Starts the wave right away; the timer's first tick comes 500 ms later.
        meterView.moveWaterLine()
    }

    /**
     * The value is scaled by five so the arc sweeps five degrees per unit, and drawText divides
     * back by five: update(24f, false) sends 120f, sweeps 120° and shows 24 with the km/h label.
     */
    fun update(data: Float, isMi: Boolean) {
        meterView.updateVal(data * 5, isMi)
    }

    class MeterView2 : View {
        protected var mCx = 0
        protected var mCy = 0//圆弧的圆心
        protected var mWidth = 0
        protected var mHeight = 0
        /**
         * 刻度尺的半径
         */
        protected var radius = 0
        protected var radiusDial = 0
        protected var circleRadius1 = 0
        protected var circleRadius2 = 0
        protected var centerCirclePaint: Paint? = null
        protected var centerCirclePaint2: Paint? = null
        protected var roundPaint: Paint? = null
        protected var arcPaint: Paint? = null// 圆弧

        protected var mArcRect: RectF? = null

        /**
         * 大圆弧背景渐变色
         */
        protected var arcColors = Color.parseColor("#0EA3FB")
        /**
         * With null positions the four colors sit at 0, 1/3, 2/3 and 1 of the gradient radius, so
         * the wedge stays transparent over its inner two thirds and fades to arcColors at the rim.
         */
        protected var colors = intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT, arcColors)
        protected var colorsArcLine = intArrayOf(arcColors, arcColors, Color.TRANSPARENT)
        protected var arcShader: Shader? = null
        protected var arcLineShader: Shader? = null

        protected var pointerLineDegree = 240f
        protected var arcStartDegree = 240f
        /**
         * Holds the animated value, which is also the sweep in degrees; updateVal rounds it to a
         * whole number.
         */
        private var currentData = 0f
        protected var sweepAngle = 0f

        var textPaint: Paint? = null
        /**
         * Water height in pixels above the bottom of the water circle; nothing is filled unless it
         * is positive.
         */
        var up = 0

        constructor(context: Context?) : super(context) {
            // Constructor bodies run after property initializers, so this replaces state's default
            // of 0 and makes change() begin by draining the water.
            state = 1
            init()
        }

        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
            state = 1
            init()
        }

        constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
        ) {
            state = 1
            init()
        }

        protected fun init() {
            roundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            arcPaint = Paint()
            arcPaint!!.setAntiAlias(true)
            centerCirclePaint = Paint()
            centerCirclePaint!!.setColor(Color.parseColor("#D8D8D8"))
            centerCirclePaint!!.setAntiAlias(true)
            centerCirclePaint2 = Paint()
            centerCirclePaint2!!.setColor(Color.WHITE)
            centerCirclePaint2!!.setAntiAlias(true)

            textPaint = Paint()
            textPaint!!.isAntiAlias = true
            textPaint!!.textAlign = Paint.Align.CENTER
            textPaint!!.textSize = 19f
            textPaint!!.setTypeface(Typeface.DEFAULT)
            textPaint!!.color = Color.BLACK

            //进度条颜色
            waterPaint = Paint().apply {
                this.isAntiAlias = true
                this.color = Color.parseColor("#2090D1")
            }
        }

        /**
         * The call order sets the stacking: wedge at the back, grey disc over it, then the white
         * water disc and the text on top.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            drawBlueArc(canvas)
            drawCenterCircle(canvas)
            drawWaterView(canvas)
            drawText(canvas)
        }

        /**
         * 进度条
         */
        private lateinit var waterPaint: Paint
        private lateinit var firstWaterLine: FloatArray
        private lateinit var secondWaterLine: FloatArray
        /**
         * Phase offset in radians, raised by 1 on each wave tick.
         */
        private var move = 0f
        /**
         * Width in pixels of the water area and the sample count of each wave array.
         */
        private var len = 0

        /**
         * state
         * 1 水位从当前高度下降到底部
         * 2 水位从底部上升到目标高度
         */
        var state = 0
        private var isRunning = false
        private var waveTimer: Timer? = null
        private var waveWanted = false

        /**
         * Cancelling the earlier timer first keeps a single wave timer running; waveWanted records
         * the request so onAttachedToWindow can restart the wave after a detach.
         */
        fun moveWaterLine() {
            waveWanted = true
            waveTimer?.cancel()
            val timer = Timer()
            waveTimer = timer
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Runs on the timer thread, which is why postInvalidate is used rather than
                    // invalidate.
                    move += 1f
                    postInvalidate()
                }
            }, 500L, 200L)
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (waveWanted && waveTimer == null) {
                moveWaterLine()
            }
        }

        /**
         * Nulling the cancelled timer lets onAttachedToWindow see that a new one is needed.
         */
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            waveTimer?.cancel()
            waveTimer = null
        }

        /**
         * 绘制进度
         */
        private fun drawWaterView(canvas: Canvas) {
            canvas.save()
            // For a square view of width W this shifts the origin to (W/4, W/4); with len = W/2
            // the clip circle's centre (len/2, len/2) lands on (mCx, mCy), the same centre as the
            // white disc.
            canvas.translate((mCx / 2).toFloat(), (mCy / 2).toFloat())
            //填充圆心圆
            canvas.drawCircle((mCx / 2).toFloat(), (mCy / 2).toFloat(), (mWidth / 4).toFloat(), centerCirclePaint2!!)
            // Spreads one full sine period across len samples, e.g. len 200 gives about 0.0314 rad
            // per pixel.
            val everyWidth = (2 * Math.PI / len).toFloat()
            for (i in 0 until len) {
                // Front wave, amplitude 10 px, lifted by up; negative y is above the baseline
                // because the canvas is later moved down by len.
                firstWaterLine[i] = (10 * sin((i * everyWidth + move).toDouble()) - up).toFloat()
            }
            for (i in 0 until len) {
                // Back wave has amplitude 15 and a phase 10 rad ahead, so its crests do not line
                // up with the front wave's.
                secondWaterLine[i] = (15 * sin((i * everyWidth + move + 10).toDouble()) - up).toFloat()
            }
            val path = Path()
            path.reset()
            path.addCircle((len / 2).toFloat(), (len / 2).toFloat(), (len / 2).toFloat(), Path.Direction.CCW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                canvas.clipPath(path)
            } else {
                canvas.clipPath(path, Region.Op.REPLACE)
            }
            canvas.save()
            // After this shift y = 0 is the bottom of the clip circle; strokes run from the wave
            // height down to len, and only the part from about -up to 0 stays visible, so the
            // water fills up pixels from the bottom.
            canvas.translate(0f, len.toFloat())

            if (up > 0) {
                for (i in 0 until len) {
                    canvas.drawLine(i.toFloat(), firstWaterLine[i], i.toFloat(), len.toFloat(), waterPaint)
                }
                for (i in 0 until len) {
                    canvas.drawLine(i.toFloat(), secondWaterLine[i], i.toFloat(), len.toFloat(), waterPaint)
                }
            }
            canvas.restore()
        }

        /**
         * Animates the water to trueAngle pixels: state 1 lowers up by 10 every 30 ms to 0, state
         * 2 raises it by 10 until trueAngle, then resets state to 1 and stops. From up 50 to 35:
         * 40, 30, 20, 10, 0, then 10, 20, 30, and 40 is clamped to 35.
         */
        fun change(trueAngle: Int) {
            if (isRunning) {
                return
            }

            val timer2 = Timer()
            timer2.schedule(object : TimerTask() {
                override fun run() {
                    when (state) {
                        1 -> {
                            isRunning = true
                            up -= 10
                            if (up <= 0) {
                                up = 0
                                state = 2
                            }
                        }
                        2 -> {
                            up += 10
                            if (up >= trueAngle) {
                                up = trueAngle
                                state = 1
                                isRunning = false
                                timer2.cancel()
                            }
                        }
                    }
                    postInvalidate()
                }
            }, 500L, 30L)
        }


        private var isMi = false
        private var dataAnimator: ValueAnimator? = null

        private fun drawBlueArc(canvas: Canvas) {
            canvas.save()
            arcPaint!!.style = Paint.Style.FILL
            arcPaint!!.shader = arcShader
            // The sweep currentData * 240 / 240 equals currentData, starting at 140° clockwise
            // from three o'clock; useCenter true makes a filled pie wedge.
            canvas.drawArc(
                mArcRect!!, 140f, currentData * 240f / 240,
                true, arcPaint!!
            )
            canvas.translate(mCx.toFloat(), mCy.toFloat())
            canvas.rotate(arcStartDegree + sweepAngle)
            canvas.restore()
        }

        private fun drawCenterCircle(canvas: Canvas) {
            canvas.save()
            canvas.translate(mCx.toFloat(), mCy.toFloat())
            // The grey disc is 20 px wider in radius than the white disc of mWidth / 4, leaving a
            // grey ring around the water.
            canvas.drawCircle(0f, 0f, (mWidth / 4 + 20.toFloat()), centerCirclePaint!!)
            canvas.restore()
        }

        fun updateVal(data: Float, isMi: Boolean) {
            this.isMi = isMi
            // Cancelling the running animator means the new one starts from wherever currentData
            // was left.
            dataAnimator?.cancel()
            // 动画
            val valueAnimator = ValueAnimator.ofFloat(currentData, data)
            dataAnimator = valueAnimator
            // 10 ms per unit of change: 0 to 120 runs 1200 ms, and an unchanged value gives 0 ms.
            valueAnimator.setDuration((Math.abs(currentData - data) * 10).toLong())
            valueAnimator.addUpdateListener {
                val value = valueAnimator.animatedValue as Float
                Log.e("value", "value is :" + value)
                // Math.round returns Int and /10 is integer division, so the value is truncated:
                // 120.37 gives 1204, then 120, so currentData is 120f and up is 120 * 84 / 48 =
                // 210 px.
                currentData = (Math.round(value * 10) / 10).toFloat()
                up = (Math.round(value * 10) / 10) * 84 / 48
                invalidate()
            }
            valueAnimator.setInterpolator(DecelerateInterpolator())
            valueAnimator.start()
        }

        /**
         * 使用onMeasure方法确保自定义view在xml中设置warp_content有效，并且只允许一个尺寸，使用最小值
         * @param widthMeasureSpec
         * @param heightMeasureSpec
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Geometry is taken once from the first non-zero spec sizes; later measure passes with
            // other specs reuse it.
            if (mWidth == 0 || mHeight == 0) { // 只有未测量的情况下才去测量
                mWidth = MeasureSpec.getSize(widthMeasureSpec)
                mHeight = MeasureSpec.getSize(heightMeasureSpec)
                mCx = mWidth / 2
                mCy = mHeight / 2
                radius = Math.min(mWidth, mHeight) / 2
                circleRadius1 = (radius * 0.64f).toInt()
                circleRadius2 = (radius * 0.62f).toInt()

                /**
                 * 用于画最外层圆弧
                 */
                mArcRect = RectF(0f, 0f, (mCx * 2).toFloat(), (mCy * 2).toFloat())
                /**
                 * 外层圆弧的颜色
                 */
                arcShader = RadialGradient(
                    mCx.toFloat(),
                    mCy.toFloat(),
                    mCx.toFloat(), colors, null, Shader.TileMode.REPEAT
                )
                arcLineShader = LinearGradient(
                    radiusDial.toFloat(), 0f, circleRadius2.toFloat(), 0f, colorsArcLine, null,
                    Shader.TileMode.REPEAT
                )

                // Half the shorter side; it sets the wave array length and the reported size.
                len = Math.min(mWidth, mHeight) / 2
                firstWaterLine = FloatArray(len)
                secondWaterLine = FloatArray(len)

            }
            // Reports len by len whatever the specs asked for.
            setMeasuredDimension(len, len)
        }

        private fun drawText(canvas: Canvas) {
            canvas.save()
            // Text is centred horizontally on this origin; the number's baseline sits on it and
            // the unit's is 30 dp below.
            canvas.translate(mCx / 2f, mCy / 2f)
            //单位
            textPaint!!.textSize = dp2px(20F)
            textPaint!!.setTypeface(Typeface.DEFAULT)
            canvas.drawText(
                context.getString(if (isMi) R.string.mi_h else R.string.km_h),
                0f,
                dp2px(30f),
                textPaint!!
            )

            //速度
            textPaint!!.textSize = dp2px(50F)
            textPaint!!.setTypeface(Typeface.DEFAULT)
            // Undoes the scaling in MeterLayout2.update: 124f becomes 124, then 24.
            canvas.drawText(
                (currentData.toInt() / 5).toString(),
                0f,
                dp2px(0f),
                textPaint!!
            )

            canvas.restore()
        }

        /**
         * Converts with the system display density, not the density from the view's own context.
         */
        private fun dp2px(dp: Float): Float {
            val systm = Resources.getSystem()
            return dp * systm.displayMetrics.density
        }
    }
}
