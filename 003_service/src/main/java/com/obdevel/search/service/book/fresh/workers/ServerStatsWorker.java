/*
 * Reports the service state as a map. It holds the start time, the shared writer's document counts
 * and in-memory index size when a writer exists, the sizes of the three queues and the
 * disabled-shop set, the four state flags, and status "0".
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.book.fresh.Global;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务运行状态统计函数接口
 * 
 */
public class ServerStatsWorker implements TaskInterface {

	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		
		resultSet.put("StartedTime", Global.startedTime);
		
		// Without a writer, the numDocs, maxDoc and docSize keys are absent from the map.
		if(Global.indexBuilder != null) {
			try {
				resultSet.put("numDocs", Global.indexBuilder.numDocs());
				resultSet.put("maxDoc", Global.indexBuilder.maxDoc());
				// Integer division truncates: 3,500,000 bytes gives 3417 KB, then 3, so "3M" is
				// reported.
				resultSet.put("docSize", (Global.ramIndexDir.sizeInBytes() / 1024 / 1024) + "M");
			} catch (IOException e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		
		resultSet.put("VerifyQueueCount", Global.verifyQueue.size());
		resultSet.put("FreshQueueCount", Global.freshQueue.size());
		resultSet.put("RetryQueueCount", Global.retryQueue.size());
		resultSet.put("DisableIndexShopSet", Global.disableIndexShopSet.size());
		
		resultSet.put("IsIndexMerging", Global.isIndexMerging);
		resultSet.put("IsVerifyProcessing", Global.isVerifyProcessing);
		resultSet.put("IsFreshProcessing", Global.isFreshProcessing);
		resultSet.put("IsRetryProcessing", Global.isRetryProcessing);
		
		resultSet.put("status", "0");
		return resultSet;
	}

}
