// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): charts.BarLineChartBase.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

/**
 * A chart with an x axis and two y axes: it lays out the plot area, draws the grid and the axis
 * labels, and leaves the data to the subclass.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private int maxVisibleValueCount = 100;

    /** The plot area and the ranges it shows, set up by drawChart for drawData. */
    protected final RectF content = new RectF();
    protected float xMin;
    protected float xMax;
    protected float yMin;
    protected float yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Whether a pinch zooms both axes together; this chart does not zoom, so it is only kept. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    /** Value labels are drawn only while the chart holds fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    protected boolean drawsValues() {
        return getData() != null && getData().getEntryCount() < maxVisibleValueCount;
    }

    /** Extra room on each side of the x range (half a bar for bar charts). */
    protected abstract float xPadding();

    protected float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        T data = getData();
        yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : Math.min(0f, data.getYMin());
        yMax = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : data.getYMax();
        if (yMax <= yMin) yMax = yMin + 1f;
        xMin = data.getXMin() - xPadding();
        xMax = data.getXMax() + xPadding();
        if (xMax <= xMin) xMax = xMin + 1f;

        XAxis xAxis = getXAxis();
        float textHeight = textPaint.getTextSize();
        float gap = 6 * density;
        float left = axisLeft.isEnabled() ? widestLabel(axisLeft, yMin, yMax) + 2 * gap : gap;
        float right = axisRight.isEnabled() ? widestLabel(axisRight, yMin, yMax) + 2 * gap : gap;
        float top = 2 * textHeight;
        float bottom = gap;
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom += textHeight + gap;
            else top += textHeight + gap;
        }
        content.set(left, top, getWidth() - right, getHeight() - bottom);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density / 2);
        paint.setColor(Color.LTGRAY);

        float[] yLabels = labelValues(axisLeft, yMin, yMax);
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            for (float v : yLabels) canvas.drawLine(content.left, py(v), content.right, py(v), paint);
        }
        float[] xLabels = xLabelValues(xAxis);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float v : xLabels) canvas.drawLine(px(v), content.top, px(v), content.bottom, paint);
        }

        drawData(canvas);

        paint.setColor(Color.GRAY);
        if (axisLeft.isEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (float v : yLabels) {
                canvas.drawText(axisLeft.getFormattedLabel(v), content.left - gap, py(v) + textHeight / 3, textPaint);
            }
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (float v : labelValues(axisRight, yMin, yMax)) {
                canvas.drawText(axisRight.getFormattedLabel(v), content.right + gap, py(v) + textHeight / 3, textPaint);
            }
        }
        if (xAxis.isEnabled()) {
            boolean bottomSide = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottomSide ? content.bottom : content.top;
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            float textY = bottomSide ? content.bottom + gap + textHeight : content.top - gap;
            for (float v : xLabels) {
                canvas.drawText(xAxis.getFormattedLabel(v), px(v), textY, textPaint);
            }
        }
    }

    protected abstract void drawData(Canvas canvas);

    private float widestLabel(AxisBase axis, float min, float max) {
        float widest = 0;
        for (float v : labelValues(axis, min, max)) {
            widest = Math.max(widest, textPaint.measureText(axis.getFormattedLabel(v)));
        }
        return widest;
    }

    /** The y axis labels: labelCount values spread evenly from min to max. */
    private static float[] labelValues(AxisBase axis, float min, float max) {
        int n = axis.getLabelCount();
        float[] values = new float[n];
        for (int i = 0; i < n; i++) values[i] = min + (max - min) * i / (n - 1);
        return values;
    }

    /**
     * The x axis labels: spread evenly over the range when forced, else at whole-number steps
     * from the first entry so that there are at most labelCount of them.
     */
    private float[] xLabelValues(XAxis axis) {
        if (axis.isForceLabelsEnabled()) return labelValues(axis, xMin, xMax);
        float first = getData().getXMin();
        float last = getData().getXMax();
        int n = axis.getLabelCount();
        float step = Math.max(1f, (float) Math.ceil((last - first) / Math.max(1, n - 1)));
        int count = (int) Math.floor((last - first) / step) + 1;
        float[] values = new float[count];
        for (int i = 0; i < count; i++) values[i] = first + i * step;
        return values;
    }
}
