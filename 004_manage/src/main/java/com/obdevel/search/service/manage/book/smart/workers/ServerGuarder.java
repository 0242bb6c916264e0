package com.obdevel.search.service.manage.book.smart.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.smart.ConfigHelper;
import com.obdevel.search.service.manage.book.smart.Global;
import com.obdevel.search.service.manage.book.smart.util.SmartUtils;

import java.util.Map;

/**
 * Runs one watch cycle. It reloads the service config into Global.configBag, sleeps for the
 * GuarderInterval it read, and then starts the processing of each queue whose busy flag in Global
 * is false.
 */
public class ServerGuarder implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {		
		// 重新读取配置文件
		Global.configBag = ConfigHelper.getSmartVerifyServiceConfig(Global.configFile);
		
		// 监控间隔
		int keepInter = StringUtils.intVal(Global.configBag.get("GuarderInterval"));

		// 休眠
		TimeUtils.sleep(keepInter);
		
		// If processing throws, the flag is reset so that the next cycle starts it again instead
		// of treating the queue as still busy.
		if (false == Global.isProcessVerifyQueue) {
			try {
				SmartUtils.processVerifyQueue();
			} catch (Exception e) {
				Global.isProcessVerifyQueue = false;
			}
		}
		
		if (false == Global.isProcessSignQueue) {
			try {
				SmartUtils.processSignQueue();
			} catch (Exception e) {
				Global.isProcessSignQueue = false;
			}
		}
		
		// Returns no result map; the cycle runs only for its side effects.
		return null;
	}

}
