/*
 * Handles taps on child views of reminder list rows: the delete icon opens a confirmation prompt,
 * and the click text opens the version info screen for some reminders.
 */
package com.calvadex.commonui.home

import android.view.View

import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.RemindBean
import com.calvadex.commonutils.dialog.PromptDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener

class RemindItemChildClickListener(val owner: VehicleChildFragment1) : OnItemChildClickListener {

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The item at the tapped position is cast to RemindBean, so the adapter must hold
        // RemindBean items.
        val bean = owner.remindAdapter?.getItem(position) as RemindBean
        when (view.id) {
            R.id.delete_img -> {
                // The prompt shows a cancel button, and only RemindDeleteConfirm's confirm path
                // actually deletes the item.
                val dialog = PromptDialog(owner.context!!).apply {
                    setTitle(owner.getString(R.string.hint))
                    setContent(owner.getString(R.string.delete_this_item))
                    isShowCancel(true)
                    setOnConfirmListener(RemindDeleteConfirm(this@RemindItemChildClickListener, bean))
                }
                dialog.show()

            }

            R.id.click_tv -> {
                // Only reminders of type "2" react to the click text, and they open
                // VersionInfoActivity for the current device.
                if (bean.type == "2") {
                    VersionInfoActivity.start(owner.context!!, owner.deviceBean)
                }
            }
        }
    }

}
