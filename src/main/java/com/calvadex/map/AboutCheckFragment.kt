/*
 * The about screen's update check: tapping the check-for-updates button asks the Play Core
 * AppUpdateManager for update info. If an update is available and may be installed as an immediate
 * update, a dialog is shown whose confirm action opens the app's Play Store page. Otherwise a
 * toast says the app is already the latest version.
 */
package com.calvadex.map

import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.dialog.VersionUpgradeDialog
import com.calvadex.commonutils.utils.Kit
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class AboutCheckFragment : BaseFragment() {


    companion object {
        private const val TAG = "AboutCheckFragment"
    }

    override fun setLayoutViewId(): Int = R.layout.fragment_about_check

    override fun initView() {

    }

    override fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.check_for_updates_btn).setOnClickListener {
            // A fresh AppUpdateManager is created on every tap, and the info task is asynchronous,
            // so the result arrives after the click handler has returned.
            val appUpdateManager = AppUpdateManagerFactory.create(context!!)

            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                if (!isAdded) return@addOnSuccessListener
                // Both conditions must hold: an update that is available but not allowed as
                // IMMEDIATE also ends in the latest-version toast.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    showUpdateDialog()
                } else {
                    Kit.showErrorToast(R.string.already_the_latest_version)
                }
            }
        }
    }

    fun showUpdateDialog() {
        val versionUpgradeDialog = VersionUpgradeDialog(context!!)
        val content = getString(R.string.needs_an_update)
        // The needs_an_update text is used as a format pattern, and the application name is
        // substituted into it.
        val format = String.format(content, getString(R.string.application_name))
        versionUpgradeDialog.setContent(format)
        versionUpgradeDialog.setOnConfirmListener(object : VersionUpgradeDialog.OnConfirmListener {
            override fun onClose() {

            }

            // Confirming opens an ACTION_VIEW intent for the Play Store details URL, built from
            // the current package name. Closing the dialog does nothing extra.
            override fun onConfirm() {
                val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                                "https://play.google.com/store/apps/details?id=" +
                                        context?.packageName
                        )
                )
                startActivity(intent)
            }
        })
        versionUpgradeDialog.show()
    }

    override fun initData() {

    }

    override fun initSubscribe() {

    }

}
