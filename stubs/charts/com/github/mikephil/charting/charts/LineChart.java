// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting): charts.LineChart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/** Joins the entries of each data set, in their order, with a line. */
public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected float xPadding() {
        return 0f;
    }

    /**
     * No value text is drawn beside the points, unlike MPAndroidChart, whose data sets draw their
     * values by default.
     */
    @Override
    protected void drawData(Canvas canvas) {
        float base = Math.max(yMin, Math.min(yMax, 0f));
        canvas.save();
        canvas.clipRect(content.left, 0, content.left + content.width() * phaseX, getHeight());
        for (LineDataSet set : getData().getDataSets()) {
            List<Entry> entries = set.getValues();
            if (entries.isEmpty()) continue;
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float x = px(e.getX());
                float y = py(base + (e.getY() - base) * phaseY);
                if (i == 0) line.moveTo(x, y);
                else line.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px(entries.get(entries.size() - 1).getX()), content.bottom);
                fill.lineTo(px(entries.get(0).getX()), content.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                // The fill uses the line's colour at alpha 64, unlike MPAndroidChart, whose fill
                // has its own colour and a default alpha of 85.
                paint.setAlpha(0x40);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(line, paint);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                for (Entry e : entries) {
                    float x = px(e.getX());
                    float y = py(base + (e.getY() - base) * phaseY);
                    paint.setColor(set.getColor());
                    canvas.drawCircle(x, y, 3 * density, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, 1.5f * density, paint);
                }
            }
        }
        canvas.restore();
    }
}
