/*
 * Binds each firmware table as a collapsible group whose child rows are listed by a nested
 * SystemInfoChildAdapter. The expanded state is kept in the item's isSelected field rather than in
 * the view, so a recycled holder shows the right state when it is bound again. setUnfold applies
 * that state to both the arrow and the child list. The listener from the activity is handed to
 * every child adapter so rows can send writes.
 */
package com.calvadex.commonui.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.DeviceFirmwareTypeInfo
import com.calvadex.commonutils.view.MyRecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * @Description: 驱动系统信息Adapter
 */
class SystemInfoAdapter(val dataListener: SendFirmwareItemDataListener):BaseQuickAdapter<DeviceFirmwareTypeInfo, BaseViewHolder>(R.layout.adapter_system_info_item) {

    override fun convert(holder: BaseViewHolder, item: DeviceFirmwareTypeInfo) {
        val typeLayout = holder.getView<LinearLayout>(R.id.system_info_type_layout)
        val arrowImg = holder.getView<ImageView>(R.id.arrow_img)
        holder.setText(R.id.system_info_type_name,item.typeName?:"")
        //子列表
        val infoListLayout = holder.getView<MyRecyclerView>(R.id.system_info_child_list)
        infoListLayout.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        infoListLayout.isNestedScrollingEnabled = false
        // A new child adapter is built on every bind, so the child rows always reflect the current
        // item's checkdInfoList.
        val infoAdapter = SystemInfoChildAdapter(dataListener)
        infoListLayout.adapter = infoAdapter
        infoAdapter.setList(item.checkdInfoList)
        setUnfold(item, infoListLayout, arrowImg)
        typeLayout.setOnClickListener {
            // Toggles the stored flag and reapplies it to the views directly, without notifying
            // the adapter.
            item.isSelected = !item.isSelected
            setUnfold(item, infoListLayout, arrowImg)
        }
    }

    private fun setUnfold(item: DeviceFirmwareTypeInfo, view: RecyclerView, arrowImg: ImageView) {
        if (item.isSelected) {
            arrowImg.setImageResource(R.drawable.arrow_down)
            view.visibility = View.VISIBLE
        } else {
            arrowImg.setImageResource(R.drawable.right_arrow)
            view.visibility = View.GONE
        }
    }
}
