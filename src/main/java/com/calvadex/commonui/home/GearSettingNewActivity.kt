/*
 * Lets the user edit per-gear output-power and speed-limit percentages for a Bluetooth device,
 * using a gear list and two seek bars that read and write byte arrays held by CalvadexBLEProxy.
 * Each selected gear maps to one slot of a nine-entry parameter array, so 3-, 4- and 5-gear
 * layouts reuse a subset of those slots. On start it either connects, then requests the parameters
 * once connection events report READY, or requests them at once when already connected. A sticky
 * CommonEvent marks the read as done, and the seek bars are then filled in. Each user change is
 * spread over the other slots by linkageData and handed back to the proxy.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.GearBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MeterBleResponse
import com.calvadex.commonutils.utils.CalvadexBLEProxy
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.utils.HexString

import org.greenrobot.eventbus.Subscribe

class GearSettingNewActivity : BaseActivity() {
    private var adapter: GearAdapter? = null
    private var deviceBean: DeviceBean? = null
    /**
     * Zero-based position in the gear list, used directly as an index into the gear arrays below,
     * so it must stay below skipTotalGear.
     */
    private var currentCheckGearIndex = 0
    /**
     * Set once the parameter read completes and never cleared here; it decides whether checkGear
     * just redraws values or calls initData again.
     */
    private var isParam1ReadDone = false
    /**
     * Selects which pair of gear arrays getDataIndex uses; any value other than 3, 4, 5 or 9 makes
     * getDataIndex return 0.
     */
    private var skipTotalGear = 0
    /**
     * Stays 0 when the device was already connected, which keeps the dialog and toasts in
     * onDeviceEvent silent.
     */
    private var connectType = 0 // 1、打开页面时主动连接
    /**
     * One-based slot in the nine-entry parameter array for each gear, e.g. gear 2 of 4 is slot 3,
     * byte index 2.
     */
    private val gear3Array = intArrayOf(3, 5, 9)
    private val gear4Array = intArrayOf(1, 3, 6, 9)
    private val gear5Array = intArrayOf(2, 4, 6, 8, 9)
    private val gear9Array = intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9)

    /**
     * Per-gear output-power caps; each equals gear9MaxArray at the matching slot, e.g. the slots
     * 1, 3, 6 and 9 of the 4-gear layout give 30, 42, 65 and 100.
     */
    private val gear3MaxArray = intArrayOf(42, 57, 100)
    private val gear4MaxArray = intArrayOf(30, 42, 65, 100)
    private val gear5MaxArray = intArrayOf(35, 50, 65, 90, 100)
    private val gear9MaxArray = intArrayOf(30, 35, 42, 50, 57, 65, 72, 90, 100)


    companion object {
        private const val TAG = "GearSettingNewActivity"

        fun start(context: Context, deviceBean: DeviceBean?, skipTotalGear: Int) {
            val intent = Intent(context, GearSettingNewActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            intent.putExtra("skipTotalGear", skipTotalGear)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId() = R.layout.activity_gear_setting_new

    override fun init() {
        // init has to run before initView, because setGearTitle there reads skipTotalGear.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        skipTotalGear = intent.getIntExtra("skipTotalGear", 0)
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.gear_setting)

        findViewById<RecyclerView>(R.id.gear_list).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL, false
        )
        adapter = GearAdapter()
        findViewById<RecyclerView>(R.id.gear_list).adapter = adapter
        // false builds the list and checks the first gear without loading values, since nothing
        // has been read yet.
        setGearTitle(skipTotalGear, false)
    }

    override fun initData() {
        deviceBean?.let { bean ->
            if (!CalvadexBLEProxy.isConnect(bean.mac)) {
                // The is_unlock preference is cleared before each connect attempt started here.
                SpUtils.putSp("is_unlock", false)
                connectType = 1
                // The MTU depends only on whether typeKey equals that exact string; all other
                // types get the UART size.
                val mtuSize = if (bean.typeKey == "SoofunBleBike_V1") CalvadexBLEProxy.BLE_CAN_MTU_SIZE else CalvadexBLEProxy.BLE_UART_MTU_SIZE
                CalvadexBLEProxy.connect(bean.mac, mtuSize)
            } else {
                // Already connected, so the parameter block is requested straight away; its
                // completion arrives in refresh.
                CalvadexBLEProxy.getCanParamInfo(17)
            }
        }
    }

    override fun initListener() {
        adapter?.setOnItemClickListener { _, _, position ->
            checkGear(position, true)
        }
        findViewById<ImageView>(R.id.maximum_output_power_sub).setOnClickListener {
            if (findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress > 0) {
                findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress =
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress - 1
                linkageData(findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress, 1)
            }
        }
        findViewById<ImageView>(R.id.maximum_output_power_add).setOnClickListener {
            // The plus button stops at the current gear's cap, e.g. 42 for gear 2 of 4, not at the
            // bar's maximum of 100.
            if (findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress < getDataIndex(
                    currentCheckGearIndex,
                    2
                )
            ) {
                findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress =
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress + 1
                linkageData(findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress, 1)
            }
        }
        findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                findViewById<TextView>(R.id.maximum_output_power_value_tv).text = "$i%"
                // Progress above the cap is pushed back to the cap; that assignment fires this
                // listener again with the cap value, which re-enables the bar, so the net effect
                // is a clamp.
                if (i <= getDataIndex(currentCheckGearIndex, 2)) {
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).isEnabled = true
                } else {
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).isEnabled = false
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress =
                        getDataIndex(currentCheckGearIndex, 2)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Only values within the cap are spread to the other gears and sent.
                if (seekBar.progress <= getDataIndex(currentCheckGearIndex, 2)) {
                    linkageData(seekBar.progress, 1)
                    LogUtils.i(
                        "682154321324",
                        "-----发送的--数据---档位限流----" + HexString.valueOf(
                            CalvadexBLEProxy.getCanParam1DataSource(
                                1
                            )
                        )
                    )
                }
            }

        })

        findViewById<ImageView>(R.id.current_gear_speed_limit_sub).setOnClickListener {
            if (findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress > 0) {
                findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress =
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress - 1
                linkageData(
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress,
                    2
                )
            }
        }
        findViewById<ImageView>(R.id.current_gear_speed_limit_add).setOnClickListener {
            // Speed limit has no per-gear cap, only the bar's 0 to 100 range.
            if (findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress < 100) {
                findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress =
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress + 1
                linkageData(
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress,
                    2
                )
            }
        }
        findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                findViewById<TextView>(R.id.current_gear_speed_limit_value_tv).text = "$i%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                linkageData(seekBar.progress, 2)
                LogUtils.i(
                    "682154321324",
                    "-----发送的--数据---档位限速----" + HexString.valueOf(
                        CalvadexBLEProxy.getCanParam1DataSource(
                            2
                        )
                    )
                )
            }

        })
    }

    // 当前档位的值变化时联动调整其他档位：低档位不高于该值，高档位不低于该值
    private fun linkageData(progress: Int, type: Int) {
        // Edits the returned array and passes it to refreshData; when it is empty the loop is
        // skipped but refreshData is still called.
        val dataArray = CalvadexBLEProxy.getCanParam1DataSource(type)
        if (dataArray.isNotEmpty()) {
            // Zero-based byte index of the selected gear, e.g. gear 2 of 4 maps to slot 3, so
            // index 2; with progress 50, bytes 0 and 1 drop to 50 if higher, byte 2 becomes 50,
            // and bytes 3 to 8 rise to 50 if lower.
            val currentIndex = getDataIndex(currentCheckGearIndex, 1) - 1
            for (i in 0 until dataArray.size) {
                // Masked so stored bytes compare as 0 to 255 rather than as negative signed
                // values.
                val value = (dataArray[i].toInt() and 0xFF)
                if (i < currentIndex) {
                    if (value > progress) {
                        dataArray[i] = progress.toByte()
                    }
                } else if (i > currentIndex) {
                    if (value < progress) {
                        dataArray[i] = progress.toByte()
                    }
                } else {
                    dataArray[i] = progress.toByte()
                }
            }
        }
        CalvadexBLEProxy.refreshData(dataArray, type)
    }

    private fun setGearTitle(totalGear: Int, isGetData: Boolean) {
        // Rebuilds the list from scratch; a total of 0 leaves it empty and selects nothing.
        adapter?.data?.clear()
        if (totalGear > 0) {
            for (i in 1..totalGear) {
                adapter?.addData(GearBean("$i${getString(R.string.gear_str)}", false))
            }
            checkGear(0, isGetData)
        }
    }

    private fun checkGear(position: Int, isGetData: Boolean) {
        currentCheckGearIndex = position
        // Exactly one item is checked; notifyDataSetChanged redraws them all.
        for (i in 0 until adapter!!.data.size) {
            adapter!!.data[i].isCheck = (i == position)
        }
        adapter!!.notifyDataSetChanged()
        if (isGetData) {
            if (isParam1ReadDone) {
                setValue()
            } else {
                initData()
            }
        }
    }

    /**
     * type 1 gives the gear's one-based slot and any other type gives its power cap; e.g. 3 gears
     * at position 2 gives slot 9 and cap 100.
     */
    private fun getDataIndex(currentCheckGearIndex: Int, type: Int): Int {
        return when (skipTotalGear) {
            3 -> {
                if (type == 1) gear3Array[currentCheckGearIndex] else gear3MaxArray[currentCheckGearIndex]
            }
            4 -> {
                if (type == 1) gear4Array[currentCheckGearIndex] else gear4MaxArray[currentCheckGearIndex]
            }
            5 -> {
                if (type == 1) gear5Array[currentCheckGearIndex] else gear5MaxArray[currentCheckGearIndex]
            }
            9 -> {
                if (type == 1) gear9Array[currentCheckGearIndex] else gear9MaxArray[currentCheckGearIndex]
            }
            else -> 0

        }
    }

    private fun setSeekBarLimit(
        seekBar: SeekBar,
        minValue: Int,
        maxValue: Int,
        secondaryProgress: Int,
    ) {
        // SeekBar.setMin 仅在 Android 8.0 及以上可用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.min = minValue
        }
        seekBar.max = maxValue
        // The secondary progress draws the gear's cap behind the thumb.
        seekBar.secondaryProgress = secondaryProgress
    }

    private fun setSpeedLimitCurrentLimitProgress(
        seekBar: SeekBar,
        valueTv: TextView,
        data: ByteArray
    ) {
        // Reads the selected gear's byte, e.g. index 8 for gear 3 of 3, shown as an unsigned
        // percentage.
        val currentValue =
            data[getDataIndex(currentCheckGearIndex, 1) - 1].toInt() and 0xFF
        seekBar.progress = currentValue
        valueTv.text = "$currentValue%"
    }

    private fun setValue() {
        // 档位最大输出百分比
        setSeekBarLimit(
            findViewById(R.id.maximum_output_power_seek_bar),
            0,
            100,
            getDataIndex(currentCheckGearIndex, 2)
        )
        setSpeedLimitCurrentLimitProgress(
            findViewById(R.id.maximum_output_power_seek_bar),
            findViewById(R.id.maximum_output_power_value_tv),
            CalvadexBLEProxy.getCanParam1DataSource(1)
        )
        // Speed limit shows 100 as its secondary mark, because it has no per-gear cap.
        setSeekBarLimit(findViewById(R.id.current_gear_speed_limit_seek_bar), 0, 100, 100)
        setSpeedLimitCurrentLimitProgress(
            findViewById(R.id.current_gear_speed_limit_seek_bar),
            findViewById(R.id.current_gear_speed_limit_value_tv),
            CalvadexBLEProxy.getCanParam1DataSource(2)
        )
    }

    /**
     * Sticky, so the latest CommonEvent posted before this screen registered is also delivered.
     */
    @Subscribe(sticky = true)
    fun refresh(event: CommonEvent) {
        // Only type 36 events with a payload are handled, and the payload is cast to
        // MeterBleResponse without a check.
        if (event.type == 36 && event.`object` != null) {
            val meterBleResponse = event.`object` as MeterBleResponse
            val value = meterBleResponse.value
            when (meterBleResponse.cmd) {
                24593 -> {
                    // Values stay unset until the proxy reports the whole parameter block read.
                    if (CalvadexBLEProxy.isParam1ReadDone(value)) {
                        isParam1ReadDone = true
                        setValue()
                    }
                }
            }
        }
    }

    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        val status = event.status
        when (status) {
            DeviceEvent.STATUS_CONNECTING -> {
                // Dialogs and toasts only appear when this screen started the connection.
                if (connectType > 0) {
                    BLEConnectDialog.show(this, getString(R.string.connecting))
                }

            }

            DeviceEvent.STATUS_CONNECTED -> {
                if (connectType > 0) {
                    Kit.showSuccessToast(R.string.connected)
                }
            }
            DeviceEvent.STATUS_READY -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                }
                if (connectType == 1) {
                    // Re-runs initData after the connection becomes ready; it requests parameters
                    // when isConnect reports the device as connected.
                    initData()
                }

            }
            DeviceEvent.STATUS_DISCONNECTED -> {
                // No reconnect is attempted; the user only sees the dialog close and an error
                // toast.
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_FOUND -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.device_no_found)
                }
            }
            else -> {
            }
        }
    }

    override fun initSubscribe() {}
}
