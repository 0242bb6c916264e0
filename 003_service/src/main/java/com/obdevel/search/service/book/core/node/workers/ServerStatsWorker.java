package com.obdevel.search.service.book.core.node.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.core.node.Global;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsWorker implements TaskInterface {

	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		
		resultSet.put("StartedTime", Global.startedTime);

		// The counts are added only after startup has opened the searcher, and come from the reader
		// it has reopened after deletions. MaxDoc still includes deleted documents; NumDocs leaves
		// them out.
		if (Global.localSearcher != null) {
			resultSet.put("MaxDoc", Global.localSearcher.getIndexReader().maxDoc());
			resultSet.put("NumDocs", Global.localSearcher.getIndexReader().numDocs());
		}
		resultSet.put("status", "0");
		return resultSet;
	}
}
