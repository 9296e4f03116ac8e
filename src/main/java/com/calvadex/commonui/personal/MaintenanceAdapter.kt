/*
 * Binds each MaintenanceBean row: the item image through Glide, the name and store name, and
 * addDate shown as a yyyy-MM-dd date.
 */
package com.calvadex.commonui.personal

import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.MaintenanceBean
import com.calvadex.commonutils.utils.CalendarUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class MaintenanceAdapter : BaseQuickAdapter<MaintenanceBean, BaseViewHolder>(R.layout.adapter_maintenance_item) {

    override fun convert(holder: BaseViewHolder, item: MaintenanceBean) {
        val iconDevice = holder.getView<ImageView>(R.id.vehicle_img)

        val option = RequestOptions().placeholder(R.drawable.default_device_press)
            .error(R.drawable.default_device_press)
        // An empty or null images value loads the default drawable directly; that drawable is also
        // the placeholder and error image, so a failed URL shows it too.
        Glide.with(context.applicationContext)
            .load(if (!TextUtils.isEmpty(item.images)) item.images else R.drawable.default_device_press)
            .apply(option).into(iconDevice)
        // Null names become empty text; an empty addDate is passed as 0, while a non-numeric one
        // makes toLong throw NumberFormatException.
        holder.setText(R.id.vehicle_name, item.name ?: "")
            .setText(R.id.store_name_tv, item.storeName ?: "")
            .setText(
                R.id.time_tv,
                CalendarUtils.s2Date(if (TextUtils.isEmpty(item.addDate)) 0 else item.addDate.toLong(), "yyyy-MM-dd")
            )
    }
}
