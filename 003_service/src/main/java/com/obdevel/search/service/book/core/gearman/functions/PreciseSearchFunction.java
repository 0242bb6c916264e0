package com.obdevel.search.service.book.core.gearman.functions;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.manager.workers.PreciseSearchWorker;

import java.util.Map;

import org.gearman.GearmanFunction;
import org.gearman.GearmanFunctionCallback;

public class PreciseSearchFunction implements GearmanFunction {

	/**
	 * Failures in decoding or serializing are logged and not rethrown, so parameters may be null
	 * when passed on. A failed search is logged and fails the job.
	 */
	@Override
	public byte[] work(String function, byte[] data, GearmanFunctionCallback callback) throws TaskException {

		// Decodes with the platform default charset, the same one getBytes uses for the reply.
		String serialStr = new String(data);
		Map<String, Object> parameters = null;
		try {
			parameters = (Map<String, Object>) PHPSerialize.unserialize(serialStr);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);// 写入错误异常日志
		}

		PreciseSearchWorker searchWorker = new PreciseSearchWorker();
		Map<String, Object> resultSet = null;
		try {
			resultSet = searchWorker.work(parameters);
		} catch (TaskException e) {
			Me.writeException(Global.exceptionLogFile, e);// 写入错误异常日志
			throw e; // the job fails, and the client hears it as a failed job
		}

		String resultStr = "";
		try {
			resultStr = PHPSerialize.serialize(resultSet);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);// 写入错误异常日志
		}

		return resultStr.getBytes();
	}

}
