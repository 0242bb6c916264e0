/*
 * Runs a paged search over the log index chosen by searchTimeRange and returns the result bag with
 * the time taken. A range with no search type, a null reader or any other setup error is logged
 * and gives the failure bag. Connection and closed-index errors during the search are rethrown as
 * TaskException for the caller. Other search errors are logged and also end in the failure bag.
 */
package com.obdevel.search.service.manage.book.log.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.log.Global;
import com.obdevel.search.service.manage.book.log.search.LogDocSearcher;
import com.obdevel.search.service.manage.book.log.util.LogUtils;
import com.obdevel.search.service.manage.book.log.util.SearchTypeEnum;

import java.rmi.ConnectException;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.store.AlreadyClosedException;

public class SearchLogDocWorker implements TaskInterface
{

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException 
	{
		Map<String, Object> searchBag = null;

		//获取分页参数
		int currentPage = StringUtils.intVal(parameters.get("currentPage"));
		int paginationSize = StringUtils.intVal(parameters.get("paginationSize"));
		int searchTimeRange = StringUtils.intVal(parameters.get("searchTimeRange"));

		// Search type
		SearchTypeEnum ste = SearchTypeEnum.getSearchTypeEnum(searchTimeRange);
		LogDocSearcher searcher = null;
		
		try
		{
			if (ste == null)
			{
				throw new Exception("Wrong search type!");
			}

			IndexReader reader = LogUtils.getReader(ste);
			
			if (reader == null)
			{
				throw new Exception("Reader is null!");
			}
			
			searcher = new LogDocSearcher(reader);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Me.writeException(Global.exceptionLogFile, e);
			searchBag = LogUtils.getFailureSearchBag();
			return searchBag;
		}

		// Pagination
		searcher.setPaginationParam(paginationSize, currentPage);
		// With AND as the default operator, a document must match every query term.
		searcher.setDefaultOperator(QueryParser.AND_OPERATOR);

		//计算时间
		double beginTime = System.currentTimeMillis();

		//发起搜索
		try
		{
			searchBag = searcher.search(parameters);
			System.out.println(searchBag);
		}
		catch (ConnectException e)
		{
			throw new TaskException(e.getMessage());
		}
		catch (AlreadyClosedException e)
		{
			throw new TaskException(e.getMessage());
		}
        catch (Exception e)
		{
			Me.writeException(Global.exceptionLogFile, e);
	    }

		searcher = null;
		// Elapsed milliseconds become seconds, e.g. 1250 ms gives 1.25, stored as the string
		// "1.25".
		double totalTime = (System.currentTimeMillis() - beginTime) / 1e3;
	   
		// Only a bag with status 0 counts as success; the null bag left by a logged search error
		// also becomes the failure bag.
		if (searchBag == null || StringUtils.intVal(searchBag.get("status")) != 0)
		{
			searchBag = LogUtils.getFailureSearchBag();
		}
		else
		{
			searchBag.put("searchTime", String.valueOf(totalTime));
		}
		
		return searchBag;
	}

}
