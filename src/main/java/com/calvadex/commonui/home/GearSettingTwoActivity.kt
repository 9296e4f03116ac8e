/*
 * Shows and edits per-gear settings of a device reached through DeviceManager sessions: a startup
 * value (0–360°), an acceleration value (1–8), and two 10-byte arrays holding a per-gear current
 * limit and speed limit. Which byte belongs to which gear is looked up in fixed offset tables, and
 * only gear counts of 3, 4, 5 or 9 have a table. initData reads from the meter when the device is
 * connected; otherwise it loads cached firmware info, starts a connection and runs again on
 * STATUS_READY. Replies come back through the observers in initSubscribe into handlerReadData and
 * the seek bars, and the gear count has to arrive before the limit bytes can be placed. Limit
 * edits are written into the shared arrays by linkageData. Save sends everything as one 23-byte
 * write, and the title menu can upload the same values as a named JSON config or apply a config
 * picked in GearSettingsListActivity.
 */
package com.calvadex.commonui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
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
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.dialog.ModifyNameDialog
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
import java.lang.System.arraycopy

class GearSettingTwoActivity : BaseActivity() {

    /**
     * Adapter position of the selected gear. It decides which byte of each limit array the two
     * limit bars show and edit. checkGear sets it, and readData also sets it when the device is
     * connected.
     */
    private var currentCheckGearIndex = 0
    /**
     * Gear count reported by the device, either from the 0xA0 read or from a cached type-5 entry.
     * It stays 0 until then, and while it is 0 getDataIndex returns 0 for every gear and checkGear
     * does not refresh the limit bars.
     */
    private var totalGear = 0
    /**
     * Holds one GearBean per gear, and setGearTitle rebuilds it. Its item positions are the gear
     * indices passed to checkGear and getDataIndex.
     */
    private var adapter: GearAdapter? = null
    /**
     * Device passed in by start(). Its mac keys every DeviceManager call and its imei tags
     * uploaded configs. When it is null, initData does nothing.
     */
    internal var deviceBean: DeviceBean? = null
    /**
     * Gear count supplied by the caller. It is used only to draw the first gear labels in
     * initView, before the device reports its own count.
     */
    private var skipTotalGear = 0
    /**
     * Created lazily with this activity as owner. init sets its appContext, and initData gives it
     * deviceBean and deviceViewModel before the first read or write is issued.
     */
    private val scooterViewModel: ScooterViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        )[ScooterViewModel::class.java]
    }

    /**
     * Uploads named configs through updateGearConfig. initData also hands it to scooterViewModel.
     */
    internal val deviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(this)
        )[DeviceViewModel::class.java]
    }

    /**
     * The four expandable rows, added in initView in this order: acceleration, output power, speed
     * limit, startup. The positions 0–3 passed to handlerEnlarge refer to this order.
     */
    private val seekBarArray = ArrayList<EnlargeBean>()
    /**
     * Stays 0 until initData has to start a connection, then becomes 1. onDeviceEvent shows
     * dialogs and toasts only while it is positive, and reruns initData on STATUS_READY only when
     * it is 1.
     */
    private var connectType = 0

    /** 保存的所有数据  */
    internal var configDataList = JSONObject()

    // 档位数据
    private val gear3Array = intArrayOf(3, 5, 9) // 3档
    /**
     * Offset tables, together with gear3Array. Entry i is the byte inside a 10-byte limit array
     * that belongs to gear i when the device has that many gears. For example, with 4 gears, gear
     * 2 uses byte gear4Array[2] = 6. Every table ends at offset 9, the last byte.
     */
    private val gear4Array = intArrayOf(1, 3, 6, 9) // 4档
    private val gear5Array = intArrayOf(2, 4, 6, 8, 9) // 5档
    private val gear9Array = intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9) // 9档

    //档位最大数据
    private val gear3MaxArray = intArrayOf(42, 57, 100) // 3档
    /**
     * Upper bounds for output power, indexed the same way as the offset tables. They serve as the
     * power bar's max, the plus-button limit and the clamp in linkageData. For example, with 5
     * gears, gear 1 is capped at gear5MaxArray[1] = 50.
     */
    private val gear4MaxArray = intArrayOf(30, 42, 65, 100) // 4档
    private val gear5MaxArray = intArrayOf(35, 50, 65, 90, 100) // 5档
    private val gear9MaxArray = intArrayOf(30, 35, 42, 50, 57, 65, 72, 90, 100) // 9档

    /** 限流 */
    private var currentLimitDataSource =  //限流数据
        byteArrayOf()

    /** 限速 */
    private var speedLimitDataSource =  //限速数据
        byteArrayOf()


    override fun setLayoutViewId(): Int {
        return R.layout.activity_gear_setting
    }

    /**
     * Reads the two extras that start() puts into the intent. A missing skipTotalGear defaults to
     * 0, which leaves the gear strip empty.
     */
    override fun init() {
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
        skipTotalGear = intent.getIntExtra("skipTotalGear", 0)

        scooterViewModel.appContext = this

    }

    /**
     * Shows the save icon on baseMenuView and the settings icon on baseMenuView2. initListener
     * attaches their clicks.
     */
    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.gear_setting)

        baseMenuView.visibility = View.VISIBLE
        menuImg.visibility = View.VISIBLE
        menuImg.setImageResource(R.drawable.title_save)

        baseMenuView2.visibility = View.VISIBLE
        menuImg2.setImageResource(R.drawable.title_setting)

        // Horizontal gear strip whose item clicks go to checkGear.
        findViewById<RecyclerView>(R.id.gear_list).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        adapter = GearAdapter()
        findViewById<RecyclerView>(R.id.gear_list).adapter = adapter

        seekBarArray.add(
            EnlargeBean(
                findViewById(R.id.acceleration_characteristics_layout),
                findViewById(R.id.acceleration_characteristics_seek_bar),
                false,
                findViewById(R.id.line_1),
                findViewById(R.id.line_2)
            )
        )
        seekBarArray.add(
            EnlargeBean(
                findViewById(R.id.maximum_output_power_layout),
                findViewById(R.id.maximum_output_power_seek_bar),
                false,
                findViewById(R.id.line_3),
                findViewById(R.id.line_4)
            )
        )
        seekBarArray.add(
            EnlargeBean(
                findViewById(R.id.current_gear_speed_limit_layout),
                findViewById(R.id.current_gear_speed_limit_seek_bar),
                false,
                findViewById(R.id.line_5),
                findViewById(R.id.line_6)
            )
        )
        seekBarArray.add(
            EnlargeBean(
                findViewById(R.id.startup_feature_layout),
                findViewById(R.id.startup_feature_seek_bar),
                false,
                findViewById(R.id.line_7),
                findViewById(R.id.line_8)
            )
        )

        // totalGear is still 0 at this point, so the checkGear(0) run inside setGearTitle cannot
        // fill the limit bars yet; they are filled once device data arrives.
        setGearTitle(skipTotalGear)
        // 设置起步特性
        setSeekBarLimit(findViewById(R.id.startup_feature_seek_bar), 0, 360, 360, false)
        // 设置加速特性
        setSeekBarLimit(findViewById(R.id.acceleration_characteristics_seek_bar), 1, 8, 8, false)
    }

    override fun initData() {
        // When there is no deviceBean, nothing is read or connected.
        deviceBean?.let { itDeviceBean ->
            scooterViewModel.deviceBean = itDeviceBean
            scooterViewModel.deviceViewModel = deviceViewModel
            // 判断当前设备是否已连接 未连接的话首先去连接
            if (DeviceManager.isConnect(itDeviceBean.mac ?: "")) {
                // 已连接的话直接读取设备数据
                val session = DeviceManager.getSession(itDeviceBean.mac)
                // 读取起步特性、加速特性以及总档位数
                session?.let {
                    // Requests 3 bytes at 0xD3 (u16 startup plus u8 acceleration) and 2 bytes at
                    // 0xA0 (the u16 gear count). Both replies go to handlerReadData, and the
                    // gear-count reply then requests the two limit arrays.
                    scooterViewModel.readDataFromMeter(it, 0xA3, 0xD3, 3)
                    scooterViewModel.readDataFromMeter(it, 0xA5, 0xA0, 2)
                }
            } else {
                // 连接设备
                scooterViewModel.getFirmwareInfoCach()
                SpUtils.putSp("is_unlock", false)
                // Setting connectType to 1 makes the connection events visible to the user. When
                // STATUS_READY arrives, initData runs again and this time takes the connected
                // branch.
                connectType = 1
                DeviceManager.connect(
                    itDeviceBean.mac,
                    itDeviceBean.password,
                    itDeviceBean.typeKey ?: ""
                )
            }
        }
    }

    override fun initListener() {
        // Selecting a gear moves both limit bars to that gear's byte and bounds.
        adapter?.setOnItemClickListener { _, _, position ->
            checkGear(position)
        }
        // 设置加速特性
        // 减小
        findViewById<ImageView>(R.id.acceleration_characteristics_sub).setOnClickListener {
            // The minus button stops at 1, the minimum set in initView. Assigning progress fires
            // onProgressChanged, which keeps the number label in step.
            if (findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress > 1) {
                findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
                    findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress - 1
            }
        }
        // 增加
        findViewById<ImageView>(R.id.acceleration_characteristics_add).setOnClickListener {
            // The plus button stops at 8, the same max the bar was given in initView.
            if (findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress < 8) {
                findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
                    findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress + 1
            }
        }
        // 进度改变
        findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires for programmatic progress changes as well as drags, so every code path that
            // sets progress also updates the label.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.acceleration_characteristics_value_tv).text = progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // 设置起步特性
        // 减小
        findViewById<ImageView>(R.id.startup_feature_sub).setOnClickListener {
            // The startup bar is kept within 0..360, its range set in initView.
            if (findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress > 0) {
                findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
                    findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress - 1
            }
        }
        // 增加
        findViewById<ImageView>(R.id.startup_feature_add).setOnClickListener {
            if (findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress < 360) {
                findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
                    findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress + 1
            }
        }
        // 进度改变
        findViewById<SeekBar>(R.id.startup_feature_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Labels the startup value in degrees.
                findViewById<TextView>(R.id.startup_feature_value_tv).text = progress.toString() + "°"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // 设置最大输出功率
        // 减小
        findViewById<ImageView>(R.id.maximum_output_power_sub).setOnClickListener {
            // After each step down, linkageData writes the new value into the selected gear's
            // current-limit byte and adjusts the other gears' bytes. When the array is still
            // empty, only the bar moves.
            if (findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress > 0) {
                findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress =
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress - 1
                //联动挡位数据
                linkageData(
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress,
                    GEAR_CURRENT_LIMIT_ADDRESS,
                    currentLimitDataSource
                )
            }
        }
        // 增加
        findViewById<ImageView>(R.id.maximum_output_power_add).setOnClickListener {
            // Bounded by the selected gear's entry in the max table. For example, with 3 gears,
            // gear 0 stops at 42. When totalGear is unsupported the bound is 0, so the button does
            // nothing.
            if (findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress
                < getDataIndex(currentCheckGearIndex, 2)
            ) {
                findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress =
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress + 1
                //联动档位数据
                linkageData(
                    findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).progress,
                    GEAR_CURRENT_LIMIT_ADDRESS,
                    currentLimitDataSource
                )
            }
        }
        // 进度改变
        findViewById<SeekBar>(R.id.maximum_output_power_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Output power is labelled as a percentage.
                findViewById<TextView>(R.id.maximum_output_power_value_tv).text = progress.toString() + "%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The value is committed only when the finger lifts, so positions passed during a drag
            // never reach the array.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //联动档位数据
                linkageData(
                    seekBar.progress,
                    GEAR_CURRENT_LIMIT_ADDRESS,
                    currentLimitDataSource
                )
                LogUtils.i(
                    "682154321324",
                    "-----发送的--数据---档位限流----" + HexString.valueOf(currentLimitDataSource)
                )
            }
        })
        // 当前档位限速
        // 减小
        findViewById<ImageView>(R.id.current_gear_speed_limit_sub).setOnClickListener {
            // Same pattern as the power buttons, but the speed-limit array is the one edited.
            if (findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress > 0) {
                findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress =
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress - 1
                //联动档位数据
                linkageData(
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress,
                    GEAR_SPEED_LIMIT_ADDRESS,
                    speedLimitDataSource
                )
            }
        }
        // 增加
        findViewById<ImageView>(R.id.current_gear_speed_limit_add).setOnClickListener {
            // Every gear's speed bar spans 0..100 (see setSpeedLimitValue), so the plus button
            // uses a fixed ceiling of 100 instead of a per-gear one.
            if (findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress < 100) {
                findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress =
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress + 1
                //联动档位数据
                linkageData(
                    findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).progress,
                    GEAR_SPEED_LIMIT_ADDRESS,
                    speedLimitDataSource
                )
            }
        }
        // 进度改变
        findViewById<SeekBar>(R.id.current_gear_speed_limit_seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.current_gear_speed_limit_value_tv).text =
                    progress.toString() + "%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // As with power, the speed limit is committed once, on release.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                //联动档位数据
                linkageData(
                    seekBar.progress,
                    GEAR_SPEED_LIMIT_ADDRESS,
                    speedLimitDataSource
                )
                LogUtils.i(
                    "682154321324",
                    "-----发送的--数据---档位限速----" + HexString.valueOf(speedLimitDataSource)
                )
            }
        })
        // 展开/收起参数
        findViewById<LinearLayout>(R.id.acceleration_characteristics_layout).setOnClickListener {
            // Each row header toggles its own expansion and collapses the other three rows.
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

        //保存设置数据
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            // Aborts unless DeviceManager.isOperable accepts the device's mac.
            if (!DeviceManager.isOperable(this, deviceBean?.mac, true)) {
                return@setOnClickListener
            }
            //判断是否有数据
            if (currentLimitDataSource.isNotEmpty() && speedLimitDataSource.isNotEmpty()) {
                // Packs the data as 2 bytes of startup, 1 byte of acceleration, then the speed
                // array and the current array. With 10-byte arrays the offsets are 0, 2, 3 and 13,
                // which fills all 23 bytes. The result is written to 0xA3/0xD3, the same pair that
                // initData reads startup and acceleration from.
                val data = ByteArray(23)
                //起步特性
                val startTarget2 = BufferBuilder2().putU16(
                    findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress
                ).buffer()
                arraycopy(startTarget2, 0, data, 0, startTarget2.size)
                //加速特性
                val startTarget3 = BufferBuilder2().putU8(
                    findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress
                ).buffer()
                arraycopy(startTarget3, 0, data, startTarget2.size, startTarget3.size)
                //限速
                arraycopy(
                    speedLimitDataSource,
                    0,
                    data,
                    startTarget2.size + startTarget3.size,
                    speedLimitDataSource.size
                )
                //限流
                arraycopy(
                    currentLimitDataSource,
                    0,
                    data,
                    startTarget2.size + startTarget3.size + speedLimitDataSource.size,
                    currentLimitDataSource.size
                )
                // 写入
                writeData(0xA3, 0xD3, data)
                // Logs the full packed payload in hex.
                LogUtils.i(
                    "682154321324", "-----发送的--数据---所有的数据----" + HexString.valueOf(data)
                )
            }

        }

        // Snapshots the current values into configDataList, then asks for a name to store them
        // under.
        baseMenuView.setOnClickListener {
            if (!DeviceManager.isOperable(this, deviceBean?.mac, true)) {
                return@setOnClickListener
            }
            // Must run before the dialog so the uploaded JSON has the current values. It adds to
            // the existing object, so keys from an earlier loaded config stay unless overwritten.
            getCurrentSettingValue()

            var dialog = ModifyNameDialog(this)
            dialog.setTitle(getString(R.string.save_config_title))
            dialog.setContentName(getString(R.string.config_name))
            dialog.setDialogTips(getString(R.string.gear_config_sava_tips))
            dialog.setOnConfirmListener(object : ModifyNameDialog.OnConfirmListener {
                // Uploads the JSON text under the entered name for this device's imei.
                // updateGearConfigResult reports the outcome.
                override fun onConfirm(content: String) {
                    //提交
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

        baseMenuView2.setOnClickListener {
            // Request code 100 is what onActivityResult checks for.
            GearSettingsListActivity.start(this, deviceBean, 100)
        }


    }

    /**
     * Handles only results with code 100 and RESULT_OK. A setting_type of 1 writes the u16 value 1
     * to 0xA3/0xEB, and 2 applies a chosen config; any other value is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            val settingType = data.getIntExtra("setting_type", 0)
            if (settingType == 1) {
                //默认
                if (!DeviceManager.isOperable(this, deviceBean?.mac, true)) {
                    return
                }

                //默认配置
                val data = BufferBuilder2().putU16(1).buffer()
                // writeData checks isOperable again before it looks up the session.
                writeData(0xA3, 0xEB, data)
            } else if (settingType == 2) {
                //获取设置的参数
                configDataList = JSONObject(data.getStringExtra("gearSetStr"))
                val gearName = data.getStringExtra("gearName")

                // Replaces the whole config with the chosen JSON and applies it. Malformed JSON,
                // or a config without "0xD3" or "0xD5", throws JSONException.
                loadCurrentSettingValue()
            }
        }

    }

    /**
     * The clicked row flips its state and every other row collapses. For example, clicking row 2
     * while row 2 is open leaves all four closed.
     */
    private fun handlerEnlarge(position: Int) {
        for (i in seekBarArray.indices) {
            seekBarArray[i].isEnlarge = (position == i) && !seekBarArray[i].isEnlarge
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
     * On API levels below 29 (Q) nothing changes. Row 1 also resizes bg_seek_bar so that bar
     * matches the height of the output-power bar.
     */
    private fun enlarge(position: Int, layout: LinearLayout, seekBar: SeekBar, isEnlarge: Boolean, line1: View, line2: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (position == 1) {
                findViewById<SeekBar>(R.id.bg_seek_bar).maxHeight = PublicUtils.dip2px(this, if (isEnlarge) 20f else 10f)
                findViewById<SeekBar>(R.id.bg_seek_bar).minHeight = PublicUtils.dip2px(this, if (isEnlarge) 20f else 10f)
            }
            layout.background = if (isEnlarge) ContextCompat.getDrawable(this, R.drawable.check_bg) else ContextCompat.getDrawable(this, R.drawable.dialog_bg)
            seekBar.maxHeight = PublicUtils.dip2px(this, if (isEnlarge) 20f else 10f)
            seekBar.minHeight = PublicUtils.dip2px(this, if (isEnlarge) 20f else 10f)
            seekBar.thumb = ContextCompat.getDrawable(this, if (isEnlarge) R.drawable.thumb_bg_two else R.drawable.thumb_bg)
            line1.visibility = if (isEnlarge) View.VISIBLE else View.GONE
            line2.visibility = if (isEnlarge) View.VISIBLE else View.GONE
        }
    }

    /**
     * Writes progress into the selected gear's byte and pushes the other gears' bytes so values
     * stay in gear order. It edits the given array in place and then stores it back into the
     * matching field. It returns early while the array is empty.
     */
    private fun linkageData(progress: Int, dataAddress: Int, data: ByteArray) {
        if (data.isEmpty()) {
            return
        }
        // Gears below the selection are only clamped to their own max, while gears above are
        // raised to at least the previous gear's byte. For example, with 3 gears, gear 1 selected
        // and progress 50: byte 3 is cut to 42 if it is higher, byte 5 becomes 50, and byte 9 is
        // raised to byte 5 if it is lower.
        if (dataAddress == GEAR_CURRENT_LIMIT_ADDRESS) {
            //限流
            val currentGearDataIndex = getDataIndex(currentCheckGearIndex, 1)
            // Gears are visited in ascending order, so the selected byte and each earlier gear's
            // byte are final before a later gear compares against gear i-1. That branch is reached
            // only for i above the selection, so i-1 is never negative.
            for (i in 0 until totalGear) {
                val currentDataIndex = getDataIndex(i, 1)
                val currentDataProgress = data[currentDataIndex].toInt() and 0xFF
                val dataMax = getDataIndex(i, 2)
                if (currentDataIndex < currentGearDataIndex) {
                    //最大值
                    if (currentDataProgress > dataMax) {
                        data[currentDataIndex] = dataMax.toByte()
                    }
                } else if (currentDataIndex > currentGearDataIndex) {
                    //最小值
                    if (currentDataProgress < (data[getDataIndex(i - 1, 1)].toInt() and 0xFF)) {
                        data[currentDataIndex] = data[getDataIndex(i - 1, 1)]
                    }

                } else {
                    data[currentGearDataIndex] = progress.toByte()
                }
            }
            currentLimitDataSource = data
        } else if (dataAddress == GEAR_SPEED_LIMIT_ADDRESS) {
            //限速
            val currentGearDataIndex = getDataIndex(currentCheckGearIndex, 1)
            // Here the new progress bounds both sides. For example, with 3 gears, gear 1 selected
            // and progress 60: byte 3 is lowered to 60 if above, byte 5 becomes 60, and byte 9 is
            // raised to 60 if below.
            for (i in 0 until totalGear) {
                val currentDataIndex = getDataIndex(i, 1)
                val currentDataProgress = data[currentDataIndex].toInt() and 0xFF
                if (currentDataIndex < currentGearDataIndex) {
                    //最大值
                    if (currentDataProgress > progress) {
                        data[currentDataIndex] = progress.toByte()
                    }
                } else if (currentDataIndex > currentGearDataIndex) {
                    //最小值
                    if (currentDataProgress < progress) {
                        data[currentDataIndex] = progress.toByte()
                    }
                } else {
                    data[currentGearDataIndex] = progress.toByte()
                }
            }
            speedLimitDataSource = data
        }
    }

    /**
     * Does nothing when isOperable fails or no session exists. Successful writes report through
     * writeDataResult2.
     */
    private fun writeData(dataTable: Int, dataAddress: Int, data: ByteArray) {
        if (!DeviceManager.isOperable(this, deviceBean?.mac, true)) {
            return
        }
        val session = DeviceManager.getSession(deviceBean?.mac)
        session?.let { scooterViewModel.writeDataToMeter(it, dataTable, dataAddress, data) }

    }

    /**
     * Only acts while the device is connected. The gear index is set before the request goes out,
     * so the reply is shown against that gear.
     */
    private fun readData(position: Int, dataTable: Int, dataAddress: Int, dataSize: Int) {
        if (DeviceManager.isConnect(deviceBean?.mac ?: "")) {
            currentCheckGearIndex = position
            val session = DeviceManager.getSession(deviceBean?.mac)
            // 读取数据
            session?.let { scooterViewModel.readDataFromMeter(it, dataTable, dataAddress, dataSize) }
        }
    }

    /**
     * Marks only the chosen item as checked and redraws the strip. It then reloads the two limit
     * bars for that gear, but only once totalGear is known and the matching array is non-empty.
     */
    private fun checkGear(position: Int) {
        currentCheckGearIndex = position
        for ((i, datum) in adapter!!.data.withIndex()) {
            datum.isCheck = (i == position)
        }
        adapter!!.notifyDataSetChanged()
        if (totalGear > 0) {
            if (currentLimitDataSource.isNotEmpty()) {
                // 设置限流进度
                setCurrentLimitValue()
            }

            //设置限速范围
            if (speedLimitDataSource.isNotEmpty()) {
                setSpeedLimitValue()
            }

        }
    }

    override fun initSubscribe() {
        // Cached info fills the controls: type 3 entries supply startup, acceleration and both
        // limit arrays, and type 5 entries supply the gear count. Whichever order they arrive in,
        // setGearTitle's checkGear(0) redraws the limit bars with the correct offsets.
        scooterViewModel.getScooterFirmwareResult.observe(this) { result ->
            result ?: return@observe
            // An error code is shown as a toast, and any success list in the same result is still
            // processed.
            result.error?.toInt()?.also { Kit.showErrorToast(it) }
            result.success?.let { list ->
                for (info in list) {
                    when (info.type) {
                        // 控制器
                        3 -> {
                            // A missing value counts as 0, and values above 360 are clamped to the
                            // bar's range.
                            val motorStartingAngle = info.bfControllerInfo?.motorStartingAngle ?: 0
                            // 赋值起步特性进度
                            findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
                                if (motorStartingAngle > 360) 360 else motorStartingAngle
                            findViewById<TextView>(R.id.startup_feature_value_tv).text =
                                (if (motorStartingAngle > 360) 360 else motorStartingAngle).toString() + "°"
                            // 赋值加速度特性进度
                            val accelerationSettings =
                                info.bfControllerInfo?.accelerationSettings ?: 0
                            // Acceleration is clamped to 8, the bar's max.
                            findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
                                if (accelerationSettings > 8) 8 else accelerationSettings
                            findViewById<TextView>(R.id.acceleration_characteristics_value_tv).text =
                                (if (accelerationSettings > 8) 8 else accelerationSettings).toString()

                            //档位限流
                            currentLimitDataSource =
                                info.bfControllerInfo?.gearCurrentLimit ?: byteArrayOf()
                            LogUtils.i(
                                "682154321324",
                                "-----读取缓存的数据---档位限流----" + HexString.valueOf(
                                    currentLimitDataSource
                                )
                            )
                            // An absent array stays empty, which keeps the save button and
                            // linkageData inactive.
                            if (currentLimitDataSource.isNotEmpty()) {
                                setCurrentLimitValue()
                            }

                            //档位限速
                            speedLimitDataSource =
                                info.bfControllerInfo?.gearSpeedLimit ?: byteArrayOf()
                            LogUtils.i(
                                "682154321324",
                                "-----读取缓存的数据---档位限速----" + HexString.valueOf(
                                    speedLimitDataSource
                                )
                            )
                            if (speedLimitDataSource.isNotEmpty()) {
                                setSpeedLimitValue()
                            }
                        }
                        // 仪表
                        5 -> {
                            // A missing meter info gives 0, which clears the gear strip.
                            totalGear = info.bfMeterInfo?.totalGear ?: 0
                            setGearTitle(totalGear)
                        }
                    }
                }
            }

        }
        // Every meter read reply goes to handlerReadData, and errors become a toast.
        scooterViewModel.readDataResult.observe(this) {
            it ?: return@observe
            it.error?.toInt()?.also { it1 -> Kit.showErrorToast(it1) }
            it.success?.let {
                handlerReadData(it)
            }
        }


        // A success toast is shown for every write. Only writes whose cmd is one of the two limit
        // addresses are read back, using the currently selected gear. Other writes, such as the
        // combined one at 0xD3, only show the toast.
        scooterViewModel.writeDataResult2.observe(this) { result ->
            result ?: return@observe
            result.error?.toInt()?.also { Kit.showErrorToast(it) }
            result.success?.let {
                Kit.showSuccessToast(R.string.successfully_modified)
                if (it.cmd == GEAR_CURRENT_LIMIT_ADDRESS) {
                    readData(currentCheckGearIndex, 0xA3, GEAR_CURRENT_LIMIT_ADDRESS, 10)
                } else if (it.cmd == GEAR_SPEED_LIMIT_ADDRESS) {
                    readData(currentCheckGearIndex, 0xA3, GEAR_SPEED_LIMIT_ADDRESS, 10)
                }
            }
        }

        // Status 1, 302 and 303 each map to their own message, and any other status gets the
        // generic one.
        deviceViewModel.updateGearConfigResult.observe(this) {
            it ?: return@observe
            it.error?.toInt()?.also { Kit.showErrorToast(it) }
            it.success?.also { status ->
                when (status) {
                    1 -> Kit.showSuccessToast(R.string.successful_operation)
                    302 -> Kit.showSuccessToast(R.string.config_count_list)
                    303 -> Kit.showSuccessToast(R.string.configuration_name_error)
                    else -> Kit.showSuccessToast(R.string.operation_failed)
                }
            }
        }
    }

    /**
     * Dispatches on the reply's cmd, which equals the address that was read.
     */
    private fun handlerReadData(data: MeterReadResult) {
        if (data.cmd == 0xD3) {
            // 设置起步特性
            val bc = BufferConverter2(data.data)
            // BufferConverter2 reads sequentially, so the u16 startup value must come before the
            // u8 acceleration value. This matches both the 3-byte read and the save layout.
            val speedLimit = bc.u16
            findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
                if (speedLimit > 360) 360 else speedLimit
            findViewById<TextView>(R.id.startup_feature_value_tv).text =
                (if (speedLimit > 360) 360 else speedLimit).toString() + "°"

            // 设置加速特性
            val accelerationCharacteristics = bc.u8
            findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
                if (accelerationCharacteristics > 8) 8 else accelerationCharacteristics
            findViewById<TextView>(R.id.acceleration_characteristics_value_tv).text =
                (if (accelerationCharacteristics > 8) 8 else accelerationCharacteristics).toString()
        } else if (data.cmd == 0xA0) {
            // 总档位数
            val bc = BufferConverter2(data.data)
            // The gear count has to be set before the limit arrays arrive, because
            // setCurrentLimitValue and setSpeedLimitValue place bytes using it. The arrays are
            // requested only after the count, 10 bytes each, with gear 0 selected.
            totalGear = bc.u16
            setGearTitle(totalGear)

            //读取档位数据
            readData(0, 0xA3, GEAR_CURRENT_LIMIT_ADDRESS, 10)  //档位限流
            readData(0, 0xA3, GEAR_SPEED_LIMIT_ADDRESS, 10) // 档位限速
        } else if (data.cmd == GEAR_CURRENT_LIMIT_ADDRESS) { //档位限流
            // Replaces the whole array with the bytes the device returned.
            currentLimitDataSource = data.data
            LogUtils.i("682154321324", "-----读取的数据---档位限流----" + data.toString())
            setCurrentLimitValue()
        } else if (data.cmd == GEAR_SPEED_LIMIT_ADDRESS) { //档位限速
            speedLimitDataSource = data.data
            LogUtils.i("682154321324", "-----档位----限速----" + data.toString())
            //设置限速范围
            setSpeedLimitValue()
        }
    }

    /**
     * The lower bound is the previous gear's current-limit byte, or 0 for the first gear, and the
     * upper bound comes from the max table. For example, with 4 gears, gear 2 selected and byte 3
     * holding 40, the bar spans 40..65.
     */
    private fun setCurrentLimitValue() {
        //最小值
        val min = if (currentCheckGearIndex > 0) {
            currentLimitDataSource[getDataIndex(currentCheckGearIndex - 1, 1)].toInt() and 0xFF
        } else 0

        //最大值
        val max = getDataIndex(currentCheckGearIndex, 2)

        //档位限流
        setSeekBarLimit(findViewById(R.id.maximum_output_power_seek_bar), 0, 100, 100, true)
        // ProgressBar clamps a new min to the current max and a new max to the current min.
        // Widening to 0..100 first lets the new min and max both take effect. Margins make the
        // shortened bar sit under the matching part of the 0..100 scale.
        setSeekBarLimit(findViewById(R.id.maximum_output_power_seek_bar), min, max, max, true)

        // 限流进度赋值
        setSpeedLimitCurrentLimitProgress(
            findViewById(R.id.maximum_output_power_seek_bar),
            findViewById(R.id.maximum_output_power_value_tv),
            currentLimitDataSource
        )
    }

    /**
     * The speed bar spans 0..100 for every gear and keeps its full width.
     */
    private fun setSpeedLimitValue() {
        //档位限速
        setSeekBarLimit(findViewById(R.id.current_gear_speed_limit_seek_bar), 0, 100, 100, false)

        setSpeedLimitCurrentLimitProgress(
            findViewById(R.id.current_gear_speed_limit_seek_bar),
            findViewById(R.id.current_gear_speed_limit_value_tv),
            speedLimitDataSource
        )
    }

    /**
     * SeekBar.min exists only from API 26, so on older versions the min stays 0 while margins are
     * still applied. Secondary progress is set to the max so the whole allowed range is shaded.
     */
    private fun setSeekBarLimit(
        seekBar: SeekBar,
        min: Int,
        max: Int,
        secondaryProgress: Int,
        isMargins: Boolean
    ) {
        if (isMargins) {
            setMargins(seekBar, min, max)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.min = min
        }
        seekBar.max = max
        seekBar.secondaryProgress = secondaryProgress
    }

    /**
     * Width per percent is the screen width minus 140dp, divided by 100 in integer division. For
     * example, if the screen is 1080px and 140dp gives 420px, the step is 6. A range of 42..57
     * then gives a left margin of 252 and a right margin of 258.
     */
    private fun setMargins(seekBar: SeekBar, min: Int, max: Int) {
        val offset = (PublicUtils.getScreenWidth(this) - PublicUtils.dip2px(this, 140f)) / 100
        val lParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        lParams.setMargins(offset * min, 0, offset * (100 - max), 0)
        seekBar.layoutParams = lParams
    }

    /**
     * 限流和限速 进度赋值
     */
    private fun setSpeedLimitCurrentLimitProgress(
        seekBar: SeekBar,
        valueTv: TextView,
        data: ByteArray
    ) {
        // Reads the selected gear's byte as unsigned, clamps it to 100 and shows it as a
        // percentage.
        val result = data[getDataIndex(currentCheckGearIndex, 1)].toInt() and 0xFF
        seekBar.progress = if (result > 100) 100 else result
        valueTv.text = (if (result > 100) 100 else result).toString() + "%"
    }

    /**
     * The parameter shadows the field with the same name. Type 1 returns a byte offset and any
     * other type returns the power max. An unsupported gear count returns 0, and an index beyond
     * the table throws ArrayIndexOutOfBoundsException.
     */
    private fun getDataIndex(currentCheckGearIndex: Int, type: Int): Int {
        when (totalGear) {
            3 -> {
                return if (type == 1) gear3Array[currentCheckGearIndex] else gear3MaxArray[currentCheckGearIndex]
            }
            4 -> {
                return if (type == 1) gear4Array[currentCheckGearIndex] else gear4MaxArray[currentCheckGearIndex]
            }
            5 -> {
                return if (type == 1) gear5Array[currentCheckGearIndex] else gear5MaxArray[currentCheckGearIndex]
            }

            9 -> {
                return if (type == 1) gear9Array[currentCheckGearIndex] else gear9MaxArray[currentCheckGearIndex]
            }
        }
        return 0
    }

    /**
     * Rebuilds the labels 1..totalGear. A count of 0 or less leaves the strip empty and keeps the
     * current selection.
     */
    private fun setGearTitle(totalGear: Int) {
        adapter?.data?.clear()
        if (totalGear > 0) {
            for (i in 1..totalGear) {
                // Only the "zh" language adds the gear_str suffix to each number.
                if (PublicUtils.getCurrentLanguage() == "zh") {
                    adapter?.addData(GearBean("$i${getString(R.string.gear_str)}", false))
                } else {
                    adapter?.addData(GearBean("$i", false))
                }

            }
            // Resets the selection to the first gear and redraws the limit bars for it.
            checkGear(0)
        }
    }

    /**
     * EventBus handler. Every status branch is gated on connectType, so it acts only after
     * initData has started a connection.
     */
    @Subscribe
    fun onDeviceEvent(event: DeviceEvent) {
        when (event.status) {
            DeviceEvent.STATUS_CONNECTING -> {
                if (connectType > 0) {
                    BLEConnectDialog.show(this, getString(R.string.connecting))
                }

            }
            DeviceEvent.STATUS_CONNECTED -> {
                if (connectType > 0) {
                    // 绑定设备成功
                    Kit.showSuccessToast(R.string.connected)
                }
            }
            DeviceEvent.STATUS_READY -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()
                }
                // Restarts loading once the link this activity requested is ready.
                if (connectType == 1) {
                    initData()
                }
            }
            DeviceEvent.STATUS_DEVICE_NO_SUPPORT -> {
                if (connectType > 0) {
                    BLEConnectDialog.dismiss()

                    // 设备无效
                    Kit.showErrorToast(R.string.device_no_support)
                }
            }
            DeviceEvent.STATUS_DISCONNECTED -> {
                if (connectType > 0) {
                    //设备连接断开
                    BLEConnectDialog.dismiss()
                    Kit.showErrorToast(R.string.disconnected)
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
     * Stores startup and acceleration under literal keys, and each limit byte under a key built by
     * HexString from its address plus position. loadCurrentSettingValue uses the same expression
     * to build keys. Bytes go in as signed values, for example 200 is stored as -56, and
     * getInt(...).toByte() turns them back into the same byte.
     */
    internal fun getCurrentSettingValue() {
        configDataList.put("0xD3", findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress)
        configDataList.put(
            "0xD5",
            findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress
        )

        //限速
        var index = 0
        for (item in speedLimitDataSource) {
            configDataList.put(HexString.valueOf(0xD6 + index).uppercase(), item)
            index++
        }
        //限流
        index = 0
        for (item in currentLimitDataSource) {
            configDataList.put(HexString.valueOf(0xE0 + index).uppercase(), item)
            index++
        }
    }

    /**
     * Applies configDataList to the bars and both arrays, then calls checkGear so the limit bars
     * show the selected gear.
     */
    @Throws(JSONException::class)
    fun loadCurrentSettingValue() {
        findViewById<SeekBar>(R.id.startup_feature_seek_bar).progress =
            configDataList.getInt("0xD3")
        findViewById<SeekBar>(R.id.acceleration_characteristics_seek_bar).progress =
            configDataList.getInt("0xD5")

        // Empty arrays are replaced by 10 zero bytes, which also makes the save button usable.
        if (speedLimitDataSource.isEmpty()) {
            speedLimitDataSource = ByteArray(10)
        }
        var index = 0
        // Reads the ten keys from 0xD6 to 0xDF into positions 0..9, and any key that is absent or
        // null gives 0.
        for (item in 0xD6..0xDF) {
            val hexIndex = HexString.valueOf(item).uppercase()
            if (!configDataList.isNull(hexIndex)) {
                speedLimitDataSource[index] = configDataList.getInt(hexIndex).toByte()
            } else {
                speedLimitDataSource[index] = 0
            }
            index++
        }

        if (currentLimitDataSource.isEmpty()) {
            currentLimitDataSource = ByteArray(10)
        }
        index = 0
        // Same scheme for the current limit, with keys 0xE0 to 0xE9.
        for (item in 0xE0..0xE9) {
            val hexIndex = HexString.valueOf(item).uppercase()
            if (!configDataList.isNull(hexIndex)) {
                currentLimitDataSource[index] = configDataList.getInt(hexIndex).toByte()
            } else {
                currentLimitDataSource[index] = 0
            }
            index++
        }

        //档位刷新
        checkGear(currentCheckGearIndex)
    }

    companion object {
        private const val TAG = "GearSettingTwoActivity"
        /**
         * Each address is used both as the read/write address under table 0xA3 and as the cmd
         * matched in replies.
         */
        private const val GEAR_SPEED_LIMIT_ADDRESS = 0xD6  //档位限速
        private const val GEAR_CURRENT_LIMIT_ADDRESS = 0xE0 //档位限流

        /**
         * deviceBean 传设备
         * skipTotalGear 初始显示的档位数
         */
        fun start(context: Context, deviceBean: DeviceBean?, skipTotalGear: Int) {
            // Puts the device and the initial gear count into the extras that init reads back.
            val intent = Intent(context, GearSettingTwoActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            intent.putExtra("skipTotalGear", skipTotalGear)
            context.startActivity(intent)
        }
    }
}
