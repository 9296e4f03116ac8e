/*
 * Lets the user pick a start and end date and time, checks that they lie at most one day apart,
 * and hands the range back as a sticky event before closing. Pickers write formatted text into
 * four text views. The search button reads those views back, parses them to epoch seconds and
 * compares the two values. Callers open the activity through start with an optional device bean,
 * and the activity finishes itself when an event of type 1 arrives.
 */
package com.calvadex.commonutils

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.SelectDateWindow
import com.calvadex.commonutils.dialog.SelectTimeWindow
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils

import kotlin.math.abs

import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class TrackQueryActivity : BaseActivity() {

    companion object {
        private const val TAG = "TrackQueryActivity"
        /**
         * The bean travels as a serializable extra. A null bean is allowed and is read back as
         * null in init.
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, TrackQueryActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    private var deviceBean: DeviceBean? = null
    /**
     * Both bounds are in epoch seconds and are only set when the search button is pressed.
     */
    private var startDate = 0L
    private var endDate = 0L

    override fun setLayoutViewId(): Int {
        return R.layout.activity_track_query
    }


    override fun init() {
        // The nullable cast lets a missing extra give null instead of throwing.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.track_query)
    }

    override fun initSubscribe() {

    }

    override fun initListener() {
        // Each of the four row handlers opens a picker anchored to its own row and gives it the
        // text view to fill.
        findViewById<LinearLayout>(R.id.start_date_layout).setOnClickListener {
            val tvStartDate = findViewById<TextView>(R.id.tv_start_date)
            val startDateLayout = findViewById<LinearLayout>(R.id.start_date_layout)
            showDateSelect(tvStartDate, startDateLayout)
        }
        findViewById<LinearLayout>(R.id.start_time_layout).setOnClickListener {
            val tvStartTime = findViewById<TextView>(R.id.tv_start_time)
            val startTimeLayout = findViewById<LinearLayout>(R.id.start_time_layout)
            showTimeSelect(tvStartTime, startTimeLayout)
        }

        findViewById<LinearLayout>(R.id.end_date_layout).setOnClickListener {
            val tvEndDate = findViewById<TextView>(R.id.tv_end_date)
            val endDateLayout = findViewById<LinearLayout>(R.id.end_date_layout)
            showDateSelect(tvEndDate, endDateLayout)
        }
        findViewById<LinearLayout>(R.id.end_time_layout).setOnClickListener {
            val tvEndTime = findViewById<TextView>(R.id.tv_end_time)
            val endTimeLayout = findViewById<LinearLayout>(R.id.end_time_layout)
            showTimeSelect(tvEndTime, endTimeLayout)
        }


        findViewById<Button>(R.id.btn_search).setOnClickListener {

            // Date text and time text are joined with a space to match the "yyyy-MM-dd HH:mm:ss"
            // pattern used below.
            val startStr =
                findViewById<TextView>(R.id.tv_start_date).text.toString() + " " + findViewById<TextView>(R.id.tv_start_time).text.toString()
            val endStr =
                findViewById<TextView>(R.id.tv_end_date).text.toString() + " " + findViewById<TextView>(R.id.tv_end_time).text.toString()

            // date2ms returns milliseconds, and dividing by 1000 gives seconds, so 90000000 ms
            // becomes 90000 s.
            startDate = CalendarUtils.date2ms(startStr, "yyyy-MM-dd HH:mm:ss") / 1000
            LogUtils.d(TAG, "startStr:$startStr , startDate: $startDate")
            endDate = CalendarUtils.date2ms(endStr, "yyyy-MM-dd HH:mm:ss") / 1000
            LogUtils.d(TAG, "endStr:$endStr , startDate: $endDate")

            // 86400 seconds is 24 hours. Because of abs, an end time before the start time still
            // passes if it is within a day. For example, with start 1000, an end of 87400 (a
            // difference of 86400) is accepted and an end of 87401 is rejected.
            if (abs(endDate - startDate) <= 86400) {

                //不超过一天
                val jsonObject = JSONObject()
                jsonObject.put("startDate", startDate)
                jsonObject.put("endDate", endDate)
                // A sticky post keeps the event stored, so a subscriber that registers after this
                // activity finishes still receives the range.
                BusUtils.postSticky(CommonEvent(41, jsonObject))
                finish()

            } 
			else {

                // On a span over one day the activity stays open so the user can adjust the
                // values.
                Kit.showErrorToast(R.string.track_query_error)

            }

        }
    }

    private fun showDateSelect(view: TextView, parentView: LinearLayout) {
        val selectDateWindow = SelectDateWindow(
            this, true, true,
            true, object : SelectDateWindow.SelectDateWindowCall {
                override fun dateCall(year: Int, month: Int, day: Int) {
                    // Month and day are zero-padded to two digits, so month 3 and day 7 become
                    // "03" and "07", matching the yyyy-MM-dd text that the search step parses.
                    view.text = year.toString() + "-" + (if (month < 10) "0$month" else month.toString()) + '-' + (if (day < 10) "0$day" else day.toString())
                }
            })
        // 显示窗口
        selectDateWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0)
    }

    private fun showTimeSelect(view: TextView, parentView: LinearLayout) {
        val selectTimeWindow = SelectTimeWindow(this, object : SelectTimeWindow.SelectTimeWindowCall {
            override fun timeCall(hour: Int, min: Int, second: Int) {
                // Hour, minute and second are joined with colons exactly as the picker delivers
                // them.
                view.text = "$hour:$min:$second"
            }
        })
        // 显示窗口
        selectTimeWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0)
    }


    /**
     * An EventBus subscriber that closes this screen for event type 1. All other types are
     * ignored.
     */
    @Subscribe
    fun finish(event: CommonEvent) {
        when (event.type) {
            1 -> {
                finish()
            }
        }
    }

}
