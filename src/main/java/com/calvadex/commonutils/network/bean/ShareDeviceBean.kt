package com.calvadex.commonutils.network.bean

import java.io.Serializable

/**
 * Serializable, so the DeviceBean and User held here must also be Serializable, or writing this
 * object fails.
 */
class ShareDeviceBean : Serializable {
    var id="" //分享设备ID
    var lockVo:DeviceBean?=null //母设备信息
    var lockId="" //设备ID
    var uid="" //分享对象ID
    var lockUid="" //母设备锁本地id
    var status="" //状态
    var date="" //分享时间
    var type="" //分享分组
    var startDate="" //分享开始时间
    var endDate="" //分享结束时间
    var role="" //分享角色
    var inviteUid="" //分享人ID
    var userVo:User?=null //分享用户信息
    var subList=ArrayList<DeviceBean>()
}
