package com.cysavik.wansdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * @param seconds Unix 时间（秒）
     * @param pattern SimpleDateFormat 格式，如 "yyyy-MM-dd"
     */
    public static String format(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000));
    }
}
