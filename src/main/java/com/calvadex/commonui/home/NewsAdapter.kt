/*
 * Binds each news entry to an adapter_news_item row: title, formatted time and content, with null
 * text shown as empty. Implementing LoadMoreModule supplies the loadMoreModule that NewsActivity
 * drives.
 */
package com.calvadex.commonui.home

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.NewsBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class NewsAdapter : BaseQuickAdapter<NewsBean, BaseViewHolder>(R.layout.adapter_news_item), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: NewsBean) {
        holder.setText(R.id.news_title_tv, item.title ?: "")
        // The date is divided by 1000 before formatting, so 1700000000000 is passed as 1700000000.
        holder.setText(
            R.id.news_time_tv, CalendarUtils.s2Date(
                item.date.toLong() / 1000,
                "yyyy-MM-dd HH:mm"
            )
        )
        holder.setText(R.id.mews_content_tv, item.content ?: "")
    }
}
