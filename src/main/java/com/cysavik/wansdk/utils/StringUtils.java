/*
 * Null-safe helpers for masking values on screen. Each asterisk method returns "" for null or
 * empty input and keeps a few characters of longer input. stars makes the run of asterisks that
 * stands for the rest.
 */
package com.cysavik.wansdk.utils;

/**
 * 字符串工具：判空与显示时的打码
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 姓名只显示最后一个字，如 "张三丰" -> "**丰"
     */
    public static String asteriskName(String name) {
        if (isEmpty(name)) {
            return "";
        }
        // A one-character name is returned unmasked, because stars(0) is empty.
        return stars(name.length() - 1) + name.substring(name.length() - 1);
    }

    /**
     * 身份证号只显示首尾各一位，如 "110101199003071234" -> "1****************4"
     */
    public static String asteriskIDNumber(String idNumber) {
        if (isEmpty(idNumber) || idNumber.length() < 3) {
            // Values of one or two characters are returned as they are, since nothing lies between
            // the first and last characters.
            return isEmpty(idNumber) ? "" : idNumber;
        }
        // stars returns a String, so the leading char is joined as text and not added as a number.
        return idNumber.charAt(0) + stars(idNumber.length() - 2) + idNumber.charAt(idNumber.length() - 1);
    }

    /**
     * 手机号隐藏中间四位，如 "13800138000" -> "138****8000"
     */
    public static String asteriskMobile(String mobile) {
        if (isEmpty(mobile) || mobile.length() < 7) {
            // A 7-character value gives the first three, four stars and an empty tail, for example
            // "1234567" -> "123****".
            return isEmpty(mobile) ? "" : mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    private static String stars(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append('*');
        }
        return builder.toString();
    }
}
