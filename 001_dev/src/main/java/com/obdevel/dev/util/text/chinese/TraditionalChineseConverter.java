package com.obdevel.dev.util.text.chinese;

import com.ibm.icu.text.Transliterator;

/**
 * Turns traditional Chinese characters into simplified ones; other text passes unchanged.
 */
public class TraditionalChineseConverter {

    private final Transliterator transliterator = Transliterator.getInstance("Traditional-Simplified");

    public synchronized String toSimplifiedCharacter(String s) {
        return s == null ? null : transliterator.transliterate(s);
    }
}
