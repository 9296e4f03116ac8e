/*
 * Binds each ApplicationBean into a row with a circular avatar and a nickname, both read from
 * userVo. A row shows the default head image whenever there is no avatar URL, and empty text
 * whenever there is no nickname.
 */
package com.calvadex.commonui.friend

import android.text.TextUtils
import android.widget.ImageView

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.ApplicationBean
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class ApplicationListAdapter :
    BaseQuickAdapter<ApplicationBean, BaseViewHolder>(R.layout.adapter_application_list) {

    override fun convert(holder: BaseViewHolder, item: ApplicationBean) {
        val head: ImageView = holder.getView(R.id.application_avatar)
        // Glide loads only when there is an avatar URL, else default_head is shown; the placeholder
        // and error image both use default_head.
        if (item.userVo != null && !TextUtils.isEmpty(item.userVo?.avatar)) {
            // The request is built on the application context, so it is not tied to the hosting
            // activity's lifecycle.
            Glide.with(context.applicationContext)
                .load(item.userVo?.avatar)
                .apply(RequestOptions()
                    .circleCrop()
                    .placeholder(R.drawable.default_head)
                    .error(R.drawable.default_head)
                )
                .into(head)
        } else {
            // Clearing any pending request on this recycled ImageView stops an earlier row's image
            // from arriving late and replacing the default head.
            Glide.with(context.applicationContext).clear(head)
            head.setImageResource(R.drawable.default_head)
        }

        // A null or empty nickname shows an empty string, so a recycled row does not keep an old
        // name.
        holder.setText(R.id.application_name, if (!TextUtils.isEmpty(item.userVo?.nickname)) item.userVo?.nickname else "")
    }
}
