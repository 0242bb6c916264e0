/*
 * Returns a monitoring snapshot with status "0". It holds the start time, the verify-queue,
 * index-builder-queue and verify-history sizes, the document base info, the filter status map, the
 * filtering and queue flags, and smartCompletedTime.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.util.DocBaseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器状态统计
 * @ClassName: ServerStatsWorker
 */
public class ServerStatsWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		Map<String,Object> resultSet = null;
		resultSet = new HashMap<String,Object>();
		resultSet.put("StartedTime", Global.startedTime);
		// Only the sizes of the queues and the history are reported, not their contents.
		resultSet.put("VerifyQueue", Global.verifyQueue.size());
		resultSet.put("DocBaseInfo", DocBaseUtils.getDocBaseInfo(Global.docBaseProviderBag));
		resultSet.put("filterStatusBag", Global.filterStatusBag);
		resultSet.put("isFiltering", Global.isFiltering);
		resultSet.put("isProcessVerifyQueue", Global.isProcessVerifyQueue);
		resultSet.put("indexBuilderQueue", Global.indexBuilderQueue.size());
		resultSet.put("verifyHistoryList", Global.verifyHistoryList.size());
		resultSet.put("smartCompletedTime", Global.smartCompletedTime);
		//status
		resultSet.put("status", "0");
		return resultSet;
	}

}
