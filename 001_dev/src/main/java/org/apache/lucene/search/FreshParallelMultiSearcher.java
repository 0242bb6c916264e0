package org.apache.lucene.search;

import java.io.IOException;

/**
 * Searches local and remote Searchables in parallel; callers put the growing fresh node last.
 */
public class FreshParallelMultiSearcher extends ParallelMultiSearcher {

    public FreshParallelMultiSearcher(Searchable... searchables) throws IOException {
        super(searchables);
    }
}
