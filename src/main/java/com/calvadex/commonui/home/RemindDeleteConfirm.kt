/*
 * Handles the reminder-delete prompt: on confirm it asks the device view model to delete the
 * reminder, and cancel does nothing.
 */
package com.calvadex.commonui.home

import com.calvadex.commonui.network.bean.RemindBean
import com.calvadex.commonutils.dialog.PromptDialog

class RemindDeleteConfirm(private val listener: RemindItemChildClickListener, private val item: RemindBean) : PromptDialog.OnConfirmListener {

    override fun onConfirm() {
        // A null lockId or type is sent as an empty string.
        listener.owner.deviceViewModel.deleteRemind(item.lockId ?: "", item.type ?: "")
    }

    override fun onCancel() {
    }
}
