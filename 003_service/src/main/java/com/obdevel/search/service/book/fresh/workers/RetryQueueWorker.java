/*
 * Runs one pass over Global.retryQueue. For each entry it rebuilds the documents through the
 * shared FreshIndexHelper and writes them into the shared index writer by primary key. An entry
 * whose documents cannot be built yet, but whose book is still valid, is put back on the queue
 * after the pass. Other such entries are logged and dropped. One commit and a searcher reopen end
 * the pass, and Global.isRetryProcessing marks a pass in progress. work returns null.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.index.FreshIndexHelper;
import com.obdevel.search.service.book.fresh.util.FreshUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

/**
 * 更新未更新成功数据索引工作进程
 * 
 */
public class RetryQueueWorker implements TaskInterface {
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		// The pass returns at once if one is already flagged or the queue is empty.
		if(Global.isRetryProcessing || Global.retryQueue.isEmpty()) return null;
		
		Global.isRetryProcessing = true;
		System.out.println("processRetryQueue:" + Global.retryQueue.size());
		
		if(Global.freshIndexHelper == null) {
			try {
				Global.freshIndexHelper = new FreshIndexHelper(Global.configFile);
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		if(Global.freshIndexHelper == null) {
			// The flag is reset here, or no later retry pass could start.
			Global.isRetryProcessing = false;
			return null;
		}
		
		Map<String, Object> document = null;
		String bizType = null;
		String itemId = null;
		String saleStatus = null;
		String userId = null;
		String shopId = null;
		// Entries to retry again wait here for the next pass, so that this pass ends.
		List<Map<String, Object>> retryList = new ArrayList<Map<String, Object>>();

		while(!Global.retryQueue.isEmpty()) {
			// Each entry costs 200 ms, so a pass over 50 entries takes at least 10 seconds.
			TimeUtils.sleepMillis(200);
			
			document = Global.retryQueue.poll();
			if(document == null) continue;
			
			bizType = StringUtils.strVal(document.get("bizType"));
			itemId = StringUtils.strVal(document.get("itemId"));
			saleStatus = StringUtils.strVal(document.get("saleStatus"));
			userId = StringUtils.strVal(document.get("userId"));
			shopId = StringUtils.strVal(document.get("shopId"));
			
			if(shopId == null || "".equals(shopId)) {
				shopId = Global.freshIndexHelper.getShopId(saleStatus, bizType, userId);
			}
			
			List<Document> docs = null;
			// One entry can yield several documents, and each is written separately.
			docs = Global.freshIndexHelper.buildDocuments(saleStatus, userId, itemId);
			
			for (Document doc : docs) {
				// A null document means this entry cannot be built now. validBookStatus2 decides
				// whether it is retried next pass or logged as ignored.
				if(doc == null) {
					boolean isValidBook = Global.freshIndexHelper.validBookStatus2(saleStatus, userId, itemId);
					if(isValidBook) {
						retryList.add(document);
						FreshUtils.loggingFreshActLog("retry", "no", document);
					} else {
						FreshUtils.loggingFreshActLog("ignore", "fail", document);
					}
					
					continue;
				}

				String primaryKey = doc.get("primaryKey");
				// updateDocument deletes the documents matching this primaryKey term and then adds
				// doc, so repeated retries of one entry do not pile up copies.
				Term term = new Term("primaryKey", primaryKey);
				
				try {
					Global.indexBuilder.updateDocument(term, doc);
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
				}
				
				FreshUtils.loggingFreshActLog("retry", "ok", document);
			}
		}
		synchronized (Global.retryQueue) {
			Global.retryQueue.addAll(retryList);
		}
		
		try {
			// The commit runs even if no document was updated during this pass.
			Global.indexBuilder.commit();
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		try {
			Global.localSearcher.reopen(false);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		// This is cleared only after the commit and reopen, so the next pass starts on a committed
		// index.
		Global.isRetryProcessing = false;
		System.out.println("processRetryQueue:" + FreshUtils.statsServerInfo());
		
		return null;
	}

}
