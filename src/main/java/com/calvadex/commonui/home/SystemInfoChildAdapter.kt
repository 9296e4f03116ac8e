package com.calvadex.commonui.home

import android.widget.ImageView
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.DeviceFirmwareInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.soltavex.support.ble.utils.BufferBuilder

/**
 * Name/value rows of one firmware group. writeType 0 is read-only, 1 is an on/off switch, 2 picks
 * from valueOptions, and the other types (3 a number, 4 text of maxLength bytes) take typed input.
 * Every change goes out through dataListener.
 */
class SystemInfoChildAdapter(val dataListener: SendFirmwareItemDataListener) :
    BaseQuickAdapter<DeviceFirmwareInfo, BaseViewHolder>(R.layout.adapter_system_info_child_item) {

    override fun convert(holder: BaseViewHolder, item: DeviceFirmwareInfo) {
        holder.setText(R.id.child_system_info_name, item.name)
        val valueTv = holder.getView<TextView>(R.id.child_system_info_value)
        val switchImg = holder.getView<ImageView>(R.id.system_info_switch_img)
        setContent(valueTv, item)
        // Rows are recycled, so every branch sets all the views and the click listener.
        when (item.writeType) {
            0 -> {
                holder.setGone(R.id.system_info_switch_img, true)
                    .setGone(R.id.system_info_arrow_img, true)
                    .setGone(R.id.child_system_info_value, false)
                holder.itemView.setOnClickListener(null)
            }
            1 -> {
                holder.setGone(R.id.system_info_switch_img, false)
                    .setGone(R.id.system_info_arrow_img, true)
                    .setGone(R.id.child_system_info_value, true)
                switchImg.setImageResource(if (item.value == "1") R.drawable.switch_on else R.drawable.switch_off)
                holder.itemView.setOnClickListener {
                    val newValue = if (item.value == "1") 0 else 1
                    item.value = newValue.toString()
                    switchImg.setImageResource(if (newValue == 1) R.drawable.switch_on else R.drawable.switch_off)
                    dataListener.sendData(item.dataTable, item.dataAddress, BufferBuilder().putS8(newValue).buffer())
                }
            }
            2 -> {
                holder.setGone(R.id.system_info_switch_img, true)
                    .setGone(R.id.system_info_arrow_img, false)
                    .setGone(R.id.child_system_info_value, false)
                holder.itemView.setOnClickListener(ValueClickListener(this, holder, item, valueTv))
            }
            else -> {
                holder.setGone(R.id.system_info_switch_img, true)
                    .setGone(R.id.system_info_arrow_img, false)
                    .setGone(R.id.child_system_info_value, false)
                holder.itemView.setOnClickListener(ValueInputClickListener(this, item, valueTv))
            }
        }
    }

    /**
     * Shows the item's value followed by its unit, for example "25km/h".
     */
    fun setContent(valueTv: TextView, item: DeviceFirmwareInfo) {
        valueTv.text = item.value + item.unit
    }
}
