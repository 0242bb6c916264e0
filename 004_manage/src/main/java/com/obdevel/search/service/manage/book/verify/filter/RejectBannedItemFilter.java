/*
 * Removes from a source index every item whose trimmed name is on a banned-name list, then sends
 * those items to a worker as an automatic Reject task. The list is read from
 * sure_violative_book.dat under the configured ExamineDataHome. A null provider or a missing or
 * empty list ends the run before the index is touched. Matching documents are turned into records
 * and deleted by primaryKey as the reader walks the index.
 */
package com.obdevel.search.service.manage.book.verify.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.index.ItemDocument4Verify;
import com.obdevel.search.service.manage.book.verify.util.DistrustDataUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

public class RejectBannedItemFilter {
	private Map<String,Object> configBag = null;
	
	public RejectBannedItemFilter(Map<String,Object> configBag) {
		System.out.println("RejectBannedItemFilter working...");
		this.configBag = configBag;
	}
	
	public void collect(IndexProvider srcProvider,TaskInterface verifyBookWorker) throws Exception {
		if (srcProvider == null) return;
		String examineDataHome = StringUtils.strVal(configBag.get("ExamineDataHome"));
		
        String bannedItemFilename = examineDataHome + "/sure_violative_book.dat";
        
        List<String> bannedItemList = DistrustDataUtils.getDistrustBannedItemList(bannedItemFilename);
        // With no banned names there is nothing to match, so the index is not even reopened.
        if (bannedItemList==null || bannedItemList.isEmpty()) return;
		
		List<Map<String,Object>> itemInfoList = new LinkedList<Map<String,Object>>();
		//数据收集和删除索引，对未开放的索引，为了加快效率，直接删除原索引
		srcProvider.reopen(true);
		IndexReader reader = IndexReader.open(srcProvider.getRAMDirectory());
		int docCount = reader.maxDoc();
		
		for (int i=0; i<docCount; i++) {
			Document doc = reader.document(i);
	
			String itemName = StringUtils.strVal(doc.get("itemName")).trim();
			
			// The match needs exact equality with the whole trimmed name; a name that only
			// contains a banned title does not match.
			if (bannedItemList.contains(itemName)) {
				itemInfoList.add(ItemDocument4Verify.getRecord(doc));
				String primaryKey = doc.get("primaryKey");
				Term termPrimaryKey = new Term("primaryKey", primaryKey);
				srcProvider.deleteDocuments(termPrimaryKey);
			}
		}
	    
	    // Deletes are committed and the provider is reopened before the worker runs, even when
	    // nothing matched.
	    srcProvider.commit();
	    srcProvider.reopen(true);
	    // With no matches the worker is never called.
	    if (itemInfoList.isEmpty()) {
	        return;
	    }

		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("task", "Reject");
		parameters.put("adminRealName", "none");
		parameters.put("verifyMode", "Automatic");
		parameters.put("itemInfoList", itemInfoList);
		verifyBookWorker.work(parameters);
		System.out.println("RejectBannedItemFilter Completed.");
	}
}
