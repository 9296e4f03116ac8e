/*
 * Binds each ShareDeviceBean to a row that shows the shared user's avatar, nickname and contact.
 * Avatars load through Glide as a circle, with the default head used as both placeholder and error
 * image.
 */
package com.calvadex.commonui.home

import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.ShareDeviceBean
import com.calvadex.commonutils.utils.DeviceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class DeviceSharingAdapter : BaseQuickAdapter<ShareDeviceBean, BaseViewHolder>(R.layout.adapter_device_sharing_item) {
    override fun convert(holder: BaseViewHolder, item: ShareDeviceBean) {
        holder.getView<ImageView>(R.id.sharing_avatar).let {
            // With no userVo or an empty avatar the default head is shown.
            item.userVo?.run {
                if (!TextUtils.isEmpty(this.avatar)) {
                    val options = RequestOptions().circleCrop().placeholder(DeviceManager.getDefaultHead()).error(DeviceManager.getDefaultHead())
                    Glide.with(context.applicationContext).load(this.avatar).apply(options).into(it)
                } else {
                    // Clearing first cancels any Glide load still pending for this recycled view,
                    // so that load can't later replace the default head.
                    Glide.with(context.applicationContext).clear(it)
                    it.setImageResource(DeviceManager.getDefaultHead())
                }
            } ?: it.setImageResource(DeviceManager.getDefaultHead())
        }
        holder
            .setText(R.id.sharing_name, item.userVo?.nickname ?: "")
            .setText(R.id.sharing_phone, item.userVo?.phone ?: item.userVo?.email ?: "")
    }
}
