/*
 * Stops the service. It marks the manager as stopped and drains both queues into the cache and
 * verify server. It then closes the cache, optionally merging it into the main cache. Finally it
 * writes the record count and Global.approveTotal back into the config file, where StartupWorker
 * reads ApproveTotal on the next start.
 */
package com.obdevel.search.service.manage.book.smart.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.smart.util.SmartUtils;
import com.obdevel.search.service.manage.book.smart.Global;

import java.util.Date;
import java.util.Map;

public class ShutdownWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {	
		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "stoped");
		ArtEcho.echo("Stopping server...");
		
		ConfigReader reader = new ConfigReader();
		reader.open(Global.configFile);
		// Merging happens only when MergeToMainCache is exactly 1; a missing or other value closes
		// the cache without merging.
		boolean mergeToMainCache = (1 == StringUtils.intVal(reader.get("MergeToMainCache")));
		long recordCount = 0;
		
		// Queued approvals go to the verify server and queued sign updates into the cache before it
		// closes, waiting for them at most 30 seconds.
		SmartUtils.processSignQueue();
		SmartUtils.processVerifyQueue();
		for (int i = 0; i < 300 && (Global.isProcessSignQueue || Global.isProcessVerifyQueue
				|| !Global.signQueue.isEmpty() || !Global.verifyQueue.isEmpty()); i++) {
			TimeUtils.sleepMillis(100);
		}
		
		// With no cache, recordCount stays 0 and that is what gets saved.
		if (null != Global.cacheStorage) {
			recordCount = Global.cacheStorage.size();
			
			try {
				Global.cacheStorage.close(mergeToMainCache);
			} catch (Exception e) {
				// A failed close is only logged, so the totals are still written below.
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
			
		// 保存缓冲区记录数
		reader.set("RecordTotal", String.valueOf(recordCount));
		// Saved so that approvals counted by SmartVerifyBookWorker carry over to the next run.
		reader.set("ApproveTotal", String.valueOf(Global.approveTotal));
		reader.close();
		
		Me.println("[ OK ] count " + recordCount);
		Me.println("Byebye! " + new Date() + "\n");

		return null;
	}

}
