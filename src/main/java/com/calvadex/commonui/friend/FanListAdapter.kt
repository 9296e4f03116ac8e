package com.calvadex.commonui.friend

import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.FanBean
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class FanListAdapter:BaseQuickAdapter<FanBean,BaseViewHolder>(R.layout.adapter_fan_list){
    override fun convert(holder: BaseViewHolder, item: FanBean) {
        val imageView: ImageView = holder.getView(R.id.friends_avatar)
        // Glide loads only when there is an avatar; otherwise the default head is shown. Both the placeholder and the error image
        // are the default head.
        if (!TextUtils.isEmpty(item.avatar)) {
            val options = RequestOptions().circleCrop().placeholder(R.drawable.default_head).error(R.drawable.default_head)
            Glide.with(context.applicationContext).load(item.avatar).apply(options).into(imageView)
        } else {
            Glide.with(context.applicationContext).clear(imageView)
            imageView.setImageResource(R.drawable.default_head)
        }
        // A null nickname or note is shown as empty text.
        holder.setText(R.id.friends_name, item.nickname?:"")
            .setText(R.id.friends_note, item.note?:"")


    }
}
