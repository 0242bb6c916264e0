/*
 * Deletes every indexed document of each listed shop from the shared index writer in Global, then
 * commits once and reopens the local searcher. work takes the shopInfoList parameter and answers
 * status "0" whatever the deletes did. It does not consult the full-build status. Failures are
 * written to the exception log.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.fresh.Global;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class DeleteShopIndexWorker implements TaskInterface {

	@SuppressWarnings("unchecked")
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		List<Map<String, Object>> shopInfoList = (List<Map<String, Object>>) parameters.get("shopInfoList");
		// A null or empty list is accepted: deleteIndexDocuments returns at once and the answer is
		// still "0".
		deleteIndexDocuments(shopInfoList);
		
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");
		return resultSet;
	}
	
	public void deleteIndexDocuments(List<Map<String, Object>> shopInfoList) {
		
		if(Global.indexBuilder == null) return;
		if(shopInfoList == null || shopInfoList.isEmpty()) {
			return;
		}

		for (Map<String, Object> shopInfo : shopInfoList) {
			String bizType = StringUtils.strVal(shopInfo.get("bizType"));
			String shopId = StringUtils.strVal(shopInfo.get("shopId"));
			
			// There is one query per shop, so all of a shop's documents go in a single delete
			// call.
			Query query = DeleteShopIndexWorker.getShopQuery(bizType, shopId);
			try {
				// A failure for one shop is logged and the loop moves on to the next shop.
				Global.indexBuilder.deleteDocuments(query);
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		
		try {
			// One commit after all the shops are deleted, then a reopen so searches see it.
			Global.indexBuilder.commit();
			Global.localSearcher.reopen(false);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		return;
	}
	
	private static Query getShopQuery(String bizType, String shopId) {
		
		// Both clauses are MUST, so a document is hit only when both terms match. For example,
		// bizType "1" with shopId "42" leaves shop 42's documents under other bizTypes in place.
		BooleanQuery allQuery = new BooleanQuery();
		allQuery.add(new TermQuery(new Term("bizType", bizType)), BooleanClause.Occur.MUST);
		allQuery.add(new TermQuery(new Term("shopId", shopId)), BooleanClause.Occur.MUST);
		
		return allQuery;
	}

}
