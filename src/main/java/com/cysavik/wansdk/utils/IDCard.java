/*
 * Checks resident ID numbers after trimming and uppercasing them. A 15-digit number needs a real
 * 19yyMMdd birth date. An 18-character number needs 17 digits, a real birth date from isBirthday
 * and a last character that equals CHECK_CODES at the weighted sum mod 11.
 */
package com.cysavik.wansdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 居民身份证号码校验
 */
public class IDCard {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * 18 位：前 17 位为数字，出生日期有效，末位校验码正确（X 不分大小写）；
     * 15 位旧号码：全为数字，出生日期（19yyMMdd）有效。
     */
    public static boolean IDCardValidate(String idNumber) {
        if (idNumber == null) {
            return false;
        }
        String id = idNumber.trim().toUpperCase(Locale.ROOT);
        if (id.length() == 15) {
            return id.matches("\\d{15}") && isBirthday("19" + id.substring(6, 12));
        }
        if (id.length() != 18 || !id.matches("\\d{17}[\\dX]") || !isBirthday(id.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The regex has already made the first 17 characters digits, so each term is a digit
            // times its weight.
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // Example: a sum of 189 gives 189 % 11 = 2, and CHECK_CODES has 'X' at index 2.
        return CHECK_CODES.charAt(sum % 11) == id.charAt(17);
    }

    /**
     * yyyyMMdd 是否为 1900 年以后、不晚于今天的真实日期
     */
    private static boolean isBirthday(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        // Non-lenient parsing rejects 19900231 instead of rolling it into March.
        format.setLenient(false);
        try {
            Date date = format.parse(yyyyMMdd);
            // This is a string comparison: "19000101" compares greater than "1900" and passes,
            // while "18991231" fails, as do dates after now.
            return yyyyMMdd.compareTo("1900") > 0 && !date.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
