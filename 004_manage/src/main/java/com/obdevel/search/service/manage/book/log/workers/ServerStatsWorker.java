/*
 * Reports the server's state from Global: start time, sizes of the log queue and the reject bag,
 * document counts per index and the processing flag, with status "0".
 */
package com.obdevel.search.service.manage.book.log.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.log.Global;
import com.obdevel.search.service.manage.book.log.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsWorker implements TaskInterface
{

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("StartedTime", Global.startedTime);
		// These sizes are read without the locks the other workers take, so they show one moment
		// only.
		resultSet.put("logQueue", Global.logQueue.size());
		resultSet.put("rejectBag", Global.rejectBag.size());
		resultSet.put("logDocStatus", LogUtils.getLogDocCountSeperate());
		resultSet.put("isProcessLogQueue", Global.isProcessLogQueue);
		resultSet.put("status", "0");

		return resultSet;
	}

}
