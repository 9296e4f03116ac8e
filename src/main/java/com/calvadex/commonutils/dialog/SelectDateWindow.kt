package com.calvadex.commonutils.dialog

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import com.calvadex.commonutils.R
import com.calvadex.commonutils.view.CycleWheelView
import java.util.Calendar

/**
 * Full-screen popup with year, month and day wheels; year, month and day choose which wheels show.
 * The wheels start at today, so a hidden wheel passes today's value. It is not shown here; the
 * caller must show it. The confirmed date (month 1 to 12) is passed to dateCall, with the day
 * brought down to the last day of that month.
 */
class SelectDateWindow(
    activity: Activity?,
    year: Boolean,
    month: Boolean,
    day: Boolean,
    private val selectDateWindowCall: SelectDateWindowCall
) : DimmedPopupWindow(activity!!, R.layout.select_date_window, R.id.popup_date_layout), View.OnClickListener {

    interface SelectDateWindowCall {
        fun dateCall(year: Int, month: Int, day: Int)
    }

    private val yearList: CycleWheelView
    private val monthList: CycleWheelView
    private val dayList: CycleWheelView

    init {
        windowView.findViewById<View>(R.id.cancel_btn).setOnClickListener(this)
        windowView.findViewById<View>(R.id.confirm_btn).setOnClickListener(this)

        yearList = windowView.findViewById(R.id.year_list)
        monthList = windowView.findViewById(R.id.month_list)
        dayList = windowView.findViewById(R.id.day_list)

        // Years run from FIRST_YEAR to this year; each label's index is its value less the first.
        val today = Calendar.getInstance()
        val thisYear = today.get(Calendar.YEAR)
        setCycleWheelViewParameter(yearList, (FIRST_YEAR..thisYear).map { it.toString() }, thisYear - FIRST_YEAR, false)
        setCycleWheelViewParameter(monthList, (1..12).map { it.toString() }, today.get(Calendar.MONTH), true)
        setCycleWheelViewParameter(dayList, (1..31).map { it.toString() }, today.get(Calendar.DAY_OF_MONTH) - 1, true)
        yearList.visibility = if (year) View.VISIBLE else View.GONE
        monthList.visibility = if (month) View.VISIBLE else View.GONE
        dayList.visibility = if (day) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        if (v.id == R.id.confirm_btn) {
            val year = FIRST_YEAR + yearList.selection
            val month = monthList.selection + 1
            val calendar = Calendar.getInstance()
            calendar.clear()
            calendar.set(year, month - 1, 1)
            val day = minOf(dayList.selection + 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            selectDateWindowCall.dateCall(year, month, day)
        }
        dismiss()
    }

    private fun setCycleWheelViewParameter(cycleWheelView: CycleWheelView, labels: List<String>, defaultSelection: Int, cycle: Boolean) {
        cycleWheelView.setLabels(labels)
        cycleWheelView.setCycleEnable(cycle)
        cycleWheelView.setSelection(defaultSelection)
        cycleWheelView.setLabelColor(Color.parseColor("#C0C0C0"))
        cycleWheelView.setLabelSelectColor(Color.parseColor("#000000"))
        cycleWheelView.setSolid(Color.parseColor("#00000000"), Color.parseColor("#00000000"))
        cycleWheelView.setDivider(ContextCompat.getColor(activity, R.color.description_color), 2)
        try {
            cycleWheelView.setWheelSize(7)
        } catch (e: CycleWheelView.CycleWheelViewException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val FIRST_YEAR = 1900
    }
}
