/*
 * Binds each fence to a list row showing its name, address, radius as a safe range, and an
 * alarm-state badge. The distance unit follows a per-device mile flag read from stored
 * preferences, keyed by the current device value.
 */
package com.calvadex.map

import android.text.TextUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.calvadex.map.network.bean.FenceBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * @Desc: 围栏列表适配器
 */
class FenceListAdapter : BaseQuickAdapter<FenceBean, BaseViewHolder>(R.layout.adapter_fence_list_item){
    override fun convert(holder: BaseViewHolder, item: FenceBean) {
        holder.setText(R.id.fence_name_tv,String.format(context.getString(R.string.fence_name_des), item.enclosureName?:""))
            .setText(R.id.events_address_tv,item.address?:"")
            .setText(R.id.safe_range_tv,getRange(item.radius))
        getAlarmStatus(item.policeState, holder.getView(R.id.events_status_tv))
    }

    /**
     * 获取围栏范围
     */
    private fun getRange(radius: String?) :String{
        // Used when radius is null or empty, giving "0" followed by the mile or km unit.
        var range = String.format(context.getString(R.string.safe_range), "0${if(isMi())context.getString(R.string.mi) else context.getString(R.string.km)}")
        if(!TextUtils.isEmpty(radius)){
           // Radius is divided by 1000, so "2500" becomes 2.5. That value is either converted with
           // kilometerToMile plus the mile unit, or passed through doubleRetainTwo plus the km
           // unit.
           range = String.format(context.getString(R.string.safe_range), "${if(isMi())PublicUtils.kilometerToMile((PublicUtils.toDouble(radius!!)/1000).toString())+context.getString(R.string.mi) else PublicUtils.doubleRetainTwo(PublicUtils.toDouble(radius!!)/1000)+context.getString(R.string.km)}")
        }
        return range
    }

    /**
     * 告警状态判断
     */
    private fun getAlarmStatus(policeState: String?, textView: TextView) {
        // The enter style and text are the defaults, so a null or empty state shows as enter.
        var status = context.getString(R.string.enter_the_alarm)
        textView.setBackground(ContextCompat.getDrawable(context, R.drawable.enter_bg))
        if (!TextUtils.isEmpty(policeState)) {
            // Only "1" means enter; any other non-empty value shows the leave style and text.
            if ("1" == policeState) {
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.enter_bg))
                status = context.getString(R.string.enter_the_alarm)
            } else {
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.leave_bg))
                status = context.getString(R.string.leave_the_alarm)
            }
        }
        textView.text = status
    }

    /**
     *  通过sp中的数据，判断是否公里或者英里
     */
    private fun isMi(): Boolean {
        // Joins the stored current_device value with "_is_it_mile", so each device keeps its own
        // unit flag.
        val imeiKey = String.format("%s_is_it_mile", SpUtils.getStringNotSp("current_device"))
        return SpUtils.getBooleanNotSp(imeiKey)
    }

}
