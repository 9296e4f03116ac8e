/*
 * Draws a bar chart of the values returned by a trajectory request for one device, over a period
 * whose precision comes from the `type` argument (1 and 2 by day, 3 by month, 4 by year), and lets
 * the user step or pick that period. The period is held only as the text of current_date_tv:
 * initView fills it, the arrows and the date picker rewrite it, and initData reads it back, pads
 * it to a full date and sends its epoch seconds with the IMEI and type to DeviceViewModel.
 * initSubscribe passes the view model's result to setData, which posts the totals as sticky events
 * and draws the bars. Every date change calls initData again, so the chart follows the text.
 */
package com.calvadex.commonui.home

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.network.bean.TrajectoryBean
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.dialog.SelectDateWindow
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.SpUtils
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import kotlinx.android.synthetic.main.fragment_record.*

class RecordFragment() : BaseFragment() {

    // Kept in the arguments, so a fragment that the system rebuilds keeps them.
    val type: Int get() = requireArguments().getInt("type")
    // requireArguments throws if the fragment was built without the secondary constructor, and the
    // cast assumes "deviceBean" was stored there.
    val deviceBean: DeviceBean get() = requireArguments().getSerializable("deviceBean") as DeviceBean

    constructor(type: Int, deviceBean: DeviceBean) : this() {
        arguments = Bundle().apply {
            putInt("type", type)
            putSerializable("deviceBean", deviceBean)
        }
    }

    // Scoped to this fragment and created on first use with context!!, so it must not be touched
    // before the fragment is attached.
    private val deviceViewModel: DeviceViewModel by lazy { ViewModelProvider(this, ViewModelFactory(context!!)).get(DeviceViewModel::class.java) }

    override fun setLayoutViewId(): Int {
        return R.layout.fragment_record
    }

    override fun initView() {
        val currentDate = CalendarUtils.getCurrentDate()
        // getCurrentDate's array is formatted at the type's precision, so the first request starts
        // from today's date.
        current_date_tv.text = setDateByType(currentDate)
        bar_chart.setDrawBarShadow(false)
        bar_chart.setDrawValueAboveBar(true)
        bar_chart.setMaxVisibleValueCount(60)
        bar_chart.setPinchZoom(false)
        bar_chart.setDrawGridBackground(false)
        bar_chart.setNoDataText(getString(R.string.no_data))

        // The unit flag is read per device, from a key made of the stored current device value
        // plus "_is_it_mile". Only the label changes; the bar values are drawn as received.
        if (SpUtils.getBooleanNotSp(String.format("%s_is_it_mile", SpUtils.getStringNotSp("current_device")))) {
            unit_tv.text = getString(R.string.mileage_mi)
        } else {
            unit_tv.text = getString(R.string.mileage_km)
        }
    }

    override fun initData() {
        try {
            // The text is padded by repairDate and parsed with YYYY_MM_DD, and the milliseconds
            // are divided by 1000 to send epoch seconds. Any parse or request failure is printed,
            // and no request is made.
            deviceViewModel.userTrajectory(deviceBean.imei, type.toString(), (CalendarUtils.date2ms(repairDate(current_date_tv.text.toString()), YYYY_MM_DD) / 1000).toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setData(bean: TrajectoryBean) {
        try {
            // The totals are posted as sticky events 31 and 32 before any chart work, so listeners
            // get them even when the list is empty.
            BusUtils.postSticky(CommonEvent(31, bean.mileageTotal))
            BusUtils.postSticky(CommonEvent(32, bean.timeTotal))
            bar_chart.clear()
            if (bean.list != null && bean.list!!.isNotEmpty()) {
                unit_tv.visibility = View.VISIBLE
                val yVals = ArrayList<BarEntry>()
                val listData = ArrayList<Double>()
                LogUtils.i(TAG, bean.list?.toString().toString())
                for (i in bean.list!!.indices) {
                    if (bean.list!![i] != null) {
                        // Null entries are skipped, but x keeps the list index i, so a gap stays
                        // in its place. The raw value is also attached as the entry's data.
                        yVals.add(BarEntry(i.toFloat(), bean.list!![i].toFloat(), bean.list!![i]))
                        listData.add(bean.list!![i])
                    }
                }

                val barDataSet = BarDataSet(yVals, "")
                barDataSet.color = ContextCompat.getColor(context!!, R.color.main_color)

                val resultDataArray = listData.toDoubleArray()
                // The sorted copy is used only to read its largest value.
                resultDataArray.sort()

                val xAxis = bar_chart.getXAxis()
                xAxis.position = XAxis.XAxisPosition.BOTTOM
                xAxis.setDrawGridLines(false)
                bean.list?.let { xAxis.setLabelCount(it.size, false) }
                // Only the first bar is labelled, with the currently selected date
                xAxis.valueFormatter = object : IAxisValueFormatter {
                    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                        var index = value.toInt()
                        // Clamping maps a value past the end to the last bar, which is blank
                        // unless the list has one element. A negative value maps to 0, so
                        // positions left of the first bar also show the date.
                        if (index >= bean.list!!.size) {
                            index = bean.list!!.size - 1
                        } else if (index < 0) {
                            index = 0
                        }
                        if (index == 0) {
                            return current_date_tv.text.toString()
                        }
                        return ""
                    }
                }

                val yLeft = bar_chart.getAxisLeft()
                val yRight = bar_chart.getAxisRight()
                yRight.isEnabled = false
                yLeft.axisMinimum = 0f
                // The axis top is the largest value plus a sixth. For example, a maximum of 12
                // gives 14, and the 6 forced labels fall at 0, 2.8, 5.6, 8.4, 11.2 and 14.
                yLeft.axisMaximum = resultDataArray[resultDataArray.size - 1].toFloat() + resultDataArray[resultDataArray.size - 1].toFloat() / 6
                yLeft.setLabelCount(6, true)
                val description = Description()
                description.isEnabled = false
                bar_chart.description = description
                bar_chart.data = BarData(barDataSet)
                bar_chart.animateXY(2000, 2000)
                bar_chart.invalidate()
            } else {
                // A null or empty list hides the unit label, and the chart, cleared above, shows
                // its no-data text.
                unit_tv.visibility = View.GONE
                bar_chart.setNoDataText(getString(R.string.no_data))
                bar_chart.invalidate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initListener() {
        calendar_left_img.setOnClickListener {
            changDate(0)
        }
        calendar_right_img.setOnClickListener {
            changDate(1)
        }
        current_date_tv.setOnClickListener {
            // These flags choose the picker columns: types 1 and 2 pick a full date, type 3 picks
            // year and month, type 4 picks only the year, and any other type leaves all three
            // false.
            var isY = false
            var isM = false
            var isD = false
            when (type) {
                1, 2 -> {
                    isY = true
                    isM = true
                    isD = true
                }
                3 -> {
                    isY = true
                    isM = true
                }
                4 -> {
                    isY = true
                }
            }
            SelectDateWindow(activity, isY, isM, isD, object : SelectDateWindow.SelectDateWindowCall {
                override fun dateCall(year: Int, month: Int, day: Int) {
                    // The picked values are formatted at the type's precision, the same way the
                    // arrows do it, before reloading.
                    current_date_tv.text = setDateByType(intArrayOf(year, month, day))
                    initData()
                }

            }).showAtLocation(current_date_tv, Gravity.BOTTOM, 0, 0)
        }
    }

    // A tag of 0 comes from the left arrow and means earlier, and 1 means later. It is passed as
    // the direction to the week, month and year helpers. An unknown type yields [0], which
    // setDateByType turns into an empty label.
    private fun changDate(tag: Int) {
        val dateArray: IntArray = when (type) {
            1 -> {
                if (tag == 0) {
                    CalendarUtils.getLastDay(repairDate(current_date_tv.text.toString()), YYYY_MM_DD)
                } else {
                    CalendarUtils.getNextDay(repairDate(current_date_tv.text.toString()), YYYY_MM_DD)
                }
            }
            2 -> {
                CalendarUtils.getNextOrLastWeek(repairDate(current_date_tv.text.toString()), YYYY_MM_DD, tag)
            }
            3 -> {
                CalendarUtils.getNextOrLastMonth(repairDate(current_date_tv.text.toString()), YYYY_MM_DD, tag)
            }
            4 -> {
                CalendarUtils.getNextOrLastYear(repairDate(current_date_tv.text.toString()), YYYY_MM_DD, tag)
            }
            else -> {
                intArrayOf(0)
            }
        }
        current_date_tv.text = setDateByType(dateArray)
        initData()
    }

    // Types 1 and 2 read three elements and type 3 reads two. Values are not zero-padded, so month
    // 3 prints as "3".
    private fun setDateByType(dateArray: IntArray): String {
        when (type) {
            1 -> {
                return "${dateArray[0]}${'/'}${dateArray[1]}${'/'}${dateArray[2]}"
            }
            2 -> {
                return "${dateArray[0]}${'/'}${dateArray[1]}${'/'}${dateArray[2]}"
            }
            3 -> {
                return "${dateArray[0]}${'/'}${dateArray[1]}"
            }
            4 -> {
                return "${dateArray[0]}"
            }
            else -> {
                return ""
            }
        }
    }

    // Pads a year or year/month string to a full year/month/day date
    private fun repairDate(date: String): String {
        return when {
            // A one-part text "Y" becomes "Y/1/1" and a two-part "Y/M" becomes "Y/M/1", while full
            // dates pass through unchanged, so every type parses with YYYY_MM_DD.
            date.split("/").size < 2 -> {
                "$date${"/1"}${"/1"}"
            }
            date.split("/").size < 3 -> {
                "$date${"/1"}"
            }
            else -> {
                date
            }
        }
    }

    override fun initSubscribe() {
        deviceViewModel.userTrajectoryResult.observe(this, Observer {
            it?.let {
                // Error and success are checked independently, so both are handled if both are
                // set.
                it.error?.let { error -> Kit.showErrorToast(error) }
                it.success?.let { bean -> setData(bean) }
            }
        })
    }

    companion object {
        private const val TAG = "RecordFragment"
        /**
         * This one pattern is shared by every CalendarUtils call here, both for parsing and for
         * stepping dates.
         */
        const val YYYY_MM_DD = "yyyy/MM/dd"
    }
}
