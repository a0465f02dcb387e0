package cn.com.pc.cloud.starter.sharding.utils;

import cn.com.pc.cloud.starter.core.util.DateUtils;

/**
 * Date part of physical table names. subEnd is the digit count plus one, because a match begins
 * with "_": "_202301_3".substring(1, 7) gives "202301". The _END constants require the date to end
 * the name.
 */
public enum ShardingDateTimeRang {
    YEAR(DateUtils.DateFormat.YEAR,"_[0-9]{4}_[0-9]+",5),YEAR_MONTH(DateUtils.DateFormat.YEARMONTH,"_[0-9]{6}_[0-9]+",7),YEAR_MONTH_DAY(DateUtils.DateFormat.YEARMONTHDAY,"_[0-9]{8}_[0-9]+",9),
    YEAR_END(DateUtils.DateFormat.YEAR,"_[0-9]{4}$",5),YEAR_MONTH_END(DateUtils.DateFormat.YEARMONTH,"_[0-9]{6}$",7),YEAR_MONTH_DAY_END(DateUtils.DateFormat.YEARMONTHDAY,"_[0-9]{8}$",9)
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
