/*
 * Starts the banned-book filter in a background thread when it is not already running, and answers
 * at once instead of waiting for the run. The shared entry "DistrustBannedFilter" in
 * Global.filterStatusBag carries the state between calls: work reads it and sets it to "Working",
 * and the thread sets it to "Done" at its end. Both replies carry status "0"; a refused call also
 * carries an error text.
 */
package com.obdevel.search.service.manage.book.admin.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.RemoteSearchUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.filter.DistrustBannedBookFilter;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.FreshParallelMultiSearcher;

public class RunBannedBookFilterWorker implements TaskInterface
{
	
	@Override
	public synchronized Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		String filterName = "DistrustBannedFilter";
		String filterStatus;
		
		filterStatus = Global.filterStatusBag.get(filterName);
		
		// A missing entry (null) or "Done" lets the run start; equalsIgnoreCase also matches
		// "Working" in any casing.
		if ("Working".equalsIgnoreCase(filterStatus))
		{
			Map<String, Object> resultSet = new HashMap<String, Object>();
			resultSet.put("error", "Filter has been working");
			resultSet.put("FilterStatus", filterStatus);
			resultSet.put("status", "0");
			
			return resultSet;
		}
		
		System.out.println("callBannedBookFilter");
		
		filterStatus = "Working";
		
		// Marked before the thread starts, so a request that comes meanwhile sees the run.
		Global.filterStatusBag.put("DistrustBannedFilter", "Working");
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try {
					String remoteSearcherNodes = StringUtils.strVal(Global.configBag.get("RemoteSearcherNodes"));
					FreshParallelMultiSearcher multiSearcher = RemoteSearchUtils.getMultiSearcher(remoteSearcherNodes);
					IndexProvider provider = Global.docBaseProviderBag.get("DistrustBannedBook");
				
					String examineDataHome = StringUtils.strVal(Global.configBag.get("ExamineDataHome"));
					DistrustBannedBookFilter filter = new DistrustBannedBookFilter(examineDataHome);
					filter.setIgnoreBookHelper(Global.ignoreBookHelper);
				
					try
					{
						filter.collect(multiSearcher, provider);
					}
					catch (Exception e)
					{
						Me.writeException(Global.exceptionLogFile, e);
					}
				
					filter = null;
				} finally {
					// "Done" is written even when the setup or collect throws, so a failed run does not
					// block later calls.
					Global.filterStatusBag.put("DistrustBannedFilter", "Done");
				}
			}
		}).start();
		
		// NEW RESULTSET
		Map<String, Object> resultSet = new HashMap<String, Object>();
		// Reports "Working", the state just written, rather than the value read at the start.
		resultSet.put("FilterStatus", filterStatus);
		resultSet.put("status", "0");
		
		return resultSet;
	}
}
