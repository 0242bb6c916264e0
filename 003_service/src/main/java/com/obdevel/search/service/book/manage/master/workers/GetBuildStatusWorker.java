/*
 * Reports the shared Global.isIndexing flag as "IsIndexing" with status "0"; the parameters are
 * never read, so callers can poll it with any argument.
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.manage.master.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取状态
 */
public class GetBuildStatusWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {

		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("IsIndexing", Global.isIndexing);
		resultSet.put("status", "0");
		
		return resultSet;
	}

}
