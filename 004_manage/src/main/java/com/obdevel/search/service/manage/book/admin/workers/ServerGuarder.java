/*
 * Runs one guard round: it rereads the admin config into Global.configBag, sleeps for
 * GuarderInterval through TimeUtils.sleep, and then reloads the keyword groups. It returns null.
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.admin.ConfigHelper;
import com.obdevel.search.service.manage.book.admin.Global;

import java.util.Map;

/**
 * 守护Worker: reloads the config, waits GuarderInterval seconds, then refreshes the keyword groups.
 */
public class ServerGuarder implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		// The config is reloaded first, so both the interval and the MySQLDBConfig that
		// UpdateKeywordGroupWorker reads come from the fresh file.
		Global.configBag = ConfigHelper.getAdminServiceConfig(Global.configFile);
		TimeUtils.sleep(StringUtils.intVal(Global.configBag.get("GuarderInterval")));
		new UpdateKeywordGroupWorker().work(null);
		return null;
	}
}
