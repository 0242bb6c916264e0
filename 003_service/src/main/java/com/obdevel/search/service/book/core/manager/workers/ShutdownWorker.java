/*
 * Handles the stop task by writing the "stoped" manager status to the config file and keeping the
 * value that write returns in Global.managerStatus. It then prints a farewell with the current
 * time and returns no result.
 */
package com.obdevel.search.service.book.core.manager.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.search.service.book.core.manager.Global;

import java.util.Date;
import java.util.Map;

public class ShutdownWorker implements TaskInterface {

	public ShutdownWorker() {
	}
	
	/**
	 * Stop server
	 */
	public Map<String, Object> work(Map<String, Object> param) throws TaskException {

		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "stoped");
		ArtEcho.echo("Stopping server...");
		System.out.println("[ OK ]");
		System.out.println("Byebye! " + (new Date()) + "\n");
		return null;
	}
}
