/*
 * Enumerates date and time format patterns, each constant carrying its pattern text in value for a
 * formatter to use. Going by the patterns, EN constants use slashes, CN constants use Chinese unit
 * characters and POINT constants use dots.
 */
package cn.ixdabex.market.model

/**
 * description: 时间枚举
 */
enum class DateStyle(val value: String) {
    YYYY_MM("yyyy-MM"), YYYY_MM_DD("yyyy-MM-dd"), YYYY_MM_DD_HH_MM("yyyy-MM-dd HH:mm"), YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"), yyMMddHHmmssSSS(
        "yyMMddHHmmssSSS"
    ),
    yyyyMMddHHmmss("yyyyMMddHHmmss"), yyyyMMddHHmmssSSS("yyyyMMddHHmmssSSS"), YYYYMMDD("yyyyMMdd"), YYYYMM("yyyyMM"), YYYY_MM_EN("yyyy/MM"), YYYY_MM_DD_EN(
        "yyyy/MM/dd"
    ),
    YYYY_MM_DD_HH_MM_EN("yyyy/MM/dd HH:mm"), YYYY_MM_DD_HH_MM_SS_EN("yyyy/MM/dd HH:mm:ss"), YYYY_MM_CN("yyyy年MM月"), YYYY_MM_DD_CN("yyyy年MM月dd日"), YYYY_MM_DD_HH_MM_CN(
        "yyyy年MM月dd日 HH:mm"
    ),
    /**
     * In Java date pattern syntax, hh is the 12-hour clock (01 to 12) and the leading a adds the
     * AM/PM marker, whose text depends on the formatter's locale.
     */
    YYYY_MM_DD_HH_MM_SS_CN("yyyy年MM月dd日 HH:mm:ss"), YYYY_MM_DD_hh_MM_CN("yyyy年MM月dd日 hh:mm"), YYYY_MM_DD_ahh_MM_CN("yyyy年MM月dd日 ahh:mm"), HH_MM(
        "HH:mm"
    ),
    HH_MM_SS("HH:mm:ss"), H_MM_SS("H:mm:ss"), MM_DD("MM-dd"), MM_DD_HH_MM("MM-dd HH:mm"), MM_POINT_DD_HH_MM("MM.dd HH:mm"), MM_DD_HH_MM_SS("MM-dd HH:mm:ss"), MM_DD_EN(
        "MM/dd"
    ),
    MM_DD_HH_MM_EN("MM/dd HH:mm"), MM_DD_HH_MM_SS_EN("MM/dd HH:mm:ss"), MM_DD_CN("MM月dd日"), MM_DD_HH_MM_CN("MM月dd日 HH:mm"), MM_DD_HH_MM_SS_CN(
        "MM月dd日 HH:mm:ss"
    ),
    YYYY_MM_DD_POINT("yyyy.MM.dd"), MM_DD_HH_MM_POINT("MM.dd HH:mm"), YYYY_MM_DD_POINT_HH_MM("yyyy.MM.dd HH:mm"), YYYY_MM_DD_POINT_HH_MM_SS(
        "yyyy.MM.dd HH:mm:ss"
    ),
    /**
     * The Z is quoted, so it is written as literal text; the formatter's own time zone, not this
     * pattern, decides whether the time shown is UTC.
     */
    TZ("yyyy-MM-dd'T'HH:mm:ss'Z'"); // 标准时区时间

}
