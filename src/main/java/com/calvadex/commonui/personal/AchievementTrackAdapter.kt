/*
 * Binds each AchievementBean to one strip item, showing addDate as a date line and a time line and
 * colouring the text by isCheck.
 */
package com.calvadex.commonui.personal

import android.text.TextUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.AchievementBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class AchievementTrackAdapter : BaseQuickAdapter<AchievementBean, BaseViewHolder>(R.layout.adapter_achievement_track_item) {
    override fun convert(holder: BaseViewHolder, item: AchievementBean) {
        val textView = holder.getView<TextView>(R.id.achievement_track_item_tv)
        // An empty addDate becomes "0" before CalendarUtils.s2Date; a non-numeric value makes
        // toLong throw NumberFormatException.
        val date = if (TextUtils.isEmpty(item.addDate)) {
            "0"
        } else {
            item.addDate
        }
        textView.text = CalendarUtils.s2Date(date.toLong(), "yyyy-MM-dd") + "\n" + CalendarUtils.s2Date(date.toLong(), "HH:mm:ss")
        // Both branches set a colour because item views are recycled; without the else, a recycled
        // view would keep main_color from an earlier selection.
        if (item.isCheck){
            textView.setTextColor(ContextCompat.getColor(context, R.color.main_color))
        }else{
            textView.setTextColor(ContextCompat.getColor(context, R.color.description_color))
        }

    }
}
