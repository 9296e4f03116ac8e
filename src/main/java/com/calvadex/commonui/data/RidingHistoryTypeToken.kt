package com.calvadex.commonui.data

import com.calvadex.commonutils.network.bean.RidingHistoryBean
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * APP骑行历史数据
 */
class RidingHistoryTypeToken : TypeToken<ArrayList<RidingHistoryBean>>()
