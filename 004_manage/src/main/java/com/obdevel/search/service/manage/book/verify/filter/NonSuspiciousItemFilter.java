/*
 * Moves documents from a source index to a destination index in batches of up to 500, after asking
 * a rule service which items to hold back. collect reads every source document, caches it under
 * its primaryKey and turns it into a small field map. Each full batch goes to process, which calls
 * the service and passes the verdicts to collectDoc. Items with verifyStatus "1" are only deleted
 * from the source. All other items are tagged docBaseType NonSuspicious, written to the
 * destination and deleted from the source. When the service gives no item list, every item in the
 * batch gets status "0".
 */
package com.obdevel.search.service.manage.book.verify.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

public class NonSuspiciousItemFilter {
	/**
	 * Lets collectDoc find the full document behind each verdict by primaryKey; it keeps every
	 * document read until collect clears it at the end, not just the current batch.
	 */
	private Map<String,Document> docCache = new HashMap<String,Document>();
	private ServiceInterface smartServer = null;
	private final int step = 500;//设置每500条请求一次规则系统
	
	public NonSuspiciousItemFilter(ServiceInterface smartServer) {
		System.out.println("NonSuspiciousItemFilter working...");
		this.smartServer = smartServer;
	}
	
	public void collect(IndexProvider srcProvider,IndexProvider destProvider) throws Exception {
		srcProvider.reopen(true);
		destProvider.reopen(true);
		IndexReader reader = IndexReader.open(srcProvider.getRAMDirectory());
		int docCount = reader.maxDoc();	
		List<Map<String,Object>> recordList = new LinkedList<Map<String,Object>>();
		
		for (int i=0; i<docCount; i++) {
			Document doc = reader.document(i);
			docCache.put(doc.get("primaryKey"), doc);
			recordList.add(getRecord(doc));
			// The second test flushes the last partial batch: with 1200 documents, process runs at
			// i=499, 999 and 1199, the last time with 200 records.
			if (recordList.size() >= step || i == docCount - 1) {
				process(recordList,srcProvider,destProvider);
			}
		}
		docCache.clear();
		destProvider.optimize();
		srcProvider.reopen(true);
		System.out.println("NonSuspiciousItemFilter Completed.");
	}
	
	private void process(List<Map<String,Object>> recordList,IndexProvider srcProvider,IndexProvider destProvider) throws Exception {
		List<Map<String,String>> itemList = null;
		
		Map<String,Object> resultSet = smartVerifyBook(recordList);
        if(resultSet != null) {
        	itemList = (List<Map<String,String>>) resultSet.get("itemList");
        }
		if (itemList == null) {
			itemList = setDefaultNonSuspicious(recordList);
		}
		collectDoc(itemList,srcProvider,destProvider);
		// Clearing the list lets collect reuse it for the next batch, and the size check in
		// collect depends on this.
		recordList.clear();
	}
	
	private void collectDoc(List<Map<String,String>> itemList,IndexProvider srcProvider,IndexProvider destProvider) throws Exception {
        if (itemList == null) {
            return;
        }

        //新增自定义字段:docBaseType
        Field docBaseTypeField = new Field("docBaseType", "NonSuspicious", Field.Store.YES, Field.Index.NOT_ANALYZED);

        //数据处理:
	    for (Map<String,String> item:itemList) {
	    	String primaryKey = item.get("primaryKey");
	    	String verifyStatus = item.get("verifyStatus");
	    	Term termPrimaryKey = new Term("primaryKey", primaryKey);
	    	
	    	// Status "1" items are removed from the source and never written to the destination.
	    	if ("1".equals(verifyStatus)) {
	    		srcProvider.deleteDocument(termPrimaryKey);
	    		continue;
	    	}

            Document doc = docCache.get(primaryKey);
            doc.add(docBaseTypeField);

	    	// updateDocument replaces any destination document with the same primaryKey, so a
	    	// rerun does not duplicate entries.
	    	destProvider.updateDocument(termPrimaryKey, doc);
	    	srcProvider.deleteDocument(termPrimaryKey);
	    }
	    // Both indexes are committed once per batch, after every move of that batch.
	    srcProvider.commit();
	    destProvider.commit();
    }
	
	//发送信息到规则系统，判断返回结果
	private Map<String,Object> smartVerifyBook(List<Map<String,Object>> recordList) {
		// A null result sends process to the default path, and so does a failed call below.
		if (smartServer == null) {
			return null;
		}
		
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("verifyMode", "Automatic");
		parameters.put("itemList", recordList);
		
	    Map<String,Object> resultSet = null;
		try {
			// The exception is printed and swallowed, so a service failure yields null and the
			// whole batch is treated as non-suspicious.
			resultSet = smartServer.work("SmartVerifyBook", parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return resultSet;
    }
	
	private List<Map<String,String>> setDefaultNonSuspicious(List<Map<String,Object>> recordList) {
		List<Map<String,String>> bookList = new LinkedList<Map<String,String>>();
		for (Map<String,Object> record:recordList) {
			Map<String,String> book = new HashMap<String,String>();
			book.put("primaryKey", StringUtils.strVal(record.get("primaryKey")));
			// Status "0" does not take the delete-only branch in collectDoc, so each defaulted
			// item is moved to the destination.
			book.put("verifyStatus", "0");
			bookList.add(book);
		}
		return bookList;
	}
	
	private static Map<String,Object> getRecord(Document doc) {
		Map<String,Object> record = new HashMap<String,Object>();
		// Only these eleven stored fields are sent to the rule service; primaryKey also ties each
		// verdict back to docCache.
		record.put("primaryKey", doc.get("primaryKey"));
		record.put("shopName", doc.get("shopName"));
		record.put("bizType", doc.get("bizType"));
		record.put("saleStatus", doc.get("saleStatus"));
		record.put("shopId", doc.get("shopId"));
		record.put("itemId", doc.get("itemId"));
		record.put("userId", doc.get("userId"));
		
		record.put("itemName", doc.get("itemName"));
		record.put("author", doc.get("author"));
		record.put("press", doc.get("press"));
		record.put("isbn", doc.get("isbn"));
		return record;
	}
}
