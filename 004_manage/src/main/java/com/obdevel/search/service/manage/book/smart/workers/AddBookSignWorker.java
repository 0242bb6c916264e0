/*
 * Queues a sign update for later processing and answers at once. The method and itemInfoList
 * parameters are copied into a task map, which is appended to the shared Global.signQueue while
 * holding the queue's lock. SmartUtils.processSignQueue drains that queue.
 */
package com.obdevel.search.service.manage.book.smart.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.smart.Global;

import java.util.HashMap;
import java.util.Map;

public class AddBookSignWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {	
		Map<String, Object> task = new HashMap<String, Object>();
		task.put("method", StringUtils.strVal(parameters.get("method")));
		task.put("itemInfoList", parameters.get("itemInfoList"));

		synchronized (Global.signQueue) {
			Global.signQueue.add(task);
		}

		// 结果
		Map<String, Object> resultSet = new HashMap<String, Object>();
		// Status "0" means only that the task was queued; the cache changes later.
		resultSet.put("status", "0");

		return resultSet;
	}

}
