/*
 * Counts the hits of each value by running one search per value, with the stored query and a term
 * query on that field value as two required clauses of a new BooleanQuery. The searcher and base
 * query are fixed at construction and reused for every value; an empty value array gives an empty
 * map.
 */
package com.obdevel.dev.lucene.search;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

/**
 * Counts, for each value of a field, the documents that match the query and hold that value.
 */
public class FacetQuery {

    private final Searcher searcher;
    private final Query query;

    public FacetQuery(Searcher searcher, Query query) {
        this.searcher = searcher;
        this.query = query;
    }

    public Map<String, Integer> facetQuery(String field, String[] values) throws Exception {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (String value : values) {
            BooleanQuery facet = new BooleanQuery();
            facet.add(query, BooleanClause.Occur.MUST);
            facet.add(QueryUtils.getTermQuery(field, value), BooleanClause.Occur.MUST);
            // Asking for a single top document is enough, since totalHits still counts every
            // match; a value listed twice is searched twice but keeps one map entry.
            counts.put(value, searcher.search(facet, 1).totalHits);
        }
        return counts;
    }
}
