/*
 * Shows one ride statistic for one device: a total with its unit and a bar chart, over a day,
 * month or year period. start() passes the device's imei and the statistic kind as extras, and
 * init() reads them back. initView() sets the labels and chart color for that kind, then calls
 * checkDate(0), which marks a period tab and sets the date text before it requests data. The date
 * picker also ends in setDate(), and each such call requests the statistics again. initSubscribe()
 * sends each result either to an error toast or to setData(), which fills the total and rebuilds
 * the chart.
 */
package com.calvadex.commonui.personal

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.network.bean.RideStatisticsBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.SelectDateWindow
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import kotlinx.android.synthetic.main.activity_riding_statistics.*
import java.util.ArrayList
import java.util.Calendar

class RidingStatisticsActivity : BaseActivity() {
    companion object {
        private const val TAG = "RidingStatisticsActivity"
        /**
         * The extra keys "imei" and "type" must match what init() reads; type is one of the values
         * listed on the type field.
         */
        fun start(context: Context, imei: String, type: Int) {
            val intent = Intent(context, RidingStatisticsActivity::class.java)
            intent.putExtra("imei", imei)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    private var type = 0 // 1：骑行总里程；2：骑行总时间；3：平均速度
    /**
     * The bar color picked in initView() for the current type; it stays 0 when type matches no
     * branch.
     */
    private var typeColor = 0
    private val viewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }
    private var imei = ""
    /**
     * Always holds the current text of date_tv, so it is empty for the year tab.
     */
    private var date = ""
    private var timeType = 0 // 选择日、月、年
    /**
     * Filled in day, month, year order, so a button's index is the dateType that checkDate()
     * takes.
     */
    private val btnArray = ArrayList<TextView>()

    override fun setLayoutViewId(): Int {
        return R.layout.activity_riding_statistics
    }

    override fun init() {
        imei = intent.getStringExtra("imei") ?: ""
        type = intent.getIntExtra("type", 0)
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        // When type is 0, the layout's own labels stay and typeColor keeps its default of 0.
        when (type) {
            0 -> {}
            1 -> {
                titleTv.text = getString(R.string.riding_mileage)
                statistics_unit_tv.text = getString(if (isMi) R.string.mi else R.string.km)
                ride_type_img.setImageResource(R.drawable.ride_total_mileage)
                ride_type_tv.text = getString(R.string.total_riding_mileage)
                unit_tv.text = getString(if (isMi) R.string.mi else R.string.km)
                typeColor = ContextCompat.getColor(this, R.color.main_color)
            }
            2 -> {
                titleTv.text = getString(R.string.riding_time)
                statistics_unit_tv.text = getString(R.string.ride_h)
                ride_type_img.setImageResource(R.drawable.ride_total_time)
                ride_type_tv.text = getString(R.string.total_riding_time)
                unit_tv.text = getString(R.string.ride_h)
                typeColor = ContextCompat.getColor(this, R.color.rssi_color)
            }
            3 -> {
                titleTv.text = getString(R.string.average_speed)
                statistics_unit_tv.text = getString(if (isMi) R.string.mi_h else R.string.km_h)
                ride_type_img.setImageResource(R.drawable.ride_total_consumption)
                ride_type_tv.text = getString(R.string.average_speed)
                unit_tv.text = getString(if (isMi) R.string.mi_h else R.string.km_h)
                typeColor = ContextCompat.getColor(this, R.color.green)
            }
        }
        PublicUtils.setFont(this, statistics_data_tv, "Number")
        PublicUtils.setFont(this, date_tv, "Number")
        btnArray.apply {
            add(day_btn)
            add(month_btn)
            add(year_btn)
        }
        bar_chart.apply {
            setDrawBarShadow(false)
            setDrawValueAboveBar(true)
            // The chart library draws value labels only while fewer than 60 entries are visible.
            setMaxVisibleValueCount(60)
            setPinchZoom(false)
            setDrawGridBackground(false)
            setNoDataText(getString(R.string.no_data))
        }

        // The day tab is selected at start, which also sets the date and makes the first request.
        checkDate(0)
    }

    override fun initData() {
        // Both codes go out as strings; timeType is 1, 2 or 3 here, set by checkDate() as dateType
        // + 1.
        viewModel.getRideStatisticsData(imei, type.toString(), timeType.toString(), date)
    }

    override fun initListener() {
        day_btn.setOnClickListener { checkDate(0) }
        month_btn.setOnClickListener { checkDate(1) }
        year_btn.setOnClickListener { checkDate(2) }
        date_select_layout.setOnClickListener {
            val dateWindow = SelectDateWindow(
                this,
                timeType == 1 || timeType == 2,
                timeType == 1,
                false,
                object : SelectDateWindow.SelectDateWindowCall {
                    override fun dateCall(year: Int, month: Int, day: Int) {
                        // Turns timeType back into the 0–2 tab index that setDate() expects.
                        setDate(timeType - 1, year, month, day)
                    }
                }
            )
            dateWindow.showAtLocation(date_select_layout, Gravity.BOTTOM, 0, 0)
        }
    }

    /**
     * Takes a tab index from 0 to 2, writes the date text for that period, copies it into date and
     * fetches again. The text is one level coarser than the tab: the day tab shows year-month, and
     * the month tab shows only the year.
     */
    @SuppressLint("SetTextI18n")
    fun setDate(type: Int, year: Int, month: Int, day: Int) {
        when (type) {
            0 -> {
                date_select_layout.visibility = View.VISIBLE
                // Months below 10 get a leading zero, so month 3 shows as the year followed by
                // "-03".
                date_tv.text = "$year-${if (month < 10) "0$month" else "$month"}"
            }
            1 -> {
                date_select_layout.visibility = View.VISIBLE
                date_tv.text = "$year"
            }
            2 -> {
                date_select_layout.visibility = View.GONE
                date_tv.text = ""
            }
        }
        // Reads the shown text back so that the request and the label always match.
        date = date_tv.text.toString()
        initData()
    }

    private fun checkDate(dateType: Int) {
        // Tab indexes 0, 1 and 2 become the request codes 1, 2 and 3.
        timeType = dateType + 1
        val count = btnArray.size
        for (i in 0 until count) {
            if (dateType == i) {
                btnArray[i].setTextColor(ContextCompat.getColor(this, R.color.white))
                btnArray[i].background = ContextCompat.getDrawable(this, R.drawable.date_check_bg)
            } else {
                btnArray[i].setTextColor(ContextCompat.getColor(this, R.color.rssi_color))
                btnArray[i].background = ContextCompat.getDrawable(this, R.drawable.date_uncheck_bg)
            }
        }
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        // Calendar months start at zero, so 1 is added to get 1–12.
        val month = calendar[Calendar.MONTH] + 1
        val day = calendar[Calendar.DAY_OF_MONTH]
        setDate(dateType, year, month, day)
    }

    override fun initSubscribe() {
        viewModel.getRideStatisticsDataResult.observe(this, {
            it?.let { its ->
                its.error?.let { err ->
                    Kit.showErrorToast(err)
                }
                // If a result carries both error and success, both are handled: a toast is shown
                // and the chart is still filled.
                its.success?.let { succ ->
                    setData(succ)
                }
            }
        })
    }

    private fun setData(beans: RideStatisticsBean) {
        when (type) {
            0 -> {}
            // Distance and speed are converted to miles when the device is set to miles; ride time
            // is shown as received.
            1 -> statistics_data_tv.text = if (isMi) PublicUtils.kilometerToMile(beans.total) else beans.total
            2 -> statistics_data_tv.text = beans.total
            3 -> statistics_data_tv.text = if (isMi) PublicUtils.kilometerToMile(beans.total) else beans.total
        }
        if (beans.list.isNotEmpty()) {
            val values = ArrayList<BarEntry>()
            val resultList = ArrayList<Double>()
            var i = 0
            val count = beans.list.size
            while (i < count) {
                // Each bar's x is its position in the list, which is also the index the x-axis
                // formatter uses into beans.title.
                values.add(BarEntry(i.toFloat(), beans.list[i].toFloat(), beans.list[i]))
                resultList.add(beans.list[i].toDouble())
                i++
            }
            val set1 = BarDataSet(values, "")
            set1.color = typeColor
            val resultArr = resultList.toDoubleArray()
            // A sorted copy gives the smallest value at index 0 and the largest at the last index,
            // for the axis bounds.
            resultArr.sort()
            bar_chart.xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                setDrawGridLines(false)
                setLabelCount(beans.title.size, false)
                // Only the first and last labels are shown
                valueFormatter = IAxisValueFormatter { value, _ ->
                    var index = value.toInt()
                    // Clamps the index into the title range, so with 7 titles a value of 9 maps to
                    // index 6 and -1 maps to 0.
                    index = when {
                        index >= beans.title.size -> beans.title.size - 1
                        index < 0 -> 0
                        else -> index
                    }
                    return@IAxisValueFormatter if (index == 0 || index == beans.title.size - 1) beans.title[index] else ""
                }
            }
            val leftAxis = bar_chart.axisLeft
            val rightAxis = bar_chart.axisRight
            rightAxis.isEnabled = false
            leftAxis.apply {
                axisMinimum = resultArr[0].toFloat() //the axis minimum
                // The headroom is one sixth of the largest value: values 3, 12 and 6 give a range
                // from 3 to 12 + 2 = 14.
                axisMaximum = resultArr[resultArr.lastIndex].toFloat() + (resultArr[resultArr.lastIndex].toFloat() / 6f) //the axis maximum
                // Forcing six labels spreads them evenly from the minimum to the maximum.
                setLabelCount(6, true)
            }
            val description = Description()
            description.isEnabled = false
            bar_chart.description = description
            bar_chart.data = BarData(set1)
            bar_chart.animateXY(2000, 2000)
            bar_chart.invalidate()
        } else {
            // Only the empty-data text is set and the chart redrawn; any data set earlier stays on
            // the chart.
            bar_chart.setNoDataText(getString(R.string.no_data))
            bar_chart.invalidate()
        }
    }

    /**
     * Read again on every access, with a key made from the stored "current_device" value plus
     * "_is_it_mile", so units follow the device current at that time.
     */
    private val isMi: Boolean
        private get() = SpUtils.getBooleanNotSp(
            String.format(
                "%s_is_it_mile",
                SpUtils.getStringNotSp("current_device")
            )
        )
}
