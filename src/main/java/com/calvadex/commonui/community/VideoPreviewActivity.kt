/*
 * Plays a chosen video in a loop, with its first frame shown on top until the player is ready.
 * start stores the caller's path, URI and frame in companion fields before launching, and initView
 * and initData read them from there; the Intent itself carries no extras. Once prepared, playback
 * starts and the frame image is hidden, and each completion starts playback again.
 */
package com.calvadex.commonui.community

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.LogUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.view.MyVideoView
import com.bumptech.glide.Glide

// 视频预览页
class VideoPreviewActivity : BaseActivity() {

    companion object {
        private const val TAG = "VideoPreviewActivity"
        /**
         * These values outlive the activity and are only overwritten by the next start call, so
         * every launch must go through start.
         */
        private var videoUri: Uri? = null
        private var videoPath: String? = ""
        private var firstFrame: Bitmap? = null
        fun start(context: Context, videoPath: String?, videoUri: Uri?, firstFrame: Bitmap?) {
            this.videoUri = videoUri
            this.videoPath = videoPath
            this.firstFrame = firstFrame
            context.startActivity(Intent(context, VideoPreviewActivity::class.java))
        }
    }

    override fun setLayoutViewId() = R.layout.activity_video_preview

    override fun initView() {
        PublicUtils.setStatusBarView(this, findViewById(R.id.video_preview_status_bar_view))

        // A null or empty path falls back to the URI.
        if (TextUtils.isEmpty(videoPath)) {
            findViewById<MyVideoView>(R.id.video_preview).setVideoURI(videoUri)
        } else {
            findViewById<MyVideoView>(R.id.video_preview).setVideoPath(videoPath)
        }

        val mc = MediaController(this)
        // The controller is attached but kept invisible, so no playback controls appear.
        mc.visibility = View.INVISIBLE
        findViewById<MyVideoView>(R.id.video_preview).setMediaController(mc)
    }

    override fun initData() {
        Glide.with(applicationContext).load(firstFrame).into(findViewById<ImageView>(R.id.first_frame_img))

    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.video_preview_back_layout).setOnClickListener {
            finish()
        }

        findViewById<MyVideoView>(R.id.video_preview).setOnPreparedListener{

            LogUtils.i(TAG, "onCompletion: 开始播放")

            it.start()
            findViewById<ImageView>(R.id.first_frame_img).visibility = View.GONE
        }

        findViewById<MyVideoView>(R.id.video_preview).setOnCompletionListener{
            LogUtils.i(TAG, "onCompletion: 播放完成了继续播放  ${findViewById<MyVideoView>(R.id.video_preview).isPlaying}")
            // Restarting on completion makes the video loop until the activity is finished.
            it.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (findViewById<MyVideoView>(R.id.video_preview) != null) {
            findViewById<MyVideoView>(R.id.video_preview).suspend()
        }
    }

}
