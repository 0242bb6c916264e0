/*
 * Clears Global.isProcessVerifyQueue and returns status "0", so the guard's next cycle can process
 * the verify queue again if it holds items.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.verify.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * 重置处理队列标志
 * @ClassName: ResetProcessQueueFlagWorker
 */
public class ResetProcessQueueFlagWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Global.isProcessVerifyQueue = false;
		Map<String,Object> resultSet;
		resultSet = new HashMap<String,Object>();
		resultSet.put("status", "0");
		return resultSet;
	}

}
