package com.obdevel.search.service.book.core.gearman.functions;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.manager.workers.FuzzySearchWorker;

import java.util.Map;

import org.gearman.GearmanFunction;
import org.gearman.GearmanFunctionCallback;

public class FuzzySearchFunction implements GearmanFunction {

	/**
	 * Decoding and serializing failures are logged and the work carries on; an unreadable payload
	 * reaches the worker as null parameters. A failed search fails the job.
	 */
	@Override
	public byte[] work(String function, byte[] data, GearmanFunctionCallback callback) throws TaskException {

		String serialStr = new String(data);
		Map<String, Object> parameters = null;
		try {
			parameters = (Map<String, Object>) PHPSerialize.unserialize(serialStr);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);// 写入错误异常日志
		}

		FuzzySearchWorker searchWorker = new FuzzySearchWorker();
		Map<String, Object> resultSet = null;
		try {
			resultSet = searchWorker.work(parameters);
		} catch (TaskException e) {
			Me.writeException(Global.exceptionLogFile, e);// 写入错误异常日志
			throw e; // the job fails, and the client hears it as a failed job
		}

		// Stays empty if serialization throws, giving a zero-byte reply.
		String resultStr = "";
		try {
			resultStr = PHPSerialize.serialize(resultSet);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);// 写入错误异常日志
		}

		return resultStr.getBytes();
	}

}
