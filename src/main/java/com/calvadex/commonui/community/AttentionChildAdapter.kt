/*
 * Fills each cell of a post's image grid. Every cell is first sized to a square, then loaded with
 * Glide, and falls back to default_head when the path is empty.
 */
package com.calvadex.commonui.community

import android.text.TextUtils
import android.widget.ImageView

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.DynamicImgBean
import com.calvadex.commonutils.utils.PublicUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class AttentionChildAdapter :
    BaseQuickAdapter<DynamicImgBean, BaseViewHolder>(R.layout.adapter_attention_child_item),
    LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: DynamicImgBean) {
        val childImg = holder.getView<ImageView>(R.id.child_img)
        setImgLayoutParams(childImg)
        if (!TextUtils.isEmpty(item.path)) {
            val options = RequestOptions()
                .placeholder(R.drawable.default_head)
                .error(R.drawable.default_head)
            Glide.with(context.applicationContext)
                .load(item.path)
                .apply(options)
                .into(childImg)
        } else {
            // Clearing cancels any request left over from the previous item in this recycled view,
            // so a late load cannot replace the default image.
            Glide.with(context.applicationContext).clear(childImg)
            childImg.setImageResource(R.drawable.default_head)
        }
    }

    /**
     * 设置图片动态宽高
     */
    private fun setImgLayoutParams(imgView: ImageView) {
        // Example: on a 1080px-wide screen where 10dp is 30px, cw = 1050, ww = 350 and www = 320,
        // giving a 320×320 px cell.
        val w = PublicUtils.getScreenWidth(context)
        val width = PublicUtils.dip2px(context, 10f)// 间隔

        val params = imgView.layoutParams
        val cw = w - width
        val ww = cw / 3
        val www =
            (ww - PublicUtils.dip2px(context, 10f)).toFloat()

        params.height = www.toInt()
        params.width = www.toInt()
        imgView.requestLayout()
    }
}
