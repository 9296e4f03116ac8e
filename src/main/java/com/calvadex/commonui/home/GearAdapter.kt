/*
 * Binds each GearBean to one row of the gear selector and shows its title. The isCheck flag picks
 * the colours: checked items use the main colour on the check background, and others use the
 * description colour on the uncheck background.
 */
package com.calvadex.commonui.home

import android.widget.TextView

import androidx.core.content.ContextCompat

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.GearBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class GearAdapter : BaseQuickAdapter<GearBean, BaseViewHolder>(R.layout.adapter_gear_select_item) {

    override fun convert(holder: BaseViewHolder, item: GearBean) {
        val file_size_tv = holder.getView<TextView>(R.id.gear_tv)
        // A null title shows as empty text.
        file_size_tv.text = item.title ?:""
        // Both branches set both colours because recycled rows keep the colours of the item shown
        // before.
        if(item.isCheck) {
            file_size_tv.setTextColor(ContextCompat.getColor(context, R.color.main_color))
            file_size_tv.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.gear_check_color
                )
            )
        } else {
            file_size_tv.setTextColor(ContextCompat.getColor(context, R.color.description_color_press))
            file_size_tv.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.gear_uncheck_color
                )
            )
        }
    }

}
