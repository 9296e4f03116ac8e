/*
 * Asks the Play update manager, when the view is set up, whether an update is available that may
 * be installed as an immediate update. If so, it shows an upgrade dialog whose confirm button
 * opens this app's store page. The data, listener and subscription hooks do nothing.
 */
package com.calvadex.map

import android.content.Intent
import android.net.Uri
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.dialog.VersionUpgradeDialog
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class MainCheckFragment : BaseFragment() {

    override fun setLayoutViewId(): Int {
        return R.layout.fragment_main_check
    }

    override fun initData() {

    }

    override fun initView() {
        val appUpdateManager =  AppUpdateManagerFactory.create(this!!.context!!)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Runs asynchronously and only on success; if the info task fails, no dialog appears.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                showUpdateDialog()
            }
        }

    }

    override fun initListener() {

    }

    /**
     * 显示强制更新弹窗
     */
    private fun showUpdateDialog() {
        // If the fragment has lost its context by the time the check returns, the dialog is
        // skipped without error.
        val inspectionDialog = VersionUpgradeDialog(context ?: return)
        inspectionDialog.setContent(String.format(getString(R.string.needs_an_update), getString(R.string.application_name)))
        inspectionDialog.setOnConfirmListener(object : VersionUpgradeDialog.OnConfirmListener {
            override fun onConfirm() {
                // The store details address is built from this app's package name and opened with
                // ACTION_VIEW.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context?.packageName}")))
            }

            // Closing the dialog does nothing, so the app carries on without updating.
            override fun onClose() {
            }
        })
        inspectionDialog.show()
    }

    override fun initSubscribe() {

    }
    companion object {
        private const val TAG = "MainCheckFragment"
    }
}
