/*
 * Prepares the shared Global state that the other workers read. It stores the config path, loads
 * the config, the exception-log path and the signature cache, restores approveTotal from the saved
 * config, and records the start time and status. It must run before any verify, stats, guard or
 * shutdown worker, because those read Global.cacheStorage, Global.configFile or the queues'
 * counters.
 */
package com.obdevel.search.service.manage.book.smart.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.smart.ConfigHelper;
import com.obdevel.search.service.manage.book.smart.Global;
import com.obdevel.search.service.manage.book.smart.util.SimpleHashSetStorage;

import java.util.Map;

public class StartupWorker implements TaskInterface {
	private String configFile;
	
	public StartupWorker(String configFile) {
		this.configFile = configFile;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Global.configFile = this.configFile;
		Global.configBag = ConfigHelper.getSmartVerifyServiceConfig(Global.configFile);
		
		Global.exceptionLogFile = StringUtils.strVal(Global.configBag.get("ExceptionLog"));
		
		// 加载缓存数据
		String cacheHome = StringUtils.strVal(Global.configBag.get("BookSignCacheHome"));
		// The storage is assigned before loading, so if the load fails Global.cacheStorage still
		// points to storage that was never loaded.
		Global.cacheStorage = new SimpleHashSetStorage(cacheHome);
		try {
			Global.cacheStorage.load();
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
			// The load failure is logged and rethrown, so approveTotal, startedTime and the
			// started status are never set.
			throw new TaskException(e);
		}
				
		// Restores the count that ShutdownWorker saved as ApproveTotal.
		Global.approveTotal = StringUtils.intVal(Global.configBag.get("ApproveTotal"));
		
		Global.startedTime = TimeUtils.getCurrentDate();
		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "started");
		
		return null;
	}

}
