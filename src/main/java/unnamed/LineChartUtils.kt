/*
 * Configures a chart entirely in the constructor: it wraps the entries in one filled line set
 * without circles, hides the description, grid background and right axis, and formats both axes
 * before setting the data and redrawing. The class keeps no state after construction.
 */
package unnamed

import androidx.core.content.ContextCompat
import com.calvadex.commonui.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import java.util.Locale

/**
 * Draws battery level against mileage on the given chart: x is the mileage in km, y the battery
 * level in percent, from 0 to 100. The entries are drawn in the order given.
 */
class LineChartUtils(list: ArrayList<Entry>, chart: LineChart) {

    init {
        val set = LineDataSet(list, "")
        set.color = ContextCompat.getColor(chart.context, R.color.main_color)
        set.lineWidth = 2f
        set.setDrawCircles(false)
        set.setDrawFilled(true)

        val description = Description()
        description.isEnabled = false
        chart.description = description
        chart.setDrawGridBackground(false)

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        // Labels keep one decimal: a value of 12.34 prints as 12.3km.
        xAxis.valueFormatter = IAxisValueFormatter { value, _ ->
            String.format(Locale.ENGLISH, "%.1fkm", value)
        }

        chart.axisRight.isEnabled = false
        val yAxis = chart.axisLeft
        yAxis.axisMinimum = 0f
        yAxis.axisMaximum = 100f
        // Forcing six evenly spaced labels over 0 to 100 puts them at 0, 20, 40, 60, 80 and 100.
        yAxis.setLabelCount(6, true)
        // Drops the fraction, so 20.0 prints as 20%.
        yAxis.valueFormatter = IAxisValueFormatter { value, _ -> "${value.toInt()}%" }

        chart.data = LineData(set)
        chart.invalidate()
    }
}
