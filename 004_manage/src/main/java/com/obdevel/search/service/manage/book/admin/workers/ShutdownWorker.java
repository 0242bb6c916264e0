/*
 * Marks the manager "stoped" through RMIUtils and stores the returned status in
 * Global.managerStatus, then closes every doc base provider in the shared bag. It returns null.
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.util.DocBaseUtils;

import java.util.Map;

/**
 * 停止Worker: writes the manager status and saves the doc bases that were changed.
 */
public class ShutdownWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "stoped");
		// A failure while closing providers is written to the exception log rather than thrown.
		// The status above has already been written by then.
		try {
			DocBaseUtils.closeDocBaseProviders(Global.docBaseProviderBag);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		return null;
	}
}
