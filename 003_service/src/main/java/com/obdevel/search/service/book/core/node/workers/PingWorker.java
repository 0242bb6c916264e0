/*
 * Answers a liveness check: work returns a fixed "Ping" to "Pong" entry plus the caller's
 * "NodeName" as a string, touching no index state.
 */
package com.obdevel.search.service.book.core.node.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class PingWorker implements TaskInterface{
	
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		String nodeName = StringUtils.strVal(parameters.get("NodeName"));
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("Ping", "Pong");
		resultSet.put("NodeName", nodeName);
		return resultSet;
	}

}
