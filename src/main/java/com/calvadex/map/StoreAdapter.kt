/*
 * Binds store rows for a list that can load more: each row shows the store image, or a default
 * background when the URL is empty or fails, plus name, address and distance from fromLatLng in km
 * or miles.
 */
package com.calvadex.map

import android.text.TextUtils
import android.widget.ImageView

import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.network.bean.StoreBean
import com.calvadex.map.utils.PolyUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.gms.maps.model.LatLng

class StoreAdapter(val fromLatLng:LatLng) : BaseQuickAdapter<StoreBean, BaseViewHolder>(R.layout.adapter_store_item, null),
    LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: StoreBean) {
        val storeImg = helper.getView<ImageView>(R.id.store_img)
        val options: RequestOptions = RequestOptions()
            .placeholder(R.drawable.default_bg)
            .error(R.drawable.default_bg)
        Glide.with(context.applicationContext).load(if (!TextUtils.isEmpty(item.images)) item.images else R.drawable.default_bg).apply(options).into(storeImg)
        // The number and the unit suffix each read isMi, so both follow the same stored flag.
        helper.setText(R.id.store_name, item.name ?: "")
            .setText(R.id.store_address,item.address ?: "")
            .setText(R.id.store_distance,String.format(context.getString(R.string.distance_des),
                if (isMi) PublicUtils.kilometerToMile(getDistance(item)) else getDistance(item)) + context.getString(
                if (isMi) R.string.mi else R.string.km))
    }

    /**
     * The preference key is the current device value followed by _is_it_mile, so each device keeps
     * its own unit choice.
     */
    private val isMi:Boolean
        get() {
            //缓存每一个设备单位信息
            val isMi = String.format("%s_is_it_mile", SpUtils.getStringNotSp("current_device"))
            return SpUtils.getBooleanNotSp(isMi)
        }

    /**
     * 计算当前位置与门店的距离
     */
    private fun getDistance(item: StoreBean): String {
        val glat = if (TextUtils.isEmpty(item.glat) || TextUtils.isEmpty(item.glng)) 0.0 else item.glat.toDouble()
        val glng = if (TextUtils.isEmpty(item.glat) || TextUtils.isEmpty(item.glng)) 0.0 else item.glng.toDouble()
        val loc = LatLng(glat, glng)
        // The distance is divided by 1000 for the km figure, for example 2500 gives 2.5, then
        // formatted by doubleRetainTwo; a null result shows "0".
        return PublicUtils.doubleRetainTwo(PolyUtil.computeDistanceBetween(fromLatLng, loc) / 1000) ?: "0"
    }
}
