/*
 * Formats the current time, converts between date strings and timestamps, and shifts parsed dates
 * by a day, week, month or year. Each method builds its own SimpleDateFormat and Calendar on every
 * call, so no formatter or calendar state is shared between calls. All of them work in the
 * device's default time zone. The shift methods parse the input, push one Calendar field past its
 * normal range, and let the lenient Calendar carry the overflow into higher fields. They return an
 * array led by the year, with a 1-based month where one is present.
 */
package com.calvadex.commonutils.utils

import android.annotation.SuppressLint
import android.text.TextUtils
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

object CalendarUtils {

    /**
     * These are pattern strings for the `pattern` arguments. "mm" is minutes and "HH" is the
     * 24-hour hour, so both give pure digits that getTime can turn into an Int.
     */
    const val MM = "mm"
    const val HH = "HH"
    const val YYYY_MM_DD_HH_MM_SS_2 = "yyyy/MM/dd HH:mm:ss"
    const val YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss"
    const val YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm"
    const val YYYY_MM_DD = "yyyy-MM-dd"
    const val HH_MM_SS = "HH:mm:ss"
    const val HH_MM = "HH:mm"
    const val MM_DD_HH_MM_SS = "MM-dd HH:mm:ss"

    /**
     * 获取当前时间时分秒
     */
    fun getTime(pattern: String): Int {
        // 获取当前时间
        val currentTime = System.currentTimeMillis()
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        // 将获取的时间转为Date对象
        val date = Date(currentTime)
        // 获取Date对象中的时间数据
        val str = format.format(date)
        // The pattern must format to digits only: "HH" at 14:05 gives "14", which becomes 14, and
        // a leading zero as in "05" gives 5. "HH:mm" gives "14:05", and toInt throws
        // NumberFormatException on it.
        return str.toInt()
    }

    /**
     * 获取小时分钟
     */
    fun getTime2(pattern: String): String {
        // 获取当前时间
        val currentTime = System.currentTimeMillis()
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        // 将获取的时间转为Date对象
        val date = Date(currentTime)
        // 获取Date对象中的时间数据
        val str = format.format(date)
        return str
    }

    /**
     * 日期转换成毫秒
     *
     * @param _data 日期字符串
     * @return 解析失败或者异常返回0
     */
    fun date2ms(_data: String, pattern: String): Long {
        // The string is read in the default time zone, so the same text gives different
        // millisecond values on devices set to different zones.
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        return try {
            val date = dateFormat.parse(_data)
            date?.time ?: 0
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * 秒时间戳转日期 时间戳为10位-秒的
     */
    fun s2Date(time: Int, pattern: String): String {
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        return try {
            // The seconds are widened to Long before the multiplication so the millisecond value
            // cannot overflow Int. For example, 90 becomes 90000 ms, which formats as "00:01:30"
            // with HH_MM_SS in a UTC zone.
            dateFormat.format(Date(time.toLong() * 1000L))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 秒时间戳转日期
     */
    fun s2Date(time: Long, pattern: String): String {
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        return try {
            // Input must be in seconds. A millisecond timestamp would be multiplied by 1000 a
            // second time.
            dateFormat.format(Date(time * 1000L))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 返回距离现在的第几天
     * @param distanceDay 正数为未来第几天，负数为过去第几天
     */
    fun getOffsetDateFormat(distanceDay: Int, pattern: String): String {
        //获取calendar的实例  并使用默认时区和语言环境获得一个日历
        val calendar = Calendar.getInstance()
        //得到当前日期是本月的第几天
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        //使用set 方法，在该日期的基础上加上距离天数即可
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth + distanceDay)

        // Calendar is lenient by default, so a day outside the month rolls over. On the 30th of a
        // 30-day month, distanceDay 3 sets day 33, which becomes the 3rd of the next month. Day 0
        // becomes the last day of the previous month. The time of day stays the current one.
        val format = SimpleDateFormat(pattern, Locale.getDefault())
        return format.format(calendar.time)
    }

    /**
     * Reads the zone's short standard-time name, such as "GMT+08:00", and returns only the
     * whole-hour part, so "GMT+05:30" gives 5. The name is also written to the debug log.
     */
    fun getTimeZone(): Int {
        val timeZone = TimeZone.getDefault()
        val timeZoneStr = timeZone.getDisplayName(false, TimeZone.SHORT)
        Log.d("=====", timeZone.getDisplayName(false, TimeZone.SHORT))
        return getNumber(timeZoneStr)
    }

    // 取时区名中冒号前的数字部分，格式不符时返回-1
    private fun getNumber(content: String): Int {
        if (TextUtils.isEmpty(content)) {
            return -1
        }
        if (content.split(":").size != 2) {
            return -1
        }
        // The sign is kept with the digits, so "GMT-05:00" yields -5.
        val p = Pattern.compile("[^0-9-]")
        val m = p.matcher(content.split(":")[0])
        // For "GMT+08" the regex strips "GMT+" and leaves "08", which toInt reads as 8.
        return m.replaceAll("").trim().toInt()
    }

    fun getCurrentDate(): IntArray {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so 1 is added to give months 1 to 12.
        val month = c.get(Calendar.MONTH) + 1
        val day = c.get(Calendar.DAY_OF_MONTH)
        return intArrayOf(year, month, day)
    }

    /**
     * 返回上一天
     */
    fun getLastDay(nowDate: String, simpleDateFormat: String): IntArray {
        // This formatter uses the default locale. A string that doesn't match the pattern makes
        // parse throw ParseException, which is not caught here and reaches the caller.
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat(simpleDateFormat)
        val date = format.parse(nowDate)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Day 1 minus one is day 0, which normalizes to the last day of the previous month, and
        // January rolls into the previous year.
        calendar.set(Calendar.DAY_OF_MONTH, day - 1)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day1 = calendar.get(Calendar.DAY_OF_MONTH)
        return intArrayOf(year, month, day1)
    }

    /**
     * 返回下天
     */
    fun getNextDay(nowDate: String, simpleDateFormat: String): IntArray {
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat(simpleDateFormat)
        val date = format.parse(nowDate)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // A day one past the month's end rolls to the 1st of the next month, and December rolls
        // into the next year.
        calendar.set(Calendar.DAY_OF_MONTH, day + 1)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day1 = calendar.get(Calendar.DAY_OF_MONTH)
        return intArrayOf(year, month, day1)
    }

    /**
     * 返回上周或下周
     * @param type 0为上周，1为下周
     */
    fun getNextOrLastWeek(nowDate: String, simpleDateFormat: String, type: Int): IntArray {
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat(simpleDateFormat)
        val date = format.parse(nowDate)
        val calendar = Calendar.getInstance()
        calendar.time = date
        // This holds the day of the month, and the same roll-over moves it seven days across month
        // and year edges. A type other than 0 or 1 returns the parsed date unchanged.
        var week = calendar.get(Calendar.DAY_OF_MONTH)
        when (type) {
            0 -> {
                week -= 7
                calendar.set(Calendar.DAY_OF_MONTH, week)
            }
            1 -> {
                week += 7
                calendar.set(Calendar.DAY_OF_MONTH, week)
            }
        }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return intArrayOf(year, month, day)
    }

    /**
     * 返回上月或下月
     * @param type 0为上月，1为下月
     */
    fun getNextOrLastMonth(nowDate: String, simpleDateFormat: String, type: Int): IntArray {
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat(simpleDateFormat)
        val date = format.parse(nowDate)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val month = calendar.get(Calendar.MONTH)
        when (type) {
            // The day of the month is kept. If it is the 31st and the target month has 30 days,
            // Calendar moves it to the 1st of the month after, so the returned month can differ by
            // two.
            0 -> calendar.set(Calendar.MONTH, month - 1)
            1 -> calendar.set(Calendar.MONTH, month + 1)
        }
        val year = calendar.get(Calendar.YEAR)
        val month1 = calendar.get(Calendar.MONTH) + 1
        return intArrayOf(year, month1)
    }

    /**
     * 返回上年或下年
     * @param type 0为上年，1为下年
     */
    fun getNextOrLastYear(nowDate: String, simpleDateFormat: String, type: Int): IntArray {
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat(simpleDateFormat)
        val date = format.parse(nowDate)
        val calendar = Calendar.getInstance()
        calendar.time = date
        val year = calendar.get(Calendar.YEAR)
        when (type) {
            // February 29 moved into a non-leap year becomes March 1, but only the year is
            // returned, so that shift has no effect on the result.
            0 -> calendar.set(Calendar.YEAR, year - 1)
            1 -> calendar.set(Calendar.YEAR, year + 1)
        }
        val year1 = calendar.get(Calendar.YEAR)
        return intArrayOf(year1)
    }
}
