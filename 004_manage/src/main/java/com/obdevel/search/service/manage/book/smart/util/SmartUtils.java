/*
 * Drains the two shared queues in Global on background threads. processSignQueue turns each queued
 * request's items into book signatures and adds them to or removes them from Global.cacheStorage.
 * processVerifyQueue batches queued records and sends each batch to a remote verify server over
 * RMI. Each processor is synchronized on the class and guarded by its own Global flag, so a call
 * made while its drain thread runs starts no second thread.
 */
package com.obdevel.search.service.manage.book.smart.util;

import com.obdevel.search.service.book.core.util.MarksFilter;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.smart.Global;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utilities.
 */
public class SmartUtils {
	

	/**
	 * Sign queue processor.
	 * NOTICE: Only one sign queue processor is running at any time.
	 */
	public static synchronized void processSignQueue(){
		// Returns at once while a drain thread has the flag set. Otherwise it sets the flag and starts
		// a thread that empties signQueue.
		if(Global.isProcessSignQueue){
			return;
		}
		
		Global.isProcessSignQueue = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(!Global.signQueue.isEmpty()){
					Global.tmp_request = null;
					synchronized (Global.signQueue) {
						Global.tmp_request = Global.signQueue.poll();
					}
					
					if(Global.tmp_request == null){
						continue;
					}
					
					// method selects the action below; any value other than AddBookSign or
					// RemoveBookSign, in any letter case, still computes signatures but changes no
					// cache entry.
					String method = StringUtils.strVal(Global.tmp_request.get("method"));
					
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>)Global.tmp_request.get("itemInfoList");
					
					if(itemInfoList == null || itemInfoList.size() == 0){
						continue;
					}
					
					for(Map<String, Object> itemInfo : itemInfoList){
						String itemName = MarksFilter.filteBookName(StringUtils.strVal(itemInfo.get("itemName")));
						String author = MarksFilter.filteText(StringUtils.strVal(itemInfo.get("author")));
						String press = MarksFilter.filtePress(StringUtils.strVal(itemInfo.get("press")));
						String isbn = StringUtils.strVal(itemInfo.get("isbn"));
						
						// Name, author and press are filtered first, but isbn is used as given. An
						// item with only isbn and press non-empty yields one signature, and an
						// item with only a name yields none and is skipped.
						List<String> signList = SignatureUtils.getBookSignatureList(itemName, author, press, isbn);
						
						if(signList.size() == 0){
							continue;
						}
						
						if("AddBookSign".equalsIgnoreCase(method)){
							SignatureUtils.addBookSign(Global.cacheStorage, signList);
						}
						if("RemoveBookSign".equalsIgnoreCase(method)){
							SignatureUtils.deleteBookSign(Global.cacheStorage, signList);
						}
					}
					
					itemInfoList.clear();
				}
				Global.isProcessSignQueue = false;
			}
		}).start();
	}
	
	/**
	 * Verify queue processor.
	 * NOTICE: Only one verify queue processor is running at any time.
	 */
	public static synchronized void processVerifyQueue(){
		if(Global.isProcessVerifyQueue){
			return;
		}
		
		Global.isProcessVerifyQueue = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Global.tmp_itemInfoList.clear();
				while(!Global.verifyQueue.isEmpty()){
					Map<String, Object> record = Global.verifyQueue.poll();
					if(record != null){
						Global.tmp_itemInfoList.add(record);
					}
					
					//Send in batches of up to 500 records.
					if(Global.tmp_itemInfoList.size() >= 500 || Global.verifyQueue.isEmpty()){
						// A batch is sent when it reaches 500 records or when the queue is found
						// empty; for 1,200 queued records this sends batches of 500, 500 and then
						// 200.
						Map<String, Object> parameters = new HashMap<String, Object>();
						parameters.put("docBaseType", "none");
						parameters.put("adminRealName", "none");
						parameters.put("verifyMode", "Automatic");
						parameters.put("task", "Approve");
						// A copy is sent because tmp_itemInfoList is cleared right after the call.
						parameters.put("itemInfoList", new LinkedList<Map<String, Object>>(Global.tmp_itemInfoList));

						SmartUtils.sendToVerifyServer(parameters);
						
						Global.tmp_itemInfoList.clear();
					}
				}
				Global.isProcessVerifyQueue = false;
			}
		}).start();
		
	}

	/**
	 * Send a verify task to the book verify server. 
	 * @param parameters
	 */
	private static void sendToVerifyServer(Map<String, Object> parameters){
		
		String verifyServerConfig = StringUtils.strVal(Global.configBag.get("VerifyServiceManagerConfig"));
		
		ServiceInterface bookVerifyServer = RMIUtils.getRemoteServer(verifyServerConfig, 3);
		// When no remote server is obtained from the VerifyServiceManagerConfig entry, the batch
		// is dropped after a console message and is not requeued.
		if (bookVerifyServer == null) {
			Me.println(new Date() + ", BookVerifyServer is not used.");
			return;
		}
		
		try {
			bookVerifyServer.work("VerifyBook", parameters);
		} catch (Exception e) {
			// Remote failures are only written to the exception log file; the batch is not
			// retried.
			Me.writeException(Global.exceptionLogFile, e);
		}
	}
	
}
