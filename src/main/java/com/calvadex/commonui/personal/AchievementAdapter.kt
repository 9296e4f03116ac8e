/*
 * Binds one AchievementBean to a grid cell. The number string is parsed to a Double. The pair of
 * type and achievementType then picks an AchievementUtils icon chooser fed with that value, a
 * description resource, and how the value is shown. Distance kinds go through setAchievementValue,
 * which switches to miles when a per-device preference flag is set; time kinds show the raw value
 * with no unit conversion.
 */
package com.calvadex.commonui.personal

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.AchievementBean
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class AchievementAdapter :
    BaseQuickAdapter<AchievementBean, BaseViewHolder>(
        R.layout.adapter_achievement_item
    ) {

    override fun convert(holder: BaseViewHolder, item: AchievementBean) {

        val achievementImg = holder.getView<ImageView>(R.id.achievement_img)
        val achievementTv = holder.getView<TextView>(R.id.achievement_tv)
        val descriptionTv = holder.getView<TextView>(R.id.achievement_description_tv)

        // Applied on every bind, since holders are recycled between items.
        PublicUtils.setFont(context, achievementTv, "Number")

        val achievement: Double = if(!TextUtils.isEmpty(item.number)) {
            item.number.toDouble()
        } else {
            0.0
        }


        // The outer key is item.type ("2" marks target challenges) and the inner key is
        // achievementType (1 distance, 2 time, 3 single run); any other code matches no branch and
        // sets nothing.
        when (item.type) {
            "1" -> {
                when (item.achievementType) {
                    "1" -> {    //Kilometers ran
                        achievementImg.setImageResource(
                            AchievementUtils.getKmIcon(achievement)
                        )
                        val description = context.getString(R.string.achievement_description_1)
                        setAchievementValue(description, achievementTv, descriptionTv, achievement.toString())
                    }
                    "2" -> {    //Time
                        achievementImg.setImageResource(
                            AchievementUtils.getHourIcon(achievement)
                        )
                        // Hours are never converted by the mile setting; the same Double text goes
                        // both into the value view and into the description placeholder.
                        achievementTv.text = achievement.toString()

                        val descriptionStr =
                            context.getString(R.string.achievement_description_2)
                        // Formatting uses the default locale; the resource needs one
                        // string-compatible placeholder for the value.
                        val description = String.format(
                            descriptionStr,
                            achievement.toString()
                        )
                        descriptionTv.text = description

                    }
                    "3" -> {    //Single mileage

                        achievementImg.setImageResource(
                            AchievementUtils.getSingleIcon(achievement)
                        )
                        val description = context.getString(R.string.achievement_description_3)
                        setAchievementValue(description, achievementTv, descriptionTv, achievement.toString())
                    }
                }
            }
            "2" -> {    //Target challenges
                when (item.achievementType) {
                    "1" -> {    //Kilometers ran
                        achievementImg.setImageResource(
                            AchievementUtils.getTargetKmIcon(achievement)
                        )

                        val description =
                            context.getString(R.string.achievement_description_4)

                        setAchievementValue(description, achievementTv, descriptionTv, achievement.toString())
                    }
                    "2" -> {    //Time
                        achievementImg.setImageResource(
                            AchievementUtils.getTargetHourIcon(achievement)
                        )

                        achievementTv.text = achievement.toString()

                        val descriptionStr =
                            context.getString(R.string.achievement_description_5)
                        val description = String.format(
                            descriptionStr,
                            achievement.toString()
                        )

                        descriptionTv.text = description
                    }
                    "3" -> {    //Single kilometer challenge
                        // Shares the icon chooser and description resource with the type "1"
                        // single-run branch, so both kinds look the same in the grid.
                        achievementImg.setImageResource(
                            AchievementUtils.getSingleIcon(achievement)
                        )
                        val description =
                            context.getString(R.string.achievement_description_3)
                        setAchievementValue(description, achievementTv, descriptionTv, achievement.toString())
                    }
                }
            }
        }
    }

    //Set the key data of achievements according to the unit
    private fun setAchievementValue(desStr: String, achievementTv: TextView, descriptionTv: TextView, value: String) {
        // Example with value "5.0": in kilometre mode the value view shows "5.0" and the
        // description gets "5.0" followed by the kilometer string. In mile mode both use the text
        // returned by kilometerToMile, and the description has the mile string appended.
        if (isMi()) {
            achievementTv.text = PublicUtils.kilometerToMile(value)
            val description = String.format(desStr, PublicUtils.kilometerToMile(value)+context.getString(R.string.mile))
            descriptionTv.text = description
        } else {
            achievementTv.text = value
            val description = String.format(desStr, value+context.getString(R.string.kilometer))
            descriptionTv.text = description
        }
    }


    /**
     * Builds the key from the stored current_device string, so a device string "abc" gives the key
     * "abc_is_it_mile" and each device keeps its own unit choice. It is read again on every
     * distance bind.
     */
    private fun isMi(): Boolean {
        return SpUtils.getBooleanNotSp(
            String.format(
                "%s_is_it_mile",
                SpUtils.getStringNotSp("current_device")
            )
        )
    }

}
