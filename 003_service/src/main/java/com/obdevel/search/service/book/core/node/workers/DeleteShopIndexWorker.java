/*
 * Removes every document that belongs to the given shops from the shared Lucene index. work passes
 * the "shopInfoList" entry to deleteIndexDocuments. For each entry, that method deletes by a query
 * from getShopQuery, then commits once and reopens Global.localSearcher. It acts only in RAM-index
 * mode with a writer present. Errors go to Global.exceptionLogFile and the status is still "0".
 */
package com.obdevel.search.service.book.core.node.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.node.Global;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class DeleteShopIndexWorker implements TaskInterface{
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> shopInfoList = (List<Map<String, Object>>) parameters.get("shopInfoList");
		
		deleteIndexDocuments(shopInfoList);
		
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");
		return resultSet;
	}

	/**
	 * Being public, this method can also be called directly, without building a parameter map or
	 * getting a result.
	 */
	public void deleteIndexDocuments(List<Map<String, Object>> shopInfoList) {
		if (!Global.isUseRamIndex) {
			return;
		}
		if (Global.indexWriter == null || shopInfoList == null
				|| shopInfoList.isEmpty()) {
			return;
		}
		for (Map<String, Object> shopInfo : shopInfoList) {
			String bizType = StringUtils.strVal((shopInfo.get("bizType")));
			String shopId = StringUtils.strVal((shopInfo.get("shopId")));
			// Deleting by query removes all documents of the shop, whatever their other fields,
			// instead of one primary key at a time.
			Query query = getShopQuery(bizType, shopId);
			try {
				Global.indexWriter.deleteDocuments(query);
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		try {
			// Committing once after all queries applies every shop's deletions together, even if
			// some queries failed.
			Global.indexWriter.commit();
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		try {
			// The reopen lets searches stop seeing documents removed by the commit.
			Global.localSearcher.reopen(false);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
	}
	
	/**
	 * Both clauses are MUST, so bizType "1" with shopId "42" removes only documents holding both
	 * exact terms; shop 42 under another bizType stays.
	 */
	private Query getShopQuery(String bizType, String shopId){
		BooleanQuery allQuery = new BooleanQuery();
		allQuery.add(new TermQuery(new Term("bizType", bizType)), BooleanClause.Occur.MUST);
		allQuery.add(new TermQuery(new Term("shopId", shopId)), BooleanClause.Occur.MUST);
		return allQuery;
	}

}
