/*
 * Deletes every document of the listed shops from an on-disk Lucene index. work follows the same
 * flow as CleanDiskIndexWorker: it clears the completion flag, runs the deletion, reports status 0
 * or status 7 with the last exception, and sets the flag again. For each shop map it builds a
 * query that needs both the bizType and the shopId terms and passes it to one IndexWriter. One
 * commit at the end applies all the deletes. A delete that fails for one shop is logged and
 * skipped, and the run goes on.
 */
package com.obdevel.search.service.book.manage.slave.clean.workers;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.lang.BatchLinkedList;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.manage.slave.clean.Global;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class CleanShopDiskIndexWorker implements TaskInterface {
    /**
     * Used only to open the writer; the shop query is built from exact terms and is not analyzed.
     */
    private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
    
    public CleanShopDiskIndexWorker() {
        super();
    }
    
    @Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        Global.isCleanCompleted = false;
        
        String diskIndexDir = StringUtils.strVal(parameters.get("diskIndexDir"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> shopInfoList = (List<Map<String, Object>>)parameters.get("shopInfoList");

        // A null shop list is logged as 0 and later gives status 7.
        int count = (shopInfoList != null ? shopInfoList.size() : 0);
        Me.println("Cleaning the index, process " + count + " shop.");
        Me.println("diskIndexDir:" + diskIndexDir);
        
        long beginTime = TimeUtils.getCurrentTime();
        
        boolean isSuccess = false;
        // Exceptions are stored in Global and logged, not thrown, so a failed clean still yields a
        // result map.
        try {
            isSuccess = this.cleanDiskIndexDocuments(diskIndexDir, shopInfoList);
        } catch (Exception e) {
            Global.lastException = e;
            Me.writeException(Global.exceptionLogFile, e);
        }
        
        Map<String, Object> resultSet = new HashMap<String, Object>();
        if (isSuccess) {
            resultSet.put("status",     "0");
        } else {
            // For a null or empty list nothing is thrown, so this is whatever exception an earlier
            // run left, or null.
            resultSet.put("exception",  Global.lastException);
            resultSet.put("status",     "7");
        }
        long totalTime = TimeUtils.getCurrentTime() - beginTime;
        Me.println("Clean-up completed. Use " + totalTime + " seconds.\n");
        // Set on failure too, because it only marks that the run has ended.
        Global.isCleanCompleted = true;
        
        return resultSet;
    }
    
    /**
     * Returns false for a null path or a null or empty list; otherwise it returns true once
     * committed, or it throws.
     */
    private boolean cleanDiskIndexDocuments(String indexDir, List<Map<String, Object>> shopInfoList) throws Exception {
        if (indexDir == null || shopInfoList == null || shopInfoList.isEmpty()) {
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
            // create is false, so the existing index is opened for appending.
            indexWriter = new IndexWriter(diskIndexDir, analyzer, false, IndexWriter.MaxFieldLength.LIMITED);
        } catch (Exception e) {
            throw e;
        }
        
        int step = Global.deleteBatchNumber;
        // A configured batch size of 0 falls back to 100; here batching only groups the loop,
        // because each shop still gets its own deleteDocuments call.
        step = (step == 0 ? 100 : step);
        List<Map<String, Object>> tempList = null;
        BatchLinkedList<Map<String, Object>> batchList = new BatchLinkedList<Map<String, Object>>(shopInfoList);
        while (!batchList.isEmpty()) {
            tempList = batchList.getBatch(step);
            if (tempList == null || tempList.size() == 0) {
                break;
            }
            
            for (Map<String, Object> shopInfo : tempList) {
                String bizType = StringUtils.strVal(shopInfo.get("bizType"));
                String shopId = StringUtils.strVal(shopInfo.get("shopId"));
                Query query = this.getShopQuery(bizType, shopId);
                try {
                    // A failing shop is logged and skipped, so the commit below still applies the
                    // deletes that worked, and the caller sees status 0.
                    indexWriter.deleteDocuments(query);
                } catch (Exception e) {
                    Me.writeException(Global.exceptionLogFile, e); 
                }
            }
        }
        
        try {
            // This worker has no optimize step, even when EnableOptimizeIndex is set.
            indexWriter.commit();
            indexWriter.close();
        } catch (Exception e) {
            // The failed writer is rolled back, which closes it and frees the write lock.
            CleanDiskIndexWorker.rollbackQuietly(indexWriter);
            throw e;
        }
        indexWriter = null;
        
        return true;
    }
    
    /**
     * Both clauses are MUST, so a document is deleted only when it matches both bizType and shopId
     * exactly; a document with the same shopId under another bizType is kept.
     */
    private Query getShopQuery(final String bizType, final String shopId) {
        BooleanQuery allQuery = new BooleanQuery();
        
        allQuery.add(
            new TermQuery(new Term("bizType", bizType)), 
            BooleanClause.Occur.MUST
        );
        allQuery.add(
            new TermQuery(new Term("shopId", shopId)), 
            BooleanClause.Occur.MUST
        );
        
        return allQuery;
    }
}
