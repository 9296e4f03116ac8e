/*
 * Binds each device row with a fixed image plus its name and mac, showing blank text for null
 * values. It marks the row whose mac equals the stored "current_device" string as bound and all
 * other rows as unbound.
 */
package com.calvadex.commonui.personal

import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class BindVehicleAdapter :
    BaseQuickAdapter<DeviceBean, BaseViewHolder>(R.layout.adapter_bind_vehicle_item) {

    override fun convert(holder: BaseViewHolder, item: DeviceBean) {
        val deviceImg = holder.getView<ImageView>(R.id.device_img)
        Glide.with(context)
            .load(R.drawable.default_device_press)
            .into(deviceImg)
        holder.setText(R.id.device_name_tv, item.name ?: "")
            .setText(R.id.mac_tv, item.mac ?: "")
        val bindImg = holder.getView<ImageView>(R.id.bind_img)
        // Read each time a row is bound, so after the stored value changes, rows show the new
        // state only when they are rebound.
        val stringNotSp =
            SpUtils.getStringNotSp("current_device")
        if (item.mac == stringNotSp) {
            bindImg.setImageResource(R.drawable.bind_vehicle)
        } else {
            bindImg.setImageResource(R.drawable.unbind_vehicle)
        }
    }
}
