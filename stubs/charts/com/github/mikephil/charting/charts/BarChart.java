// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): charts.BarChart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.DecimalFormat;

/** Draws each entry as a bar from zero (or the axis minimum) up to its value. */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private final DecimalFormat valueFormat = new DecimalFormat("#,##0.##");

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Whether the full height behind each bar is shaded. */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    /** Whether value labels sit above the bar tops (else just inside them). */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    @Override
    protected float xPadding() {
        return 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        BarData data = getData();
        float half = data.getBarWidth() / 2f;
        float base = Math.max(yMin, Math.min(yMax, 0f));
        boolean values = drawsValues();
        canvas.save();
        canvas.clipRect(content.left, 0, content.left + content.width() * phaseX, getHeight());
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getValues()) {
                float left = px(e.getX() - half);
                float right = px(e.getX() + half);
                if (drawBarShadow) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, right, content.bottom, paint);
                }
                float value = base + (e.getY() - base) * phaseY;
                float top = py(Math.max(yMin, Math.min(yMax, value)));
                paint.setStyle(Paint.Style.FILL);
                // Every bar uses the set's one colour, while the library takes each bar's colour
                // from the set's colour list by entry index.
                paint.setColor(set.getColor());
                canvas.drawRect(left, Math.min(top, py(base)), right, Math.max(top, py(base)), paint);
                if (values) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    // Negative bars get the same offset from their value end; the library flips it
                    // below zero so labels stay outside the bar.
                    float y = drawValueAboveBar ? top - 3 * density : top + textPaint.getTextSize() + 2 * density;
                    canvas.drawText(valueFormat.format(e.getY()), (left + right) / 2, y, textPaint);
                }
            }
        }
        canvas.restore();
    }
}
