/*
 * RecyclerView adapter from the BaseQuickAdapter library that binds each SelectTypeBean row: its
 * title text, or empty text when the title is null, and a check image shown only while isSelect is
 * true.
 */
package com.calvadex.commonui.home

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.SelectTypeBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class SelectTypeAdapter : BaseQuickAdapter<SelectTypeBean, BaseViewHolder>(R.layout.adapter_select_type_item) {
    override fun convert(holder: BaseViewHolder, item: SelectTypeBean) {
        holder.setText(R.id.title_tv, item.title ?: "")
                .setVisible(R.id.check_img, item.isSelect)
    }
}
