/*
 * Binds each `RankingListBean` to a ranking row showing avatar, rank number, nickname, note and
 * distance. Through `LoadMoreModule` the adapter gets the library's load-more paging. Each row
 * checks, through `isMi`, the mile flag stored for the device saved under "current_device" in
 * `SpUtils`, and shows miles or kilometers to match.
 */
package com.calvadex.commonui.home

import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.RankingListBean
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class RankingListAdapter :
    BaseQuickAdapter<RankingListBean, BaseViewHolder>(R.layout.adapter_ranking_list), LoadMoreModule {
    // whether the current device shows distances in miles
    private fun isMi(): Boolean {
        // The per-device key is formed as in the ranking screen, so a mac of "X" reads
        // "X_is_it_mile".
        val mac = SpUtils.getStringNotSp("current_device")
        return SpUtils.getBooleanNotSp(String.format("%s_is_it_mile",mac))
    }

    override fun convert(holder: BaseViewHolder, item: RankingListBean) {
        val imageView = holder.getView<ImageView>(R.id.user_avatar_img)
        // A missing avatar falls back to the default drawable, with the same drawable as
        // placeholder and error image.
        Glide.with(context)
            .load(if (!TextUtils.isEmpty(item.avatar)) item.avatar else R.drawable.default_head)
            .apply(
                RequestOptions().circleCrop().placeholder(R.drawable.default_head)
                    .error(R.drawable.default_head)
            )
            .into(imageView)
        try {
            // The rank shown is the layout position plus one, so the first row reads "1", and a
            // null nickname or note shows no_data.
            holder.setText(
                R.id.ranking_number_tv,
                "${holder.layoutPosition + 1}"
            ).setText(R.id.username_tv, item.nickname ?: context.getString(R.string.no_data))
                .setText(R.id.userinfo_tv, item.note ?: context.getString(R.string.no_data))
                .setText(
                    R.id.distance_tv,
                    if (isMi()) {
                        // The preferences are read again for every bound row, and null steps count
                        // as "0".
                        PublicUtils.kilometerToMile(item.steps ?: "0") + context.getString(R.string.mi)
                    } else {
                        (item.steps ?: "0") + context.getString(R.string.km)
                    }
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
