/*
 * Binds feed posts into list rows: avatar, name, follow button, text, location, time, counts and
 * praise icon, then a media area. The media area shows either one video thumbnail or a
 * three-column image grid backed by AttentionChildAdapter. Tapping the video opens
 * VideoPreviewActivity, and tapping a grid image opens PhotoViewer. Because rows are recycled,
 * each branch sets every view it touches again.
 */
package com.calvadex.commonui.community

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.DynamicImgBean
import com.calvadex.commonui.network.bean.RecommendBean
import com.calvadex.commonutils.network.bean.CameraResult
import com.calvadex.commonutils.utils.OnCameraListener
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wanglu.photoviewerlibrary.PhotoViewer

/**
 * The activity is needed to start the video preview and PhotoViewer, and to fetch video frames.
 */
class AttentionAdapter(val activity: AppCompatActivity) :
    BaseQuickAdapter<RecommendBean, BaseViewHolder>(R.layout.adapter_attention_item),
    LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: RecommendBean) {
        val imageView = holder.getView<ImageView>(R.id.avatar_img)
        // A missing userVo and an empty avatar both end with default_head, so a recycled row never
        // keeps the previous poster's picture.
        if (item.userVo != null) {
            if (!TextUtils.isEmpty(item.userVo?.avatar)) {
                val options = RequestOptions().circleCrop()
                    .placeholder(R.drawable.default_head)
                    .error(R.drawable.default_head)
                Glide.with(context.applicationContext)
                    .load(item.userVo?.avatar)
                    .apply(options)
                    .into(imageView)
            } else {
                Glide.with(context.applicationContext).load(R.drawable.default_head)
                    .into(imageView)
            }
        } else {
            Glide.with(context.applicationContext).load(R.drawable.default_head)
                .into(imageView)
        }
        // The follow button shows only when isShowAttention is set and the poster uid differs from
        // the stored sp_uid. On the user's own post the button is hidden and delete_tv is shown
        // instead. The comment count is the size of commentList.
        holder.setText(R.id.username_tv, item.userVo?.nickname ?: "")
            .setVisible(
                R.id.attention_btn,
                item.isShowAttention && item.uid != SpUtils.getStringSp("sp_uid")
            )
            .setText(
                R.id.attention_btn,
                if (item.isFollow == 1) context.getString(R.string.followed)
                else context.getString(R.string.attention)
            )
            .setText(R.id.content_tv, item.content ?: "")
            .setText(R.id.address_tv, item.address ?: "")
            .setGone(R.id.address_tv, TextUtils.isEmpty(item.address))
            .setText(R.id.time_tv, PublicUtils.getDynamicTime(context, item.date))
            .setGone(R.id.delete_tv, item.uid != SpUtils.getStringSp("sp_uid"))
            .setText(R.id.comment_count_tv, item.commentList.size.toString())
            .setText(R.id.praise_count_tv, item.praise.toString())
            .setImageResource(
                R.id.praise_img,
                if (item.praiseStatus == 1) R.drawable.praise_press else R.drawable.praise
            )
        val imgList = holder.getView<RecyclerView>(R.id.img_child_list)
        val rl = holder.getView<RelativeLayout>(R.id.video_layout)
        val imgVp = holder.getView<ImageView>(R.id.video_img)
        // The row's current item is stored as the tag so the asynchronous frame callback can tell
        // whether the row was rebound before it finished.
        rl.tag = item
        if (!item.imageList.isNullOrEmpty()) {
            // Only the first entry's path is checked. If it contains ".mp4", the whole post is
            // treated as a video and only that first path is used.
            if (item.imageList[0].path.contains(".mp4")) {
                imgList.visibility = View.GONE
                rl.visibility = View.VISIBLE
                // The old thumbnail and click listener are cleared before the async frame load, so
                // a recycled row cannot show or open a previous post's video.
                Glide.with(activity.applicationContext).clear(imgVp)
                rl.setOnClickListener(null)
                PublicUtils.getNetVideoBitmap(activity, item.imageList[0].path, object : OnCameraListener {
                    override fun success(result: CameraResult) {
                        // This is an identity check. If the row now holds another item, the frame
                        // is dropped instead of being drawn over that item.
                        if (rl.tag !== item) return
                        Glide.with(activity.applicationContext).load(result.bitmap).into(imgVp)
                        rl.setOnClickListener {
                            VideoPreviewActivity.start(activity,  item.imageList[0].path, null, result.bitmap)
                        }
                    }
                })
            } else {
                imgList.visibility = View.VISIBLE
                rl.visibility = View.GONE
                // A new layout manager and adapter are set on every bind. With nested scrolling
                // off, the grid does not scroll inside the outer list.
                imgList.layoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)
                imgList.isNestedScrollingEnabled = false
                val adapter = AttentionChildAdapter()
                imgList.adapter = adapter
                adapter.setList(item.imageList)
                adapter.setOnItemClickListener { _, _, position ->
                    picturePreview(imgList, item.imageList, position)
                }
            }
        } else {
            // A post with no media hides both the grid and the video area.
            imgList.visibility = View.GONE
            rl.visibility = View.GONE
        }
    }

    /**
     * 图片预览
     */
    @SuppressLint("ResourceType")
    private fun picturePreview(imgList: RecyclerView, imageList: ArrayList<DynamicImgBean>, position: Int) {
        //图片数据集合,把需要展示的图片url包装成一个List集合
        val imageUrlList = ArrayList<String>()
        // The URLs keep the order of imageList, so the tapped position opens the same image in
        // PhotoViewer.
        for (bean in imageList) {
            imageUrlList.add(bean.path)
        }
        //设置数据
        PhotoViewer.setData(imageUrlList)
            //当前默认显示第几个
            .setCurrentPage(position)
            //设置显示样式
            .setIndicatorType("INDICATOR_TYPE_TEXT")
            //传入imgContainer
            .setImgContainer(imgList)
            //实现ShowImageViewInterface,展示普通样式imageview图片
            .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                // Each viewer page is loaded by Glide using the context of that page's ImageView.
                override fun show(iv: ImageView, url: String) {
                    //展示图片
                    Glide.with(iv.context).load(url).into(iv)
                }
            })
            .start(activity)
    }
}
