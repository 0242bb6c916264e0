/*
 * Performs one guard cycle. It reloads the configuration, sleeps for GuarderInterval, refreshes
 * the keyword groups through UpdateKeywordGroupWorker, and then processes the verify queue. It
 * always returns null.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.ConfigHelper;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.util.VerifyUtils;

import java.util.Map;

/**
 * 守护进程工作器Worker
 * <p>主要包括以下作用：
 * <ul>
 * <li>周期性加载配置文件
 * <li>周期性处理队列缓存(NRT)
 * </ul>
 * </p>
 * @ClassName: ServerGuarder
 */
public class ServerGuarder implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Global.configBag = ConfigHelper.getVerifyServiceConfig(Global.configFile);
		// The interval is read from the configuration just reloaded, so a changed value applies to
		// this cycle.
		TimeUtils.sleep( StringUtils.intVal(Global.configBag.get("GuarderInterval")) );
		
		TaskInterface worker = null;
		try {
			worker = new UpdateKeywordGroupWorker();
			worker.work(null);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		// The queue is processed only when it has items and processing is not already flagged. A
		// failure resets the flag, so the next cycle can retry.
		if( ! Global.isProcessVerifyQueue && ! Global.verifyQueue.isEmpty() ){
			try{
				VerifyUtils.processVerifyQueue();
			}catch(Exception e){ Global.isProcessVerifyQueue = false; Me.writeException(Global.exceptionLogFile, e); }
		}
		return null;
	}

}
