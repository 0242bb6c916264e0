/*
 * Runs one guard cycle: it reloads the server config into Global.configBag, sleeps for
 * GuarderInterval, then processes the log queue unless Global.isProcessLogQueue is set.
 */
package com.obdevel.search.service.manage.book.log.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.log.ConfigHelper;
import com.obdevel.search.service.manage.book.log.Global;
import com.obdevel.search.service.manage.book.log.util.LogUtils;

import java.util.Map;

public class ServerGuarder implements TaskInterface
{
	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		Global.configBag = ConfigHelper.getServerConfig(Global.configFile);
		// The interval comes from the config just reloaded, so a change in the file applies from
		// the next cycle.
		TimeUtils.sleep(StringUtils.intVal(Global.configBag.get("GuarderInterval")));

		if (!Global.isProcessLogQueue)
		{
			LogUtils.processLogQueue();
		}

		return null;
	}
	
}
