/*
 * Shows a full-width square preview of either the user's avatar or a vehicle picture, chosen by
 * the type extra, and lets the user replace or remove it. A menu tap requests camera and storage
 * permissions, then opens a CameraWindow offering camera, album or removal. Camera and album
 * results go through a crop request (TAILOR). The cropped bitmap is shown, uploaded with
 * ImageUploadUtils, and its URL is sent to PersonalViewModel or DeviceViewModel, whose results
 * initSubscribe turns into toasts and bus events. The camera file and crop Uri are kept in
 * companion fields between launching an intent and handling its result.
 */
package com.calvadex.commonui.personal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.CameraWindow
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.CameraResult
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.ImageUploadUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.OnCameraListener
import com.calvadex.commonutils.utils.PublicUtils
import com.permissionx.guolindev.PermissionX
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_modify_avatar.*
import java.io.File

class ModifyAvatarActivity : BaseActivity() {

    /**
     * Each view model is built through its own ViewModelFactory on first access, not when the
     * activity is created.
     */
    private val personalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))
            .get(PersonalViewModel::class.java)
    }
    private val deviceViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))
            .get(DeviceViewModel::class.java)
    }

    companion object {

        private const val TAG = "ModifyAvatarActivity"
        /**
         * Lives in the companion object, so it is shared by all instances. It is set when the
         * camera is launched and read with !! when the CAMERA result arrives, so that result must
         * follow a launch that set it.
         */
        private var inputPhotoFile: File? = null
        /**
         * CAMERA, PHOTO_ALBUM and TAILOR are the request codes that onActivityResult uses to tell
         * its three branches apart.
         */
        private const val CAMERA = 100
        private const val PHOTO_ALBUM = 101
        private const val TAILOR = 102

        /**
         * Holds the output Uri returned by startPhotoZoom, so the TAILOR result can find the
         * cropped image.
         */
        private var tailorUri: Uri? = null

        /**
         * mac defaults to empty and is used only by the device-info calls; type 1 means the user
         * avatar.
         */
        fun start(context: Context, avatar: String, type: Int, mac: String = "") {
            val intent = Intent(context, ModifyAvatarActivity::class.java)
            intent.putExtra("avatar", avatar)
            intent.putExtra("type", type)
            intent.putExtra("mac", mac)
            context.startActivity(intent)
        }
    }

    private var type = -1
    private var mac = ""
    private var avatar = ""

    override fun setLayoutViewId(): Int = R.layout.activity_modify_avatar

    override fun init() {
        avatar = intent.getStringExtra("avatar") ?: ""
        mac = intent.getStringExtra("mac") ?: ""
        // A missing type extra falls back to 1, so the screen then acts on the user avatar.
        type = intent.getIntExtra("type", 1)
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        backImg.setImageResource(R.drawable.back_white)
        baseTitleView.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
        titleTv.text = getString(
            if (type == 1) R.string.avatar
            else R.string.vehicle_pictures
        )
        titleTv.setTextColor(ContextCompat.getColor(this, R.color.white))
        baseMenuView.visibility = View.VISIBLE
        menuImg.setImageResource(R.drawable.more_img)

        // Width and height are both set to the screen width, so the preview is square; on a 1080
        // px wide screen it is 1080×1080.
        val screenWidth = PublicUtils.getScreenWidth(this)
        val layoutParams = avatar_img.layoutParams
        layoutParams.width = screenWidth
        layoutParams.height = screenWidth
        avatar_img.requestLayout()
        avatar_layout.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
    }

    override fun initData() {
        // CENTER_CROP is applied only to a real avatar URL; the default images keep the layout's
        // scale type.
        if (!TextUtils.isEmpty(avatar)) {
            avatar_img.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // With an empty avatar, type 1 loads DeviceManager.getDefaultHead() and any other type
        // loads default_device_press; otherwise the avatar string itself is loaded.
        Glide.with(this)
            .load(
                if (TextUtils.isEmpty(avatar)) if (type == 1) DeviceManager.getDefaultHead()
                else R.drawable.default_device_press else avatar
            )
            .into(avatar_img)

    }

    override fun initListener() {
        baseMenuView.setOnClickListener {
            // All three permissions must be granted; a partial grant shows the denial toast and no
            // popup.
            PermissionX.init(this)
                .permissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        showSelectorPopup()
                    } else {
                        Kit.showErrorToast(R.string.hint_denied_permission)
                    }
                }
        }
    }

    /**
     * 选择器
     */
    fun showSelectorPopup() {
        CameraWindow(this, false, true, object : CameraWindow.CameraWindowCall {
            override fun windowCall(i: Int) {
                // Index 0 is camera, 1 is album and 3 is removal; any other index, such as 2, does
                // nothing.
                when (i) {
                    0 -> {
                        // The camera is only launched when external storage is mounted; the
                        // returned file is kept for the CAMERA result.
                        if (Environment.getExternalStorageState() ==
                            Environment.MEDIA_MOUNTED
                        ) { //判断sd是否可用
                            inputPhotoFile = PublicUtils.startCameraPicCut(
                                this@ModifyAvatarActivity,
                                CAMERA
                            )
                        } else {
                            Kit.showErrorToast("no SD card")
                        }
                    }
                    1 -> PublicUtils.startImageCapture(
                        this@ModifyAvatarActivity,
                        PHOTO_ALBUM
                    )
                    // remove the current picture
                    3 -> {
                        // Removal sends empty fields with a final code of "6" for the user or "2"
                        // for the device, while the upload path leaves that final argument empty.
                        if (type == 1) {
                            personalViewModel.modifyUserInfo(
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "6"
                            )
                        } else {
                            deviceViewModel.modifyDeviceInfo(
                                mac,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "2"
                            )
                        }
                    }
                }
            }
        }).showAtLocation(baseMenuView, Gravity.BOTTOM, 0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CAMERA && resultCode == RESULT_OK) { //拍照
            // Wraps the camera file in a content Uri through the "$packageName.provider"
            // FileProvider authority before it is handed to the crop intent.
            val photoUri = FileProvider.getUriForFile(this, "$packageName.provider", inputPhotoFile!!)
            tailorUri = PublicUtils.startPhotoZoom(this, photoUri, TAILOR)

        } else if (requestCode == PHOTO_ALBUM && resultCode == RESULT_OK && data != null) {
            // The album branch is skipped when data is null; the picked Uri is passed straight to
            // the crop step.
            PublicUtils.startPhotoZoom(this, data.data!!,
                TAILOR
            ).also { tailorUri = it }
        } else if (requestCode == TAILOR && resultCode == RESULT_OK) {

            // Reads the cropped image back from tailorUri. The result is posted with runOnUiThread
            // because setImage touches views.
            PublicUtils.getPhotoZoomResult(this, tailorUri, object : OnCameraListener {
                override fun success(cameraResult: CameraResult) {
                    runOnUiThread {
                        setImage(cameraResult.path, cameraResult.bitmap)
                    }
                }
            })
        }
    }


    /**
     * The new bitmap is shown before the upload finishes and stays shown even if the upload fails;
     * a null path becomes an empty string.
     */
    fun setImage(path: String?, bitmap: Bitmap?) {
        avatar_img.setImageBitmap(bitmap)
        uploading(path ?: "")
    }


    /**
     * 调参数上传服务器
     */
    private fun uploading(imagePath: String) {
        ImageUploadUtils(this, TAG)
            .imageUpload(
                imagePath,
                object : ImageUploadUtils.UploadSingleCallBack {
                    override fun uploadSuccess(imageUrl: String?) {
                        // Only types 1 and 2 are handled; with any other type the image is
                        // uploaded but no record is updated.
                        when (type) {
                            1 -> {
                                personalViewModel.modifyUserInfo(
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    imageUrl ?: "",
                                    ""
                                )
                            }
                            2 -> {
                                deviceViewModel.modifyDeviceInfo(
                                    mac,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    imageUrl ?: "",
                                    ""
                                )
                            }
                        }
                    }

                    // On failure only a toast is shown, and no view model call is made.
                    override fun uploadFail() {
                        Kit.showErrorToast(R.string.operation_failed)
                    }
                }).upload()
    }

    override fun initSubscribe() {
        // error and success are checked separately, so a result carrying both would show both
        // toasts. User success posts CommonEvent(2) and closes the screen.
        personalViewModel.modifyUserInfoResult.observe(this, { result ->
            result?.let {
                result.error?.let {
                    Kit.showErrorToast(it)
                }
                result.success?.let {
                    Kit.showSuccessToast(R.string.successfully_modified)
                    BusUtils.post(CommonEvent(2, null))
                    finish()
                }
            }
        })
        deviceViewModel.modifyDeviceInfoResult.observe(this, { result ->
            result?.let {
                result.error?.let {
                    Kit.showErrorToast(it)
                }
                // Device success posts CommonEvent(8) but does not call finish, so the screen
                // stays open after a vehicle picture changes.
                result.success?.let {
                    Kit.showSuccessToast(R.string.successfully_modified)
                    BusUtils.post(CommonEvent(8, null))
                }
            }
        })
    }
}
