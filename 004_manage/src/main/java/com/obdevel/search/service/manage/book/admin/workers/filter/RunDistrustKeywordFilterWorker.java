/*
 * Starts the distrust-keyword book filter on a background thread unless Global.filterStatusBag
 * already records "DistrustKeywordFilter" as "Working", and answers right away. The thread uses a
 * remote multi-searcher and the "DistrustKeywordBook" index provider, like the other filter
 * workers. It also opens a database operator from the "MySQLDBConfig" setting and passes it to the
 * filter's constructor. When the thread ends, it sets the entry to "Done".
 */
package com.obdevel.search.service.manage.book.admin.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.RemoteSearchUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.filter.DistrustKeywordBookFilter;
import com.obdevel.search.service.manage.book.admin.util.DbUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.FreshParallelMultiSearcher;

public class RunDistrustKeywordFilterWorker implements TaskInterface
{

	@Override
	public synchronized Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		String filterName = "DistrustKeywordFilter";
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
		
		System.out.println("callDistrustKeywordFilter");
		
		filterStatus = "Working";
		
		// Marked before the thread starts, so a request that comes meanwhile sees the run.
		Global.filterStatusBag.put("DistrustKeywordFilter", "Working");
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try {
				
					String remoteSearcherNodes = StringUtils.strVal(Global.configBag.get("RemoteSearcherNodes"));
					FreshParallelMultiSearcher multiSearcher = RemoteSearchUtils.getMultiSearcher(remoteSearcherNodes);
					IndexProvider provider = Global.docBaseProviderBag.get("DistrustKeywordBook");
				
					String mysqlDBConfig = StringUtils.strVal(Global.configBag.get("MySQLDBConfig"));
					DBOperator dbo = DbUtils.getAuctionDbo(mysqlDBConfig);
				
					String examineDataHome = StringUtils.strVal(Global.configBag.get("ExamineDataHome"));
					DistrustKeywordBookFilter filter = new DistrustKeywordBookFilter(examineDataHome, dbo);
					// The operator lives only across the filter's constructor: it is closed here,
					// before collect runs.
					dbo.close();
				
					filter.setIgnoreBookHelper(Global.ignoreBookHelper);
				
					try
					{
						filter.collect(multiSearcher, provider);
					}
					catch (Exception e)
					{
						// Errors from collect go to the exception log file and the thread ends
						// normally. Errors in the setup above skip this log and go straight to the
						// finally block.
						Me.writeException(Global.exceptionLogFile, e);
					}
				
					filter = null;
				} finally {
					// Reached after success and after any failure, a missing database included, so a
					// failed run still ends in "Done" and the filter can run again.
					Global.filterStatusBag.put("DistrustKeywordFilter", "Done");
				}
			}
		}).start();
		
		// NEW RESULTSET
		Map<String, Object> resultSet = new HashMap<String, Object>();
		// Returns "Working", the value just stored, not the one read at the start.
		resultSet.put("FilterStatus", filterStatus);
		resultSet.put("status", "0");
		
		return resultSet;
	}
}
