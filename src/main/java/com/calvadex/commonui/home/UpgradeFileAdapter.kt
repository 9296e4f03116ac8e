/*
 * Binds each FileSelectorBean row in the file list, showing its file name, or an empty string when
 * the name is null.
 */
package com.calvadex.commonui.home

import com.calvadex.commonui.R
import com.calvadex.commonutils.network.bean.FileSelectorBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * 文件选择器
 */
class UpgradeFileAdapter : BaseQuickAdapter<FileSelectorBean, BaseViewHolder>(R.layout.upgrade_file_adapter_item) {

    override fun convert(holder: BaseViewHolder,item: FileSelectorBean) {
        holder.setText(R.id.file_name,item.fileName?:"")

    }
}
