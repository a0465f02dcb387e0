/*
 * Formats a Date into a number by a fixed pattern and parses text by a pattern without throwing,
 * with both methods reading their pattern from the DateFormat enum.
 */
package cn.com.pc.cloud.starter.core.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public enum DateFormat {
        YEAR("yyyy"),YEARMONTH("yyyyMM"),YEARMONTHDAY("yyyyMMdd"),
        YYYYMMDD("yyyy-MM-dd"),YYYYMMDDHHMMSS("yyyy-MM-dd HH:mm:ss"),YYYYMMDDHHMMSS_SSS("yyyy-MM-dd HH:mm:ss.SSS")
        ;
        private String pattern;
        DateFormat(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }

    /**
     * 日期按格式输出为数字，如2023-01-15按YEARMONTH得到202301
     */
    public static Integer getDate2Number(Date date, DateFormat dateFormat){
        // A new SimpleDateFormat is built on each call, and the formatted text is read as an
        // Integer: 2023-01-15 with YEARMONTHDAY gives "20230115" and then 20230115.
        return Integer.valueOf(new SimpleDateFormat(dateFormat.getPattern()).format(date));
    }

    /**
     * 按格式解析整段文本，解析不了时返回null
     */
    public static Date dateFormatWithoutException(String text, DateFormat dateFormat){
        ParsePosition position = new ParsePosition(0);
        Date date = new SimpleDateFormat(dateFormat.getPattern()).parse(text, position);
        // This parse returns null instead of throwing and moves the index only past the text it
        // read, so trailing text such as a time after a date-only pattern also yields null.
        return position.getIndex() == text.length() ? date : null;
    }
}
