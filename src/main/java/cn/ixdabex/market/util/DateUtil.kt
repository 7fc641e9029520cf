/*
 * Parses, formats and compares dates. When no style is given, a string is parsed against every
 * known style and getAccurateDate settles the candidate timestamps into one, preferring the later
 * of the closest pair.
 */
package cn.ixdabex.market.util

import cn.ixdabex.market.model.DateStyle
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * 日期相关的一些工具方法
 */
object DateUtil {
    /**
     * 获取简单的日期 yyyy-MM-dd
     */
    fun getToday(): String {
        // Uses the device's default locale and time zone, unlike the parsing helper below.
        val format = SimpleDateFormat(DateStyle.YYYY_MM_DD.value)
        return format.format(Calendar.getInstance().time)
    }

    /**
     * 比较两个时间大小
     *
     *
     * -1 前一个时间小
     * 0  两个时间相等
     * 1  后一个时间小
     *
     * @return Int
     */
    fun compare(date1: Date, date2: Date): Int {
        return date1.time.compareTo(date2.time)
    }

    /**
     * 把符合日期格式的字符串转换为日期类型
     */
    fun stringToDate(date: String?, pattern: String): Date? {
        return try {
            // Null input or a string that fails the pattern gives null instead of throwing.
            if (null != date) getDateFormat(pattern).parse(date) else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getDateFormat(pattern: String): SimpleDateFormat {
        val dateFormat = SimpleDateFormat(pattern, Locale.CHINA)
        // Fixed locale and zone make parsing independent of device settings.
        dateFormat.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return dateFormat
    }

    /**
     * 把符合日期格式的字符串转换为日期类型
     *
     * @param dateStyle 日期的格式枚举,为空时尝试所有格式
     * @return Date
     */
    fun stringToDate(date: String?, dateStyle: DateStyle?): Date? {
        if (null == dateStyle) {
            val timestamps = ArrayList<Long>()
            // A string can match several styles; every successful parse becomes a candidate.
            for (style in DateStyle.entries) {
                val d = stringToDate(date, style.value)
                if (null != d) {
                    timestamps.add(d.time)
                }
            }
            return getAccurateDate(timestamps)
        }
        return stringToDate(date, dateStyle.value)
    }

    /**
     * 从一组时间戳中选出最终的时间
     */
    private fun getAccurateDate(timestamps: List<Long>?): Date? {
        var date: Long = 0
        var dateOne: Long
        val timeMap = HashMap<Long, LongArray>()
        val differences = ArrayList<Long>()
        var difference: Long
        // No candidates gives 0, which the final line turns into null; one candidate is returned
        // as is.
        if (null == timestamps || timestamps.isEmpty()) date = 0 else if (timestamps.size <= 1) {
            date = timestamps[0]
        } else {
            var i = 0
            val size = timestamps.size
            while (i < size) {
                var j = i + 1
                while (j < size) {
                    dateOne = timestamps[i]
                    //计算两两之间的差值
                    difference = Math.abs(dateOne - timestamps[j])
                    differences.add(difference)
                    // Pairs sharing a difference overwrite each other, so the last such pair is
                    // kept.
                    timeMap[difference] = longArrayOf(dateOne, timestamps[j])
                    j++
                }
                i++
            }
            // The nested loop below leaves dateOne as the smallest difference, starting from the
            // first.
            dateOne = if (differences.isNotEmpty()) differences[0] else -1
            var i2 = 0
            val size2 = differences.size
            while (i2 < size2) {
                var j = i2 + 1
                while (j < size2) {
                    dateOne = if (dateOne > differences[j]) differences[j] else {
                        dateOne
                    }
                    j++
                }
                i2++
            }
            date = if (dateOne != -1L) {
                val times = timeMap[dateOne]
                // Three or more candidates: take the later of the closest pair, e.g. 1000, 1500,
                // 5000 give differences 500, 4000, 3500, so the pair 1000 and 1500 yields 1500.
                if (differences.size > 1) {
                    //最大的值
                    Math.max(times!![0], times[1])
                } else {
                    //等于1的情况
                    if (differences.size == 1) {
                        //如果这两个日期相差不到1E11毫秒,就取最大值
                        if (Math.abs(times!![0] - times[1]) < 100000000000L) {
                            Math.max(times[0], times[1])
                        } else {
                            // Two candidates far apart: the one nearer to the current time wins.
                            val nowTime = Date().time
                            //离当前时间最近的一个值
                            if (Math.abs(times[0] - nowTime) <= Math.abs(times[1] - nowTime)) times[0] else times[1]
                        }
                    } else 0
                }
            } else 0
        }
        // A result of exactly 0 ms, including an epoch-zero parse, is reported as null.
        return if (date != 0L) Date(date) else null
    }
}
