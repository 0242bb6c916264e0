/*
 * Queues FreshItemIndex requests and applies them to the fresh index. work adds each request to
 * Global.freshQueue and, if no fresh pass is flagged, starts a thread that calls processFreshQueue
 * unless a full build is running. processFreshQueue is synchronized on the class and drains the
 * queue. For each accepted request it first cleans the remote index manager, then builds or clears
 * documents through the shared FreshIndexHelper. Global.isFreshProcessing marks that a pass is
 * running.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.index.FreshIndexHelper;
import com.obdevel.search.service.book.fresh.util.FreshUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理实时更新索引的队列的工作进程
 * 
 */
public class FreshItemIndexQueueWorker implements TaskInterface {
	
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		// The request is queued even during a full build, so it waits for a later pass.
		Global.freshQueue.add(parameters);
		
		if(!Global.isFreshProcessing && !Global.freshQueue.isEmpty()) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					boolean isIndexing = FreshUtils.getBuildIndexStatus(Global.indexManagerConfigFile);
					// The conditions are checked again on the new thread, because another pass may
					// have started or emptied the queue in the meantime.
					if(!isIndexing && !Global.isFreshProcessing && !Global.freshQueue.isEmpty()) {
						FreshItemIndexQueueWorker.processFreshQueue();
					}
				}
			});
			thread.setName("ProcessFreshQueueThread");
			thread.start();
		}
		
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");
		return resultSet;
	}
	
	public static synchronized void processFreshQueue() {
		// This is checked again under the class lock, so a thread that waited for the lock returns
		// at once if the earlier pass emptied the queue.
		if(Global.isFreshProcessing || Global.freshQueue.isEmpty()) return;
		
		ServiceInterface indexManageServer = RMIUtils.getRemoteServer(Global.indexManagerConfigFile, 3);
		// If no index manager server is obtained, the queue is left as it is for a later pass.
		if(indexManageServer == null) return;
		
		if(Global.freshIndexHelper == null) {
			try {
				Global.freshIndexHelper = new FreshIndexHelper(Global.configFile);
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		// The pass stops before setting the flag, so a later call can still try to create the
		// helper.
		if(Global.freshIndexHelper == null) return;
		
		Global.isFreshProcessing = true;
		
		Map<String, Object> tmpRequest = null;
		while(!Global.freshQueue.isEmpty()) {
			tmpRequest = Global.freshQueue.poll();
			if(tmpRequest == null) continue;
			
			String act = StringUtils.strVal(tmpRequest.get("act"));
			// Requests whose act is not one of these four are taken off the queue and dropped.
			if(!StringUtils.inArray(act, new String[]{"UpdateItem", "DeleteItem", "UpdateBook", "DeleteBook"})) {
				continue;
			}
			
			// The remote copy is cleaned first. If that fails, the request is dropped and no local
			// update is applied for it.
			boolean isSuccess = FreshUtils.cleanRemoteIndexDocuments(indexManageServer, tmpRequest);
			if(!isSuccess) {
				continue;
			}
			
			try {
				List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) tmpRequest.get("itemInfoList");
				if("UpdateItem".equalsIgnoreCase(act) || "UpdateBook".equalsIgnoreCase(act)) {
					FreshUtils.buildFreshIndexDoc(Global.freshIndexHelper, itemInfoList);
				}
				if("DeleteItem".equalsIgnoreCase(act) || "DeleteBook".equalsIgnoreCase(act)) {
					FreshUtils.cleanFreshIndexDoc(Global.freshIndexHelper, itemInfoList);
				}
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
				continue;
			}

			tmpRequest = null;
		}
		
		indexManageServer = null;
		Global.isFreshProcessing = false;
	}

}
