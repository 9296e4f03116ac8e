/*
 * Binds each User in a friend search result to a row with its nickname and a round avatar loaded
 * through Glide. It falls back to an empty name and the default head image.
 */
package com.calvadex.commonui.friend

import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.User
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * 搜索好友列表适配器
 */
class SearchFriendAdapter :
    BaseQuickAdapter<User, BaseViewHolder>(R.layout.adapter_search_friend) {

    override fun convert(holder: BaseViewHolder, item: User) {
        //用户名
        holder.setText(R.id.search_friend_name,
            if (!TextUtils.isEmpty(item.nickname)) item.nickname else "")
        //头像
        val friendsAvatar = holder.getView<ImageView>(R.id.search_friends_avatar)
        // A null or empty avatar skips Glide entirely and takes the else branch.
        if (!TextUtils.isEmpty(item.avatar)) {
            val options = RequestOptions()
                .circleCrop()//圆形裁剪
                .placeholder(R.drawable.default_head)//占位图
                .error(R.drawable.default_head)
            Glide.with(context.applicationContext).load(item.avatar).apply(options)
                .into(friendsAvatar)
        } else {
            // Holders are reused, so a load started for the previous item in this holder could
            // otherwise land after the default image is set.
            Glide.with(context.applicationContext).clear(friendsAvatar)
            friendsAvatar.setImageResource(R.drawable.default_head)
        }
    }

}
