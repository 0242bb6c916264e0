/*
 * Follows the same flow as the fresh-clean worker but passes true to cleanRemoteRamIndex: it is
 * rejected with status "8" while indexing, else RAM indexes are cleaned immediately and the
 * request joins Global.cleanQueue for ServerGuarder's later disk clean and status update.
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.manage.master.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品索引删除
 */
public class CleanIndex4ViolativeWorker implements TaskInterface {

	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		
		if (Global.isIndexing) {
			resultSet.put("status", "8");
			
			return resultSet;
		}
		
		if (Global.indexCleanHelper != null) {
			Global.indexCleanHelper.cleanRemoteRamIndex(parameters, true);
		}
		
		Global.cleanQueue.add(parameters);
		
		resultSet.put("status", "0");
		
		return resultSet;
	}

	

}
