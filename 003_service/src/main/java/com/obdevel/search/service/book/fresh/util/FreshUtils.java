/*
 * Static helpers that keep the local fresh index in step with item changes and query server
 * status. cleanRemoteIndexDocuments resolves shop IDs through a shared FreshParamHelper and asks a
 * remote server to run "CleanIndex4Violative". cleanFreshIndexDoc and buildFreshIndexDoc delete or
 * upsert documents by primaryKey in Global.indexBuilder, then commit once and reopen
 * Global.localSearcher. Both local methods record each item through loggingFreshActLog into a
 * per-day action log. Failures are written to the exception log and processing goes on rather than
 * throwing.
 */
package com.obdevel.search.service.book.fresh.util;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.index.FreshIndexHelper;
import com.obdevel.search.service.book.fresh.workers.ServerStatsWorker;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

public class FreshUtils {

	/**
	 * Built when the class is first initialized, so Global.configFile must already be set by then.
	 */
	private static FreshParamHelper paramHelper = new FreshParamHelper(Global.configFile);
	
	/**
	 * 通过RMI通知IndexManageServer删除指定索引文档
	 * @param server RMI服务器的实例 
	 * @param parameters 参数
	 */
	public static boolean cleanRemoteIndexDocuments(ServiceInterface server, Map<String, Object> parameters) {
		
		if (server == null) {
			Me.println("Unable to connect to IndexManageServer. " + new Date());
			Me.println("Ignore the request, " + parameters);
			return false;
		}		

		// The parameters map must hold a list of item maps under "itemInfoList"; the cast is
		// unchecked.
		List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) parameters.get("itemInfoList");
		List<Map<String, Object>> newItemInfoList = paramHelper.transferParams(itemInfoList);
		if (newItemInfoList == null) {
			return false;
		}
		
		// Copying keeps the caller's map with its original item list while the server receives the
		// resolved one.
		Map<String, Object> newParams = new HashMap<String, Object>(parameters);
		newParams.put("itemInfoList", newItemInfoList);				
		
		// 调用RMI功能
		Map<String, Object> resultSet = null;
		try {
			resultSet = server.work("CleanIndex4Violative", newParams);
		} catch (RemoteException e) {			
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		// Any non-null reply counts as success; its contents are not inspected.
		if (resultSet == null) {
			return false;
		}
		return true;	
	}
	
	/**
	 * 从本地索引中删除指定商品的索引文档
	 * @param freshIndexHelper 索引辅助类
	 * @param itemInfoList 商品信息列表
	 */
	public static void cleanFreshIndexDoc(FreshIndexHelper freshIndexHelper, List<Map<String, Object>> itemInfoList) {	    
		// A missing builder or an empty list returns before anything is deleted, committed or
		// reopened.
		if (Global.indexBuilder == null || itemInfoList == null || itemInfoList.isEmpty()) {
			return;
		}
				
		for (Map<String, Object> item : itemInfoList) {
	    			
			// 获取基本参数
			String bizType = StringUtils.strVal(item.get("bizType"));
			String saleStatus = StringUtils.strVal(item.get("saleStatus"));
			String userId = StringUtils.strVal(item.get("userId"));
			String itemId = StringUtils.strVal(item.get("itemId"));
			
			// Items may carry the item table's bizType (1 shop, 2 book stall, 3 both) rather than
			// its name; documents are keyed by the name, as buildDocuments writes them.
			List<String> docBizTypes = new ArrayList<String>();
			if ("1".equals(bizType) || "3".equals(bizType)) docBizTypes.add("shop");
			if ("2".equals(bizType) || "3".equals(bizType)) docBizTypes.add("bookstall");
			// Any other value, such as "shop", is used as given, while "3" leads to two deletes,
			// one under each name.
			if (docBizTypes.isEmpty()) docBizTypes.add(bizType);
			boolean hasKey = false;
			for (String docBizType : docBizTypes) {
				// 获取shopId	    			
				String shopId = StringUtils.strVal(item.get("shopId"));
				// The item's own shopId is used for every name; the helper is consulted only when
				// it is empty.
				if (shopId == null || "".equals(shopId)) {
					shopId = freshIndexHelper.getShopId(saleStatus, docBizType, userId);
				}
			
				// 获取primaryKey			
				String primaryKey = BookDocument.getPrimaryKey(docBizType, saleStatus, shopId, itemId);
				// A null key skips that name; when every name gives null, the item is logged as
				// "no".
				if (primaryKey == null) {
					continue;
				}
				hasKey = true;
					
				// 构建Term
				Term term = new Term("primaryKey", primaryKey);	    			
				try {
					// 将该商品相应的索引文档删除
					Global.indexBuilder.deleteDocuments(term);									
				} catch (Exception e) {				
					Me.writeException(Global.exceptionLogFile, e);
				}
			}
			if (!hasKey) {
				loggingFreshActLog("del", "no", item);
				continue;
			}
				    			
			loggingFreshActLog("del", "ok", item);	    			
		}
				
		// Commits once after all deletes, then reopens the searcher so that local searches see the
		// result.
		try {
			Global.indexBuilder.commit();
		} catch (Exception e) {			
			Me.writeException(Global.exceptionLogFile, e);
		}
				
		try {
			Global.localSearcher.reopen(false);
		} catch (Exception e) {			
			Me.writeException(Global.exceptionLogFile, e);
		}
		
	}

	/**
	 * 为指定商品构建索引文档并更新到本地索引
	 * @param freshIndexHelper 索引辅助类
	 * @param itemInfoList 商品信息列表
	 * @return 是否执行了构建
	 */
	public static boolean buildFreshIndexDoc(FreshIndexHelper freshIndexHelper, List<Map<String, Object>> itemInfoList) {		
		// Returns false only when nothing is attempted; it returns true even if single updates
		// failed.
		if (Global.indexBuilder == null || itemInfoList == null || itemInfoList.isEmpty()) {
			return false;
		}
				
		for (Map<String, Object> itemInfo : itemInfoList) {
			String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
			String userId = StringUtils.strVal(itemInfo.get("userId"));
			String itemId = StringUtils.strVal(itemInfo.get("itemId"));
			String bizType = StringUtils.strVal(itemInfo.get("bizType"));
			
			// 获取shopId	    			
			String shopId = StringUtils.strVal(itemInfo.get("shopId"));
			if (shopId == null || "".equals(shopId)) {
				shopId = freshIndexHelper.getShopId(saleStatus, bizType, userId);	    				
			}
			
			// Documents are built from saleStatus, userId and itemId.
			List<Document> docs = freshIndexHelper.buildDocuments(saleStatus, userId, itemId);
			for (Document doc : docs) {
				// A null document queues the whole item for retry and logs "none"; the item still
				// gets the "ok" entry after the loop.
				if (doc == null) {
					// 将其添加重试队列
					synchronized (Global.retryQueue) {
						Global.retryQueue.add(itemInfo);
					}				
					
					loggingFreshActLog("add", "none", itemInfo);						
					continue;
				}
											
				// updateDocument replaces any document whose primaryKey term matches, or adds the
				// new one if none does.
				Term term = new Term("primaryKey", doc.get("primaryKey"));				
				try {
					Global.indexBuilder.updateDocument(term, doc);
				} catch (Exception e) {			
					Me.writeException(Global.exceptionLogFile, e);
				}			
			}
			
			loggingFreshActLog("add", "ok", itemInfo);
		}
		
		try {
			Global.indexBuilder.commit();
		} catch (Exception e) {		
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		try {
			Global.localSearcher.reopen(false);
		} catch (Exception e) {		
			Me.writeException(Global.exceptionLogFile, e);
		}		
		
		return true;					
	}
	
	/**
	 * 通过RMI获取远程服务器的索引构建状态
	 * @param configFile RMI配置文件
	 * @return 是否正在构建索引
	 */
	public static boolean getBuildIndexStatus(String configFile) {
		// False means no server, a failed call or no reply, so it cannot tell "not indexing" apart
		// from "unknown".
		ServiceInterface server = RMIUtils.getRemoteServer(configFile, 3);
		if (server == null) {
			return false;
		}
		
		Map<String, Object> resultSet = null;
		try {
			resultSet = server.work("GetBuildStatus", null);
		} catch (RemoteException e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		server = null;
		if (resultSet == null) {
			return false;
		}
		// parseBoolean ignores case and accepts only "true": "TRUE" gives true, "yes" gives false.
		return Boolean.parseBoolean(StringUtils.strVal(resultSet.get("IsIndexing")));			
	}
	
	/**
	 * 获取该服务器上的一些状态信息
	 */
	public static Map<String, Object> statsServerInfo() {
		
		// 查看服务器状态
		TaskInterface worker = new ServerStatsWorker();	    			
		// Stays null if the worker throws, so callers get null rather than an exception.
		Map<String, Object> resultSet = null;
		try {
			resultSet = worker.work(null); 					
		} catch (TaskException e) {			
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		return resultSet;
	}
	
	/**
	 * 记录操作日志
	 */
	public synchronized static void loggingFreshActLog(String act, String status, Map<String, Object> item) {
		// 记载任务的执行状态
    	String bizType = StringUtils.strVal(item.get("bizType"));
		String saleStatus = StringUtils.strVal(item.get("saleStatus"));
		int shopId = StringUtils.intVal(item.get("shopId"));		
		int itemId = StringUtils.intVal(item.get("itemId"));
		int userId = StringUtils.intVal(item.get("userId"));
		
		StringBuffer contents = new StringBuffer();
		// Builds one tab-separated line: the date, the act, then status, bizType, saleStatus,
		// shopId, userId and itemId as key:value pairs.
		contents.append(TimeUtils.getCurrentDate() + "\t");
		contents.append(act + "\t");
		contents.append("status:" + status + "\t");
		contents.append("bizType:" + bizType + "\t");
		contents.append("saleStatus:" + saleStatus + "\t");
		contents.append("shopId:" + shopId + "\t");
		contents.append("userId:" + userId + "\t");
		contents.append("itemId:" + itemId);
		
		// One log file per day, named after today's yyyyMMdd; the static lock keeps concurrent
		// writers from interleaving lines.
		String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String actLogFile = Global.freshIndexActLogHome + "/act-" + dateStr + ".log";
		File file = new File(actLogFile);
		// If creating the file fails, the error is logged and the append below is still attempted.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		
		FileUtils.appendContent(actLogFile, contents.toString(), true);
						
	}
}
