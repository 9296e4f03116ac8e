package com.calvadex.commonui.home

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.RemindBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Reminder cards of the vehicle tab. In edit mode each card shows its delete icon.
 */
class HomeRemindAdapter : BaseQuickAdapter<RemindBean, BaseViewHolder>(R.layout.adapter_home_remind_item) {

    override fun convert(holder: BaseViewHolder, item: RemindBean) {
        // addDate is a seconds timestamp; an empty or non-numeric one shows no date.
        holder.setText(R.id.remind_content_tv, item.note)
            .setText(R.id.remind_date_tv, item.addDate.toLongOrNull()?.let { CalendarUtils.s2Date(it, "yyyy-MM-dd HH:mm") } ?: "")
            .setGone(R.id.delete_img, !item.isEdit)
    }
}
