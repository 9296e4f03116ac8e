/*
 * Draws a circular progress ring: a full dimmed ring in comment_color with an arc in main_color on
 * top. Both start at 270 degrees, which is the top, because canvas angles run clockwise from 3
 * o'clock. setValues turns a current/total ratio into the arc's sweep and schedules a redraw.
 * onDraw rebuilds the paint before every draw.
 */
package com.calvadex.commonutils.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvadex.commonutils.R;

public class ArcView extends View {

    private Paint mArcPaint;
    private float startAngle = 270; //开始角度

    private float mAngle = 360; //总共包含的角度

    private float mIncludedAngle = 0; //当前包含的角度


    /**
     * Converted with the system display density at draw time; 15 dp at density 2 gives a 30 px
     * stroke.
     */
    private float mStrokeWith = 15; //画笔宽度,单位dp

    //中心坐标点
    private float centerX;
    private float centerY;

    private Context mContext;


    public ArcView(Context context) {
        super(context);
        mContext = context;
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        /*
         *
         *   开始角度
         *            ----------
         *           /          \
         *          /            \
         *整个弧线的中心角度 0      \
         *          \            /
         *           \          /
         *               -------
         */
        //初始化中心点坐标（选择居中位置）
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;


        initPaint();
        drawArc(canvas);

    }

    /**
     * 初始化画笔信息
     */
    private void initPaint() {
        // The paint is recreated on every draw, so the color switch made in drawArc does not carry
        // over to the next ring.
        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setAntiAlias(true);
        //设置画笔颜色
        mArcPaint.setColor(ContextCompat.getColor(mContext, R.color.comment_color));

        //设置透明度
        mArcPaint.setAlpha(100);
        //设置画笔线条之间连接处的样式
        mArcPaint.setStrokeJoin(Paint.Join.ROUND);
        //设置线条端点为圆形
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        //设置画笔样式为空心圆（实心：fill）
        mArcPaint.setStyle(Paint.Style.STROKE);
        //设置画笔的宽度
        mArcPaint.setStrokeWidth(dp2px(mStrokeWith));
    }

    private void drawArc(Canvas canvas) {

        //弧线所在的矩形
        RectF rectF = new RectF(dp2px(mStrokeWith / 2), dp2px(mStrokeWith / 2),
                getWidth() - dp2px(mStrokeWith / 2), getHeight() - dp2px(mStrokeWith / 2));

        // 绘制外围的弧线
        canvas.drawArc(rectF, startAngle, mAngle, false, mArcPaint);

        // 绘制当前的弧线
        mArcPaint.setColor(ContextCompat.getColor(mContext, R.color.main_color));

        canvas.drawArc(rectF, startAngle, mIncludedAngle, false, mArcPaint);
    }


    /**
     * 设置弧线百分比
     *
     * @param totalValue
     * @param currentValue
     */
    public void setValues(int totalValue, int currentValue) {

        // A current above the total is clamped to it, which gives the full 360 degrees. A total of
        // 0 gives an empty arc instead of dividing by zero. For example, total 200 and current 50
        // give 360 * 0.25 = 90 degrees.
        if (currentValue > totalValue) {
            currentValue = totalValue;
        }

        mIncludedAngle = totalValue == 0 ? 0 : mAngle * ((float) currentValue / (float) totalValue);

        //invalidate只能在主线程中刷新
        //postInvalidate更新全部UI，在非UI线程中使用这个方法
        postInvalidate();

    }

    private float dp2px(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }


}
