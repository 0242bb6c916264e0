/*
 * Exercises the Lucene helpers on small in-memory or temporary indexes: paging through HitsPager,
 * the QueryUtils builders, highlighting and query rewriting, IndexProvider's write, delete and
 * save cycle, and a FreshIndexSearcher reopened under a RemoteSearchable. Each test builds its own
 * index, so the expected counts are exact.
 */
package com.obdevel.dev.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FreshIndexSearcher;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RemoteSearchable;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.HitsPager;
import com.obdevel.dev.lucene.search.QueryUtils;

public class LuceneHelpersTest {

    /** A document with the forms BookDocument indexes: key, sale status and yyyyMM pubDate. */
    private static Document book(String key, String itemName, String pubDate) {
        Document doc = new Document();
        // NOT_ANALYZED fields are indexed as one whole term, so term and range queries must match
        // the exact stored text; itemName is analyzed into words.
        doc.add(new Field("primaryKey", key, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("saleStatus", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("pubDate", pubDate, Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("itemName", itemName, Field.Store.YES, Field.Index.ANALYZED));
        return doc;
    }

    private static RAMDirectory index(int count) throws Exception {
        RAMDirectory dir = new RAMDirectory();
        // true creates a new index, replacing anything already in the directory.
        IndexWriter writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_30), true, IndexWriter.MaxFieldLength.LIMITED);
        for (int i = 0; i < count; i++) {
            // Keys run 1_0_1_0 upward. The first five documents get pubDate 201003 and the rest
            // 201011, which the date range test counts on.
            writer.addDocument(book("1_0_1_" + i, "红楼梦" + i, "2010" + (i < 5 ? "03" : "11")));
        }
        writer.close();
        return dir;
    }

    private static List<Document> page(IndexSearcher searcher, Query query, int size, int page, HitsPager pager) throws Exception {
        // Pagination is set before getMaxDocCount is read as the search's hit limit.
        pager.setPaginationParam(size, page);
        // A null query skips the search and hands null docs to the pager, which is the empty case
        // tested below. Sorting by primaryKey keeps the order fixed across pages.
        TopFieldDocs docs = query == null ? null : searcher.search(query, null, pager.getMaxDocCount(), new Sort(new SortField("primaryKey", SortField.STRING)));
        return pager.takePageHits(searcher, docs);
    }

    @Test
    public void pagingEdges() throws Exception {
        IndexSearcher searcher = new IndexSearcher(index(12), true);
        // The int 0 must match saleStatus's stored text "0" for all 12 documents to be hits.
        Query all = QueryUtils.getTermQuery("saleStatus", 0);
        HitsPager pager = new HitsPager();
        // 12 hits at 5 per page give pages of 5, 5 and 2, so page 3 holds the last 2 and the page
        // count is 3.
        List<Document> last = page(searcher, all, 5, 3, pager);
        assertEquals(2, last.size());
        assertEquals(12, pager.getHitsCount());
        assertEquals(3, pager.getPageCount());

        pager = new HitsPager();
        // Page 9 is past the end: the pager falls back to page 3 and still returns its 2
        // documents.
        assertEquals(2, page(searcher, all, 5, 9, pager).size());
        assertEquals(3, pager.getCurrentPage());

        pager = new HitsPager();
        // No query and a page size of 0 give zero hits and zero pages, with no exception.
        assertEquals(0, page(searcher, null, 0, 0, pager).size());
        assertEquals(0, pager.getHitsCount());
        assertEquals(0, pager.getPageCount());
    }

    @Test
    public void dateRangeAndTermQueriesMatchIndexedForms() throws Exception {
        IndexSearcher searcher = new IndexSearcher(index(8), true);
        // The bounds are given in mixed forms against yyyyMM values: this range covers only the
        // five 201003 documents, while the next, spanning the whole year, also covers the three
        // 201011 ones.
        assertEquals(5, searcher.search(QueryUtils.getDateRangeQuery("pubDate", "2010-01", "2010-06-30"), 10).totalHits);
        assertEquals(8, searcher.search(QueryUtils.getDateRangeQuery("pubDate", "2010", "2010-12"), 10).totalHits);
        assertEquals(1, searcher.search(QueryUtils.getTermQuery("primaryKey", "1_0_1_3"), 10).totalHits);
        // The first 8 digits of the date text are kept and the time part is dropped.
        assertEquals("20100305", QueryUtils.getDateNumeric("2010-03-05 12:30", 8));
    }

    @Test
    public void highlightingMarksQueryWords() {
        CustomHighlighter highlighter = new CustomHighlighter(new StandardAnalyzer(Version.LUCENE_30));
        highlighter.setHtmlFormatter("<font color=red>", "</font>");
        // Matching ignores the query's capital letter and trailing space; only the matched word is
        // wrapped in the formatter's tags.
        assertEquals("<font color=red>java</font> 编程思想", highlighter.highlightText("Java ", "java 编程思想"));
        // When no query word occurs in the text the result is null, not the unmarked text.
        assertNull(highlighter.highlightText("python", "java 编程思想"));
        // With true, the Chinese phrase is split into space-separated words.
        assertEquals("我 爱 北京 天安门", QueryRewriter.rewrite("我爱北京天安门", true));
        assertEquals("", QueryRewriter.rewrite("", false));
    }

    @Test
    public void indexProviderCommitsDeletesAndSaves() throws Exception {
        File dir = Files.createTempDirectory("provider").toFile();
        IndexProvider provider = new IndexProvider(dir.getPath(), false);
        provider.updateDocument(new Term("primaryKey", "a"), book("a", "红楼梦", "201003"));
        provider.updateDocument(new Term("primaryKey", "b"), book("b", "西游记", "201003"));
        provider.commit();
        // After commit, queryDocument finds b by its key with its stored fields.
        assertEquals("西游记", provider.queryDocument(new Term("primaryKey", "b")).get("itemName"));

        provider.deleteDocument(new Term("primaryKey", "a"));
        provider.commit();
        provider.reopen(true);
        // After delete, commit and reopen, the deleted key is no longer found.
        assertNull(provider.queryDocument(new Term("primaryKey", "a")));
        // The RAM copy is opened directly to show that the deleted document was purged, not just
        // marked: maxDoc also counts deleted slots.
        IndexReader reader = IndexReader.open(provider.getRAMDirectory(), true);
        assertEquals("no deleted slot is left to walk", 1, reader.maxDoc());
        assertEquals("b", reader.document(0).get("primaryKey"));
        reader.close();

        // The changes set the modified flag. close(true) writes the index to dir, where a new
        // provider over the same path sees the one remaining document.
        assertTrue(provider.isModifyIndex());
        provider.close(true);
        assertEquals(1, new IndexProvider(dir.getPath(), false).maxDoc());
    }

    @Test
    public void freshSearcherReopenIsSeenThroughRemoteSearchable() throws Exception {
        RAMDirectory dir = index(2);
        FreshIndexSearcher local = new FreshIndexSearcher(IndexReader.open(dir, false));
        // RMI registry in this JVM on a fixed port; the stub looked up from it sends searches
        // through RMI to the bound RemoteSearchable.
        Registry registry = LocateRegistry.createRegistry(21051);
        registry.rebind("SearchService", new RemoteSearchable(local));
        Searchable remote = (Searchable) registry.lookup("SearchService");
        Query key = QueryUtils.getTermQuery("primaryKey", "new");
        // Before the write, no reader sees the document keyed new.
        assertEquals(0, new IndexSearcher(dir, true).search(key, 1).totalHits);

        // false opens the existing index for appending instead of recreating it.
        IndexWriter writer = new IndexWriter(dir, new StandardAnalyzer(Version.LUCENE_30), false, IndexWriter.MaxFieldLength.LIMITED);
        writer.addDocument(book("new", "水浒传", "201003"));
        writer.commit();
        // Swaps the reader inside the same searcher object, so the RemoteSearchable wrapping it
        // sees the commit without rebinding.
        local.reopen(false);
        // The query is rewritten remotely, weighted against the local searcher and run through the
        // stub. One hit shows the reopen is visible over RMI.
        assertEquals(1, remote.search(remote.rewrite(key).weight(local), null, 1).totalHits);
        writer.close();
    }
}
