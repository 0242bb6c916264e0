package com.obdevel.search.service.book.core.util;

/**
 * Normalises a book title for finding the same book: bracketed notes such as "（上下册）" or
 * "[正版]" are dropped, then every mark, symbol and space; letters are lower-cased.
 */
public class MarksFilter {

    public static String filteBookName(String name) {
        if (name == null) {
            return "";
        }
        String text = name.replaceAll("[(（\\[【〔{][^)）\\]】〕}]*[)）\\]】〕}]", "");
        return text.replaceAll("[\\p{P}\\p{S}\\s]+", "").toLowerCase();
    }
}
