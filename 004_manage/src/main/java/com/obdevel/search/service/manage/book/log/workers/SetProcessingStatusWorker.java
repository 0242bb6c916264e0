/*
 * Clears Global.isProcessLogQueue so that ServerGuarder processes the log queue again on its next
 * cycle; returns null.
 */
package com.obdevel.search.service.manage.book.log.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.log.Global;

import java.util.Map;

public class SetProcessingStatusWorker implements TaskInterface
{

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		Global.isProcessLogQueue = false;

		return null;
	}

}
