package com.obdevel.dev.lucene.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TopDocs;

/**
 * Paging over search results: the searcher subclasses set the paging, search getMaxDocCount()
 * documents, then take the current page with takePageHits, which also sets the counts.
 */
public class HitsPager {

    private int paginationSize = 10;
    private int currentPage = 1;
    private int limitQueryPage = 0;
    private int pageCount = 0;
    private int hitsCount = 0;

    public void setPaginationParam(int paginationSize, int currentPage) {
        setPaginationParam(paginationSize, currentPage, 0);
    }

    /**
     * Sizes and pages of 0 or less take the defaults 10 and 1; a limitQueryPage above 0 caps the
     * pages that can be reached.
     */
    public void setPaginationParam(int paginationSize, int currentPage, int limitQueryPage) {
        this.paginationSize = paginationSize > 0 ? paginationSize : 10;
        this.currentPage = currentPage > 0 ? currentPage : 1;
        this.limitQueryPage = limitQueryPage;
        if (limitQueryPage > 0 && this.currentPage > limitQueryPage) {
            this.currentPage = limitQueryPage;
        }
    }

    public int getMaxDocCount() {
        return currentPage * paginationSize;
    }

    /**
     * The documents of the current page; empty when there are no results. A page past the last
     * one gives the last page.
     */
    public List<Document> takePageHits(Searcher searcher, TopDocs docs) throws Exception {
        List<Document> hits = new ArrayList<Document>();
        if (searcher == null || docs == null) {
            hitsCount = 0;
            pageCount = 0;
            return hits;
        }
        hitsCount = docs.totalHits;
        pageCount = (hitsCount + paginationSize - 1) / paginationSize;
        if (limitQueryPage > 0 && pageCount > limitQueryPage) {
            pageCount = limitQueryPage;
        }
        if (currentPage > pageCount) {
            currentPage = Math.max(pageCount, 1);
        }
        int end = Math.min(currentPage * paginationSize, docs.scoreDocs.length);
        for (int i = (currentPage - 1) * paginationSize; i < end; i++) {
            hits.add(searcher.doc(docs.scoreDocs[i].doc));
        }
        return hits;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getHitsCount() {
        return hitsCount;
    }
}
