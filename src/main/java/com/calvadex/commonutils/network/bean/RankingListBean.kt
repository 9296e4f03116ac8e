package com.calvadex.commonutils.network.bean

/**
 * Numeric-looking values such as position and praiseNumber are strings; only tab and date are Int.
 */
data class RankingListBean (
    var tab: Int,//用来判断是否为本月排行榜，1-近30天，2-上个自然月

    //排名
    var position: String, //：排名

    //头像
    val avatar: String, //:用户的头像地址

    val date: Int, //:date date日期

    val id: String, //：id int 这个本次返回数据的一个唯一标识码

    //昵称
    val nickname: String, //：昵称

    //超过多少其他车手
    val note: String, //：骑手简述里程-骑了97小时，超越全国54%的骑手

    //点赞数
    val praiseNumber: String, // ：点赞总数
    val praiseStatus: String, // ：点赞状态： “1” ——点赞； “2” ——取消点赞

    val steps: String, // ：该用户此时骑该车骑行的里程

    //用户id
    val uid: String, // ：用户的id
)
