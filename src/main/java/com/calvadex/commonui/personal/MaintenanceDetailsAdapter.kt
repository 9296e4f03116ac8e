/*
 * Binds each MaintenanceDetailsBean row to its name and note text, showing empty text when either
 * is null; MaintenanceDetailsActivity fills it through setList.
 */
package com.calvadex.commonui.personal

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.MaintenanceDetailsBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class MaintenanceDetailsAdapter : BaseQuickAdapter<MaintenanceDetailsBean, BaseViewHolder>(R.layout.adapter_maintenance_details) {

    override fun convert(holder: BaseViewHolder, item: MaintenanceDetailsBean) {
        holder.setText(R.id.name_tv, item.name ?: "")
            .setText(R.id.note_tv, item.note ?: "")
    }
}
