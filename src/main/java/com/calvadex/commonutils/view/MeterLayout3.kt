/*
 * Draws a round gauge: a white circle holding the current reading and its unit, with a white
 * needle rotated by the reading. MeterLayout3 inflates meter_layout3 and passes update calls to
 * the MeterView3 found by id mv. updateVal animates currentValue toward the new reading and
 * invalidates on each frame. onDraw then draws the circle and text first and the needle second,
 * using the len set in onMeasure.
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

class MeterLayout3:FrameLayout{
    lateinit var meterView:MeterView3
    constructor(context: Context?) : super(context!!)
    /**
     * Only this constructor inflates the layout and assigns meterView.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        val inflate= context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflate.inflate(R.layout.meter_layout3,this)
        meterView=findViewById(R.id.mv)
    }
    fun update(data: Float,isMi:Boolean){
        meterView.updateVal(data,isMi)
    }
    class MeterView3:View{
        protected var centerCirclePaint:Paint?=null
        protected var textPaint:Paint?=null
        protected var mArcRect:RectF?=null
        /**
         * The value on screen right now; the animator moves it in steps, and drawing reads only
         * this field.
         */
        private var currentValue=0f
        private var len=0
        private var isMi=false
        private var valueAnimator:ValueAnimator?=null
        private lateinit var pointerPath:Path
        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
            centerCirclePaint=Paint()
            centerCirclePaint!!.style=Paint.Style.STROKE
            centerCirclePaint!!.strokeWidth=3f
            centerCirclePaint!!.textAlign=Paint.Align.CENTER
            centerCirclePaint!!.color=Color.parseColor("#ffffff")
            centerCirclePaint!!.isAntiAlias=true
            textPaint=Paint()
            textPaint!!.isAntiAlias=true
            textPaint!!.textAlign=Paint.Align.CENTER
            textPaint!!.textSize=140f
            textPaint!!.color=Color.WHITE
            textPaint!!.typeface=Typeface.DEFAULT
            pointerPath=Path()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val widthSize=MeasureSpec.getSize(widthMeasureSpec)
            val heightSize=MeasureSpec.getSize(heightMeasureSpec)
            // Forces a square using the smaller side: if 800 by 600 is offered, len is 600 and the
            // arc rectangle is 300 by 300.
            len=Math.min(widthSize,heightSize)
            this.setMeasuredDimension(len,len)
            mArcRect= RectF(0f,0f,len/2f,len/2f)
        }

        override fun onDraw(canvas: Canvas) {
            drawCenterCircle(canvas)
            drawPointer(canvas)
        }
        fun drawCenterCircle(canvas: Canvas){
            canvas.run {
                save()
                // Shifting by len/4 centres the len/2 rectangle, so with len 600 the circle has
                // radius 150 around (300,300). Text placed at len/4 in this shifted space lands on
                // that centre.
                translate((len / 4).toFloat(), (len / 4).toFloat())
                drawArc(mArcRect!!, 0f, 360f, true, centerCirclePaint!!)
                textPaint!!.textSize = dp2px(50f)
                textPaint!!.typeface = Typeface.DEFAULT
                drawText("${currentValue.toInt()}", (len / 4).toFloat(), len / 4 + dp2px(0f), textPaint!!)
                textPaint!!.textSize = dp2px(20f)
                textPaint!!.typeface = Typeface.DEFAULT
                drawText("${context.getString(if(isMi) R.string.mi_h else R.string.km_h)}", (len / 4).toFloat(), len / 4 + dp2px(30f), textPaint!!)
                // drawPointer translates without saving, so it needs the canvas back at the view
                // origin here.
                restore()
            }
        }
        private fun dp2px(dpValue: Float): Float {
            // Uses the system density rather than the view's context: at density 2, 50 dp gives
            // 100 px.
            val scale = Resources.getSystem().displayMetrics.density
            return dpValue * scale
        }
        private fun drawPointer(canvas: Canvas){
            // Five degrees per unit, starting at 90, which points straight down because canvas
            // rotation is clockwise. A value of 18 gives 180, pointing left.
            val rotateAngle=currentValue*5+90f
            canvas.run {
                translate((len / 2).toFloat(), (len / 2).toFloat())
                rotate(rotateAngle)
                // The tip is len/2 from the centre and the base is len/4, at the circle's edge,
                // with a 14 px wide base. With len 600 the needle runs from 150 to 300.
                pointerPath.moveTo((len/2).toFloat(),0f)
                pointerPath.lineTo((len/4).toFloat(),-7f)
                pointerPath.lineTo((len/4).toFloat(),0f)
                pointerPath.lineTo((len/4).toFloat(),7f)
                pointerPath.close()
                textPaint!!.isAntiAlias=true
                drawPath(pointerPath,textPaint!!)
            }
        }
        fun updateVal(data: Float,isMi:Boolean) {
            this.isMi=isMi
            // Cancelling keeps one listener writing currentValue, and the new run starts from
            // wherever the old one stopped.
            valueAnimator?.cancel()
            val animator=ValueAnimator.ofFloat(currentValue, data)
            // Ten ms per unit of change: going from 0 to 60 takes 600 ms.
            animator.duration=(abs(currentValue-data)*10).toLong()
            animator.addUpdateListener {
                val value=it.animatedValue as Float
                Log.e("value","value is :${value}")
                // Rounds to one decimal, so 42.37 becomes 42.4; the drawn number truncates this to
                // 42.
                currentValue=Math.round(value*10)/10f
                invalidate()
            }
            animator.interpolator = DecelerateInterpolator()
            animator.start()
            valueAnimator=animator
        }
    }
}
