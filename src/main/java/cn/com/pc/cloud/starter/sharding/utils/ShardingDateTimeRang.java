/*
 * Describes how a date is written into a sharded table name. Each constant pairs a DateUtils
 * format that turns a date into a number, a regex that finds the date part of a name, and the
 * index that cuts the digits out of the match; ShardingUtil reads all three to filter tables by
 * date range.
 */
package cn.com.pc.cloud.starter.sharding.utils;

import cn.com.pc.cloud.starter.core.util.DateUtils;

public enum ShardingDateTimeRang {
    YEAR(DateUtils.DateFormat.YEAR,ShardingUtil.YEAR_PATTERN,ShardingUtil.YEAR_SUBEND),YEAR_MONTH(DateUtils.DateFormat.YEARMONTH,ShardingUtil.YEAR_MONTH_PATTERN,ShardingUtil.YEAR_MONTH_SUBEND),YEAR_MONTH_DAY(DateUtils.DateFormat.YEARMONTHDAY,ShardingUtil.YEAR_MONTH_DAY_PATTERN,ShardingUtil.YEAR_MONTH_DAY_SUBEND),
    /**
     * The _END constants match a date only at the end of the name; the others need a further
     * underscore and number after it. Both kinds share the same digit cut.
     */
    YEAR_END(DateUtils.DateFormat.YEAR,ShardingUtil.YEAR_END_PATTERN,ShardingUtil.YEAR_SUBEND),YEAR_MONTH_END(DateUtils.DateFormat.YEARMONTH,ShardingUtil.YEAR_MONTH_END_PATTERN,ShardingUtil.YEAR_MONTH_SUBEND),YEAR_MONTH_DAY_END(DateUtils.DateFormat.YEARMONTHDAY,ShardingUtil.YEAR_MONTH_DAY_END_PATTERN,ShardingUtil.YEAR_MONTH_DAY_SUBEND)
    ;
    private DateUtils.DateFormat dateFormat;
    private String datetimeRegexPattern;
    private int subEnd;
    ShardingDateTimeRang(DateUtils.DateFormat dateFormat,String datetimeRegexPattern,int subEnd) {
        this.dateFormat = dateFormat;
        this.datetimeRegexPattern = datetimeRegexPattern;
        this.subEnd = subEnd;
    }

    public DateUtils.DateFormat getDateFormat() {
        return dateFormat;
    }

    public String getDatetimeRegexPattern() {
        return datetimeRegexPattern;
    }

    public int getSubEnd() {
        return subEnd;
    }
}
