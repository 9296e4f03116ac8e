/*
 * Binds each firmware-type group row: its title, an expand arrow and a nested list of that group's
 * child rows. Each bind creates a fresh SystemMessageChildAdapter fed with item.childData, so rows
 * added to the bean show up after the outer adapter is notified. Tapping the header flips
 * item.isSelected, which is kept on the bean so the expanded or collapsed state survives
 * rebinding.
 */
package com.calvadex.commonui.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.bean.SystemMessageBean
import com.calvadex.commonutils.view.MyRecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class SystemMessageAdapter : BaseQuickAdapter<SystemMessageBean,BaseViewHolder>(R.layout.adapter_system_info_item) {


    override fun convert(holder: BaseViewHolder, item: SystemMessageBean) {

        val typeLayout = holder.getView<LinearLayout>(R.id.system_info_type_layout)
        val arrowImageView = holder.getView<ImageView>(R.id.arrow_img)
        holder.setText(R.id.system_info_type_name, item.firmwareName?:"")

        val systemInfoChildList = holder.getView<MyRecyclerView>(R.id.system_info_child_list)
        systemInfoChildList.layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        // Nested scrolling is off so the inner list scrolls with the outer list instead of on its
        // own.
        systemInfoChildList.isNestedScrollingEnabled = false
        val adapter = SystemMessageChildAdapter()
        systemInfoChildList.adapter = adapter
        adapter.setList(item.childData)
        // Applies the stored state on every bind, because recycled views may still show another
        // group's state.
        setUnfold(item, systemInfoChildList, arrowImageView)

        typeLayout.setOnClickListener {
            item.isSelected = !item.isSelected
            setUnfold(item, systemInfoChildList, arrowImageView)
        }

    }

    /**
     * 展开或收缩
     * @param item
     * @param recyclerView
     * @param arrowImg
     */
    private fun setUnfold(item: SystemMessageBean,
                          recyclerView: RecyclerView,
                          arrowImg:ImageView) {
        // isSelected true means expanded: down arrow and visible child list; false collapses the
        // list with GONE so it takes no space.
        if (item.isSelected) {
            arrowImg.setImageResource(R.drawable.arrow_down)
            recyclerView.visibility = View.VISIBLE
        } else {
            arrowImg.setImageResource(R.drawable.right_arrow)
            recyclerView.visibility = View.GONE
        }
    }
}
