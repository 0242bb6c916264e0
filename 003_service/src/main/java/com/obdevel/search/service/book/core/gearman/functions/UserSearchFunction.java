package com.obdevel.search.service.book.core.gearman.functions;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.manager.workers.UserSearchWorker;

import java.util.Map;

import org.gearman.GearmanFunction;
import org.gearman.GearmanFunctionCallback;

public class UserSearchFunction implements GearmanFunction {

	/**
	 * Decoding and serializing errors are logged and swallowed, so a failed decode still runs the
	 * worker with null parameters; a failed search fails the job.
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

		UserSearchWorker searchWorker = new UserSearchWorker();
		Map<String, Object> resultSet = null;
		try {
			// Every exception from the worker leaves this method and fails the job; a TaskException
			// is logged first.
			resultSet = searchWorker.work(parameters);
		} catch (TaskException e) {
			Me.writeException(Global.exceptionLogFile, e);// 写入错误异常日志
			throw e; // the job fails, and the client hears it as a failed job
		}

		// Left empty when serialization fails, so the reply is then zero bytes.
		String resultStr = "";
		try {
			resultStr = PHPSerialize.serialize(resultSet);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);// 写入错误异常日志
		}

		return resultStr.getBytes();
	}

}
