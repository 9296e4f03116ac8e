/*
 * Implements the dialog's only callback with an empty body, so acknowledging does nothing here.
 */
package com.calvadex.commonui.home

import com.calvadex.commonui.dialog.RemindAutoOffDialog

/**
 * Items:
 *  自动休眠提醒弹框手动点击监听
 */
class RemindAutoOffConfirmListener : RemindAutoOffDialog.OnConfirmListener {

    override fun onIKnow() {
        /** 已知道点击按钮*/
    }
}
