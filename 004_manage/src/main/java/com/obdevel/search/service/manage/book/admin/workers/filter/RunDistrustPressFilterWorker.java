/*
 * Starts the distrust-press book filter on its own thread unless the "DistrustPressFilter" entry
 * of Global.filterStatusBag reads "Working", and answers without waiting for the run. The thread
 * builds a remote multi-searcher from "RemoteSearcherNodes" and takes the "DistrustPressBook"
 * index provider and a filter rooted at "ExamineDataHome". It then runs collect over them.
 */
package com.obdevel.search.service.manage.book.admin.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.RemoteSearchUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.filter.DistrustPressBookFilter;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.FreshParallelMultiSearcher;

public class RunDistrustPressFilterWorker implements TaskInterface
{

	@Override
	public synchronized Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		String filterName = "DistrustPressFilter";
		String filterStatus;
		
		filterStatus = Global.filterStatusBag.get(filterName);
		
		// Example: the first call finds null, so the run starts. A call during the run finds
		// "Working" and gets the error reply. A call after the run finds "Done" and starts a new
		// run.
		if ("Working".equalsIgnoreCase(filterStatus))
		{
			Map<String, Object> resultSet = new HashMap<String, Object>();
			resultSet.put("error", "Filter has been working");
			resultSet.put("FilterStatus", filterStatus);
			resultSet.put("status", "0");
			
			return resultSet;
		}
		
		System.out.println("callDistrustPressFilter");
		
		filterStatus = "Working";
		
		// Marked before the thread starts, so a request that comes meanwhile sees the run.
		Global.filterStatusBag.put("DistrustPressFilter", "Working");
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try {
					String remoteSearcherNodes = StringUtils.strVal(Global.configBag.get("RemoteSearcherNodes"));
					FreshParallelMultiSearcher multiSearcher = RemoteSearchUtils.getMultiSearcher(remoteSearcherNodes);
					IndexProvider provider = Global.docBaseProviderBag.get("DistrustPressBook");
				
					String examineDataHome = StringUtils.strVal(Global.configBag.get("ExamineDataHome"));
					DistrustPressBookFilter filter = new DistrustPressBookFilter(examineDataHome);
					filter.setIgnoreBookHelper(Global.ignoreBookHelper);
				
					try
					{
						filter.collect(multiSearcher, provider);
					}
					catch (Exception e)
					{
						// Only collect failures are logged to the exception log; the thread still
						// completes normally.
						Me.writeException(Global.exceptionLogFile, e);
					}
				
					filter = null;
				} finally {
					// Set in finally, so a failure in the setup or in collect still moves the status
					// to "Done".
					Global.filterStatusBag.put("DistrustPressFilter", "Done");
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
