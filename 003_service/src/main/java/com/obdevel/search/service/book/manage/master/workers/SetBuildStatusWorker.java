/*
 * Sets Global.isIndexing to the value fixed at construction and echoes it back with status "0".
 * While the flag is true the clean workers return status "8" and ServerGuarder skips its queue
 * processing.
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.manage.master.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置状态
 */
public class SetBuildStatusWorker implements TaskInterface {

	private boolean isIndexing = false;
	
	public SetBuildStatusWorker(boolean isIndexing) {
		this.isIndexing = isIndexing;
	}

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {

		Global.isIndexing = isIndexing;

		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("isIndexing", Global.isIndexing);
		resultSet.put("status", "0");
		
		return resultSet;
	}

}
