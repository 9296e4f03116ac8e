/*
 * Binds each FriendsBean row of the friends list from its nested userVo: a round avatar loaded
 * through Glide and a nickname. The default head image and an empty name are used when that data
 * is missing.
 */
package com.calvadex.commonui.friend

import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.FriendsBean
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * 好友列表适配器
 */
class FriendsListAdapter:
    BaseQuickAdapter<FriendsBean, BaseViewHolder>(R.layout.adapter_friends_list) {

    override fun convert(holder: BaseViewHolder, item: FriendsBean) {
        //头像
        val friendsAvatar = holder.getView<ImageView>(R.id.friends_avatar)
        // Glide runs only when an avatar URL is present. Otherwise any pending load is cleared and
        // the default head is shown.
        if (item.userVo != null && !TextUtils.isEmpty(item.userVo?.avatar)) {
            val options = RequestOptions()
                .circleCrop()//圆形裁剪
                .placeholder(R.drawable.default_head)//占位图
                .error(R.drawable.default_head)
            // The request uses the application context, so Glide ties it to the app's lifetime
            // rather than to this screen. Placeholder and error both use the default head, so a
            // broken URL looks the same as having no avatar.
            Glide.with(context.applicationContext).load(item.userVo?.avatar).apply(options)
                .into(friendsAvatar)
        } else {
            // Holders are reused for other rows. Without this clear, a request started for an
            // earlier item in this holder could still finish and show another friend's face.
            Glide.with(context.applicationContext).clear(friendsAvatar)
            friendsAvatar.setImageResource(R.drawable.default_head)
        }
        //名称
        holder.setText(R.id.friends_name,
            if (!TextUtils.isEmpty(item.userVo?.nickname)) item.userVo?.nickname else "")
    }
}
