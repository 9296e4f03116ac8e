/*
 * Shows a non-cancelable achievement dialog built from an MQTTBean that the caller hands over
 * through setData before the first show(), because onCreate reads the stored bean only once.
 * initData sets the fonts. setAchievedData then picks the icon, big number and headline from the
 * bean's userType and achievementType, and returns an HTML string whose <tag0> spans MyTagHandler
 * styles. getTargetValue and getMileageDes pass values through PublicUtils.kilometerToMile
 * whenever isMi is set for the current device. The close button dismisses the dialog, while the
 * share button only notifies the registered OnConfirmListener.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.personal.AchievementUtils
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.network.bean.MQTTBean
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

/**
 * 目标达成对话框
 */
class GoalAchievedDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    /**
     * Read by the share button at tap time; while it is null, tapping share does nothing.
     */
    private var listener: OnConfirmListener? = null
    private var deviceBean: DeviceBean? = null
    /**
     * Source of everything displayed; if it is still null when onCreate runs, the description,
     * icon, headline and big number keep their layout defaults, but both buttons are still wired.
     */
    private var mQTTBean: MQTTBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_goal_achieved)
        // Together with the next line this blocks back press and outside taps, so the only
        // dismiss() call in this class is the one on close_btn.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // Runs once per dialog instance, so values passed to setData after the first show() are
        // never drawn.
        initData()
    }

    private fun initData() {
        PublicUtils.setFont(context, findViewById(R.id.goal_achieved_tv), "Italic")
        PublicUtils.setFont(context, findViewById(R.id.target_tv), "Number")
        if (mQTTBean != null) {
            // Must run before the description is set: besides returning the HTML, it writes the
            // icon, big number and headline views as side effects.
            val achievedStr = setAchievedData(mQTTBean!!)
            // Html.fromHtml does not know <tag0>, so it hands those elements to MyTagHandler,
            // which here gets a click callback that does nothing and R.color.gear_color.
            findViewById<TextView>(R.id.goal_achieved_description_tv).text = Html.fromHtml(
                achievedStr,
                null,
                MyTagHandler(context, { _: View?, _: Int, _: Int -> }, 1,
                    R.color.gear_color,false)
            )
            findViewById<TextView>(R.id.goal_achieved_description_tv).isClickable = true
            // LinkMovementMethod lets clickable spans in the parsed text react to touches; without
            // it they would be drawn but ignore taps.
            findViewById<TextView>(R.id.goal_achieved_description_tv).movementMethod =
                LinkMovementMethod.getInstance()
        }

        findViewById<ImageView>(R.id.close_btn).setOnClickListener { dismiss() }

        // Does not dismiss, so closing after sharing is left to the listener or to close_btn.
        findViewById<TextView>(R.id.share_friends_btn).setOnClickListener {
            listener?.onConfirm()
        }
    }

    /**
     * 处理目标达成数据
     */
    private fun setAchievedData(mqttBean: MQTTBean): String {
        val achievedValue = if (!TextUtils.isEmpty(mqttBean.number)) {
            PublicUtils.toDouble(mqttBean.number)
        } else {
            0.0
        }

        // userType picks the outer branch and achievementType the inner one. With userType "1",
        // every type uses achievement_page_tv_1 and reach_achievement. With "2", types "1" and "2"
        // use the getTarget* icons, achievement_page_tv_2 and goal_achieved, while type "3"
        // behaves like the "1" case. Any other pair falls through to the empty return.
        when (mqttBean.userType) {
            "1" -> {
                when (mqttBean.achievementType) {
                    "1" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(
                                AchievementUtils.getKmIcon(
                                        achievedValue
                                )
                        )
                        // The value goes in as Double.toString, so a value of 5.0 is passed as
                        // "5.0" before any mile conversion.
                        findViewById<TextView>(R.id.target_tv).text =
                                getTargetValue(achievedValue.toString()).toString()
                        val multiKmStr = getMileageDes(achievedValue.toString())
                        val achievedStr = String.format(
                                context.getString(R.string.achievement_page_tv_1),
                                multiKmStr
                        )
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.reach_achievement)
                        return achievedStr
                    }
                    "2" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(
                                AchievementUtils.getHourIcon(
                                        achievedValue
                                )
                        )
                        // Hour values skip getTargetValue, so no unit conversion applies; a value
                        // of 12.0 is shown as "12.0".
                        findViewById<TextView>(R.id.target_tv).text = achievedValue.toString()
                        val hourStr = String.format(
                                context.getString(R.string.achievement_page_tv_4),
                                achievedValue.toString()
                        )
                        // Wrapping in <tag0> lets MyTagHandler style the hour phrase: for a value
                        // of 12.0, achievement_page_tv_4 is formatted with "12.0", and the wrapped
                        // result is then inserted into achievement_page_tv_1.
                        val timeStr = "<tag0>$hourStr</tag0>"
                        val achievedStr = String.format(
                                context.getString(R.string.achievement_page_tv_1),
                                timeStr
                        )
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.reach_achievement)
                        return achievedStr
                    }
                    "3" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(
                                AchievementUtils.getSingleIcon(
                                        achievedValue
                                )
                        )
                        findViewById<TextView>(R.id.target_tv).text =
                                getTargetValue(achievedValue.toString())
                        // Same mileage path as the multi-km case, but with getSingleIcon for the
                        // image.
                        val singleKmStr = getMileageDes(achievedValue.toString())
                        val achievedStr = String.format(
                                context.getString(R.string.achievement_page_tv_1),
                                singleKmStr
                        )
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.reach_achievement)
                        return achievedStr
                    }
                }
            }
            "2" -> {
                when (mqttBean.achievementType) {
                    "1" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(
                                AchievementUtils.getTargetKmIcon(
                                        achievedValue
                                )
                        )
                        // Same flow as the userType "1" mileage case; only the icon source,
                        // template and headline differ.
                        findViewById<TextView>(R.id.target_tv).text =
                                getTargetValue(achievedValue.toString()).toString()
                        val multiKmStr = getMileageDes(achievedValue.toString())
                        val achievedStr = String.format(
                                context.getString(R.string.achievement_page_tv_2),
                                multiKmStr
                        )
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.goal_achieved)
                        return achievedStr
                    }
                    "2" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(
                                AchievementUtils.getTargetHourIcon(
                                        achievedValue
                                )
                        )
                        findViewById<TextView>(R.id.target_tv).text = achievedValue.toString()
                        val hourStr = String.format(
                                context.getString(R.string.achievement_page_tv_4),
                                achievedValue.toString()
                        )
                        val timeStr = "<tag0>$hourStr</tag0>"
                        val achievedStr = String.format(
                                context.getString(R.string.achievement_page_tv_2),
                                timeStr
                        )
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.goal_achieved)
                        return achievedStr
                    }
                    "3" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(
                                AchievementUtils.getSingleIcon(
                                        achievedValue
                                )
                        )
                        findViewById<TextView>(R.id.target_tv).text =
                                getTargetValue(achievedValue.toString())
                        val singleKmStr = getMileageDes(achievedValue.toString())
                        val achievedStr = String.format(
                                context.getString(R.string.achievement_page_tv_1),
                                singleKmStr
                        )
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.reach_achievement)
                        return achievedStr
                    }
                }
            }

        }
        // Reached for an unknown userType or achievementType; the views stay untouched and
        // initData sets empty description text.
        return ""
    }

    /**
     * 根据单位 获取目标达成大字后面的内容
     */
    private fun getTargetValue(targetKm: String): String {
        // isMi reads the preference on every call. The kilometre branch returns the input string
        // unchanged, for example "3.0".
        return if (isMi) {
            //公里 转换成英里
            PublicUtils.kilometerToMile(targetKm).toString()
        } else {
            targetKm
        }
    }

    /**
     * 获取描述 里程多少
     */
    private fun getMileageDes(valueDis: String): String {
        //英里
        return if (isMi) {
            // Mile mode formats the converted value into achievement_page_tv_3_two, and kilometre
            // mode formats the raw string into achievement_page_tv_3; both are wrapped in <tag0>
            // for MyTagHandler.
            val str = String.format(
                context.getString(R.string.achievement_page_tv_3_two),
                PublicUtils.kilometerToMile(valueDis)
            )
            "<tag0>$str</tag0>"
        } else {
            val str =
                String.format(
                    context.getString(R.string.achievement_page_tv_3),
                    valueDis
                )
            "<tag0>$str</tag0>"
        }
    }

    /**
     * 是否英里制
     */
    private val isMi: Boolean
        get() = SpUtils.getBooleanNotSp(
                String.format(
                        "%s_is_it_mile",
                        SpUtils.getStringNotSp("current_device")
                )
        )

    /**
     * Can be called before or after show(), since the click handler reads the field when tapped.
     */
    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    /**
     * Only stores the beans; it must come before the first show() because onCreate reads mQTTBean
     * then, and later calls trigger no redraw.
     */
    fun setData(
            deviceBean: DeviceBean?,
            mQTTBean: MQTTBean?
    ) {
        this.deviceBean = deviceBean
        this.mQTTBean = mQTTBean
    }

    /**
     * Implemented by the caller to react to the share button.
     */
    interface OnConfirmListener {
        fun onConfirm()
    }
}
