/*
 * Fills each version info row with the device name, serial number, hardware version and software
 * version, showing null values as empty text.
 */
package com.calvadex.commonui.home

import android.text.TextUtils
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.VersionInfoBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class VersionInfoAdapter : BaseQuickAdapter<VersionInfoBean, BaseViewHolder>(R.layout.adapter_version_info_item, null) {
    override fun convert(holder: BaseViewHolder, item: VersionInfoBean) {
        // The upgrade icon is gone when the firmware bean or its newVersionName is null or empty,
        // so it shows only when a new version name is present.
        holder.setText(R.id.device_type_tv, item.deviceName ?: "")
            .setText(R.id.sn_value_tv, item.snNum ?: "")
            .setText(R.id.hardware_version_value_tv, item.hardwareVersion ?: "")
            .setText(R.id.software_version_value_tv, item.softwareVersion ?: "")
            .setGone(R.id.upgrade_img, TextUtils.isEmpty(item.deviceFirmwareVersionBean?.newVersionName ?: ""))
    }
}
