/*
 * Shows and edits the gear settings of a meter reached over BLE: motor start angle, acceleration
 * level, and a current limit and speed limit for each gear. If the device is connected, initData
 * reads the values straight from the meter. If not, it shows cached firmware info, starts a
 * connection, and reads again once onDeviceEvent reports ready. Read results come back through
 * scooterViewModel LiveData into handlerReadData, which fills two 10-byte limit arrays and the
 * seek bars. The selected gear (currentCheckGearIndex) and totalGear decide, through getDataIndex,
 * which byte each bar edits and what range it gets. Bar edits change only those arrays in memory,
 * with linkageData keeping the gears in order, and the Save button sends everything in one 23-byte
 * write.
 */
package com.calvadex.commonui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.dialog.ModifyNameDialog
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.network.bean.EnlargeBean
import com.calvadex.commonui.network.bean.GearBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.BLEConnectDialog
import com.calvadex.commonutils.event.DeviceEvent
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.utils.BufferBuilder2
import com.soltavex.support.ble.utils.BufferConverter2
import com.soltavex.support.ble.utils.HexString

import org.greenrobot.eventbus.Subscribe
import org.json.JSONException
import org.json.JSONObject

import java.io.Serializable
import java.util.Locale

class GearSettingActivity : BaseActivity() {

    /**
     * Read from the intent in init. When it is null, initData does nothing, so no read or connect
     * happens and the screen keeps its defaults.
     */
    internal var deviceBean: DeviceBean? = null
    private var connectType: Int = 0// 大于0表示由本页发起连接
    /**
     * Zero-based index of the selected gear, from 0 to totalGear - 1. getDataIndex uses it to pick
     * the byte of each limit array that the two gear bars show and edit, so it must stay below
     * totalGear.
     */
    private var currentCheckGearIndex: Int = 0
    /**
     * Gear count passed in by the caller. It is used only in initView to draw the gear labels
     * before the real count is read; the totalGear field is not changed by it.
     */
    private var skipTotalGear: Int = 0
    /**
     * Both view models are built lazily with the same factory. initData links them by handing
     * deviceViewModel to scooterViewModel before any read is issued.
     */
    private val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[DeviceViewModel::class.java]
    }

    private val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[ScooterViewModel::class.java]
    }

    /**
     * Horizontal list of gear labels. Its data list is rebuilt by setGearTitle, and the isCheck
     * flag of each item is set by checkGear.
     */
    private var adapter: GearAdapter? = null

    companion object {
        private const val TAG = "GearSettingActivity"
        /**
         * Data addresses in table 0xA3 of the 10-byte gear current limit block and gear speed
         * limit block. writeDataResult2 and handlerReadData also compare result cmd values against
         * these to tell the two blocks apart.
         */
        private const val GEAR_CURRENT_LIMIT_ADDRESS = 0xE0
        private const val GEAR_SPEED_LIMIT_ADDRESS = 0xD6

        /**
         * The deviceBean is sent as a Serializable extra and read back in init with
         * getSerializableExtra under the same key.
         */
        fun start(context: Context, deviceBean: DeviceBean?, skipTotalGear: Int) {
            val intent = Intent(context, GearSettingActivity::class.java)
            intent.putExtra("deviceBean", deviceBean as Serializable?)
            intent.putExtra("skipTotalGear", skipTotalGear)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_gear_setting
    }

    /**
     * The order of entries is fixed by initView: 0 acceleration, 1 maximum output power, 2 gear
     * speed limit, 3 startup feature. The positions passed to handlerEnlarge and checked in
     * enlarge depend on this order.
     */
    private val seekBarArray = ArrayList<EnlargeBean>()

    /**
     * Runs before initData. The view model's appContext is set here, before the view model is
     * used.
     */
    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        skipTotalGear = intent.getIntExtra("skipTotalGear", 0)
        scooterViewModel.appContext = this
    }

    /**
     * Holds a gear configuration as JSON. It is filled from the bars and arrays by
     * getCurrentSettingValue, or replaced by a config returned from the list screen. Keys from an
     * earlier load stay in it until they are overwritten.
     */
    internal var configDataList = JSONObject()

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.gear_setting)

        baseMenuView.visibility = View.VISIBLE
        menuImg.visibility = View.VISIBLE
        menuImg.setImageResource(R.drawable.title_save)

        baseMenuView2.visibility = View.VISIBLE
        menuImg2.setImageResource(R.drawable.title_setting)

        // Gear labels scroll sideways. A tap on a label goes to checkGear through the listener set
        // in initListener.
        val gearList = findViewById<RecyclerView>(R.id.gear_list)
        gearList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        adapter = GearAdapter()
        gearList.adapter = adapter

        val accelerationCharacteristicsLayout =
            findViewById<LinearLayout>(R.id.acceleration_characteristics_layout)
        val accelerationCharacteristicsSeekBar =
            findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar)
        val line1 = findViewById<View>(R.id.line_1)
        val line2 = findViewById<View>(R.id.line_2)
        val accelerationCharacteristicsEnlargeBean = EnlargeBean(
            accelerationCharacteristicsLayout,
            accelerationCharacteristicsSeekBar,
            false,
            line1,
            line2
        )
        // Each EnlargeBean starts with isEnlarge false. handlerEnlarge later flips these flags.
        seekBarArray.add(accelerationCharacteristicsEnlargeBean)

        val maximumOutputPowerLayout =
            findViewById<LinearLayout>(R.id.maximum_output_power_layout)
        val maximumOutputPowerSeekBar =
            findViewById<SeekBar>(R.id.maximum_output_power_seek_bar)
        val line3 = findViewById<View>(R.id.line_3)
        val line4 = findViewById<View>(R.id.line_4)
        val maximumOutputPowerEnlargeBean = EnlargeBean(
            maximumOutputPowerLayout,
            maximumOutputPowerSeekBar,
            false,
            line3,
            line4
        )
        seekBarArray.add(maximumOutputPowerEnlargeBean)

        val currentGearSpeedLimitLayout =
            findViewById<LinearLayout>(R.id.current_gear_speed_limit_layout)
        val currentGearSpeedLimitSeekBar =
            findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar)
        val line5 = findViewById<View>(R.id.line_5)
        val line6 = findViewById<View>(R.id.line_6)
        val currentGearSpeedLimitEnlargeBean = EnlargeBean(
            currentGearSpeedLimitLayout,
            currentGearSpeedLimitSeekBar,
            false,
            line5,
            line6
        )
        seekBarArray.add(currentGearSpeedLimitEnlargeBean)

        val startupFeatureLayout = findViewById<LinearLayout>(R.id.startup_feature_layout)
        val startupFeatureSeekBar = findViewById<SeekBar>(R.id.startup_feature_seek_bar)
        val line7 = findViewById<View>(R.id.line_7)
        val line8 = findViewById<View>(R.id.line_8)
        val startupFeatureEnlargeBean =
            EnlargeBean(startupFeatureLayout, startupFeatureSeekBar, false, line7, line8)
        seekBarArray.add(startupFeatureEnlargeBean)

        // totalGear is still 0 here. The labels are drawn from the passed count, but checkGear(0)
        // skips the limit bars until real data arrives.
        setGearTitle(skipTotalGear)
        // Startup angle runs from 0 to 360 degrees, and its secondary progress is drawn to the
        // full 360.
        setSeekBarLimit(findViewById<SeekBar>(R.id.startup_feature_seek_bar), 0, 360, 360, false)
        // Acceleration level runs from 1 to 8. The minimum of 1 only takes effect on API 26 and
        // above; below that the bar can reach 0, but the minus button still stops at 1.
        setSeekBarLimit(
            findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar),
            1,
            8,
            8,
            false
        )


    }

    /**
     * When connected, it asks for 3 bytes at 0xA3/0xD3 (start angle u16 plus acceleration u8) and
     * 2 bytes at 0xA5/0xA0 (gear count). The 0xA0 result then triggers the reads of both limit
     * blocks in handlerReadData.
     */
    override fun initData() {
        if (deviceBean != null) {
            scooterViewModel.deviceBean = deviceBean!!
            scooterViewModel.deviceViewModel = deviceViewModel
            // The null mac is turned into an empty string for isConnect, but getSession receives
            // the nullable mac as it is.
            if (DeviceManager.isConnect(deviceBean?.mac ?: "")) {
                val session = DeviceManager.getSession(deviceBean?.mac)
                if (session != null) {
                    scooterViewModel.readDataFromMeter(session, 0xA3, 0xD3, 3)
                    scooterViewModel.readDataFromMeter(session, 0xA5, 0xA0, 2)
                }
            } else {
                // When not connected, cached firmware info is shown first through
                // getScooterFirmwareResult. connectType = 1 makes onDeviceEvent show the connect
                // dialog and run initData again once the device is ready.
                scooterViewModel.getFirmwareInfoCach()
                SpUtils.putSp("is_unlock", false)
                connectType = 1
                DeviceManager.connect(
                    deviceBean?.mac,
                    deviceBean?.password,
                    deviceBean?.typeKey
                        ?: ""
                )
            }
        }
    }

    override fun initListener() {
        // Only the position is used; checkGear reselects the label and reloads both limit bars for
        // that gear.
        adapter?.setOnItemClickListener { baseQuickAdapter, view, position ->
            checkGear(position)
        }

        // The minus and plus buttons keep the bar between 1 and 8, the same range set in initView.
        // The change listener below only updates the label; the value is read from the bar when
        // Save is pressed.
        findViewById<ImageView>(R.id.acceleration_characteristics_sub).setOnClickListener {
            if (findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress > 1) {
                findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
                    findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress - 1
            }
        }

        findViewById<ImageView>(R.id.acceleration_characteristics_add).setOnClickListener {
            if (findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress < 8) {
                findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
                    findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress + 1
            }
        }

        findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.acceleration_characteristics_value_tv).text =
                    "$progress"
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }

        })

        // The startup angle buttons stay within 0 to 360. As with acceleration, the value waits in
        // the bar until Save.
        findViewById<ImageView>(R.id.startup_feature_sub).setOnClickListener {
            if (findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress > 0) {
                findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
                    findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress - 1
            }
        }

        findViewById<ImageView>(R.id.startup_feature_add).setOnClickListener {
            if (findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress < 360) {
                findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
                    findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress + 1
            }
        }

        findViewById<SeekBar>(R.id.startup_feature_seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.startup_feature_value_tv).text = "${progress}°"
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }

        })

        // This only checks for > 0. On API 26 and above the bar's own minimum, the previous gear's
        // value set by setCurrentLimitValue, clamps the new progress. linkageData then receives
        // the clamped value and updates only the in-memory current limit array.
        findViewById<ImageView>(R.id.maximum_output_power_sub).setOnClickListener {
            if (findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress > 0) {
                findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress =
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress - 1
                linkageData(findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress,GEAR_CURRENT_LIMIT_ADDRESS,currentLimitDataSource)
            }
        }

        findViewById<ImageView>(R.id.maximum_output_power_add).setOnClickListener {
            // The upper bound is the selected gear's maximum from the gear*MaxArray tables. With 3
            // gears and gear 1 selected, the plus button stops at 57.
            val leftMax = getDataIndex(currentCheckGearIndex, 2)
            if (findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress < leftMax) {
                findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress =
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress + 1
                linkageData(findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress,GEAR_CURRENT_LIMIT_ADDRESS,currentLimitDataSource)
            }
        }

        findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.maximum_output_power_value_tv).text = "${progress}%"
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            // Dragging changes only the label while in motion. The neighbouring gears are adjusted
            // once, when the finger lifts.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    linkageData(seekBar.progress,GEAR_CURRENT_LIMIT_ADDRESS,currentLimitDataSource)
                    LogUtils.i("682154321324","-----发送的--数据---档位限流----"+HexString.valueOf(currentLimitDataSource))
                }
            }

        })

        // The speed limit bar uses a fixed 0 to 100 range for every gear. The buttons and the drag
        // end all pass the new value to linkageData, which also moves the other gears.
        findViewById<ImageView>(R.id.current_gear_speed_limit_sub).setOnClickListener {
            if (findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress > 0) {
                findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress =
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress - 1
                linkageData(findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress,GEAR_SPEED_LIMIT_ADDRESS,speedLimitDataSource)
            }
        }

        findViewById<ImageView>(R.id.current_gear_speed_limit_add).setOnClickListener {
            if (findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress < 100) {
                findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress =
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress + 1
                linkageData(findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress,GEAR_SPEED_LIMIT_ADDRESS,speedLimitDataSource)
            }
        }

        findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    findViewById<TextView>(R.id.current_gear_speed_limit_value_tv).text =
                        "${progress}%"
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    if (seekBar != null) {
                        linkageData(seekBar.progress,GEAR_SPEED_LIMIT_ADDRESS,speedLimitDataSource)
                        LogUtils.i("682154321324","-----发送的--数据---档位限速----"+HexString.valueOf(speedLimitDataSource))
                    }
                }

            })

        // Tapping a row highlights it and enlarges its bar, or collapses it again if it was
        // already enlarged. The index passed must match the row's place in seekBarArray.
        findViewById<LinearLayout>(R.id.acceleration_characteristics_layout).setOnClickListener {
            handlerEnlarge(0)
        }
        findViewById<LinearLayout>(R.id.maximum_output_power_layout).setOnClickListener {
            handlerEnlarge(1)
        }
        findViewById<LinearLayout>(R.id.current_gear_speed_limit_layout).setOnClickListener {
            handlerEnlarge(2)
        }
        findViewById<LinearLayout>(R.id.startup_feature_layout).setOnClickListener {
            handlerEnlarge(3)
        }

        // Writes everything at once to table 0xA3 starting at 0xD3. Nothing is sent until both
        // limit arrays have been loaded, by a read, the cache or a config.
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            if (!DeviceManager.isOperable(this, deviceBean?.mac, true)) {
                return@setOnClickListener
            }
            if (currentLimitDataSource.isNotEmpty() && speedLimitDataSource.isNotEmpty()){
                // With 10-byte limit arrays, the layout is: bytes 0-1 start angle, byte 2
                // acceleration, bytes 3-12 speed limits, bytes 13-22 current limits. This matches
                // the addresses, since 0xD3 + 3 = 0xD6 and 0xD6 + 10 = 0xE0.
                val data = ByteArray(23)
                val bufferBuilder = BufferBuilder2()
                val keyArray = bufferBuilder.putU16(findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress).buffer()
                System.arraycopy(keyArray, 0, data, 0, keyArray.size)

                val bufferBuilder1 = BufferBuilder2()
                val levelArray = bufferBuilder1.putU8(findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress).buffer()
                System.arraycopy(levelArray, 0, data, keyArray.size, levelArray.size)

                System.arraycopy(speedLimitDataSource, 0, data, keyArray.size + levelArray.size, speedLimitDataSource.size)
                System.arraycopy(currentLimitDataSource, 0, data, keyArray.size + levelArray.size + speedLimitDataSource.size, currentLimitDataSource.size)

                // writeData checks isOperable again and silently does nothing if no session
                // exists.
                writeData(0xA3, 0xD3, data)
                LogUtils.i("682154321324","-----发送的--数据---所有的数据----"+HexString.valueOf(data))
            }
        }

        // Saves the current settings as a named config. The settings are captured into
        // configDataList before the dialog opens, so edits made while it is open are not included.
        baseMenuView.setOnClickListener {
            if (!DeviceManager.isOperable(this, deviceBean?.mac, true)) {
                return@setOnClickListener
            }
            getCurrentSettingValue()
            val dialog = ModifyNameDialog(this)
            dialog.setTitle(getString(R.string.save_config_title))
            dialog.setContentName(getString(R.string.config_name))
            dialog.setDialogTips(getString(R.string.gear_config_sava_tips))
            dialog.setOnConfirmListener(object : ModifyNameDialog.OnConfirmListener {
                override fun onConfirm(content: String) {
                    // deviceBean!! relies on the device being operable, which the check above
                    // tests using deviceBean's mac. The result arrives in updateGearConfigResult.
                    deviceViewModel.updateGearConfig(
                        deviceBean!!.imei,
                        content,
                        configDataList.toString(),
                        null
                    )
                }

                override fun onClose() {

                }

            })
            dialog.show()
        }


        // Opens the config list for a result with request code 100, which onActivityResult
        // handles.
        baseMenuView2.setOnClickListener {
            GearSettingsListActivity.start(this, deviceBean, 100)
        }

    }

    /**
     * Only results for request code 100 with RESULT_OK and data are handled. setting_type 1 sends
     * a command to the meter, and 2 applies a chosen config locally.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            val settingType = data.getIntExtra("setting_type", 0)
            if (settingType == 1) {
                if (!DeviceManager.isOperable(this, deviceBean?.mac, true)) {
                    return
                }
                val bufferBuilder = BufferBuilder2()
                // Writes the 2-byte u16 value 1 to table 0xA3 at address 0xEB.
                val writeData = bufferBuilder.putU16(1).buffer()
                writeData(0xA3, 0xEB, writeData)
            } else if (settingType == 2) {
                // The JSON string replaces the whole config. loadCurrentSettingValue then puts it
                // into the bars and arrays only; Save must be pressed to write it to the meter.
                configDataList = JSONObject(data.getStringExtra("gearSetStr"))
                data.getStringExtra("gearName")
                loadCurrentSettingValue()
            }
        }
    }

    /**
     * Only the tapped row can become enlarged; every other row is forced back to normal. For
     * example, tapping row 2 twice first enlarges it and then leaves every row collapsed.
     */
    private fun handlerEnlarge(position: Int) {
        for (i in seekBarArray.indices) {
            seekBarArray[i].isEnlarge = position == i && !seekBarArray[i].isEnlarge
            enlarge(
                i,
                seekBarArray[i].layout,
                seekBarArray[i].seekBar,
                seekBarArray[i].isEnlarge,
                seekBarArray[i].line1,
                seekBarArray[i].line2
            )
        }
    }

    /**
     * The styling is applied only on API 29 and above. On older versions the isEnlarge flags still
     * toggle, but nothing changes on screen.
     */
    private fun enlarge(
        position: Int,
        layout: LinearLayout,
        seekBar: SeekBar,
        isEnlarge: Boolean,
        line1: View,
        line2: View
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Row 1 (maximum output power) has a separate background bar, bg_seek_bar, whose
            // height is kept the same as the foreground bar's.
            if (position == 1) {
                findViewById<SeekBar>(R.id.bg_seek_bar).maxHeight =
                    PublicUtils.dip2px(this, if (isEnlarge) 20f else 10f)
                findViewById<SeekBar>(R.id.bg_seek_bar).minHeight =
                    PublicUtils.dip2px(this, if (isEnlarge) 20f else 10f)
            }

            layout.background =
                if (isEnlarge) ContextCompat.getDrawable(this, R.drawable.check_bg) else ContextCompat.getDrawable(
                    this,
                    R.drawable.dialog_bg
                )
            seekBar.maxHeight = PublicUtils.dip2px(this, if (isEnlarge) 20f else 10f)
            seekBar.minHeight = PublicUtils.dip2px(this, if (isEnlarge) 20f else 10f)
            seekBar.thumb = ContextCompat.getDrawable(
                this,
                if (isEnlarge) R.drawable.thumb_bg_two else R.drawable.thumb_bg
            )
            line1.visibility = if (isEnlarge) View.VISIBLE else View.GONE
            line2.visibility = if (isEnlarge) View.VISIBLE else View.GONE
        }
    }

    /**
     * Raw 10-byte blocks of the gear current limits (from 0xE0) and gear speed limits (from 0xD6).
     * Each gear uses the byte at getDataIndex(gear, 1), and the other bytes are kept as read. They
     * stay empty until loaded, and several actions check for that.
     */
    private var currentLimitDataSource: ByteArray = byteArrayOf()
    private var speedLimitDataSource: ByteArray = byteArrayOf()

    /**
     * Sets the selected gear's byte to progress and moves the other gears so the values never
     * decrease from gear to gear. The array is changed in place and then stored back in its field.
     * Nothing is sent to the meter here.
     */
    private fun linkageData(progress: Int, dataAddress: Int, data: ByteArray) {
        if (data.isEmpty()) return
        if (dataAddress == GEAR_CURRENT_LIMIT_ADDRESS) {
            // For current limits, lower gears are capped at their own table maximum, and each
            // higher gear is raised to at least the gear just before it. Example with 3 gears
            // (bytes 3, 5, 9, maxima 42, 57, 100), gear 1 selected and progress 50, data[3] = 45
            // and data[9] = 40: data[3] becomes 42, data[5] becomes 50, and data[9] becomes 50.
            val selfIndex = getDataIndex(currentCheckGearIndex, 1)
            for (index in 0 until totalGear) {
                val dataIndex = getDataIndex(index, 1)
                val leftValue = data[dataIndex].toInt() and 0xFF
                val rightValue = getDataIndex(index, 2)
                // The gear index tables increase, so comparing byte positions gives the same
                // result as comparing gear numbers.
                if (dataIndex < selfIndex) {
                    if (leftValue > rightValue) {
                        data[dataIndex] = rightValue.toByte()
                    }
                } else if (dataIndex > selfIndex) {
                    // This branch only runs when index > currentCheckGearIndex ≥ 0, so index - 1
                    // is never negative. Because the loop goes upward, the previous gear already
                    // holds its adjusted value, and raises carry on to every later gear.
                    val prevGear = getDataIndex(index - 1, 1)
                    if (leftValue < (data[prevGear].toInt() and 0xFF)) {
                        data[dataIndex] = data[prevGear]
                    }
                } else {
                    data[selfIndex] = progress.toByte()
                }
            }
            currentLimitDataSource = data
        } else if (dataAddress == GEAR_SPEED_LIMIT_ADDRESS) {
            // For speed limits, every lower gear is capped at progress and every higher gear is
            // raised to progress. Example with 4 gears (bytes 1, 3, 6, 9), gear 2 selected and
            // progress 60, with values 70, 50, ?, 55: the result is 60, 50, 60, 60.
            val selfIndex = getDataIndex(currentCheckGearIndex, 1)
            for (index in 0 until totalGear) {
                val dataIndex = getDataIndex(index, 1)
                val leftValue = data[dataIndex].toInt() and 0xFF
                if (dataIndex < selfIndex) {
                    if (leftValue > progress) {
                        data[dataIndex] = progress.toByte()
                    }
                } else if (dataIndex > selfIndex) {
                    if (leftValue < progress) {
                        data[dataIndex] = progress.toByte()
                    }
                } else {
                    data[selfIndex] = progress.toByte()
                }
            }
            speedLimitDataSource = data
        }

    }

    /**
     * Does nothing if the device is not operable or has no session. The result comes back through
     * writeDataResult2.
     */
    private fun writeData(dataTable: Int, dataAddress: Int, data: ByteArray) {
        if (DeviceManager.isOperable(this, deviceBean?.mac, true)) {
            DeviceManager.getSession(deviceBean?.mac)?.also {
                scooterViewModel.writeDataToMeter(it, dataTable, dataAddress, data)
            }
        }
    }

    /**
     * Does nothing when not connected. Otherwise it sets the selected gear to position before
     * issuing the read, so reads made from the 0xA0 handler reset the selection to gear 0.
     */
    private fun readData(position: Int, dataTable: Int, dataAddress: Int, dataSize: Int) {
        val mac = deviceBean?.mac ?: ""
        if (DeviceManager.isConnect(mac)) {
            currentCheckGearIndex = position
            DeviceManager.getSession(deviceBean?.mac)?.also {
                scooterViewModel.readDataFromMeter(it, dataTable, dataAddress, dataSize)
            }
        }
    }

    /**
     * The limit bars are refreshed only when the gear count is known and the matching array is
     * loaded. Otherwise only the highlighted label changes.
     */
    private fun checkGear(position: Int) {
        currentCheckGearIndex = position
        adapter!!.apply {
            for (i in data.indices) {
                data[i].isCheck = i == position
            }
            notifyDataSetChanged()
        }
        if (totalGear > 0) {
            if (currentLimitDataSource.isNotEmpty()) {
                setCurrentLimitValue()
            }
            if (speedLimitDataSource.isNotEmpty()) {
                setSpeedLimitValue()
            }
        }
    }

    /**
     * Four streams are observed. Cached firmware info and live reads both fill the same fields and
     * bars; write results re-read the limit blocks; config uploads report status codes.
     */
    override fun initSubscribe() {
        scooterViewModel.getScooterFirmwareResult.observe(this) {
            it?.error?.also { it1 -> Kit.showErrorToast(it1) }
            it?.success?.also { it1 ->
                for (firmwareTypeInfo in it1) {
                    when (firmwareTypeInfo.type) {
                        5 -> {//读取档位个数
                            // A type 5 entry calls setGearTitle, which ends in checkGear(0). That
                            // redraws both limit bars if a type 3 entry earlier in the list
                            // already filled the arrays.
                            totalGear = firmwareTypeInfo.bfMeterInfo?.totalGear ?: 0
                            setGearTitle(totalGear)
                        }

                        3 -> {//启动特性、加/减速特性、档位限流、档位限速
                            // Cached values above the bar limits are shown at the limit: an angle
                            // of 400 shows as 360, and a level of 12 shows as 8.
                            var keyValue = firmwareTypeInfo.bfControllerInfo?.motorStartingAngle ?: 0
                            findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
                                if (keyValue > 360) 360 else keyValue
                            findViewById<TextView>(R.id.startup_feature_value_tv).text =
                                "${if (keyValue > 360) 360 else keyValue}°"

                            var levelValue = firmwareTypeInfo.bfControllerInfo?.accelerationSettings ?: 0
                            findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
                                if (levelValue > 8) 8 else levelValue
                            findViewById<TextView>(R.id.acceleration_characteristics_value_tv).text =
                                (if (levelValue > 8) 8 else levelValue).toString()

                            // A missing controller info leaves an empty array, which keeps Save
                            // disabled and skips the bar refresh.
                            currentLimitDataSource = firmwareTypeInfo.bfControllerInfo?.gearCurrentLimit ?: byteArrayOf()
                            LogUtils.i("682154321324","-----读取缓存的数据---档位限流----"+HexString.valueOf(currentLimitDataSource))
                            if (currentLimitDataSource.isNotEmpty()) setCurrentLimitValue()
                            speedLimitDataSource = firmwareTypeInfo.bfControllerInfo?.gearSpeedLimit ?: byteArrayOf()
                            LogUtils.i("682154321324","-----读取缓存的数据---档位限速----"+HexString.valueOf(speedLimitDataSource))
                            if (speedLimitDataSource.isNotEmpty()) setSpeedLimitValue()
                        }
                    }
                }
            }
        }
        scooterViewModel.readDataResult.observe(this) {
            it?.error?.also { it1 -> Kit.showErrorToast(it1) }
            it?.success?.also { it1 ->
                handlerReadData(it1)
            }
        }

        // Every successful write shows a toast. Only results whose cmd equals one of the two limit
        // block addresses trigger a re-read of that block for the current gear.
        scooterViewModel.writeDataResult2.observe(this) {
            it?.error?.also { it1 -> Kit.showErrorToast(it1) }
            it?.success?.also {
                Kit.showSuccessToast(R.string.successfully_modified)
                when (it.cmd) {
                    GEAR_CURRENT_LIMIT_ADDRESS -> {
                        readData(currentCheckGearIndex, 0xA3, GEAR_CURRENT_LIMIT_ADDRESS, 10)
                    }

                    GEAR_SPEED_LIMIT_ADDRESS -> {
                        readData(currentCheckGearIndex, 0xA3, GEAR_SPEED_LIMIT_ADDRESS, 10)
                    }
                }
            }
        }

        deviceViewModel.updateGearConfigResult.observe(this) {
            it?.error?.also { it1 -> Kit.showErrorToast(it1) }
            it?.success?.also { it1 ->
                if (it1 == 1) {
                    Kit.showSuccessToast(R.string.successful_operation)
                } else if (it1 == 302) {
                    Kit.showErrorToast(R.string.config_count_list)
                } else if (it1 == 303) {
                    Kit.showErrorToast(R.string.configuration_name_error)
                } else {
                    Kit.showErrorToast(R.string.operation_failed)
                }
            }
        }

    }

    /**
     * Chooses the handling by the address the result was read from: 0xD3 for start angle and
     * level, 0xA0 for gear count, and the two limit addresses for the 10-byte blocks.
     */
    private fun handlerReadData(data: MeterReadResult) {
        var dataInfo = data.data
        when (data.cmd) {
            0xD3 -> {
                val converter = BufferConverter2(dataInfo)
                // The converter reads in sequence: the u16 comes first, then the u8 from the next
                // byte, matching the 3-byte read issued in initData.
                val keyValue = converter.u16
                findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
                    if (keyValue > 360) 360 else keyValue
                findViewById<TextView>(R.id.startup_feature_value_tv).text =
                    "${if (keyValue > 360) 360 else keyValue}°"

                val levelValue = converter.u8
                findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
                    if (levelValue > 8) 8 else levelValue
                findViewById<TextView>(R.id.acceleration_characteristics_value_tv).text =
                    (if (levelValue > 8) 8 else levelValue).toString()
            }

            0xA0 -> {
                // A new gear count rebuilds the labels and selects gear 0. Both limit blocks are
                // then requested; each reply refreshes its bar on its own.
                totalGear = BufferConverter2(dataInfo).u16
                setGearTitle(totalGear)
                readData(0, 0xA3, GEAR_CURRENT_LIMIT_ADDRESS, 10)
                readData(0, 0xA3, GEAR_SPEED_LIMIT_ADDRESS, 10)
            }
            GEAR_CURRENT_LIMIT_ADDRESS -> {
                // The block is stored exactly as read. setCurrentLimitValue indexes it by gear
                // position, so it must be at least 10 bytes long when totalGear is 9.
                currentLimitDataSource = data.data
                LogUtils.i("682154321324","-----读取的数据---档位限流----"+data.toString())
                setCurrentLimitValue()
            }
            GEAR_SPEED_LIMIT_ADDRESS -> {
                speedLimitDataSource = data.data
                LogUtils.i("682154321324","-----档位----限速----"+data.toString())
                setSpeedLimitValue()
            }
        }
    }

    /**
     * The bar can move only from the previous gear's current limit up to this gear's table
     * maximum. It is also shifted on screen so that range lines up with a 0-100 scale.
     */
    private fun setCurrentLimitValue() {
        // Example with 3 gears and gear 2 selected: start is the byte at position 5 (gear 1's
        // value) and end is 100. Gear 0 always starts at 0.
        val startProgress =
            if (currentCheckGearIndex > 0) (currentLimitDataSource[getDataIndex(
                currentCheckGearIndex - 1,
                1
            )].toInt() and 0xFF)
            else 0
        val endProgress = getDataIndex(currentCheckGearIndex, 2)

        // Widening to 0-100 first keeps the new minimum from being capped by a smaller maximum
        // left over from the previous gear, since a SeekBar min cannot exceed its max.
        setSeekBarLimit(findViewById<SeekBar>(R.id.maximum_output_power_seek_bar), 0, 100, 100, true)
        setSeekBarLimit(
            findViewById<SeekBar>(R.id.maximum_output_power_seek_bar),
            startProgress,
            endProgress,
            endProgress,
            true
        )
        setSpeedLimitCurrentLimitProgress(
            findViewById<SeekBar>(R.id.maximum_output_power_seek_bar),
            findViewById<TextView>(R.id.maximum_output_power_value_tv),
            currentLimitDataSource
        )
    }

    /**
     * Speed limits use the full 0 to 100 range for every gear, with no margins. linkageData alone
     * keeps the gears in order.
     */
    private fun setSpeedLimitValue() {
        setSeekBarLimit(
            findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar),
            0,
            100,
            100,
            false
        )
        setSpeedLimitCurrentLimitProgress(
            findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar),
            findViewById<TextView>(R.id.current_gear_speed_limit_value_tv),
            speedLimitDataSource
        )

    }

    /**
     * secondaryProgress is set to the value given; every caller passes endProgress, so the
     * secondary track fills the whole allowed range.
     */
    private fun setSeekBarLimit(
        seekBar: SeekBar,
        startProgress: Int,
        endProgress: Int,
        progress: Int,
        isSetMargins: Boolean
    ) {
        if (isSetMargins) {
            setMargins(seekBar, startProgress, endProgress)
        }
        // SeekBar.min exists only from API 26. On older devices the lower bound is not enforced by
        // the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.min = startProgress
        }
        seekBar.max = endProgress
        seekBar.secondaryProgress = progress
    }

    /**
     * Turns 0-100 values into pixel margins, using the width left after 140 dp as 100 units. For
     * example, if the screen is 1080 px and 140 dp is 420 px, unit = 660 / 100 = 6 (integer
     * division). A range of 42 to 57 then gives a left margin of 252 px and a right margin of 258
     * px.
     */
    private fun setMargins(seekBar: SeekBar, start: Int, end: Int) {
        val unit = (PublicUtils.getScreenWidth(this) - PublicUtils.dip2px(this, 140f)) / 100
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(unit * start, 0, unit * (100 - end), 0)
        seekBar.layoutParams = layoutParams
    }

    /**
     * The byte is read as unsigned, so 0xC8 counts as 200. It is then capped at 100 for both the
     * bar and the label.
     */
    private fun setSpeedLimitCurrentLimitProgress(
        seekBar: SeekBar,
        valueTv: TextView,
        data: ByteArray
    ) {
        val progress = data[getDataIndex(currentCheckGearIndex, 1)].toInt() and 0xFF
        seekBar.progress = if (progress > 100) 100 else progress
        valueTv.text = "${if (progress > 100) 100 else progress}%"
    }

    /**
     * Position of each gear's byte inside a 10-byte limit block, for gear counts of 3, 4, 5 and 9.
     * The last gear always uses byte 9.
     */
    private var gear3Array = intArrayOf(3, 5, 9)
    private var gear4Array = intArrayOf(1, 3, 6, 9)
    private var gear5Array = intArrayOf(2, 4, 6, 8, 9)
    private var gear9Array = intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9)

    //档位灵敏度的最大值
    private var gear3MaxArray = intArrayOf(42, 57, 100)
    /**
     * Each gear's highest allowed current limit; the top gear is always 100. getDataIndex(…, 2)
     * returns these, and they bound the plus button and linkageData.
     */
    private var gear4MaxArray = intArrayOf(30, 42, 65, 100)
    private var gear5MaxArray = intArrayOf(35, 50, 65, 90, 100)
    private var gear9MaxArray = intArrayOf(30, 35, 42, 50, 57, 65, 72, 90, 100)

    /**
     * @param currentIndex 当前档位，(0到总档位-1)
     * @param type 1是数据索引，其他是灵敏度最大值
     * @return 当前档位的数据索引或灵敏度最大值，总档位不是3、4、5、9时为0
     */
    private fun getDataIndex(currentIndex: Int, type: Int): Int {
        // currentIndex must be within 0 until totalGear; a larger index for a supported count
        // throws an out-of-bounds error.
        var index = 0
        when (totalGear) {
            3 -> {
                index = if (type == 1) gear3Array[currentIndex] else gear3MaxArray[currentIndex]
            }

            4 -> {
                index = if (type == 1) gear4Array[currentIndex] else gear4MaxArray[currentIndex]
            }

            5 -> {
                index = if (type == 1) gear5Array[currentIndex] else gear5MaxArray[currentIndex]
            }

            9 -> {
                index = if (type == 1) gear9Array[currentIndex] else gear9MaxArray[currentIndex]
            }
        }

        return index
    }


    /**
     * Gear count read from the meter or the cache. Until it is set, checkGear skips the limit bars
     * and getDataIndex returns 0.
     */
    private var totalGear = 0
    /**
     * The parameter hides the field of the same name, so only the label count comes from it. The
     * data list is cleared even when the count is 0, leaving no labels.
     */
    private fun setGearTitle(totalGear: Int) {
        adapter?.data?.clear()
        if (totalGear > 0) {
            for (i in 1..totalGear) {
                // With Chinese as the current language, each label gets the gear_str suffix;
                // otherwise it is the bare number.
                if (PublicUtils.getCurrentLanguage() == "zh") {
                    adapter?.addData(GearBean("$i" + getString(R.string.gear_str), false))
                } else {
                    adapter?.addData(GearBean("$i", false))
                }
            }
            checkGear(0)
        }
    }

    /**
     * Dialogs and toasts appear only when this screen started the connection. connectType stays 1
     * after that, so every later ready event runs initData again and repeats the reads.
     */
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        when (event.status) {
            DeviceEvent.STATUS_READY -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                }
                if (connectType == 1) {
                    initData()
                }
            }

            DeviceEvent.STATUS_CONNECTING -> {
                if (connectType > 0) {
                    BLEConnectDialog.show(this, getString(R.string.connecting))
                }
            }

            DeviceEvent.STATUS_DISCONNECTED -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
                }
            }

            DeviceEvent.STATUS_CONNECTED -> {
                if (connectType > 0) {
                    Kit.showSuccessToast(R.string.connected)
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
        }
    }

    /**
     * The start angle and level go in under fixed keys. Then one key per byte of each limit array
     * is added, counting up from 0xD6 and 0xE0. With 10-byte arrays, these are the same keys
     * loadCurrentSettingValue reads.
     */
    internal fun getCurrentSettingValue() {
        configDataList.put(
            "0xD3",
            findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress
        )
        configDataList.put(
            "0xD5",
            findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress
        )
        var i = 0x0D6
        for (item in speedLimitDataSource) {
            configDataList.put(
                HexString.valueOf(i).uppercase(Locale.getDefault()),
                item.toInt()
            )
            i++
        }
        var ii = 0x0E0
        for (item in currentLimitDataSource) {
            configDataList.put(
                HexString.valueOf(ii).uppercase(Locale.getDefault()),
                item.toInt()
            )
            ii++
        }

    }

    /**
     * getInt throws JSONException if "0xD3" or "0xD5" is missing or not a number. Either way,
     * nothing is written to the meter.
     */
    @Throws(JSONException::class)
    fun loadCurrentSettingValue() {
        // Setting progress fires the change listeners, so the value labels update too. The bars
        // still clamp the values to their ranges.
        findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
            configDataList.getInt("0xD3")
        findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
            configDataList.getInt("0xD5")
        // Both do-while loops run for ten addresses, 0xD6 to 0xDF and 0xE0 to 0xE9, because the
        // post-increment compares the old value. An array shorter than 10 bytes is first replaced
        // by a new 10-byte array. Keys missing from the JSON become 0.
        if (speedLimitDataSource.size < 10) speedLimitDataSource = ByteArray(10)
        if (currentLimitDataSource.size < 10) currentLimitDataSource = ByteArray(10)
        var i = 0x0D6
        do {
            val hexString = HexString.valueOf(i).uppercase(Locale.getDefault())
            if (!configDataList.isNull(hexString)) {
                speedLimitDataSource[i - 0x0D6] = configDataList.getInt(hexString).toByte()
            } else {
                speedLimitDataSource[i - 0x0D6] = 0
            }
        } while (i++ != 0x0DF)
        var ii = 0x0E0
        do {
            val hexString = HexString.valueOf(ii).uppercase(Locale.getDefault())
            if (!configDataList.isNull(hexString)) {
                currentLimitDataSource[ii - 0x0E0] = configDataList.getInt(hexString).toByte()
            } else {
                currentLimitDataSource[ii - 0x0E0] = 0
            }
        } while (ii++ != 0x0E9)

        // Redraws both limit bars for the selected gear from the newly filled arrays.
        checkGear(currentCheckGearIndex)

    }
}
