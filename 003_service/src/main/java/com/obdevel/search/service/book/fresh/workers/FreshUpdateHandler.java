/*
 * Handles messages from the UDP server. When a map's task is FreshItemIndex, its nested arguments
 * map goes to a new FreshItemIndexQueueWorker. Other tasks are ignored, and true is returned
 * either way.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.util.net.SimpleUDPServer;
import com.obdevel.dev.util.text.StringUtils;

import java.util.Map;

/**
 * 实时索引更新UDP监听处理类
 * 
 */
public class FreshUpdateHandler implements SimpleUDPServer.Handler {

	public Object wrok(Object parameters) throws Exception {
		Map<String, Object> arguments = (Map<String, Object>) parameters;
		String task = StringUtils.strVal(arguments.get("task"));
		
		if("FreshItemIndex".equalsIgnoreCase(task)) {
			Map<String, Object> request = (Map<String, Object>) arguments.get("arguments");
			
			FreshItemIndexQueueWorker worker = new FreshItemIndexQueueWorker();
			worker.work(request);
		}
		
		return true;
	}

}
