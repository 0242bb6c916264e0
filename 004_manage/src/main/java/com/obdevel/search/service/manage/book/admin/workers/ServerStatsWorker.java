/*
 * Gathers a status reply from shared admin state: the start time set by StartupWorker, the doc
 * base info from DocBaseUtils, and the filter statuses, together with status "0".
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.util.DocBaseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务状态: the start time, the size of each doc base and the status of the filters.
 */
public class ServerStatsWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("StartedTime", Global.startedTime);
		resultSet.put("DocBaseInfo", DocBaseUtils.getDocBaseInfo(Global.docBaseProviderBag));
		// The copy gives the caller a snapshot, so later changes to the shared filterStatusBag do
		// not show up in a reply already built.
		resultSet.put("filterStatusBag", new HashMap<String, String>(Global.filterStatusBag));
		resultSet.put("status", "0");
		return resultSet;
	}
}
