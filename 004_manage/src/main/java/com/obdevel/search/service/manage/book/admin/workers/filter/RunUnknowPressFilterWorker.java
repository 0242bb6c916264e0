/*
 * Launches the UnknowPress book filter on a background thread, one run at a time, as tracked by
 * the "UnknowPressFilter" entry in Global.filterStatusBag. Unlike the other filter workers, its
 * filter takes no data directory. It is built with no arguments and gets only the shared
 * ignore-book helper. Then collect runs against the remote multi-searcher and the
 * "UnknowPressBook" provider.
 */
package com.obdevel.search.service.manage.book.admin.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.RemoteSearchUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.filter.UnknowPressBookFilter;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.FreshParallelMultiSearcher;

public class RunUnknowPressFilterWorker implements TaskInterface
{

	@Override
	public synchronized Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		String filterName = "UnknowPressFilter";
		String filterStatus;
		
		filterStatus = Global.filterStatusBag.get(filterName);
		
		if ("Working".equalsIgnoreCase(filterStatus))
		{
			Map<String, Object> resultSet = new HashMap<String, Object>();
			resultSet.put("error", "Filter has been working");
			resultSet.put("FilterStatus", filterStatus);
			resultSet.put("status", "0");
			
			return resultSet;
		}
		
		System.out.println("callUnknowPressFilter");
		
		filterStatus = "Working";
		
		// Marked before the thread starts, so a request that comes meanwhile sees the run.
		Global.filterStatusBag.put("UnknowPressFilter", "Working");
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try {
					String remoteSearcherNodes = StringUtils.strVal(Global.configBag.get("RemoteSearcherNodes"));
					FreshParallelMultiSearcher multiSearcher = RemoteSearchUtils.getMultiSearcher(remoteSearcherNodes);
					IndexProvider provider = Global.docBaseProviderBag.get("UnknowPressBook");
				
					UnknowPressBookFilter filter = new UnknowPressBookFilter();
					filter.setIgnoreBookHelper(Global.ignoreBookHelper);
				
					try
					{
						// An exception here is written to the exception log file and does not
						// reach the caller of work, which has already returned.
						filter.collect(multiSearcher, provider);
					}
					catch (Exception e)
					{
						Me.writeException(Global.exceptionLogFile, e);
					}
				
					filter = null;
				} finally {
					// Written whether the setup and collect succeeded or threw, so the status always
					// leaves "Working".
					Global.filterStatusBag.put("UnknowPressFilter", "Done");
				}
			}
		}).start();
		
		// NEW RESULTSET
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("FilterStatus", filterStatus);
		resultSet.put("status", "0");
		
		return resultSet;
	}
}
