/*
 * Binds each AreaBean to a row that shows a flag image, a name and the dialing code, and marks the
 * selected row.
 */
package com.calvadex.commonui.login

import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.AreaBean
import com.calvadex.commonutils.utils.PublicUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import java.util.Locale

class AreaCodeAdapter : BaseQuickAdapter<AreaBean, BaseViewHolder>(R.layout.adapter_area_code) {

    /**
     * The flag drawable is looked up by the lowercased locale, and a null locale becomes an empty
     * name. The label joins the name and code, so an English name "X" with code "44" shows "X+44".
     * The check image is hidden unless isSelect is set.
     */
    override fun convert(holder: BaseViewHolder, item: AreaBean) {
        holder.setImageDrawable(
            R.id.area_image, PublicUtils.getDrawable(
                context,
                item.locale.orEmpty().lowercase(Locale.getDefault())
            )
        ).setText(
            R.id.area_name,
            StringBuilder()
                .append(if (PublicUtils.getCurrentLanguage() == "zh") item.zh else item.en)
                .append("+")
                .append(item.code)
        )
            .setGone(R.id.select_image, !item.isSelect)
    }

}
