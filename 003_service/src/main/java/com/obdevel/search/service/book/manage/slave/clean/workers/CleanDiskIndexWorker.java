/*
 * Deletes single documents from an on-disk Lucene index, given a directory path and a list of item
 * maps. work clears the completion flag and can print the items before it runs the deletion. It
 * then builds a result map, with status 0 on success or status 7 and the last recorded exception
 * otherwise, and sets the flag again. The deletion builds one primaryKey term per item and removes
 * the terms in batches through one IndexWriter. It commits once at the end and can optimize, and a
 * failure rolls the writer back.
 */
package com.obdevel.search.service.book.manage.slave.clean.workers;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.lang.BatchLinkedList;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.manage.slave.clean.Global;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class CleanDiskIndexWorker implements TaskInterface {
    /**
     * The analyzer is needed only to open the IndexWriter; deleting by Term does not analyze the
     * key.
     */
    private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
    
    public CleanDiskIndexWorker() {
        super();
    }
    
    @Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        // Cleared first, so a poller sees the run as in progress until the flag is set again at
        // the end.
        Global.isCleanCompleted = false;
        
        String diskIndexDir = StringUtils.strVal(parameters.get("diskIndexDir"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> itemList = (List<Map<String, Object>>)parameters.get("itemList");
        
        // A missing itemList counts as zero docs here; cleanDiskIndexDocuments then returns false
        // and the reply carries status 7.
        int docs = (itemList != null ? itemList.size() : 0);
        Me.println("Cleaning the index, process " + docs + " docs.");
        Me.println("diskIndexDir:" + diskIndexDir);
        
        if (Global.isDisplayCleanData) {
            if (itemList != null) {
                Me.println("itemList:" + itemList.size());
                for (Map<String, Object> item : itemList) {
                    Me.println(item);
                }
            } else {
                Me.println("itemList:null");
            }
        } 
        
        long beginTime = TimeUtils.getCurrentTime();
        
        boolean isSuccess = false;
        // Exceptions from the deletion are stored in Global and logged, not thrown, so a failed
        // deletion still yields a result map.
        try {
            isSuccess = this.cleanDiskIndexDocuments(diskIndexDir, itemList);
        } catch (Exception e) {
            Global.lastException = e;
            Me.writeException(Global.exceptionLogFile, e);
        }
        
        Map<String, Object> resultSet = new HashMap<String, Object>();
        if (isSuccess) {
            resultSet.put("status",     "0");
        } else {
            // For a null or empty list nothing is thrown, so this holds whatever exception an
            // earlier run stored, or null.
            resultSet.put("exception",  Global.lastException);
            resultSet.put("status",     "7");
        }
        long totalTime = TimeUtils.getCurrentTime() - beginTime;
        Me.println("Clean-up completed. Use " + totalTime + " seconds.\n");
        // Set on failure as well, because it marks that the run has ended, not that it succeeded.
        Global.isCleanCompleted = true;
        
        return resultSet;
    }
    
    /**
     * Returns false without touching the index when the path is null or the list is null or empty;
     * otherwise it returns true after the commit, or it throws.
     */
    private boolean cleanDiskIndexDocuments(String indexDir, List<Map<String, Object>> itemList) throws Exception {
        if (indexDir == null || itemList == null || itemList.isEmpty()) {
            return false;
        }
        
        Directory  diskIndexDir = FSDirectory.open(new File(indexDir));
        if (!IndexUtils.indexExists(diskIndexDir)) {
            throw new Exception("Disk index file does not exist");
        }
        
        // An index reported as locked is rejected before a writer is opened.
        if (IndexUtils.isLocked(diskIndexDir)) {
            throw new Exception("Disk Index directory has been locked");            
        }
        
        IndexWriter indexWriter = null;
        try {
            // create is false, so the existing index is opened for appending and is never
            // overwritten.
            indexWriter = new IndexWriter(diskIndexDir, analyzer, false, IndexWriter.MaxFieldLength.LIMITED);
        } catch (Exception e) {
            throw e;
        }
        
        int step = Global.deleteBatchNumber;
        // A configured batch size of 0 falls back to 100 items per batch.
        step = (step == 0 ? 100 : step);
        List<Map<String, Object>> tempList = null;
        BatchLinkedList<Map<String, Object>> batchList = new BatchLinkedList<Map<String, Object>>(itemList);
        while (!batchList.isEmpty()) {
            tempList = batchList.getBatch(step);
            // A null or empty batch also ends the loop, whatever isEmpty reported.
            if (tempList == null || tempList.size() == 0) {
                break;
            }
            Term[] terms = new Term[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                Map<String, Object> item = tempList.get(i);
                
                String bizType = StringUtils.strVal(item.get("bizType"));
                String saleStatus = StringUtils.strVal(item.get("saleStatus"));
                String shopId = StringUtils.strVal(item.get("shopId"));
                String itemId = StringUtils.strVal(item.get("itemId"));
                
                // A document is deleted only if its primaryKey field equals this value exactly, so
                // all four inputs must be the same as when the document was indexed.
                String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
                
                terms[i] = new Term("primaryKey", primaryKey);
            }
            
            try {
                // Deletes are buffered until commit; if one batch fails, the rollback discards
                // every batch queued so far, so a run deletes all items or none.
                indexWriter.deleteDocuments(terms);
            } catch (Exception e) {
                rollbackQuietly(indexWriter);
                throw e;
            }
        }
        
        try {
            // A single commit after all batches makes the whole deletion visible at once.
            indexWriter.commit();
            if (Global.enableOptimizeIndex) {
                // Optimizing merges segments and purges deleted documents, which can take long on
                // a large index.
                indexWriter.optimize();
            }
            indexWriter.close();
        } catch (Exception e) {
            // The failed writer is rolled back, which closes it and frees the write lock.
            rollbackQuietly(indexWriter);
            throw e;
        }
        indexWriter = null;
        
        return true;
    }

    /**
     * Shared with CleanShopDiskIndexWorker; it swallows any exception that rollback throws, so the
     * caller rethrows the first error and not the rollback one.
     */
    static void rollbackQuietly(IndexWriter indexWriter) {
        try {
            indexWriter.rollback();
        } catch (Exception e) {
            // already closed
        }
    }
}
