/*
 * Removes the book documents named by a batch of item records from the shared index writer in
 * Global, then commits once and reopens the local searcher. work answers status "8" and deletes
 * nothing while FreshUtils reports a full index build. Otherwise it passes the itemInfoList
 * parameter to deleteIndexDocuments and answers "0". Failed deletes or commits are only logged.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.util.FreshUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;

/**
 * 函数式接口,用于批量清除索引中冗余的数据
 *
 */
public class DeleteBatchIndexWorker implements TaskInterface {

	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		
		// This is checked before touching the index, so deletes are not mixed into a running
		// build.
		boolean isIndexing = FreshUtils.getBuildIndexStatus(Global.indexManagerConfigFile);
		if(isIndexing) {
			Map<String, Object> resultSet = new HashMap<String, Object>();
			resultSet.put("status", "8");
			return resultSet;
		}
		
		List<Map<String, Object>> bookInfoList = (List<Map<String, Object>>) parameters.get("itemInfoList");
		// An absent or empty list skips deletion, but the answer is still "0".
		if(bookInfoList != null && bookInfoList.size() > 0) {
			deleteIndexDocuments(bookInfoList);
		}
		
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");
		return resultSet;
	}
	
	/**
	 * 清除索引
	 * 
	 * @param bookInfoList
	 */
	private void deleteIndexDocuments(List<Map<String, Object>> bookInfoList) {
		
		if(Global.indexBuilder == null) return;
		if(bookInfoList == null || bookInfoList.isEmpty()) {
			return;
		}

		for (Map<String, Object> bookInfo : bookInfoList) {
			String bizType = StringUtils.strVal(bookInfo.get("bizType"));
			String saleStatus = StringUtils.strVal(bookInfo.get("saleStatus"));
			String shopId = StringUtils.strVal(bookInfo.get("shopId"));
			String itemId = StringUtils.strVal(bookInfo.get("itemId"));
			
			// The key is built from bizType, saleStatus, shopId and itemId in that order. A record
			// for which no key comes back is skipped without any log entry.
			String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
			if(primaryKey == null) continue;

			Term term = new Term("primaryKey", primaryKey);
			try {
				// Each record is deleted on its own, so one failure is logged and the rest of the
				// batch still goes ahead.
				Global.indexBuilder.deleteDocuments(term);
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		
		// A single commit covers the whole batch, then the searcher is reopened so that searches
		// stop finding the deleted documents. A failure is only logged.
		try {
			Global.indexBuilder.commit();
			Global.localSearcher.reopen(false);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		return;
	}

}
