/*
 * Turns queued review requests into monthly Lucene indexes and opens readers over chosen months.
 * processLogQueue drains Global.logQueue. For each request, filterRejectItem files manually
 * rejected items per shop in Global.rejectBag, getVerifyLogRecordList builds one log map per item,
 * and addVerifyLogRecordList writes those maps to the writer for the month of their verifyTime.
 * Writers are kept in Global.indexWriterMap under year-and-month keys and are created on first
 * use. getReader combines readers from the writers of the months that getYearMonthList picks for a
 * SearchTypeEnum, and closeIndexWriter closes them all.
 */
package com.obdevel.search.service.manage.book.log.util;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.log.Global;
import com.obdevel.search.service.manage.book.log.index.LogDocument;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LogUtils {
	private LogUtils(){}
	
	/**
	 * Returns at once while an earlier call is still draining the queue; the flag is checked and
	 * set under one lock, so only one call drains. The finally block clears the flag even after an
	 * error.
	 */
	public static void processLogQueue(){
		synchronized(LogUtils.class) {
			if(Global.isProcessLogQueue) return;
			Global.isProcessLogQueue = true;
		}
		try{
			while(!Global.logQueue.isEmpty()) {
				try{
					Global.tmp_request = null;
					
					synchronized(Global.logQueue) {
						Global.tmp_request = Global.logQueue.poll();
					}
					
					// isEmpty is checked without the queue lock, so poll can still return null if
					// the queue emptied in between; that pass is skipped. The reject filter then
					// runs before the records are built, because building them rewrites bizType in
					// the same item maps.
					if(Global.tmp_request == null) continue;
					
					//1.将itemList中需要退回操作的条目存储到拒绝词库中
					filterRejectItem(Global.tmp_request, Global.rejectBag);
					
					//2.将Map集合解析作为Document存储到索引文档
					Global.tmp_logList = getVerifyLogRecordList(Global.tmp_request);
					
					addVerifyLogRecordList(Global.tmp_logList);
				}catch(Exception ex){
					// A failing request is logged and dropped, and the loop goes on with the next
					// one.
					ex.printStackTrace();
					Me.writeException(Global.exceptionLogFile, ex);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			Me.writeException(Global.exceptionLogFile, ex);
		}
		finally {
			Global.isProcessLogQueue = false;
		}
	}
	
	/**
	 * Returns one itemName per entry in list order, keeping duplicates.
	 */
	public static List<String> getRejectItemNameList(List<Map<String, Object>> shopItemList) {
		List<String> itemNameList = new LinkedList<String>();
		
		for(Map<String, Object> itemInfo : shopItemList) {
			String itemName = StringUtils.strVal(itemInfo.get("itemName"));
			itemNameList.add(itemName);
		}
		
		return itemNameList;
	}
	
	/**
	 * Acts only when verifyMode is Manual and task is Reject, compared ignoring case; any other
	 * request, or an empty item list, leaves rejectBag unchanged. The item maps themselves are
	 * stored, so the later bizType rewrite in getVerifyLogRecordList shows in these entries too.
	 */
	public static void filterRejectItem(Map<String, Object> fieldMap, ConcurrentHashMap<String, List<Map<String, Object>>> rejectBag){
		String verifyMode = StringUtils.strVal(fieldMap.get("verifyMode"));
		String verifyAct = StringUtils.strVal(fieldMap.get("task"));
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> itemList = (List<Map<String, Object>>) fieldMap.get("itemList");
		if("Manual".equalsIgnoreCase(verifyMode) && "Reject".equalsIgnoreCase(verifyAct)){
			if(itemList == null || itemList.size() == 0) return;
			
			for(Map<String, Object> itemInfo : itemList) {
				String shopId = StringUtils.strVal(itemInfo.get("shopId"));
				// This runs before bizType is normalized, so both the raw word bookstall and the
				// code 2 are skipped.
				String bizType = StringUtils.strVal(itemInfo.get("bizType"));
				
				//将图书摊推送的不处理
				if("2".equalsIgnoreCase(bizType) || "bookstall".equalsIgnoreCase(bizType)) continue;
				
				//从拒绝词库取出某个商家的全部拒绝数据
				List<Map<String, Object>> shopItemList = rejectBag.get(shopId);
				// The first rejected item for a shop creates that shop's list, and later items are
				// appended to it; the list is read back from the map after the put.
				if(shopItemList == null){
					rejectBag.put(shopId, new LinkedList<Map<String, Object>>());
					shopItemList = rejectBag.get(shopId);
				}
				shopItemList.add(itemInfo);
			}
		}
	}
	
	/**
	 * Builds one log map per item from the request's adminRealName, verifyMode and task; a null or
	 * empty itemList gives an empty list.
	 */
	public static List<Map<String, Object>> getVerifyLogRecordList(Map<String, Object> fieldMap) {
		String adminRealName = StringUtils.strVal(fieldMap.get("adminRealName"));
		String verifyMode = StringUtils.strVal(fieldMap.get("verifyMode"));
		String verifyAct = StringUtils.strVal(fieldMap.get("task"));
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> itemList = (List<Map<String, Object>>) fieldMap.get("itemList");
		
		List<Map<String, Object>> logList = new LinkedList<Map<String, Object>>();
		
		if(itemList == null || itemList.size() == 0) return logList;
			
		for(Map<String, Object> itemInfo : itemList) {
			String bizType = StringUtils.strVal(itemInfo.get("bizType"));
			// Rewrites bizType in place on the request's item map: shop becomes 1 and bookstall
			// becomes 2, and any other value is kept.
			if(bizType.equalsIgnoreCase("shop")) itemInfo.put("bizType", "1");
			else if(bizType.equalsIgnoreCase("bookstall")) itemInfo.put("bizType", "2");
			
			Map<String, Object> log = LogDocument.getLog(adminRealName, verifyMode, verifyAct, itemInfo);
			logList.add(log);
		}
		
		return logList;
	}
	
	/**
	 * Each log goes to the writer for its verifyTime month; that writer is opened under
	 * DiskIndexDir on first use and cached in indexWriterMap. Logs for which getDoc returns null
	 * are skipped.
	 */
	public static void addVerifyLogRecordList(List<Map<String, Object>> logList) throws Exception{
		// After the loop this holds only the writer of the last log, and only that writer is
		// committed. When a batch spans several months, the other writers keep their additions
		// uncommitted until a later commit or closeIndexWriter. An empty list commits nothing.
		IndexWriter writer = null;
		for(Map<String, Object> log : logList) {
			String key = getKey(StringUtils.strVal(log.get("verifyTime")));
			Document doc = LogDocument.getDoc(log);
			
			writer = Global.indexWriterMap.get(key);
			if(writer == null) {
				String path = StringUtils.strVal(Global.configBag.get("DiskIndexDir"));				
				writer = LogUtils.getIndexWriter(path + "/" + key);
				
				Global.indexWriterMap.put(key, writer);
			}
			
			if(doc != null) writer.addDocument(doc);
		}
		
		//将最后一次更新的数据立即更新到索引
		if(writer != null) writer.commit();
	}
	
	/**
	 * Joins the parts before the first and second hyphen, so "aaaa-bb-cc" gives "aaaabb", the same
	 * yyyyMM shape getYearMonthList produces. A verifyTime with no hyphen makes ss[1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String getKey(String verifyTime){
		String[] ss = verifyTime.split("-");
		return ss[0] + ss[1];
	}
	
	/**
	 * Months without a writer are skipped, and null is returned when none remain, for example NOW
	 * before anything has been logged this month.
	 */
	public static IndexReader getReader(SearchTypeEnum type) throws Exception {
		MultiReader mReader = null;
		
		Set<String> keySet = getYearMonthList(type);
		List<IndexReader> readerList = new ArrayList<IndexReader>();
		for(String key : keySet) {
			IndexWriter writer = Global.indexWriterMap.get(key);			
			// writer.getReader opens a near-real-time reader, which also sees documents that were
			// added but not yet committed.
			if(writer != null) readerList.add(writer.getReader());
		}
		
		//仅在存在子读取器时构建MultiReader
		if(readerList.size() != 0) {
			IndexReader[] readerArray = new IndexReader[readerList.size()];
			for(int i=0; i<readerList.size(); i++)
				readerArray[i] = readerList.get(i);
			
			mReader = new MultiReader(readerArray);
			return mReader;
		}
		
		return mReader;
	}
	
	public static Set<String> getYearMonthList(SearchTypeEnum type) {
		Calendar c = Calendar.getInstance();
		// The day is set to 1 before months are stepped back, so a late day of the month cannot
		// roll over into the next month when an earlier month is shorter.
		c.set(Calendar.DATE, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		
		Set<String> yearMonthSet = new HashSet<String>();
		switch(type) {
		case NOW:
			yearMonthSet.add(sdf.format(c.getTime()));
			break;
		case RENCENTLY:
			//本月之前的2个月
			for(int i=1; i<=2; i++) {
				// This relies on the lenient calendar: from January, month -1 normalizes to
				// December of the previous year, and the next step gives November.
				c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1);
				yearMonthSet.add(sdf.format(c.getTime()));
			}
			break;
		case HISTORY:
			//历史数据
			for(String key : Global.indexWriterMap.keySet())
				yearMonthSet.add(key);
			
			//除去近期数据
			yearMonthSet.remove(sdf.format(c.getTime()));
			// Removes the current month and the two before it, leaving older months and any later
			// keys that are present in the map.
			for(int i=1; i<=2; i++) {
				c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1);
				yearMonthSet.remove(sdf.format(c.getTime()));
			}
			
			break;
		case ALL:
			for(String key : Global.indexWriterMap.keySet())
				yearMonthSet.add(key);
			break;
		}
		
		return yearMonthSet;
	}
	
	/**
	 * Creates a new index only when none exists at the path; otherwise it opens the existing index
	 * for appending.
	 */
	public static IndexWriter getIndexWriter(String diskIndexDir) throws Exception{
		boolean rebuild = !IndexUtils.indexExists(diskIndexDir);
		
		IndexWriter writer = null;
		try{
			writer = new IndexWriter(FSDirectory.open(new File(diskIndexDir)), new StandardAnalyzer(Version.LUCENE_30), rebuild, IndexWriter.MaxFieldLength.LIMITED);
			writer.setUseCompoundFile(true);
			
			return writer;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Closes every cached writer, optimizing first when asked; the entries stay in indexWriterMap.
	 */
	public static void closeIndexWriter(boolean isOptimize) throws Exception{
		for(String key : Global.indexWriterMap.keySet())
			closeIndexWriter(Global.indexWriterMap.get(key), isOptimize);
	}
	
	private static void closeIndexWriter(IndexWriter writer, boolean isOptimize) throws Exception{
		if(writer == null) return;
		if(isOptimize) writer.optimize();
		writer.close();
	}
	
	/**
	 * Status is "0" here as in a successful search, so the error key is what tells the two apart.
	 */
	public static Map<String, Object> getFailureSearchBag() {
		Map<String, Object> searchBag = new HashMap<String, Object>();
		searchBag.put("status", "0");
		searchBag.put("error", "查询索引失败");
		searchBag.put("searchTime", "0");
		searchBag.put("currentPage", "0");
		searchBag.put("pageCount", "0");
		searchBag.put("hitsCount", "0");
		return searchBag;
	}
	
	/**
	 * Maps each month key to its writer's maxDoc, which also counts deleted documents not yet
	 * merged away.
	 */
	public static Map<String, Integer> getLogDocCountSeperate() {
		Map<String, Integer> resultMap = new HashMap<String, Integer>();
		
		for(String key : Global.indexWriterMap.keySet())
			resultMap.put(key, Global.indexWriterMap.get(key).maxDoc());
		
		return resultMap;
	}
}
