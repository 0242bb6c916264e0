package com.obdevel.dev.lucene.search;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;

/**
 * Queries on the unanalyzed string fields of the indexes (ids, statuses, digit dates).
 */
public class QueryUtils {

    public static Query getTermQuery(String field, String value) {
        return new TermQuery(new Term(field, value));
    }

    public static Query getTermQuery(String field, int value) {
        return getTermQuery(field, String.valueOf(value));
    }

    /**
     * An inclusive range over the 6-digit yyyyMM form in which dates such as pubDate are indexed.
     */
    public static Query getDateRangeQuery(String field, String start, String end) {
        return getRangeQuery(field, getDateNumeric(start, 6), getDateNumeric(end, 6));
    }

    public static Query getRangeQuery(String field, String lower, String upper) {
        return new TermRangeQuery(field, lower, upper, true, true);
    }

    /**
     * The date's digits, zero-padded and cut to length: "2010-03-05 12:30" with 8 gives "20100305".
     */
    public static String getDateNumeric(String date, int length) {
        return (date + "00000000000000").replaceAll("-| |:", "").substring(0, length);
    }
}
