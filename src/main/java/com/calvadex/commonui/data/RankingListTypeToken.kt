package com.calvadex.commonui.data

import com.calvadex.commonutils.network.bean.RankingListBean
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * APP骑行排行榜
 */
class RankingListTypeToken : TypeToken<ArrayList<RankingListBean>>()
