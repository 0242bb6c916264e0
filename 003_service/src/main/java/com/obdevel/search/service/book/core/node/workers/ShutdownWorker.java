/*
 * Marks the manager "stoped" in the config file and keeps the returned status in
 * Global.managerStatus. It then closes the in-memory index if one was loaded, prints a farewell,
 * and returns null.
 */
package com.obdevel.search.service.book.core.node.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.book.core.node.Global;

import java.util.Date;
import java.util.Map;

public class ShutdownWorker implements TaskInterface {

	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "stoped");
		ArtEcho.echo("Stopping server");
		if (Global.isUseRamIndex && Global.ramIndexDir != null) {
			Global.ramIndexDir.close();
			// Clearing the field means a repeated shutdown skips closing the directory again.
			Global.ramIndexDir = null;
		}
		Me.println("[ OK ]");
		Me.println("Byebye! " + new Date() + "\n");
		return null;
	}

}
