/*
 * Accepts a clean request: while Global.isIndexing is set it returns status "8" and does nothing;
 * otherwise it cleans remote RAM indexes at once with the flag false, queues the request for
 * ServerGuarder's disk pass, and returns status "0".
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.manage.master.Global;

import java.util.HashMap;
import java.util.Map;

public class CleanIndex4FreshWorker implements TaskInterface {

	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		
		if (Global.isIndexing) {
			resultSet.put("status", "8");
			
			return resultSet;
		}
		
		if (Global.indexCleanHelper != null) {
			Global.indexCleanHelper.cleanRemoteRamIndex(parameters, false);
		}
		
		Global.cleanQueue.add(parameters);
		
		resultSet.put("status", "0");
		
		return resultSet;
	}

	
	
}
