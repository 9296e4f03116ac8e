/*
 * Binds one name/value row per SystemMessageChildBean, showing empty text for a null name or value
 * and always hiding the row's switch and arrow icons.
 */
package com.calvadex.commonui.home

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.SystemMessageChildBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class SystemMessageChildAdapter : BaseQuickAdapter<SystemMessageChildBean,BaseViewHolder>(R.layout.adapter_system_info_child_item) {

    override fun convert(holder: BaseViewHolder, item: SystemMessageChildBean) {
        holder.setText(R.id.child_system_info_name, item.name?:"")
            .setText(R.id.child_system_info_value, item.value?:"")
            .setGone(R.id.system_info_switch_img, true)
            .setGone(R.id.system_info_arrow_img, true)

    }
}
