package com.calvadex.commonutils.network.bean

import java.io.Serializable

/**
 * Serializable; every field defaults to "", so an absent value reads as empty rather than null.
 */
class TypeVo : Serializable {
    var id="" //分组ID
    var name="" //分组名称
    var note="" //备注排序
    var date="" //生成时间
    var typeKey="" //分组编码
    var bluName="" //蓝牙分组名称
    var platform="" //分组所属平台
}
