// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): charts.Chart.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;

/**
 * A view that draws its data plainly on its canvas, or the no-data text while it has none.
 */
public abstract class Chart<T extends ChartData<?>> extends View {
    protected final float density;
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private T data;
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private final XAxis xAxis = new XAxis();
    /** How far the animation has come, from 0 to 1, along x and along y. */
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    private ValueAnimator animator;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * density);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    /** Drops the data; the chart shows the no-data text. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Grows the data in over the given milliseconds, along x and along y. */
    public void animateXY(int durationX, int durationY) {
        if (animator != null) animator.cancel();
        final int dx = Math.max(durationX, 1);
        final int dy = Math.max(durationY, 1);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(dx, dy));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float elapsed = a.getAnimatedFraction() * Math.max(dx, dy);
                phaseX = Math.min(1f, elapsed / dx);
                phaseY = Math.min(1f, elapsed / dy);
                invalidate();
            }
        });
        phaseX = 0f;
        phaseY = 0f;
        animator.start();
    }

    protected boolean hasData() {
        // A data object with no entries also counts as no data here, so the no-data text shows;
        // MPAndroidChart shows that text only while the data is null and draws an empty chart
        // otherwise.
        return data != null && data.getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        drawChart(canvas);
    }

    protected abstract void drawChart(Canvas canvas);
}
