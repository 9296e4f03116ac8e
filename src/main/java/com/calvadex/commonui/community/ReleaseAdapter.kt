/*
 * Shows picked images in a grid of square cells whose size comes from the screen width. An item
 * whose imageUrls is empty is drawn with the add image instead of a photo.
 */
package com.calvadex.commonui.community

import android.text.TextUtils
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.ImageBean
import com.calvadex.commonutils.utils.PublicUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class ReleaseAdapter : BaseQuickAdapter<ImageBean, BaseViewHolder>(R.layout.adapter_release_item){

    override fun convert(helper: BaseViewHolder, item: ImageBean) {

        val imgView = helper.getView<ImageView>(R.id.release_image)

        setImgLayoutParams(imgView)

        Glide.with(context.applicationContext)
            .load(if (TextUtils.isEmpty(item.imageUrls)) R.drawable.img_add else item.imageUrls)
            .into(imgView)
    }

    /**
     * 设置图片样式大小
     */
    private fun setImgLayoutParams(imgView: ImageView){
        // Worked example: on a 1080 px screen where dip2px(10f) returns 30, 1080 - 30 = 1050, and
        // 1050 / 3 = 350 px per column. Subtracting 30 for the cell margin leaves a 320 px square.
        // Integer division drops any remainder.
        val screenWidth = PublicUtils.getScreenWidth(context)

        val marginScreenWidth = screenWidth - PublicUtils.dip2px(context, 10f)

        val adapterWidth = marginScreenWidth / 3

        // 如果内部有 margin，需要把 margin 也减去
        val imgWidth = adapterWidth - PublicUtils.dip2px(context, 10f)

        val layoutParams = imgView.layoutParams

        layoutParams.height = imgWidth
        layoutParams.width = imgWidth

        imgView.requestLayout()
    }
}
