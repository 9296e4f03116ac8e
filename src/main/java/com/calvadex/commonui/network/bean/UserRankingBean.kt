/*
 * Holds an optional RankingListBean with two strings, proportion and ranking number, both starting
 * empty.
 */
package com.calvadex.commonui.network.bean

import com.calvadex.commonutils.network.bean.RankingListBean

class UserRankingBean {
    var ranking: RankingListBean? = null
    var proportion: String = ""
    var rankingNumber: String = ""
}
