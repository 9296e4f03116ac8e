/*
 * Screen for writing a community post with text, up to nine images or a single video, an optional
 * location and a public/private switch. initView sets up a three-column grid whose adapter ends
 * with a blank ImageBean that acts as the add tile until nine images fill the grid. Tapping the
 * add tile requests permissions and opens a CameraWindow. The camera, album or video result comes
 * back through onActivityResult into setImage or videoBean. Pressing the menu text either posts
 * plain text straight to communityViewModel.releaseNews, or first uploads the collected media with
 * ImageUploadUtils and then posts the returned ids, URLs and sizes. initSubscribe watches the
 * release result: it shows errors, and on success it broadcasts an event and closes the screen.
 */
package com.calvadex.commonui.community

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvadex.commonui.R
import com.calvadex.commonui.community.viewmodel.CommunityViewModel
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.CameraWindow
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.CameraResult
import com.calvadex.commonutils.network.bean.ImageBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.ImageUploadUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.OnCameraListener
import com.calvadex.commonutils.utils.OnListCameraListener
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.map.network.bean.LocationInfo
import com.calvadex.map.utils.LocationInfoListener
import com.calvadex.map.utils.MapUtils
import com.bumptech.glide.Glide
import com.permissionx.guolindev.PermissionX
import com.wanglu.photoviewerlibrary.PhotoViewer
import kotlinx.android.synthetic.main.activity_release_dynamic.*

import java.io.File

/**
 * Uses BaseActivity's hooks (setLayoutViewId, initView, initListener, initSubscribe) instead of
 * overriding onCreate directly.
 */
class ReleaseDynamicActivity : BaseActivity() {
    /**
     * Built on first access with a ViewModelFactory bound to this activity, so initSubscribe and
     * the publish paths share one CommunityViewModel instance.
     */
    private val communityViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(CommunityViewModel::class.java)
    }

    /**
     * Items with an empty imageUrls are the add tile and every other item is a picked local image,
     * so adapter.data.size == 1 means nothing has been picked yet.
     */
    private lateinit var adapter: ReleaseAdapter
    /**
     * Only assigned in the SHOOT branch of onActivityResult, so it must be set before the
     * video-only publish path reads it.
     */
    private lateinit var videoBean: ImageBean
    /**
     * First frame of the shot video, reused as the thumbnail passed to VideoPreviewActivity.
     */
    private var firstFrame: Bitmap? = null
    /**
     * Sent to the server as "1" when public and "0" when not.
     */
    private var isPublic = true
    private var content = ""
    /**
     * Filled by the location picker; if the user never locates, an empty address and 0.0
     * coordinates are posted.
     */
    var address = ""
    var gLat = 0.0
    var gLng = 0.0

    companion object {
        // SD卡拍照的标识
        private var inputPhotoFile: File? = null
        /**
         * Held in the companion object, so the value outlives a recreated activity between
         * starting the video capture and reading the result in onActivityResult and the preview
         * click.
         */
        private var videoUri: Uri? = null

        private const val TAG: String = "ReleaseDynamicActivity"
        /**
         * Request codes that tell the three onActivityResult branches apart.
         */
        private const val CAMERA = 100
        private const val PHOTO_ALBUM = 101
        private const val SHOOT = 102

        /**
         * Starts the screen with no extras, since all post data is gathered on the screen itself.
         */
        fun start(context: Context) {
            val starter = Intent(context, ReleaseDynamicActivity::class.java)

            context.startActivity(starter)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_release_dynamic
    }

    override fun initData() {
    }

    /**
     * Shows the shared title bar with a "release" menu text that works as the publish button.
     */
    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.post_news)
        menuTv.visibility = View.VISIBLE
        menuTv.text = getString(R.string.release)

        // 列表
        release_news_list.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        release_news_list.isNestedScrollingEnabled = false
        // A blank ImageBean is added as the only item so the grid opens with just the add tile.
        adapter = ReleaseAdapter()
        release_news_list.adapter = adapter
        // 加号view
        adapter.addData(ImageBean()) // 默认加一个加号图
    }

    /**
     * Uploads the media first and posts only from the success callback, so the server receives ids
     * and URLs from the upload service, not local paths. The first releaseNews argument is an
     * empty string here and on the text-only path.
     */
    private fun uploading(imagePath: ArrayList<ImageBean>) {
        // 上传图片
        val imageUploadUtils = ImageUploadUtils(this, TAG)
        // 调用圖片上傳方法
        imageUploadUtils.imageListUpload(imagePath, object : ImageUploadUtils.UploadMultipleCallBack {
            // 回传网络图片列表
            override fun uploadSuccess(imageList: List<ImageBean>?) {
                communityViewModel.releaseNews(
                    "",
                    content,
                    getImgIdStr(imageList!!),
                    address,
                    gLat,
                    gLng,
                    if (isPublic) "1" else "0",
                    getImgUrlStr(imageList),
                    getImgWidthAndHeightStr(imageList)
                )
            }

            // 回传上传失败
            override fun uploadFail() {
                // Wrapped in runOnUiThread so the toast shows on the main thread whatever thread
                // the upload callback runs on.
                runOnUiThread { Kit.showErrorToast(R.string.operation_failed) }
            }
        })
        // 执行上传
            .upload()
    }

    /**
     * Joins the ids with commas and no trailing separator, for example ids 7 and 9 give "7,9", and
     * an empty list gives "".
     */
    private fun getImgIdStr(imageList: List<ImageBean>): String {
        val tmpSb = StringBuilder()
        for (imageBean in imageList) {
            if (tmpSb.isEmpty()) tmpSb.append(imageBean.imageId)
            else tmpSb.append(",${imageBean.imageId}")
        }
        return tmpSb.toString()
    }

    /**
     * Same comma join as getImgIdStr but over imageUrls, so the n-th URL lines up with the n-th
     * id.
     */
    private fun getImgUrlStr(imageList: List<ImageBean>): String {
        val tmpSb = StringBuilder()
        for (imageBean in imageList) {
            if (tmpSb.isEmpty()) tmpSb.append(imageBean.imageUrls)
            else tmpSb.append(",${imageBean.imageUrls}")
        }
        return tmpSb.toString()
    }

    /**
     * Writes each item as width-height, for example 1080x1920 and 720x1280 give
     * "1080-1920,720-1280".
     */
    private fun getImgWidthAndHeightStr(imageList: List<ImageBean>): String {
        val tmpSb = StringBuilder()
        for (imageBean in imageList) {
            if (tmpSb.isEmpty()) tmpSb.append("${imageBean.imageWidths}-${imageBean.imageHeights}")
            else tmpSb.append(",${imageBean.imageWidths}-${imageBean.imageHeights}")
        }
        return tmpSb.toString()
    }

    override fun initListener() {
        // 发布
        menuTv.setOnClickListener {
            // Trimmed, so text made only of spaces counts as empty.
            content = release_content_et.text.toString().trim()
            // Size 1 means only the add tile is present; empty text is rejected only when no video
            // is showing either.
            if (TextUtils.isEmpty(content) && adapter.data.size == 1) {
                if (release_news_video_layout.visibility == View.GONE) {
                    Kit.showErrorToast(R.string.post_content_cannot_be_empty)
                    return@setOnClickListener
                }
            }
            // 没选择视频也没有图片
            if (adapter.data.size == 1 && release_news_video_layout.visibility == View.GONE) {
                // Text-only post: no upload is needed, so the id, URL and size strings are all
                // empty.
                communityViewModel.releaseNews(
                    "",
                    content,
                    "",
                    address,
                    gLat,
                    gLng,
                    if (isPublic) "1" else "0",
                    "",
                    ""
                )
                return@setOnClickListener
            }
            // Reaching here means there is at least one image or a video to upload.
            val images = ArrayList<ImageBean>()
            // 只能选择视频没有图片
            if (adapter.data.size == 1) {
                // Video-only case: the grid holds just the add tile, so the shot video is uploaded
                // as the single item.
                images.add(videoBean)
            } else {
                for (data in adapter.data) {
                    // Skips the add tile, which is the only item with an empty imageUrls.
                    if (!TextUtils.isEmpty(data.imageUrls)) {
                        images.add(data)
                    }
                }
            }

            uploading(images)
        }
        // 定位
        release_news_location_layout.setOnClickListener {
            // Both fine and coarse location must be granted; the callback then stores the
            // coordinates and address used by both publish paths.
            PermissionX.init(this)
                .permissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        MapUtils.getLocationInfo(this, object : LocationInfoListener {
                            override fun resultInfo(info: LocationInfo) {
                                gLat = info.lat
                                gLng = info.lng
                                address = info.address
                                // 地址
                                release_news_location_tv.text = address
                            }
                        })
                    } else {
                        Kit.showErrorToast(R.string.hint_denied_permission)
                    }
                }
        }
        // 公开
        release_public_btn.setOnClickListener {
            // Flips isPublic and swaps the switch drawable to match, so the icon always reflects
            // the value that gets posted.
            if (isPublic) {
                release_public_btn.setImageResource(R.drawable.switch_off)
                isPublic = false
            } else {
                release_public_btn.setImageResource(R.drawable.switch_on)
                isPublic = true
            }
        }
        // 计数
        release_content_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 200, for example 12 characters display
                // "12/200".
                release_content_count.text = "${s.toString().length}/200"
            }
        })
        // 添加图片
        adapter.setOnItemClickListener { _, _, position ->
            if (TextUtils.isEmpty(adapter.getItem(position).imageUrls)) {
                // 请求摄像头、存储权限
                PermissionX.init(this)
                    .permissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .request { allGranted, _, _ ->
                        if (allGranted) {
                            // 是否显示拍摄视频
                            showSelectorPopup(adapter.data.size == 1)
                        } else {
                            // The picker opens only when camera, read and write storage are all
                            // granted; the shoot option is offered only while no image has been
                            // picked.
                            Kit.showErrorToast(R.string.hint_denied_permission)
                        }
                    }
            } else {
                // A tapped image opens the viewer at that position instead of the picker.
                picturePreview(position)
            }
        }
        // Long-press only acts on real images; returning true consumes the event so it does not
        // also trigger the item click.
        adapter.setOnItemLongClickListener { _, _, position ->
            val item = adapter.getItem(position)
            if (!TextUtils.isEmpty(item.imageUrls)) {
                val promptDialog = PromptDialog(this)
                promptDialog.setTitle(getString(R.string.hint))
                promptDialog.setContent(getString(R.string.delete_this_item))
                promptDialog.isShowCancel(true)
                promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                    override fun onConfirm() {
                        adapter.remove(item)
                        // When the grid was full (nine images, no add tile), removing one puts the
                        // add tile back at the end.
                        if (!isHaveAdd()) adapter.addData(ImageBean())
                    }

                    override fun onCancel() {
                    }

                })
                promptDialog.show()
            }
            true
        }
        release_news_video_layout.setOnClickListener {
            // Opens the shot video for preview using the companion's videoUri and the saved first
            // frame.
            VideoPreviewActivity.start(this, "", videoUri, firstFrame)
        }
    }

    /**
     * True when any item has an empty imageUrls, that is, when the add tile is present.
     */
    internal fun isHaveAdd(): Boolean {
        for (data in adapter.data) {
            if (TextUtils.isEmpty(data.imageUrls)) {
                return true
            }
        }
        return false
    }

    /**
     * Collects only real image URLs. Because the add tile sits last, an image's adapter position
     * equals its index in urls, which lets setCurrentPage use the position directly.
     */
    internal fun picturePreview(position: Int) {
        val urls = ArrayList<String>()
        for (data in adapter.data) {
            if (!TextUtils.isEmpty(data.imageUrls)) {
                urls.add(data.imageUrls)
            }
        }
        // 初始化展示view
        PhotoViewer.setData(urls)
            .setCurrentPage(position)
            .setIndicatorType("INDICATOR_TYPE_TEXT")
            .setImgContainer(release_news_list) // 放大效果
            .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                override fun show(iv: ImageView, url: String) {
                    Glide.with(iv.context).load(url).into(iv)
                }
            })
            // 开始展示
            .start(this@ReleaseDynamicActivity)
    }

    /**
     * Window option 0 takes a photo, 1 picks from the album and 2 records a video; isShowShoot
     * controls whether the video option is shown.
     */
    internal fun showSelectorPopup(isShowShoot: Boolean) {
        CameraWindow(this, isShowShoot, false, object : CameraWindow.CameraWindowCall {
            override fun windowCall(type: Int) {
                when (type) {
                    0 -> {
                        // Camera capture needs mounted external storage for the output file that
                        // onActivityResult later reads.
                        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                            // 有sd卡读取sd卡资源,没得不能使用摄像头
                            inputPhotoFile = PublicUtils.startCameraPicCut(this@ReleaseDynamicActivity, CAMERA)
                        } else {
                            Kit.showErrorToast("no SD card")
                        }
                    }
                    // Limits the album pick to the remaining slots, for example three images plus
                    // the add tile (size 4) allow 9 - 3 = 6 more.
                    1 -> {
                        // 相册
                        PublicUtils.pictureSelection(
                            this@ReleaseDynamicActivity,
                            9 - (adapter.data.size - 1),
                            PHOTO_ALBUM
                        )
                    }
                    2 -> {
                        // 摄像
                        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                            // The returned Uri is kept in the companion for getLocalVideoBitmap
                            // and the preview.
                            videoUri = PublicUtils.startShoot(this@ReleaseDynamicActivity, SHOOT)
                        } else {
                            Kit.showErrorToast("no SD card")
                        }
                    }
                }
            }
        }).showAtLocation(release_news_list, Gravity.BOTTOM, 0, 0)
    }

    /**
     * An error shows a toast and leaves the form as it is; success shows a toast, posts
     * CommonEvent 25 on the bus and then closes the screen.
     */
    override fun initSubscribe() {
        communityViewModel.releaseNewsResult.observe(this, Observer {
            it?.let {
                it.error?.let { error -> Kit.showErrorToast(error) }
                it.success?.let {
                    // 广播，通知刷新内容
                    Kit.showSuccessToast(R.string.successful_operation)
                    BusUtils.post(CommonEvent(25, null))
                    finish()
                }
            }
        })
    }

    /**
     * Each branch requires RESULT_OK, so a cancelled camera, album or video leaves the post
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
            // Reads the photo from the file stored when the camera was started.
            PublicUtils.getCameraResult(this, inputPhotoFile, object : OnCameraListener {
                override fun success(result: CameraResult) {
                    runOnUiThread { setImage(result.path, result.bitmap) }
                }
            })
        } else if (requestCode == PHOTO_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
            // Every picked image is added in order on the main thread, each one inserted before
            // the add tile by setImage.
            PublicUtils.getThreadAlbumResult(data, object : OnListCameraListener {
                override fun success(result: ArrayList<CameraResult>) {
                    runOnUiThread {
                        for (cameraResult in result) {
                            setImage(cameraResult.path, cameraResult.bitmap)
                        }
                    }
                }
            })
        } else if (requestCode == SHOOT && resultCode == Activity.RESULT_OK) {
            // Hides the grid and shows the video layout; the publish click uses that visibility to
            // choose the video path.
            PublicUtils.getLocalVideoBitmap(this, videoUri, object : OnCameraListener {
                override fun success(result: CameraResult) {
                    release_news_list.visibility = View.GONE
                    release_news_video_layout.visibility = View.VISIBLE
                    Glide.with(applicationContext).load(result.bitmap).into(release_news_video_img)
                    firstFrame = result.bitmap
                    videoBean = ImageBean()
                    videoBean.imageUrls = result.path ?: ""
                    // With a null bitmap, toString on the null width or height yields the text
                    // "null".
                    videoBean.imageWidths = result.bitmap?.width.toString()
                    videoBean.imageHeights = result.bitmap?.height.toString()
                }
            })
        }
    }

    /**
     * Inserts the new image just before the trailing add tile; at size 9 it replaces the add tile
     * instead. For example, size 4 inserts at index 3, giving size 5, while size 9 overwrites
     * index 8, leaving nine images and no add tile.
     */
    internal fun setImage(path: String?, bitmap: Bitmap?) {
        val imageBean = ImageBean()
        // A null path becomes an empty string, which the other methods treat as the add tile.
        imageBean.imageUrls = path ?: ""
        imageBean.imageWidths = bitmap?.width.toString()
        imageBean.imageHeights = bitmap?.height.toString()
        if (adapter.data.size == 9) {
            adapter.setData(adapter.data.size - 1, imageBean) // 选满9个图片后
        } else {
            adapter.addData(adapter.data.size - 1, imageBean)
        }
    }
}
