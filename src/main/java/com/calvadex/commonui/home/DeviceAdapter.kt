/*
 * Binds each DeviceBean into a list row. The device icon loads through Glide, falling back to a
 * default drawable. The row shows a share description chosen by permission type, plus the device
 * name and MAC. A check mark goes on the row whose MAC matches the stored "current_device" value.
 */
package com.calvadex.commonui.home

import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class DeviceAdapter() : BaseQuickAdapter<DeviceBean, BaseViewHolder>(R.layout.adapter_device_item) {

    override fun convert(holder: BaseViewHolder, item: DeviceBean) {
        val iv = holder.getView<ImageView>(R.id.device_img)
        val options: RequestOptions = RequestOptions()
            .placeholder(R.drawable.default_device_press)
            .error(R.drawable.default_device_press)
        // An empty icon loads the default drawable directly, while the placeholder and error
        // options cover the time a URL takes to load and a failed load.
        Glide.with(context.applicationContext).load(if (TextUtils.isEmpty(item.icon)) R.drawable.default_device_press else item.icon
            ?: "").apply(options).into(iv)
        holder.setText(R.id.share_des_tv,
            String.format(if (item.permissionType ?: "" == "1") context.getString(R.string.share_vehicle_des_two) else context.getString(
                R.string.share_vehicle_des), item.name ?: ""))
            .setText(R.id.device_name_tv, item.name ?: "")
            .setText(R.id.mac_tv, item.mac ?: "")

        val checkImg = holder.getView<ImageView>(R.id.check_img)
        // Both branches set an image so that a recycled row never keeps the check state of the
        // device it showed before.
        if (item.mac == SpUtils.getStringNotSp("current_device")) {
            checkImg.setImageResource(R.drawable.check)
        } else {
            checkImg.setImageResource(R.drawable.uncheck)
        }
    }
}
