package com.calvadex.commonui.data

import com.calvadex.commonutils.network.bean.ShareDeviceBean
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * 设备分享列表
 */
class ShareListTypeToken : TypeToken<ArrayList<ShareDeviceBean>>()
