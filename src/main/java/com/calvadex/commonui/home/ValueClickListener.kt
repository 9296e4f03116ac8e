/*
 * Opens a SelectTypeWindow listing item.valueOptions with item.valueIndex preselected. Choosing an
 * entry stores its text and index on the item, redraws valueTv through the adapter and sends one
 * signed byte to item.dataTable and item.dataAddress via adapter.dataListener.
 */
package com.calvadex.commonui.home

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.calvadex.commonui.network.bean.DeviceFirmwareInfo
import com.calvadex.commonutils.dialog.SelectTypeWindow
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.soltavex.support.ble.utils.BufferBuilder

internal class ValueClickListener(
    private val adapter: SystemInfoChildAdapter,
    private val holder: BaseViewHolder,
    private val item: DeviceFirmwareInfo,
    private val valueTv: TextView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val activity = adapter.context as Activity
        val view = holder.itemView
        val strings = item.valueOptions
        val currentName = item.unit
        val title = item.name
        val windows = SelectTypeWindow(
            activity,
            view,
            strings,
            currentName,
            title,
            object : SelectTypeWindow.SelectTypeWindowCall {
                override fun typeCall(windowsTitle: String?, position: Int) {
                    // With null valueOptions the stored value becomes an empty string, but the
                    // index is still stored and sent.
                    item.value = item.valueOptions?.get(position) ?: ""
                    item.valueIndex = position
                    adapter.setContent(valueTv, item)

                    //发送选择的数据

                    //选中最后一项且有最大值时发送最大值
                    val options = item.valueOptions
                    // Example: five options and maxValue 20; picking index 4 sends 20, picking
                    // index 2 sends 2. With maxValue 0 or less the index is always sent.
                    val newPosition = if (options != null && item.maxValue > 0 && position == options.size - 1) {
                        item.maxValue
                    } else {
                        position
                    }
                    adapter.dataListener.sendData(item.dataTable, item.dataAddress, BufferBuilder().putS8(newPosition).buffer())
                }
            },
            true,
            item.valueIndex
        )
    }
}
