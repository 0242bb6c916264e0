/*
 * Returns a snapshot of the master's shared state: the sizes of the clean and update queues, the
 * clean, update and indexing flags, the start time, and status "0". Each value is read separately,
 * so they may come from slightly different moments.
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.manage.master.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务状态
 */
public class ServerStatsWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {

		Map<String, Object> resultSet = new HashMap<String, Object>();
		
		resultSet.put("CleanQueueCount", Global.cleanQueue.size());
		resultSet.put("UpdateQueueCount", Global.updateQueue.size());
		resultSet.put("IsCleanProcessing", Global.isCleanProcessing);
		resultSet.put("IsUpdateProcessing", Global.isUpdateProcessing);
		resultSet.put("IsIndexing", Global.isIndexing);
		resultSet.put("StartedTime", Global.startedTime);
		resultSet.put("status", "0");
		
		return resultSet;
	}

}
