/*
 * Fills each row of the gear-setting list with its GearSettingBean's gearName, or with empty text
 * when gearName is null.
 */
package com.calvadex.commonui.home

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.GearSettingBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class GearSettingListAdapter : BaseQuickAdapter<GearSettingBean, BaseViewHolder>(R.layout.gear_setting_item){
    override fun convert(holder: BaseViewHolder, item: GearSettingBean) {
        holder.setText(R.id.name_tv, item.gearName ?:"")
    }
}
