package com.calvadex.commonutils.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lcw.library.imagepicker.utils.ImageLoader

/**
 * The image picker's loader, drawing local files with Glide: small centre-cropped thumbnails in
 * the grid, the whole picture in the preview.
 */
class GlideLoader : ImageLoader {

    override fun loadImage(imageView: ImageView, imagePath: String) {
        Glide.with(imageView.context)
            .load(imagePath)
            .apply(RequestOptions().centerCrop().override(THUMBNAIL_SIZE))
            .into(imageView)
    }

    override fun loadPreImage(imageView: ImageView, imagePath: String) {
        Glide.with(imageView.context).load(imagePath).into(imageView)
    }

    override fun clearMemoryCache() {
        Glide.get(Kit.getContext()).clearMemory()
    }

    companion object {
        private const val THUMBNAIL_SIZE = 300
    }
}
