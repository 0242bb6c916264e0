package com.obdevel.search.service.book.core.util;

/**
 * Normalises titles, authors and presses for finding the same book: marks, symbols and spaces
 * are dropped and letters lower-cased; a title also loses bracketed notes such as "（上下册）" or
 * "[正版]", a press its "出版社". Null gives "".
 */
public class MarksFilter {

    public static String filteBookName(String name) {
        if (name == null) {
            return "";
        }
        return filteText(name.replaceAll("[(（\\[【〔{][^)）\\]】〕}]*[)）\\]】〕}]", ""));
    }

    public static String filteText(String text) {
        return text == null ? "" : text.replaceAll("[\\p{P}\\p{S}\\s]+", "").toLowerCase();
    }

    public static String filtePress(String press) {
        return filteText(press).replace("出版社", "");
    }
}
