/*
 * Shows a device's battery and mileage text and charts power against mileage from electricity
 * statistics fetched for the device's IMEI. The companion `start` puts the device, battery and
 * mileage into the launch intent under the keys that `init` reads back. `initView` relies on
 * `init` having already filled `battery` and `mileage`. `initData` asks the view model for
 * statistics, and `initSubscribe` observes the result, turning each record into a chart point in
 * `list` before handing the whole list to `LineChartUtils`.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.Kit
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import unnamed.LineChartUtils

/**
 * Shows battery and mileage of a device, with a chart of power against mileage.
 */
class PowerDetailsActivity : BaseActivity() {

    /**
     * Lazy, so the view model is built on first access, with a factory that receives this
     * activity.
     */
    private val deviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java)
    }
    private var deviceBean: DeviceBean? = null
    /**
     * Chart points gathered from statistics results, with x as mileage divided by 1000 and y as
     * power.
     */
    private var list = arrayListOf<Entry>()
    var battery = ""
    var mileage = ""
    private var set: LineDataSet? = null

    override fun init() {
        // A missing or null "deviceBean" extra leaves deviceBean null.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        battery = intent.getStringExtra("battery") ?: ""
        mileage = intent.getStringExtra("mileage") ?: ""

    }

    override fun setLayoutViewId(): Int = R.layout.activity_power_details

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.battery_detail)
        findViewById<TextView>(R.id.tv_mileage).text=mileage
        findViewById<TextView>(R.id.tv_battery).text=battery
    }

    /**
     * With no device or no IMEI, no request is made and the chart is never drawn.
     */
    override fun initData() {
        deviceBean?.imei?.let {
            deviceViewModel.getElectricityStatistics(it)
        }
    }

    override fun initListener() {
        findViewById<Button>(R.id.btn_back).setOnClickListener {
            finish()
        }
    }

    override fun initSubscribe() {
        deviceViewModel.getElectricityStatisticsResult.observe(this, Observer {
            if (it != null) {
                // An error and a success list in the same result are both handled, so a toast can
                // appear alongside a drawn chart.
                if (it.error != null) {
                    Kit.showErrorToast(it.error!!.toInt())
                }
                if (it.success?.isNotEmpty() == true) {
                    for (i in 0 until it.success!!.size) {
                        // Each record becomes one point: a totalMileage of "2500" gives x = 2.5,
                        // and scooterPower "80" gives y = 80.0.
                        list.add(
                            Entry(
                                (it.success!![i]?.totalMileage!!.toFloat()) / 1000,
                                it.success!![i]?.scooterPower!!.toFloat()
                            )
                        )
                    }
                    // The chart helper receives the full accumulated list, not just this result's
                    // points.
                    LineChartUtils(list, findViewById<LineChart>(R.id.chart))
                }
            }
        })
    }

    companion object {

        private val TAG = PowerDetailsActivity::class.java.simpleName

        /**
         * Extras go under the same keys that init reads; a null deviceBean arrives as null there.
         */
        fun start(context: Context, deviceBean: DeviceBean?, battery: String, mileage: String) {
            context.startActivity(Intent(context, PowerDetailsActivity::class.java).apply {
                this.putExtra("deviceBean", deviceBean)
                this.putExtra("mileage", mileage)
                this.putExtra("battery", battery)
            })
        }

    }
}
