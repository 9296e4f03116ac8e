/*
 * Shows a value as a gauge. The FrameLayout inflates meter_layout1 and keeps its MeterView1, which
 * draws a gray background arc, a white value arc over it, and the number with a unit. update
 * scales the caller's value by five and passes it to updateVal, which animates currentData from
 * the shown value to the new one and redraws on each frame. onMeasure must run before drawing,
 * because it sets the square size and radius that the arcs and text are placed from.
 */
package com.calvadex.commonutils.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.min

import com.calvadex.commonutils.R

class MeterLayout1:FrameLayout{

    /**
     * Only the two-argument constructor inflates the layout and assigns meterView, so update works
     * only on views built that way.
     */
    constructor(context: Context?) : super(context!!) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflater:LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.meter_layout1,this)
        // The layout is inflated into this view itself, so meter_layout1 must contain a MeterView1
        // with id mv.
        meterView =findViewById(R.id.mv)
    }

    lateinit var meterView: MeterView1


    /**
     * Everything it draws is derived from currentData. Arc geometry is in fixed pixels, while text
     * sizes scale with display density.
     */
    class MeterView1:View{
        /**
         * The property initializers below run before this body, so the paints already exist when
         * they are configured here.
         */
        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs){
            paint.color = Color.WHITE
            paint.isAntiAlias= true
            paint.style= Paint.Style.STROKE
            textPaint.setARGB(255,255,255,255)
            textPaint.isAntiAlias = true
            textPaint.textAlign = Paint.Align.CENTER

            grayArcPaint.isAntiAlias = true
            grayArcPaint.strokeWidth = 20F
            grayArcPaint.color = Color.parseColor("#353E4E")
            grayArcPaint.style = Paint.Style.STROKE
            whiteArcPaint.isAntiAlias = true
            whiteArcPaint.color = Color.WHITE
            whiteArcPaint.strokeWidth = 20F
            whiteArcPaint.style = Paint.Style.STROKE
            whiteArcPaint.setShadowLayer(10F,10F,10F,Color.parseColor("#99000000"))

        }

        private var len = 0
        private var mRadius = 0F
        private val startAngle:Float = 120F
        private val sweepAngle:Float = 260F
        var a = sweepAngle/24
        private val paint = Paint()
        private lateinit var linePaint:Paint
        var textPaint = Paint()
        private val grayArcPaint = Paint()
        private val whiteArcPaint = Paint()
        private var oval:RectF? = null
        private var targetAngle = sweepAngle
        /**
         * Holds the animated reading in view units, which are five times the caller's value. Both
         * the arc sweep and the shown number come from it.
         */
        private var currentData = 0F
        private var isMi:Boolean = false
        private var animator: ValueAnimator? = null

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // The smaller spec size becomes the side, so the view is always square: 800×600 gives
            // len 600 and mRadius 300.
            len = min(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.getSize(heightMeasureSpec))

            oval = RectF(0F, 0F, len.toFloat(), len.toFloat())
            mRadius = (len / 2).toFloat()

            setMeasuredDimension(len,len)

        }

        override fun onDraw(canvas: Canvas) {
            // The arcs are drawn first and the text last, because drawText translates the canvas
            // to the centre.
            drawCircle(canvas)
            drawBlueArc(canvas)
            drawText(canvas)
        }

        private fun drawLine(canvas: Canvas?) {
            canvas?.save()
            canvas?.translate(mRadius,mRadius)
            canvas?.rotate(50F)
            val endY = mRadius
            linePaint = Paint()
            linePaint.strokeWidth = 4F
            linePaint.isAntiAlias = true
            var angle = 0F
            for (i in 0..24){
                if (angle > targetAngle || targetAngle == 0F){
                    linePaint.color = Color.parseColor("#909299")
                    canvas?.drawLine(0F,endY - 90,0F,endY - 115F,linePaint)
                }else{
                    linePaint.color =Color.parseColor("#909299")
                    canvas?.drawLine(0F,endY - 90,0F,endY - 115F,linePaint)
                    angle += a
                }
                if (i % 4 == 0){
                    linePaint.color = Color.WHITE
                    canvas?.drawLine(0F,endY - 90,0F,endY - 115F,linePaint)
                    textPaint.typeface = Typeface.DEFAULT
                    textPaint.textSize = 40F
                    canvas?.drawText((i * 2).toString(),0F,endY - 50F,textPaint)
                }
                canvas?.rotate(a)
            }
            canvas?.restore()
        }

        private fun drawText(canvas: Canvas) {
            canvas.translate((len / 2).toFloat(), (len / 2).toFloat())
            textPaint.textSize = dp2px(50f)
            textPaint.typeface = Typeface.DEFAULT
            // Dividing by five undoes the scaling in update, with truncation: a currentData of
            // 62.5 shows 12.
            val speedStr =( currentData.toInt()/5).toString()
            canvas.drawText(
                speedStr,
                0F,
                dp2px(-10f),
                textPaint
            )
            textPaint.textSize = dp2px(20f)
            textPaint.typeface = Typeface.DEFAULT
            // isMi is the flag last stored by updateVal.
            val unit = if (isMi) context.getString(R.string.mi_h) else context.getString(R.string.km_h)
            canvas.drawText(
                unit,
                0F,
                dp2px(20f),
                textPaint
            )
        }

        private fun dp2px(dp:Float):Float{
            // Uses the system display density, not this view's own resources.
            return  dp * (Resources.getSystem().displayMetrics.density)
        }

        private fun drawCircle(canvas: Canvas?) {
            canvas?.save()
            // The oval is inset 105 px on every side. The arc starts at 139° (clockwise from 3
            // o'clock) and sweeps 264°.
            canvas?.drawArc(RectF(105F,105F,mRadius * 2 - 105F,mRadius * 2 - 105F),139F,264F,false,grayArcPaint)

        }
        private fun drawBlueArc(canvas: Canvas?){
            canvas?.save()
            // 1.095° per unit: the gray arc's full 264° is reached at about 241.1, which is a
            // caller value near 48.2. Larger values sweep past its end.
            val sweepAngle = 1.095F * currentData
            canvas?.drawArc(RectF(105F,105F,mRadius * 2 - 105F,mRadius * 2 - 105F),139F,sweepAngle,false,whiteArcPaint)
        }

        fun updateVal(data: Float,isMi:Boolean){
            this.isMi = isMi
            // Cancelling first leaves a single animator driving currentData, and starting from
            // currentData continues from what is on screen.
            animator?.cancel()
            val valueAnimator = ValueAnimator.ofFloat(currentData,data)
            animator = valueAnimator
            // 10 ms per unit of change: going from 0 to 100 takes 1000 ms, and an unchanged value
            // gives a zero duration.
            valueAnimator.duration = (Math.abs(currentData - data) * 10).toLong()
            valueAnimator.addUpdateListener {
                val value = valueAnimator.animatedValue as Float
                Log.e("value","value is :$value")
                // Math.round returns an Int, so dividing by 10 is integer division and keeps whole
                // units only: 37.46 becomes 374, then 37.
                val retain = Math.round(value * 10) / 10
                this.currentData = retain.toFloat()
                invalidate()
            }

            valueAnimator.interpolator = DecelerateInterpolator()
            valueAnimator.start()
        }
    }

    fun update( data: Float,isMi:Boolean){
        // A value of 20 becomes 100, which sweeps 109.5° and displays 20.
        meterView.updateVal(data * 5,isMi)
    }
}
