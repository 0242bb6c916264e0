/*
 * Writes the items of a "hide" run into a local Lucene index through the IndexWriter it was built
 * with. Each record value is a list of item maps. Each item is tagged with verify, shop and
 * saleStatus 0, gets its description stripped of HTML and shortened, and is turned into a
 * BookDocument. The document then replaces any earlier one with the same primaryKey.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.index.IItemIndexHandler;

import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class HideItemIndexHandler implements IItemIndexHandler {

	// 索引创建工具
	IndexWriter indexBuilder ;
			
	public HideItemIndexHandler(IndexWriter indexBuilder) {
		this.indexBuilder = indexBuilder;
	}

	

	@Override
	public void doHandleIndex(Map<String, Object> record) throws Exception {
		// 索引创建工具
		if (this.indexBuilder == null) { return ; }
		
		//返回值为空
		if (record == null || record.isEmpty()) {return;}
				
		// Only the values are used. Each value must be a List of item maps, or the cast fails with
		// a ClassCastException.
		for (Map.Entry<String, Object> entry : record.entrySet()) {
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> itemList = (List<Map<String, Object>>)entry.getValue();
			
			for (Map<String, Object> item : itemList) {
				
				item.put("indexGroup", "verify"); //索引类型
				item.put("bizType", "shop"); // 用于建索引
				item.put("saleStatus", "0");	//不在售
				
				String itemDesc = BookDocument.filterHtml(
						StringUtils.strVal(item.get("itemDesc"))).trim();
				// The description is stripped of HTML and trimmed before StringUtils.subStr
				// shortens it with a limit of 250.
				item.put("itemDesc",StringUtils.subStr(itemDesc, 250));
				
				Document tmpDoc = BookDocument.getDoc(item);
				
				// A null document skips only this item.
				if(tmpDoc == null){ continue ;}
				// 按主键更新索引文档
				Term term = new Term("primaryKey", tmpDoc.get("primaryKey"));
				// updateDocument removes any document with the same primaryKey before adding the
				// new one, so processing an item again does not create a duplicate.
				this.indexBuilder.updateDocument(term, tmpDoc);
			}
			
		}
	}



	/**
	 * The status argument has no effect. Every item is written with saleStatus "0".
	 */
	@Override
	public void setItemSaleStatus(int saleStatus) {
	}



	
}
