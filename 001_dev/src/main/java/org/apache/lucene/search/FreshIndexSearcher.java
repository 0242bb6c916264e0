package org.apache.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;

/**
 * An IndexSearcher whose reader can be reopened in place, so that a RemoteSearchable bound over
 * it serves the newly committed documents. It lives in Lucene's package to reach the searcher's
 * reader. The replaced reader stays open: holders of the first reader keep using it.
 */
public class FreshIndexSearcher extends IndexSearcher {

    public FreshIndexSearcher(IndexReader reader) {
        super(reader);
    }

    public synchronized void reopen(boolean openReadOnly) throws IOException {
        IndexReader newReader = reader.reopen(openReadOnly);
        if (newReader == reader) {
            return;
        }
        List<IndexReader> readers = new ArrayList<IndexReader>();
        gatherSubReaders(readers, newReader);
        IndexReader[] newSubReaders = readers.toArray(new IndexReader[readers.size()]);
        int[] newDocStarts = new int[newSubReaders.length];
        int maxDoc = 0;
        for (int i = 0; i < newSubReaders.length; i++) {
            newDocStarts[i] = maxDoc;
            maxDoc += newSubReaders[i].maxDoc();
        }
        subReaders = newSubReaders;
        docStarts = newDocStarts;
        reader = newReader;
    }
}
