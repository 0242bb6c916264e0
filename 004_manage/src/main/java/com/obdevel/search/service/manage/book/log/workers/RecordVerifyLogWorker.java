/*
 * Adds each verify-log entry it receives to Global.logQueue and answers with status "0" at once;
 * the entry is not handled in this call.
 */
package com.obdevel.search.service.manage.book.log.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.log.Global;

import java.util.HashMap;
import java.util.Map;

public class RecordVerifyLogWorker implements TaskInterface
{
	
	public RecordVerifyLogWorker() 
	{ 
	}

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		// 加到日志队列中
		synchronized (Global.logQueue)
		{
			// Adds are made under the queue's own lock, so calls that run at the same time do not
			// interleave on the queue.
			Global.logQueue.add(parameters);
		}

		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");

		return resultSet;
	}

}
