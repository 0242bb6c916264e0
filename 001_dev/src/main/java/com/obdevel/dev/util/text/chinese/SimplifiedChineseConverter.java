package com.obdevel.dev.util.text.chinese;

import com.ibm.icu.text.Transliterator;

/**
 * Turns simplified Chinese characters into traditional ones; other text passes unchanged.
 */
public class SimplifiedChineseConverter {

    private final Transliterator transliterator = Transliterator.getInstance("Simplified-Traditional");

    public synchronized String toTraditionalCharacter(String s) {
        return s == null ? null : transliterator.transliterate(s);
    }
}
