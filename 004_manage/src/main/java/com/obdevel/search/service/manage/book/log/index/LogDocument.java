/*
 * Converts manual-review log records between three shapes: a map built from review arguments plus
 * item info, a Lucene Document for indexing, and a map read back from a stored Document. getLog
 * stamps verifyTime with the current date. getDoc derives a primaryKey from bizType, saleStatus,
 * shopId and itemId via getPrimaryKey and returns null when any of them is empty, so callers must
 * skip such records. getRecord returns every field getDoc stores, primaryKey included.
 */
package com.obdevel.search.service.manage.book.log.index;

import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class LogDocument {
	
	/**
	 * No instances; every member is static.
	 */
	private LogDocument(){
		
	}
	
	/**
	 * 包装一条人工审核日志
	 * @param adminRealName			审核人员显示的名称
	 * @param verifyMode			审核方式
	 * @param verifyAct				审核操作
	 * @param itemInfo				商品信息：业务类型，销售状态，店铺id，商品id，店铺名称，商品名称
	 * @return						日志记录
	 */
	public static Map<String, Object> getLog(	String adminRealName, String verifyMode, String verifyAct, 
												Map<String, Object> itemInfo){
		// Each item field passes through StringUtils.strVal, so these log entries are strings
		// whatever type itemInfo held.
		String bizType = StringUtils.strVal( itemInfo.get("bizType") );
		String saleStatus = StringUtils.strVal( itemInfo.get("saleStatus") );
		String shopId = StringUtils.strVal( itemInfo.get("shopId") );
		String itemId = StringUtils.strVal( itemInfo.get("itemId") );
		String shopName = StringUtils.strVal( itemInfo.get("shopName") );
		String itemName = StringUtils.strVal( itemInfo.get("itemName") );
		
		Map<String, Object> log = new HashMap<String, Object>();
		
		log.put("adminRealName", adminRealName);
		// verifyTime is taken when the log map is built; callers do not pass it in.
		log.put("verifyTime", TimeUtils.getCurrentDate());
		log.put("verifyMode", verifyMode);
		log.put("verifyAct", verifyAct);
		log.put("bizType", bizType);
		log.put("saleStatus", saleStatus);
		log.put("shopId", shopId);
		log.put("itemId", itemId);
		log.put("shopName", shopName);
		log.put("itemName", itemName);
		
		return log;
	}
	
	/**
	 * 把业务类型、销售状态、店铺id、商品id构建成一个主键，任一为空时返回null
	 * @param bizType
	 * @param saleStatus
	 * @param shopId
	 * @param itemId
	 * @return
	 */
	public static String getPrimaryKey(String bizType, String saleStatus, String shopId, String itemId){
		
		// Only empty strings are rejected; a null argument passes, and StringBuilder writes it as
		// "null". Example: bizType 1, saleStatus onSale, shopId 12 and itemId 345 give
		// 1_onSale_12_345.
		if( "".equals(bizType) || "".equals(saleStatus)
			|| "".equals(shopId) || "".equals(itemId) ){
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(bizType).append("_")
			.append(saleStatus).append("_")
			.append(shopId).append("_")
			.append(itemId);
		
		return sb.toString();
		
	}
	
	
	public static Document getDoc(Map<String, Object> record){
		String adminRealName = StringUtils.strVal(record.get("adminRealName"));
		// verifyMode and verifyAct are lowercased and, as NOT_ANALYZED fields, indexed as that
		// single lowercase term, so exact-match queries need lowercase values.
		String verifyMode = StringUtils.strVal(record.get("verifyMode")).toLowerCase();
		String verifyTime = StringUtils.strVal(record.get("verifyTime"));
		String verifyAct = StringUtils.strVal(record.get("verifyAct")).toLowerCase();
		String bizType = StringUtils.strVal(record.get("bizType"));
		String saleStatus = StringUtils.strVal(record.get("saleStatus"));
		String shopId = StringUtils.strVal(record.get("shopId"));
		String itemId = StringUtils.strVal(record.get("itemId"));
		String shopName = StringUtils.strVal(record.get("shopName"));
		String itemName = StringUtils.strVal(record.get("itemName"));
		
		String primaryKey = getPrimaryKey(bizType, saleStatus, shopId, itemId);
		
		// A record missing any key part produces no document.
		if( primaryKey == null ){
			return null;
		}
		
		Document doc = new Document();
		// primaryKey is one untokenized term, so the document can be found by an exact term on it.
		doc.add(new Field("primaryKey", primaryKey, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// adminRealName, shopName and itemName are ANALYZED and tokenized for text search; the
		// other fields are single exact terms. Every field is stored so getRecord can read it
		// back.
		doc.add(new Field("adminRealName", adminRealName, Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("verifyMode", verifyMode, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("verifyTime", verifyTime, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("verifyAct", verifyAct, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("bizType", bizType, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("saleStatus", saleStatus, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("shopId", shopId, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("itemId", itemId, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("shopName", shopName, Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("itemName", itemName, Field.Store.YES, Field.Index.ANALYZED));
		
		return doc;
	}
	
	public static Map<String, Object> getRecord(Document doc){
		Map<String, Object> record = new HashMap<String, Object>();
		// doc.get returns null for a field the document lacks, so documents not built by getDoc
		// can yield null values here.
		record.put("primaryKey", doc.get("primaryKey"));
		record.put("adminRealName", doc.get("adminRealName"));
		record.put("verifyMode", doc.get("verifyMode"));
		record.put("verifyTime", doc.get("verifyTime"));
		record.put("verifyAct", doc.get("verifyAct"));
		record.put("bizType", doc.get("bizType"));
		record.put("saleStatus", doc.get("saleStatus"));
		record.put("shopId", doc.get("shopId"));
		record.put("itemId", doc.get("itemId"));
		record.put("shopName", doc.get("shopName"));
		record.put("itemName", doc.get("itemName"));
		return record;
	}
}
