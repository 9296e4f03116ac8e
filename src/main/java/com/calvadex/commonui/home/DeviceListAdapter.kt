/*
 * Binds scan results to the rows of a device list. Each ScanBean may carry a DeviceBean that
 * supplies the icon, name and online marker, with fallbacks to the scanned device's name and to
 * default images when it is absent. convert loads the icon through Glide and fills the text fields
 * in one chained call, using getOnLineImg for the status image.
 */
package com.calvadex.commonui.home

import android.text.TextUtils
import android.widget.ImageView

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.ScanBean
import com.calvadex.commonutils.utils.DeviceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class DeviceListAdapter :
    BaseQuickAdapter<ScanBean, BaseViewHolder>(
        R.layout.adapter_device_list
    ) {
    override fun convert(holder: BaseViewHolder, item: ScanBean) {
        val deviceImg = holder.getView<ImageView>(R.id.device_icon)
        val requestOptions =
            RequestOptions().placeholder(R.drawable.default_device_press)
                .error(R.drawable.default_device_press)
        val deviceBean = item.deviceBean
        // Source order: the bean's icon string if it is not empty, else DeviceManager's icon for
        // its typeKey, else unknown_img when there is no bean. Placeholder and error both show
        // default_device_press, and the application context keeps the load apart from the
        // activity.
        Glide.with(context.applicationContext).load(
            if (deviceBean != null) {
                if (!TextUtils.isEmpty(deviceBean.icon)) {
                    deviceBean.icon ?: ""
                } else {
                    DeviceManager.getDeviceIcon(deviceBean.typeKey ?: "")
                }
            } else {
                R.drawable.unknown_img
            }
        ).apply(requestOptions).into(deviceImg)

        holder.setImageResource(R.id.on_line_img, getOnLineImg(item))
            .setText(
                R.id.device_name, if (deviceBean != null) {
                    if (!TextUtils.isEmpty(deviceBean.name)) {
                        deviceBean.name ?: ""
                    } else {
                        item.device?.name ?: ""
                    }
                } else {
                    item.device?.name ?: ""
                }
            )
            .setText(R.id.device_mac, item.device?.address ?: "")
            .setText(R.id.rssi_tv, item.rssi.toString())
    }

    /**
     * Returns on_line_press only when the bean's online field is exactly "1"; a missing bean, an
     * empty value or any other string gives on_line.
     */
    private fun getOnLineImg(item: ScanBean): Int {
        val deviceBean = item.deviceBean
        var img = R.drawable.on_line
        if (deviceBean != null) {
            if (!TextUtils.isEmpty(deviceBean.online)) {
                img = if (deviceBean.online == "1") {
                    R.drawable.on_line_press
                } else {
                    R.drawable.on_line
                }
            }
        }
        return img
    }

    private fun getRssi(rssi: Int): Int {
        // Maps rssi from -127..20 onto 0..100 percent. For example, -60 gives 67*100/147 ≈ 45.6,
        // truncated to 45, so rssi_3; -110 gives 11, so rssi_2; -127 gives 0, so rssi_1.
        val i = (rssi + 127) * 100f / 147f
        val result: Int
        val percent = i.toInt()
        result = when {
            percent < 10 -> {
                R.drawable.rssi_1
            }
            percent < 20 -> {
                R.drawable.rssi_2
            }
            percent < 30 -> {
                R.drawable.rssi_2
            }
            percent >= 30 -> {
                R.drawable.rssi_3
            }
            else -> { //未知情况
                R.drawable.rssi_1
            }
        }
        return result
    }
}
