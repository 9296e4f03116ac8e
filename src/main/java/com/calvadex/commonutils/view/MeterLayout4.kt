/*
 * Draws an orange gauge: a white disc inside an orange ring that shows the reading and its unit,
 * an orange arc swept clockwise from 142 degrees whose length follows the reading, and a needle at
 * the arc's end. MeterLayout4 inflates meter_layout4 and passes update calls to the MeterView4
 * with id mv. updateVal animates currentData and invalidates on each frame. onDraw then draws the
 * ring, the arc and the needle in that order, all sized from the len and mRadius set in onMeasure.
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

import kotlin.math.abs

class MeterLayout4:FrameLayout{
    lateinit var meterView: MeterView4
    constructor(context: Context?) : super(context!!)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        val inflate=context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.meter_layout4,this)
        meterView=findViewById(R.id.mv)
    }
    fun update(data:Float,isMi:Boolean){
        meterView.updateVal(data,isMi)
    }
    class MeterView4:View{
        protected var centerCirclePaint:Paint?=null
        protected var textPaint:Paint?=null
        protected var mArcRect:RectF?=null
        private var currentData=0f
        private var isMi=false
        private var valueAnimator:ValueAnimator?=null
        private var len=0
        /**
         * Half the square side, so 2 * mRadius spans the whole view in drawOrangeArc.
         */
        private var mRadius:Float=0f
        private lateinit var pointerPath:Path
        private lateinit var orangeArcPaint:Paint
        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
            centerCirclePaint=Paint()
            centerCirclePaint!!.style=Paint.Style.STROKE
            centerCirclePaint!!.strokeWidth= dp2px(5f)
            centerCirclePaint!!.textAlign=Paint.Align.CENTER
            centerCirclePaint!!.color=Color.parseColor("#ED6D00")
            centerCirclePaint!!.isAntiAlias=true
            textPaint=Paint()
            textPaint!!.isAntiAlias=true
            textPaint!!.textAlign=Paint.Align.CENTER
            textPaint!!.textSize=140f
            textPaint!!.color=Color.parseColor("#ED6D00")
            textPaint!!.typeface=Typeface.DEFAULT
            pointerPath=Path()
            orangeArcPaint= Paint()
            orangeArcPaint.isAntiAlias=true
            orangeArcPaint.color=Color.parseColor("#ED6D00")
            // Raw pixels, not dp, unlike the ring's stroke width.
            orangeArcPaint.strokeWidth=43f
            orangeArcPaint.style=Paint.Style.STROKE
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val widthSize= MeasureSpec.getSize(widthMeasureSpec)
            val heightSize= MeasureSpec.getSize(heightMeasureSpec)
            len=Math.min(widthSize,heightSize)
            mRadius=(len/2).toFloat()
            this.setMeasuredDimension(len,len)
            // A rectangle centred on the origin with radius len/6, for example -100 to 100 when
            // len is 600. It is drawn after the canvas is moved to the view centre.
            mArcRect= RectF(-len/6f,-len/6f,len/3f-len/6f,len/3f-len/6f)
        }

        override fun onDraw(canvas: Canvas) {
            drawCenterCircle(canvas)
            drawOrangeArc(canvas)
            drawPointer(canvas)
        }
        fun drawCenterCircle(canvas: Canvas){
            canvas.run {
                save()
                translate((len / 2).toFloat(), (len / 2).toFloat())
                // The paint is switched to white fill for the disc and back to orange stroke
                // below, so it ends each draw in its original state.
                centerCirclePaint!!.color = Color.WHITE
                centerCirclePaint!!.style = Paint.Style.FILL
                // Radius len/6 - 7, so with len 600 the white disc (93) sits just inside the
                // orange ring (100).
                drawCircle(0f, 0f, len.toFloat() / 6 - 7f, centerCirclePaint!!)
                centerCirclePaint!!.color = Color.parseColor("#ED6D00")
                centerCirclePaint!!.style = Paint.Style.STROKE
                drawArc(mArcRect!!, 0f, 360f, true, centerCirclePaint!!)
                textPaint!!.textSize = dp2px(40f)
                textPaint!!.typeface = Typeface.DEFAULT
                // The reading sits 5 dp below the centre and the unit 30 dp below it, with both
                // centred on x = 0.
                drawText("${currentData.toInt()}", 0f, dp2px(5f), textPaint!!)
                textPaint!!.textSize = dp2px(15f)
                textPaint!!.typeface = Typeface.DEFAULT
                drawText(
                    "${context.getString(
                        if (isMi) R.string.mi_h else R.string.km_h )}",
                    0f, dp2px(30f), textPaint!!
                )
                restore()
            }
        }
        private fun dp2px(dpValue: Float): Float {
            val scale = Resources.getSystem().displayMetrics.density
            return dpValue * scale
        }
        private fun drawOrangeArc(canvas: Canvas){
            canvas.run {
                save()
                // Inset 10 dp from the view edges. It is drawn in view coordinates because
                // drawCenterCircle has already restored its translation.
                val rectF= RectF(dp2px(10f),dp2px(10f),2f * mRadius-dp2px(10f),2f * mRadius-dp2px(10f))
                // Sweep is 5.35 degrees per unit (5 plus 1.4/4). A reading of 30 sweeps 160.5
                // degrees from 142, and 0 draws nothing.
                drawArc(rectF,142f,5 * currentData + currentData / 4 * 1.4f, false, orangeArcPaint)
            }
        }
        private fun drawPointer(canvas: Canvas){
            // The same sweep plus the 142 start, so the needle always points at the arc's end. A
            // reading of 30 gives 302.5 degrees.
            val rotateAngle=5 * currentData +currentData/4*1.4f+142f
            canvas.run {
                translate((len / 2).toFloat(), (len / 2).toFloat())
                rotate(rotateAngle)
                // The tip is len/3 from the centre and the base is len/6, on the ring. The needle
                // is filled with textPaint, so it is orange.
                pointerPath.moveTo((len/3).toFloat(),0f)
                pointerPath.lineTo((len/6).toFloat(),-7f)
                pointerPath.lineTo((len/6).toFloat(),0f)
                pointerPath.lineTo((len/6).toFloat(),7f)
                pointerPath.close()
                textPaint!!.isAntiAlias=true
                drawPath(pointerPath,textPaint!!)
            }
        }
        fun updateVal(data: Float,isMi:Boolean) {
            this.isMi=isMi
            valueAnimator?.cancel()
            val animator=ValueAnimator.ofFloat(currentData, data)
            // Stored before start so the next updateVal can cancel this run.
            valueAnimator=animator
            // Ten ms per unit of change; a jump of 40 runs for 400 ms.
            animator.duration=(abs(currentData-data)*10).toLong()
            animator.addUpdateListener {
                val value=it.animatedValue as Float
                Log.e("value","value is :${value}")
                // Rounded to one decimal, for example 12.36 becomes 12.4. The drawing only ever
                // reads this rounded value.
                currentData=Math.round(value*10)/10f
                invalidate()
            }
            animator.interpolator = DecelerateInterpolator()
            animator.start()
        }
    }
}
