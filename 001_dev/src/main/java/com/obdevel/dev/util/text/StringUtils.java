/*
 * Static helpers for loose conversion of untyped values to String and numbers, plus searching,
 * joining, cutting, encoding and hashing of strings. The four numeric conversions share number(),
 * so they accept the same inputs and all fall back to 0.
 */
package com.obdevel.dev.util.text;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

/**
 * String helpers. The value conversions never throw: null or junk gives "" or 0.
 */
public class StringUtils {

    public static String strVal(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * A Number as it is, a numeric string parsed after trimming, anything else null.
     */
    private static Number number(Object o) {
        if (o instanceof Number) {
            return (Number) o;
        }
        try {
            // Null becomes "" here, which BigDecimal rejects like any non-numeric text, so both
            // end as null. Scientific forms such as "1e3" parse to 1000.
            return new BigDecimal(strVal(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int intVal(Object o) {
        Number n = number(o);
        // A fraction is cut toward zero, so "7.9" gives 7. A value past the int range keeps only
        // its low 32 bits, as BigDecimal.intValue does.
        return n == null ? 0 : n.intValue();
    }

    public static long longVal(Object o) {
        Number n = number(o);
        return n == null ? 0L : n.longValue();
    }

    public static float floatVal(Object o) {
        Number n = number(o);
        return n == null ? 0f : n.floatValue();
    }

    public static double doubleVal(Object o) {
        Number n = number(o);
        return n == null ? 0d : n.doubleValue();
    }

    public static boolean inArray(String needle, String[] haystack) {
        if (haystack != null) {
            for (String item : haystack) {
                // Null-aware equality: a null needle matches a null item, and a null haystack
                // gives false.
                if (item == null ? needle == null : item.equals(needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The items joined with the separator; "" for none or null.
     */
    public static String join(String separator, List<?> items) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; items != null && i < items.size(); i++) {
            if (i > 0) {
                text.append(separator);
            }
            // A null element is written as the text null.
            text.append(String.valueOf(items.get(i)));
        }
        return text.toString();
    }

    public static String subStr(String s, int length) {
        // Keeps at most the first length chars; a shorter string comes back as it is.
        return s.length() > length ? s.substring(0, length) : s;
    }

    public static String repeatStr(String s, int count) {
        StringBuilder text = new StringBuilder();
        // A count of zero or less gives an empty string.
        for (int i = 0; i < count; i++) {
            text.append(s);
        }
        return text.toString();
    }

    public static String urlencode(String s, String charset) {
        try {
            // Form encoding turns a space into '+'. An unsupported charset name returns s
            // unencoded.
            return URLEncoder.encode(s, charset);
        } catch (Exception e) {
            return s;
        }
    }

    public static String filteHtmlMark(String html) {
        // Drops each span from a '<' to the next '>', so "<b>x</b>" gives "x"; a '<' with no later
        // '>' stays.
        return html.replaceAll("<[^>]*>", "");
    }

    /**
     * The 32-character lower-case hexadecimal MD5 of the UTF-8 bytes, as PHP's md5() gives.
     */
    public static String Md5Encode(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, so each byte prints as exactly two
                // hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a null s, yields an empty string.
            return "";
        }
    }
}
