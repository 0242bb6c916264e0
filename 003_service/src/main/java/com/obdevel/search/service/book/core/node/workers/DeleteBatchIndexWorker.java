/*
 * Removes individual book documents from the shared Lucene index when called as a task. work reads
 * the "itemInfoList" entry and hands it to deleteIndexDocuments. That method builds a primary key
 * per entry, deletes matching documents through Global.indexWriter, commits once and reopens
 * Global.localSearcher. Failures are logged to Global.exceptionLogFile, never thrown.
 */
package com.obdevel.search.service.book.core.node.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.node.Global;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;

public class DeleteBatchIndexWorker implements TaskInterface {

	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> bookInfoList = (List<Map<String, Object>>) parameters
				.get("itemInfoList");
		deleteIndexDocuments(bookInfoList);
		Map<String, Object> resultSet = new HashMap<String, Object>();
		// Status "0" is returned even when deletes failed, because failures are only logged.
		resultSet.put("status", "0");
		return resultSet;
	}

	private void deleteIndexDocuments(List<Map<String, Object>> itemInfoList) {
		// StartupWorker creates Global.indexWriter only in RAM mode, so disk-index mode skips
		// deletion entirely.
		if (!Global.isUseRamIndex) {
			return;
		}
		if (Global.indexWriter == null || itemInfoList == null
				|| itemInfoList.isEmpty()) {
			return;
		}
		for (Map<String, Object> bookInfo : itemInfoList) {
			String bizType = StringUtils.strVal((bookInfo.get("bizType")));
			String saleStatus = StringUtils.strVal((bookInfo.get("saleStatus")));
			String shopId = StringUtils.strVal((bookInfo.get("shopId")));
			String itemId = StringUtils.strVal((bookInfo.get("itemId")));
			String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
			// An entry whose key comes back null is skipped instead of being matched against the
			// index.
			if (primaryKey == null) {
				continue;
			}
			try {
				Global.indexWriter.deleteDocuments(new Term("primaryKey", primaryKey));
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		// A single commit after the loop applies the whole batch at once. A failed delete is
		// logged and does not stop the later ones.
		try {
			Global.indexWriter.commit();
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		try {
			// Reopening after the commit is what stops later searches from returning the deleted
			// documents.
			Global.localSearcher.reopen(false);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
	}
}
