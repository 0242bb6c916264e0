package com.obdevel.search.service.manage.book.smart.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.smart.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the server's state as a snapshot taken at call time. It gives the start time, the number
 * of signatures in the cache, the lengths of the verify and sign queues, and the approval count.
 * Status is always "0".
 */
public class ServerStatsWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		
		resultSet.put("StartedTime", Global.startedTime);
		resultSet.put("signCount", Global.cacheStorage.size());
		resultSet.put("verifyQueue", Global.verifyQueue.size());
		resultSet.put("signQueue", Global.signQueue.size());
		
		// 审核通过
		resultSet.put("approveTotal", Global.approveTotal);
		
		resultSet.put("status", "0");
		return resultSet;
	}

}
