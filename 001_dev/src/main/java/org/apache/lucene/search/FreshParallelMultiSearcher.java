package org.apache.lucene.search;

import java.io.IOException;

/**
 * Searches local and remote Searchables in parallel. Callers put the fresh node, whose index
 * grows after this searcher is built, last: a document number at or past the last searchable's
 * start belongs to it, however many documents it had when the starts were taken.
 */
public class FreshParallelMultiSearcher extends ParallelMultiSearcher {

    public FreshParallelMultiSearcher(Searchable... searchables) throws IOException {
        super(searchables);
    }

    @Override
    public int subSearcher(int n) {
        int[] starts = getStarts();
        int i = getSearchables().length - 1;
        while (i > 0 && starts[i] > n) {
            i--;
        }
        return i;
    }
}
