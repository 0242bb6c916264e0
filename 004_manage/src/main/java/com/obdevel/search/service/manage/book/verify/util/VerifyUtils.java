/*
 * Drains the global verify request queue: for each request it removes the affected books from the
 * DocBase, runs ItemAssessor on them, then notifies a smart-verify RMI service, a verify-log RMI
 * service and an HTTP page-cache endpoint. processVerifyQueue returns at once while the Global
 * flag shows a drain is running and resets the flag on its normal exits. Each side step looks up
 * its server config through Global.configBag, and failures are written to the exception log rather
 * than thrown. The class also formats tab-separated query and clean log lines.
 */
package com.obdevel.search.service.manage.book.verify.util;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VerifyUtils {
	/**
	 * 用于搜索统计日志 
	 * 打印搜索请求日志
	 * @param docBaseType
	 */
	public static void outputQueryLog(String docBaseType, 
			Map<String, Object> parameters, 
			Map<String, Object> searchBag) {
		
		// Builds one tab-separated line: date, docBaseType or "AllDocBase" when it is empty,
		// search time, current page, hit count, search mode, keywords and book name.
		StringBuffer log = new StringBuffer();
		
		log.append(TimeUtils.getCurrentDate()+"\t");// 参数 日志时间
		
		if ("".equals(docBaseType)) {
			log.append("AllDocBase\t");// 参数 DocBaseType
		} else {
			log.append(docBaseType + "\t");// 参数 DocBaseType
		}
		
		log.append(searchBag.get("searchTime")+"\t");// 参数 查询时间消费
		log.append(searchBag.get("currentPage")+"\t");// 参数 当前页码
		log.append(searchBag.get("hitsCount")+"\t");// 参数 命中项数
		log.append(StringUtils.strVal(searchBag.get("searchMode"))+"\t");// 参数 当前查询方式
		log.append(StringUtils.strVal(parameters.get("keywords"))+"\t");// 参数 查询关键词
		log.append(StringUtils.strVal(parameters.get("bookName")));// 参数 书名
		
		Me.println(log);
	}
	
	/**
	 * Holds the request being processed; after a drain it still refers to the last request polled.
	 */
	public static Map<String, Object> tmpRequest = null;
	
	public static void processVerifyQueue() throws Exception {// 处理审核队列
		// A drain already under way makes this call return without touching the queue.
		if (true == Global.isProcessVerifyQueue) {
			return;
		}
		Global.isProcessVerifyQueue = true;// 标记正在处理审核请求队列
		
		ItemAssessor itemAssessor = null;
		try {
			itemAssessor = new ItemAssessor(Global.configFile);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		// If ItemAssessor cannot be built, the exception is logged, the flag is reset and queued
		// requests wait for a later call.
		if (itemAssessor == null) {
			Global.isProcessVerifyQueue = false;// 标记处理审核请求队列结束了
			return;
		}
		
		// Requests added while the loop runs are handled in this same call.
		while (!Global.verifyQueue.isEmpty()) {
			tmpRequest = Global.verifyQueue.poll();// 取出队头对象，并从队列中删除
			if (tmpRequest == null) {
				continue;
			}
			
			String adminRealName = StringUtils.strVal(tmpRequest.get("adminRealName"));
			String verifyMode = StringUtils.strVal(tmpRequest.get("verifyMode"));
			String task = StringUtils.strVal(tmpRequest.get("task"));
			// Requests must store a List of item maps, or nothing, under "itemInfoList"; an empty
			// or missing list skips the request.
			List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) tmpRequest.get("itemInfoList");
			
			if (itemInfoList != null 
					&& !itemInfoList.isEmpty() 
					&& itemAssessor != null) {
				// The steps run in order: clean the DocBase, verify, update signs, log, clear page
				// caches; an exception logs and skips the remaining steps for this request only,
				// and the loop moves on to the next.
				try {
					// 每个item移除整个DocBase中所有的BookInfo
					DocBaseUtils.cleanAllDocBaseBook(itemInfoList);
					
					itemAssessor.verifyBook(task, itemInfoList);// 执行审核
					
					updateSmartSignBase(verifyMode, task, itemInfoList);// 更新智能审核标记
					
					recordVerifyLog(adminRealName, verifyMode, task, itemInfoList);// 记录审核日志
					
					clearItemPageCache(task, itemInfoList);// 商品详情页面Cache清除
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
				}
			}
		}
		
		// The assessor is closed once, after the whole queue is drained.
		itemAssessor.close();
		itemAssessor = null;
		
		Global.isProcessVerifyQueue = false;// 标记处理审核请求队列结束了
	}
	
	private static void updateSmartSignBase(String verifyMode, 
			String task, 
			List<Map<String, Object>> recordList) {
		
		// Automatic verification sends no sign update at all.
		if ("Automatic".equalsIgnoreCase(verifyMode)) {// 自动审核情况，忽略处理
			return;
		}
		
		String method = "";
		
		// Approve maps to AddBookSign and Reject, Delete or Frozen to RemoveBookSign; any other
		// task leaves method empty and nothing is sent.
		if ("Approve".equalsIgnoreCase(task)) {// 标记签
			method = "AddBookSign";
		}
		if (StringUtils.inArray(task, new String[] { "Reject", "Delete", "Frozen" })) {// 移除标记
			method = "RemoveBookSign";
		}
		
		if ("".equals(method)) {
			return;
		}
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put("method", method);
		parameters.put("task", "verifyItem");
		// The remote call receives its own list copy rather than the caller's list.
		parameters.put("itemInfoList", new LinkedList<Map<String, Object>>(recordList));
		
		sendToSmartVerifyServer(method, parameters);
	}
	
	private static void recordVerifyLog(String adminRealName, 
			String verifyMode, 
			String task, 
			List<Map<String, Object>> recordList) {
		
		/*
		 参数名		类型		参数说明
		 adminRealName	String	审核用户名称
		 verifyMode	String	审核模式（自动审核: Automatic）
		 task		String	审核行为（通过: Approve/取消: Reject/直接删除: Delete/下次再审: Frozen）
		 itemList	List	审核的商品列表
		 */
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("adminRealName", adminRealName);
		parameters.put("verifyMode", verifyMode);
		parameters.put("task", task);
		parameters.put("itemList", new LinkedList<Map<String, Object>>(recordList));
		
		String configFile = StringUtils.strVal(Global.configBag.get("VerifyLogServerConfig"));
		// When no server is returned, a message is printed and the log is skipped without error.
		ServiceInterface verifyLogServer = RMIUtils.getRemoteServer(configFile, 3);
		if (verifyLogServer == null) {
			Me.println(new Date() + ", VerifyLogServer is not used.");
			return;
		}
		
		try {
			verifyLogServer.work("RecordVerifyLog", parameters);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
	}
	
	private static void clearItemPageCache(String task, 
			List<Map<String, Object>> itemInfoList) throws Exception {
		
		// Only these four tasks trigger a page-cache clear; other tasks return early.
		if (!StringUtils.inArray(task, new String[] {"Reject", "Delete", "Frozen", "Approve" })) {
			return;
		}
		
		Map<String, Map<String, String>> itemInfoMap = rearrangeItemInfo(itemInfoList);
		
		/**
		    HashMap 
				Key: itemId
				Value: userId
		 */
		Map<String, String> shopMap = itemInfoMap.get("shop");
		String act = "delete";
		
		String configFile = StringUtils.strVal(Global.configBag.get("BookPageServerConfig"));
		Map<String, Object> config = getServerConfig(configFile);
		
		String data = null;
		String sign = null;
		try {
			// data is the PHP-serialized itemId to userId map; sign is the MD5 of data, act and a
			// fixed suffix, and all three are posted as form fields.
			data = PHPSerialize.serialize(shopMap);
			sign = StringUtils.Md5Encode(data + act + "YOUR_SIGN_SECRET");// 请求签名
			
			// A malformed ShopUrl makes URL construction throw, which is logged like any other
			// failure here.
			URL dataUrl = new URL(StringUtils.strVal(config.get("ShopUrl")));
			
			HttpURLConnection con = (HttpURLConnection)dataUrl.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Proxy-Connection", "Keep-Alive");
			con.setDoOutput(true);
			con.setDoInput(true);
			OutputStream os = con.getOutputStream();
			DataOutputStream dos = new DataOutputStream( os );
			dos.write(("act=" + act + "&data=" + data + "&sign=" + sign).getBytes());
			dos.flush();
			dos.close();
			// Opening the input stream completes the exchange and receives the response, whose
			// bytes are read into data.
			InputStream is = con.getInputStream();
			
			DataInputStream dis = new DataInputStream(is);
			byte[] d = new byte[dis.available()];
			dis.read(d);
			data=new String(d);
			
			con.disconnect();
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
	}
	
	private static void sendToSmartVerifyServer(String method, Map<String, Object> parameters) {
		String configFile = StringUtils.strVal(Global.configBag.get("SmartVerifyServerConfig"));
		// When no server is returned, a message is printed and the call is skipped without error.
		ServiceInterface smartVerifyServer = RMIUtils.getRemoteServer(configFile, 3);
		if (smartVerifyServer == null) {
			Me.println(new Date() + ", SmartVerifyServer is not used.");
			return;
		}
		
		try {
			smartVerifyServer.work(method, parameters);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
	}
	
	/**
	 * Writes one tab-separated line: date, indexGroup, bizType, shopId, itemId, saleStatus,
	 * shopName and itemName, appended to the given file.
	 */
	public static void writeCleanLog(String deleteIndexLogFile, Map<String, Object> record) {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(TimeUtils.getCurrentDate() + "\t");
		buffer.append(StringUtils.strVal(record.get("indexGroup")) + "\t");
		buffer.append(StringUtils.strVal(record.get("bizType")) + "\t");
		buffer.append(StringUtils.strVal(record.get("shopId")) + "\t");
		buffer.append(StringUtils.strVal(record.get("itemId")) + "\t");
		buffer.append(StringUtils.strVal(record.get("saleStatus")) + "\t");
		buffer.append(StringUtils.strVal(record.get("shopName")) + "\t");
		buffer.append(StringUtils.strVal(record.get("itemName")));
		
		String log = buffer.toString();
		buffer.setLength(0);
		
		FileUtils.appendContent(deleteIndexLogFile, log, true);
	}
	
	/**
	   重新整理商品信息数据
	 * @param itemInfoList
	 * @return
	 */
	private static Map<String, Map<String, String>> rearrangeItemInfo(List<Map<String, Object>> itemInfoList) {
		/**
		   HashMap itemInfoMap
				Key: shop|stall
				Value:
 					|HashMap 
						Key: itemId
						Value: userId
		 */
		Map<String, Map<String, String>> itemInfoMap = new HashMap<String, Map<String, String>>();
		
		// 重新整理，Map格式的商品信息可直接传入PHP端
		/**
		   HashMap 
				Key: itemId
				Value: userId
		 */
		Map<String, String> shopMap = new HashMap<String, String>();
		
		/**
		   HashMap 
				Key: itemId
				Value: userId
		 */
		Map<String, String> stallMap = new HashMap<String, String>();
		
		// 拆分商品信息数据
		for (Map<String, Object> itemInfo : itemInfoList) {
			// bizType "1" goes to the shop map, "2" to the stall map and "3" to both, so item 9 of
			// user 5 with type "3" appears as 9 to 5 in each; other types are dropped, and a
			// repeated itemId keeps its last userId.
			String type = StringUtils.strVal(itemInfo.get("bizType"));
			
			if ("1".equals(type)) {
				shopMap.put(StringUtils.strVal(itemInfo.get("itemId")), StringUtils.strVal(itemInfo.get("userId")));
				
			} else if ("2".equals(type)) {
				stallMap.put(StringUtils.strVal(itemInfo.get("itemId")), StringUtils.strVal(itemInfo.get("userId")));
				
			} else if ("3".equals(type)) {
				stallMap.put(StringUtils.strVal(itemInfo.get("itemId")), StringUtils.strVal(itemInfo.get("userId")));
				
				shopMap.put(StringUtils.strVal(itemInfo.get("itemId")), StringUtils.strVal(itemInfo.get("userId")));
			}
		}
		
		itemInfoMap.put("shop", shopMap);// 店铺商品
		itemInfoMap.put("stall", stallMap);
		
		return itemInfoMap;
	}
	
	private static Map<String, Object> getServerConfig(String configFile) {
		Map<String, Object> config = new HashMap<String, Object>();
		try {
			// Reads only ShopUrl; any failure is swallowed and leaves an empty map, so
			// clearItemPageCache then fails on the URL and logs it.
			ConfigReader reader = new ConfigReader();
			reader.open(configFile);
			config.put("ShopUrl", reader.get("ShopUrl"));// 商品项删除接口
		} catch (Exception e) {
		}
		return config;
	}
}
