/*
 * Shows a non-cancellable dialog for one achievement record: an icon, a target value, a title, an
 * HTML description with a marked phrase, and the time it was reached. Callers must pass the record
 * through setData before the dialog is first shown, because onCreate reads it once through
 * initData. setAchievedData fills the icon, target and title views, then returns the description
 * string that initData renders. Distances appear in miles or kilometres depending on a per-device
 * flag read by isMi.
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
import com.calvadex.commonui.network.bean.AchievementBean
import com.calvadex.commonui.personal.AchievementUtils
import com.calvadex.commonutils.utils.CalendarUtils
import com.calvadex.commonutils.utils.MyTagHandler
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

/**
 * A null context fails here with NullPointerException because of the non-null assertion.
 */
class AchievementDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {
    private var listener: OnConfirmListener? = null
    /**
     * Set by setData. If it is still null at onCreate, only the fonts and the close button are set
     * up, and the layout's default texts remain.
     */
    private var achievementBean: AchievementBean?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_achievement)
        // Together with the next line, this stops the back key and outside taps from closing the
        // dialog, so the close button wired in initData is the user's way out.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        PublicUtils.setFont(context, findViewById(R.id.goal_achieved_tv), "Italic")
        PublicUtils.setFont(context, findViewById(R.id.target_tv), "Number")
        achievementBean?.let {
            // setAchievedData is evaluated as the first argument, so the icon, target and title
            // views are filled before the description is set. Its result contains tag0 markup that
            // Html.fromHtml passes to MyTagHandler. An unknown type gives an empty description.
            findViewById<TextView>(R.id.goal_achieved_description_tv).text = Html.fromHtml(
                setAchievedData(it), null, MyTagHandler(context, object : MyTagHandler.TagClickCallback {
                    override fun tagClick(view: View?, position1: Int, position2: Int) {

                    }
                }, 1, R.color.gear_color, false))
            findViewById<TextView>(R.id.goal_achieved_description_tv).isClickable = true
            // LinkMovementMethod makes the TextView route taps to clickable spans in its text.
            findViewById<TextView>(R.id.goal_achieved_description_tv).movementMethod = LinkMovementMethod.getInstance()
            // An empty addDate falls back to "0" so toLong has something to parse. A non-numeric
            // value still throws NumberFormatException.
            val addDat = if(TextUtils.isEmpty(it.addDate)) "0" else it.addDate
            findViewById<TextView>(R.id.time_tv).text =
                "${context.getString(R.string.reach_time)}\n${CalendarUtils.s2Date(
                        addDat.toLong(), "yyyy-MM-dd HH:mm:ss"
                    )}"
        }
        findViewById<ImageView>(R.id.close_btn).setOnClickListener{
            dismiss()
        }
    }

    /**
     * The result depends on two codes. Type "1" uses getKmIcon/getHourIcon, achievement_page_tv_1
     * and the reach_achievement title. Type "2" uses the getTarget icons, achievement_page_tv_2
     * and goal_achieved. Within each type, achievementType selects KM, HOUR or SINGLE. Any other
     * code returns an empty string and leaves the views untouched.
     */
    private fun setAchievedData(it: AchievementBean): String {
        // An empty number counts as 0.0. The value is later shown through Double.toString, so 12
        // appears as "12.0".
        val number = if(TextUtils.isEmpty(it.number)) 0.0 else PublicUtils.toDouble(it.number)
        when (it.type) {
            "1" -> {
                return when (it.achievementType) {
                    //KM
                    "1" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(AchievementUtils.getKmIcon(number))
                        findViewById<TextView>(R.id.target_tv).text = getTargetValue(number.toString())
                        val mileageDes = getMileageDes(number.toString())
                        val s = String.format(
                            context.getString(R.string.achievement_page_tv_1), mileageDes)
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.reach_achievement)
                        s
                    }
                    //HOUR
                    "2" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(AchievementUtils.getHourIcon(number))
                        // Hours are shown as the raw Double text and are never converted by the
                        // mile setting.
                        findViewById<TextView>(R.id.target_tv).text = number.toString()
                        val time = String.format(
                            context.getString(R.string.achievement_page_tv_4), number.toString())
                        // Only the hour phrase is wrapped in tag0, so only that part of the
                        // sentence is marked for the tag handler.
                        val timeSpan = "<tag0>${time}</tag0>"
                        val format = String.format(
                            context.getString(R.string.achievement_page_tv_1),
                            timeSpan)
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.reach_achievement)
                        format
                    }
                    //SINGLE
                    "3" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(AchievementUtils.getSingleIcon(number))
                        findViewById<TextView>(R.id.target_tv).text = getTargetValue(number.toString())
                        val mileageDes = getMileageDes(number.toString())
                        val s = String.format(
                            context.getString(R.string.achievement_page_tv_1), mileageDes)
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.reach_achievement)
                        s
                    }
                    else -> {
                        ""
                    }
                }
            }
            "2" -> {
                return when (it.achievementType) {
                    //KM
                    "1" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(AchievementUtils.getTargetKmIcon(number))
                        findViewById<TextView>(R.id.target_tv).text = getTargetValue(number.toString())
                        val mileageDes = getMileageDes(number.toString())
                        val s = String.format(
                            context.getString(R.string.achievement_page_tv_2), mileageDes)
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.goal_achieved)
                        s
                    }
                    //HOUR
                    "2" -> {
                        findViewById<ImageView>(R.id.target_img).setImageResource(AchievementUtils.getTargetHourIcon(number))
                        findViewById<TextView>(R.id.target_tv).text = number.toString()
                        val time = String.format(
                            context.getString(R.string.achievement_page_tv_4), number.toString())
                        val timeSpan = "<tag0>${time}</tag0>"
                        val format = String.format(
                            context.getString(R.string.achievement_page_tv_2),
                            timeSpan)
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.goal_achieved)
                        format
                    }
                    //SINGLE
                    "3" -> {
                        // Unlike the other two type "2" branches, this one is identical to type
                        // "1" SINGLE: same icon, achievement_page_tv_1 and reach_achievement.
                        findViewById<ImageView>(R.id.target_img).setImageResource(AchievementUtils.getSingleIcon(number))
                        findViewById<TextView>(R.id.target_tv).text = getTargetValue(number.toString())
                        val mileageDes = getMileageDes(number.toString())
                        val s = String.format(
                            context.getString(R.string.achievement_page_tv_1), mileageDes)
                        findViewById<TextView>(R.id.goal_achieved_tv).text = context.getString(R.string.reach_achievement)
                        s
                    }
                    else -> {
                        ""
                    }
                }
            }

            else -> {
                return ""
            }
        }
    }

    /**
     * Converts through PublicUtils.kilometerToMile only when the current device uses miles.
     * Otherwise it returns the input unchanged, so "12.0" stays "12.0".
     */
    private fun getTargetValue(target: String): String {
        return if (isMi()) {
            PublicUtils.kilometerToMile(target)
        } else {
            target
        }
    }

    /**
     * Fills the mile template with the converted value, or the kilometre template with the raw
     * value. Either result is then wrapped in tag0 for the description.
     */
    private fun getMileageDes(mileage: String): String {
        var mileageDes: String
        if (isMi()) {
            mileageDes = String.format(
                context.getString(R.string.achievement_page_tv_3_two),
                PublicUtils.kilometerToMile(mileage))
            mileageDes = "<tag0>${mileageDes}</tag0>"
        } else {
            mileageDes = String.format(
                context.getString(R.string.achievement_page_tv_3), mileage)
            mileageDes = "<tag0>${mileageDes}</tag0>"
        }
        return mileageDes
    }

    /**
     * The flag is stored per device. If current_device is "abc", the key read is "abc_is_it_mile",
     * so changing the current device can change the units.
     */
    private fun isMi(): Boolean {
        return SpUtils.getBooleanNotSp(
            String.format("%s_is_it_mile", SpUtils.getStringNotSp("current_device")))
    }


    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.listener = listener
    }

    interface OnConfirmListener {
        fun onConfirm()
    }

    /**
     * Must be called before the dialog is first shown. onCreate reads the record only once, so a
     * later call does not update views that are already built.
     */
    fun setData(bean: AchievementBean?) {
        this.achievementBean = bean
    }
}
