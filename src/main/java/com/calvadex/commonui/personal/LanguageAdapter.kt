/*
 * Binds each LanguageBean row: both titles as text, with the check image visible only while
 * isCheck is true.
 */
package com.calvadex.commonui.personal

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.LanguageBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class LanguageAdapter : BaseQuickAdapter<LanguageBean, BaseViewHolder>(
    R.layout.adapter_language_item
) {
    /**
     * Rerun for every row when LanguageActivity calls notifyDataSetChanged, which refreshes the
     * tick.
     */
    override fun convert(holder: BaseViewHolder, item: LanguageBean) {
        holder.setText(R.id.language_title_tv, item.title)
            .setText(R.id.language_title_tv_2, item.title2)
            .setVisible(R.id.language_check_img, item.isCheck)
    }
}
