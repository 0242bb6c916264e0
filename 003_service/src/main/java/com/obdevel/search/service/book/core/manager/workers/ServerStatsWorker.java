/*
 * Builds a snapshot of the manager's counters from Global for the Stats task and always reports
 * status "0".
 */
package com.obdevel.search.service.book.core.manager.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.core.manager.Global;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsWorker implements TaskInterface {

	public ServerStatsWorker() {
	}

	/**
	 * Get server stats
	 */
	public Map<String, Object> work(Map<String, Object> param) throws TaskException {
		
		// The counters are copied into locals so queryOnlineNum uses one pair of values: requests
		// taken but not yet answered.
		int queryAppCount = Global.queryAppCount;
		int queryOkCount  = Global.queryOkCount;
		float preciseSearchCount = Global.preciseSearchCount;
		float fuzzySearchCount   = Global.fuzzySearchCount;
		float searchModePercent  = 0;
		// Guarded so that with no searches yet the ratio stays 0 rather than 0 / 0; for 30 precise
		// and 10 fuzzy searches it is 30 / 40 = 0.75.
		if (0 != preciseSearchCount + fuzzySearchCount) {
			searchModePercent = preciseSearchCount / (preciseSearchCount + fuzzySearchCount);
		}
		Map<String, Object> searchInfo = new HashMap<String, Object>();
		searchInfo.put("preciseSearchCount", Global.preciseSearchCount);
		searchInfo.put("fuzzySearchCount", Global.fuzzySearchCount);
		searchInfo.put("searchModePercent", searchModePercent);
		
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("queryAppCount", queryAppCount);
		resultSet.put("queryOkCount", queryOkCount);
		resultSet.put("queryOnlineNum", queryAppCount - queryOkCount);
		resultSet.put("queryLogQueueCount", Global.queryLogHelper.getLogQueueCount());
		resultSet.put("StartedTime", Global.startedTime);
		resultSet.put("searchInfo", searchInfo);
		resultSet.put("status", "0");
    return resultSet;
	}
}
