package com.calvadex.commonui.home

import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.RidingHistoryBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * One row per ride, loaded page by page. In edit mode each row shows its check box.
 */
class RidingHistoryAdapter : BaseQuickAdapter<RidingHistoryBean, BaseViewHolder>(R.layout.adapter_riding_history_item), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: RidingHistoryBean) {
        // startDate is a seconds timestamp and duration is in minutes.
        holder.setText(R.id.riding_date_tv, item.startDate.toLongOrNull()?.let { CalendarUtils.s2Date(it, "yyyy-MM-dd HH:mm") } ?: "")
            .setText(R.id.riding_mileage_tv, "${item.kilometre} ${context.getString(R.string.km)}")
            .setText(R.id.riding_duration_tv, "${item.duration} ${context.getString(R.string.min)}")
            .setText(R.id.riding_address_tv, "${item.startAddress} - ${item.endAddress}")
            .setGone(R.id.check_img, !item.isEdit)
            .setImageResource(R.id.check_img, if (item.isCheck) R.drawable.check else R.drawable.uncheck)
    }
}
