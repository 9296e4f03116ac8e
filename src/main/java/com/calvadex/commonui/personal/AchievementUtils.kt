/*
 * Maps a numeric value to a drawable resource id along fixed ascending ladders, one per
 * achievement kind. Each function tests upper bounds with strict less-than, so a value equal to a
 * bound gets the next icon up. Values below the first bound, including 0 and negatives, get the
 * lowest icon. NaN fails every comparison and lands in the final else, the highest icon.
 */
package com.calvadex.commonui.personal

import com.calvadex.commonui.R

object AchievementUtils {
    //根据数字 判断 目标 长途骑行 公里数 图标
    fun getTargetKmIcon(value: Double): Int {
        // The initial value is always overwritten, since the if chain ends in an else.
        var resId = R.drawable.target_3
        // Example: 20.0 is not below 20 but is below 30, so it gives target_20; 99.9 gives
        // target_70.
        if (value < 5) {
            //3
            resId = R.drawable.target_3
        } else if (value < 10) {
            //5
            resId = R.drawable.target_5
        } else if (value < 20) {
            // 10
            resId = R.drawable.target_10
        } else if (value < 30) {
            // 20
            resId = R.drawable.target_20
        } else if (value < 50) {
            //30
            resId = R.drawable.target_30
        } else if (value < 70) {
            //50
            resId = R.drawable.target_50
        } else if (value < 100) {
            //70
            resId = R.drawable.target_70
        } else {
            //100
            resId = R.drawable.target_100
        }
        return resId
    }

    //根据数字 判断 目标 长途骑行 时长 图标
    fun getTargetHourIcon(value: Double): Int {
        var resId = R.drawable.target_min_15
        // The Float bound 0.5f is widened to Double for the comparison; 0.4 gives target_min_15,
        // 0.5 gives target_min_30 and 17.9 gives target_hour_10.
        if (value < 0.5f) {
            //0.25
            resId = R.drawable.target_min_15
        } else if (value < 1) {
            //0.5
            resId = R.drawable.target_min_30
        } else if (value < 2) {
            // 1
            resId = R.drawable.target_hour_1
        } else if (value < 3) {
            // 2
            resId = R.drawable.target_hour_2
        } else if (value < 5) {
            //3
            resId = R.drawable.target_hour_3
        } else if (value < 10) {
            //5
            resId = R.drawable.target_hour_5
        } else if (value < 18) {
            //10
            resId = R.drawable.target_hour_10
        } else {
            //18
            resId = R.drawable.target_hour_18
        }
        return resId
    }

    //根据数字 判断 单日最远长途骑行 图标
    fun getSingleIcon(value: Double): Int {
        var resId = R.drawable.single_1
        // This ladder has no step between 50 and 100, so 70 or 99 both give single_50.
        if (value < 5) {
            //1
            resId = R.drawable.single_1
        } else if (value < 10) {
            //5
            resId = R.drawable.single_5
        } else if (value < 20) {
            // 10
            resId = R.drawable.single_10
        } else if (value < 30) {
            // 20
            resId = R.drawable.single_20
        } else if (value < 50) {
            //30
            resId = R.drawable.single_30
        } else if (value < 100) {
            //50
            resId = R.drawable.single_50
        } else {
            //100
            resId = R.drawable.single_100
        }
        return resId
    }

    //根据数字 判断 长途骑行 公里数图标
    fun getKmIcon(value: Double): Int {
        var resId = R.drawable.km_1
        // Example: 9999 gives km_5000, while 10000 and anything larger give km_10000.
        if (value < 10) {
            //1
            resId = R.drawable.km_1
        } else if (value < 30) {
            //10
            resId = R.drawable.km_10
        } else if (value < 50) {
            // 30
            resId = R.drawable.km_30
        } else if (value < 100) {
            // 50
            resId = R.drawable.km_50
        } else if (value < 500) {
            //100
            resId = R.drawable.km_100
        } else if (value < 1000) {
            //500
            resId = R.drawable.km_500
        } else if (value < 5000) {
            //1000
            resId = R.drawable.km_1000
        } else if (value < 10000) {
            //5000
            resId = R.drawable.km_5000
        } else {
            //10000
            resId = R.drawable.km_10000
        }
        return resId
    }

    //根据数字 判断 长途骑行 时长图标
    fun getHourIcon(value: Double): Int {
        var resId = R.drawable.hour_1
        // Example: 4.9 gives hour_1, 999 gives hour_500 and 3000 or more gives hour_3000.
        if (value < 5) {
            //1
            resId = R.drawable.hour_1
        } else if (value < 10) {
            //5
            resId = R.drawable.hour_5
        } else if (value < 30) {
            //10
            resId = R.drawable.hour_10
        } else if (value < 50) {
            //30
            resId = R.drawable.hour_30
        } else if (value < 100) {
            //50
            resId = R.drawable.hour_50
        } else if (value < 500) {
            //100
            resId = R.drawable.hour_100
        } else if (value < 1000) {
            //500
            resId = R.drawable.hour_500
        } else if (value < 3000) {
            //1000
            resId = R.drawable.hour_1000
        } else {
            //3000
            resId = R.drawable.hour_3000
        }
        return resId
    }
}
