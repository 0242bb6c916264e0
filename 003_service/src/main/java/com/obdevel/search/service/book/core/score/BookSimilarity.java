package com.obdevel.search.service.book.core.score;

import org.apache.lucene.search.DefaultSimilarity;

/**
 * Scoring of the book indexes: a word counts once in a field however often it repeats, so that a
 * description stuffed with a title's words does not outrank the title itself. Equal matches are
 * then ordered by the shop boost and the itemScore sort.
 */
public class BookSimilarity extends DefaultSimilarity {

    private static final long serialVersionUID = 1L;

    @Override
    public float tf(float freq) {
        return freq > 0 ? 1.0f : 0.0f;
    }
}
