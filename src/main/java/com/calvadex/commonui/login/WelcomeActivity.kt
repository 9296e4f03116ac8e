/*
 * Runs the launch gate: a first-run agreement and location notice, a battery-optimization check, a
 * runtime permission request, then a delayed hand-off to another screen. initView picks the entry
 * point by whether the stored "is_first" value is empty. Each dialog's confirm callback calls the
 * next step, while cancel finishes the activity. The two flags carry state across leaving for the
 * system settings and coming back through onResume. Navigation is posted on handler with a delay,
 * and onDestroy clears that handler.
 */
package com.calvadex.commonui.login

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.AgreementDialog
import com.calvadex.commonui.home.MainActivity
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.utils.AuxiliaryLocationUtils
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.permissionx.guolindev.PermissionX

class WelcomeActivity : BaseActivity() {
    /**
     * This is true only while the user has been sent to the battery settings from the dialog, and
     * onResume uses it to know a re-check is due.
     */
    private var isIgnoringBatterySetting = false
    /**
     * Set once requestPermission runs, and the battery-check paths test it so they do not start a
     * second request. The retry after a denied background location calls requestPermission
     * directly without testing it.
     */
    private var isRequestPermission = false
    /**
     * Bound to the main looper so posted work runs on the UI thread. All delayed work goes through
     * it so that onDestroy can cancel it in one call.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun setLayoutViewId(): Int {
        return R.layout.activity_welcome
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, true)
        PublicUtils.setStatusBarView(this as Activity, findViewById(R.id.welcome_status_bar))

        // An empty "is_first" value sends the user through the agreement and location notice
        // first, while any stored value goes straight to the battery check.
        if (TextUtils.isEmpty(SpUtils.getStringNotSp("is_first"))) {
            showAgreement()
        } else {
            showIgnoringBatterySettingDialog()
        }
    }

    private fun showAgreement() {
        // An exception while building or showing the agreement dialog is only printed, which
        // leaves the activity open with no dialog and no next step.
        try {
            val agreementDialog = AgreementDialog(this)
            agreementDialog.setOnAgreeListener(object : AgreementDialog.OnAgreeListener {
                override fun onAgree() {
                    showLocationInfoDialog()
                }

                override fun onDisagree() {
                    // 点击不同意协议时的处理
                    finish()
                }
            })
            agreementDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun showLocationInfoDialog() {
        val promptDialog = PromptDialog(this)
        promptDialog.setTitle(getString(R.string.hint))
        promptDialog.setContent(getString(R.string.location_info_hint))
        promptDialog.isShowCancel(true)
        promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
            override fun onConfirm() {
                showIgnoringBatterySettingDialog()
            }

            override fun onCancel() {
                finish()
            }
        })
        promptDialog.show()
    }

    /**
     * When the app is already exempt, this skips the dialog and moves on to permissions, so every
     * path from the dialogs into requestPermission passes through here or the onResume re-check.
     */
    private fun showIgnoringBatterySettingDialog() {
        if (!AuxiliaryLocationUtils.isIgnoringBattery(this)) {
            isIgnoringBatterySetting = false
            val promptDialog = PromptDialog(this)
            promptDialog.setTitle(getString(R.string.hint))
            promptDialog.setContent(getString(R.string.ignoring_battery_hint))
            promptDialog.isShowCancel(true)
            promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                override fun onConfirm() {
                    // Set before opening the settings so that the next onResume knows to re-check.
                    isIgnoringBatterySetting = true
                    AuxiliaryLocationUtils.goIgnoringBatterySetting(this@WelcomeActivity)
                }

                override fun onCancel() {
                    isIgnoringBatterySetting = false
                    finish()
                }
            })
            promptDialog.show()
        } else {
            isIgnoringBatterySetting = false
            if (!isRequestPermission) {
                requestPermission()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-check after returning from the battery optimization settings
        if (isIgnoringBatterySetting) {
            // Re-checks 1 s after resuming. If the app is still not exempt, the dialog shows again
            // and the flag stays false until the user is sent to the settings again.
            handler.postDelayed({
                // Skips the re-check if the activity is closing or if the flag was cleared while
                // the callback waited.
                if (isFinishing || !isIgnoringBatterySetting) {
                    return@postDelayed
                }
                if (!AuxiliaryLocationUtils.isIgnoringBattery(this@WelcomeActivity)) {
                    showIgnoringBatterySettingDialog()
                } else {
                    if (!isRequestPermission) {
                        requestPermission()
                    }
                }
            },  1000)
        }
    }

    /**
     * Always issues a new request, even when isRequestPermission is already true, because the flag
     * is only read by the callers in the battery-check paths.
     */
    fun requestPermission() {
        isRequestPermission = true
        PermissionX.init(this)
            .permissions(
                Manifest.permission.ACCESS_FINE_LOCATION, // 精确定位权限
                Manifest.permission.ACCESS_COARSE_LOCATION, // 粗略地理位置权限
                Manifest.permission.READ_EXTERNAL_STORAGE, // 读取外部存储权限
                Manifest.permission.WRITE_EXTERNAL_STORAGE, // 写入外部存储权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Manifest.permission.BLUETOOTH_CONNECT // 蓝牙连接
                } else {
                    Manifest.permission.ACCESS_FINE_LOCATION // 精确定位权限
                },
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Manifest.permission.BLUETOOTH_SCAN // 蓝牙扫描
                } else {
                    Manifest.permission.ACCESS_COARSE_LOCATION // 粗略地理位置权限
                },
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION // 后台定位权限
                } else {
                    Manifest.permission.ACCESS_COARSE_LOCATION // 粗略地理位置权限
                },
                Manifest.permission.CAMERA // 相机权限
            )

            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    // First-run users, whose "is_first" value is still empty, go to
                    // LoginSelectActivity after 2 s instead of the token check in navigation.
                    if (TextUtils.isEmpty(SpUtils.getStringNotSp("is_first"))) {
                        handler.postDelayed({
                            LoginSelectActivity.start(this@WelcomeActivity)
                            finish()
                        },  2000)

                    } else {
                        navigation()
                    }

                } else {
                    // Only a denial of background location alone, on API 29 or above, gets a retry
                    // prompt. For example, denying the camera, or the camera plus background
                    // location, finishes the activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && deniedList.size == 1 && deniedList.get(
                            0
                        ) == Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) {
                        val promptDialog = PromptDialog(this)
                        promptDialog.setTitle(getString(R.string.hint))
                        promptDialog.setContent(getString(R.string.location_permission_hint))
                        promptDialog.isShowCancel(true)
                        promptDialog.setOnConfirmListener(object :
                            PromptDialog.OnConfirmListener {
                            override fun onConfirm() {
                                // Asks for the whole permission list again, not just background
                                // location.
                                requestPermission()
                            }

                            override fun onCancel() {
                                finish()
                            }
                        })
                        promptDialog.show()
                    } else {
                        finish()
                    }
                }
            }
    }

    fun navigation() {
        // An empty stored "sp_token" leads to LoginActivity and any other value leads to
        // MainActivity, each after 2 s.
        if (TextUtils.isEmpty(SpUtils.getStringSp("sp_token"))) {
            handler.postDelayed({
                LoginActivity.start(this@WelcomeActivity)
                finish()
            },  2000)

        } else {
            handler.postDelayed({
                MainActivity.start(this@WelcomeActivity)
                finish()
            },  2000)
        }
    }

    override fun onDestroy() {
        // Drops every pending runnable on handler, so a navigation or battery re-check posted
        // shortly before the activity is destroyed never runs.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WelcomeActivity"
    }
}
