/*
 * Runs a paged search over the index chosen by docBaseType and returns the searcher's result map
 * with extra fields added. A DocBaseBookSearcher is obtained from DocBaseUtils and configured with
 * the distrust keyword groups, the paging values, AND as the default operator and the highlight
 * setting. It is then run with the full parameter map. A successful result gets keyword group
 * data, the search time and result "0"; a missing result or one with a non-zero status is replaced
 * by the failure bag. In both cases the top-level category names are added and the query is
 * logged.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.search.DocBaseBookSearcher;
import com.obdevel.search.service.manage.book.verify.util.DocBaseUtils;
import com.obdevel.search.service.manage.book.verify.util.VerifyUtils;

import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.store.AlreadyClosedException;

public class DocBaseSearchWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		// While Global.isReadingFilteredDoc is set, every search fails at once and nothing is
		// logged.
		if( Global.isReadingFilteredDoc ) return DocBaseUtils.getFailureSearchBag();
		String  docBaseType     = StringUtils.strVal( parameters.get("docBaseType") );
		String  groupId         = StringUtils.strVal( parameters.get("groupId") );
		int     currentPage     = StringUtils.intVal( parameters.get("currentPage") );
		// Highlighting is on only when the configured value is exactly 1.
		boolean enableQueryHighlight = 1 == StringUtils.intVal( Global.configBag.get("EnableQueryHighlight") );
		int paginationSize      = StringUtils.intVal( parameters.get("paginationSize") );//分页个数
		
		Map<String, Object> searchBag = null;
		
		double beginTime = System.currentTimeMillis();
		DocBaseBookSearcher searcher = null;
		try {
			searcher = DocBaseUtils.getDocBaseSearcher(docBaseType, Global.docBaseProviderBag);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
			// An unknown docBaseType gives the failure result.
			return DocBaseUtils.getFailureSearchBag();
		}
		searcher.setKeywordGroupBag(Global.distrustKeywordListBag);
		searcher.setPaginationParam(paginationSize, currentPage);
		searcher.setDefaultOperator(QueryParser.AND_OPERATOR);
		searcher.enableQueryHighlight(enableQueryHighlight);
		try {
			// Connection loss and a closed index reach the caller as a TaskException. Any other
			// error is logged and leaves searchBag null, which yields the failure bag below.
			searchBag = searcher.search(parameters);
		} catch (ConnectException e) {
			throw new TaskException(e);
		} catch (AlreadyClosedException e) {
			throw new TaskException(e);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		searcher = null;
		// Milliseconds are divided by 1000 as a double, so 1250 ms gives "1.25".
		double totalTime = (System.currentTimeMillis()-beginTime)/1000;
		
		if( searchBag == null || StringUtils.intVal(searchBag.get("status")) != 0 ){
			searchBag = DocBaseUtils.getFailureSearchBag();
		}else{
			searchBag.put("distrustKeywordGroupInfo", Global.distrustKeywordGroupInfo);
			// The keywords of the requested groupId are joined with commas.
			searchBag.put("keywordGroupContent", StringUtils.join(",", Global.distrustKeywordListBag.get(groupId)));
			searchBag.put("result", "0");
			searchBag.put("searchTime", String.valueOf(totalTime));
			
		}
		// This map is added after the branch, so failure results carry the category names as well.
		List<String> tempTopCatIdList = CategoryHelper.getTopCatIdList();
		Map<String,String> tempTopCatMap = new HashMap<String,String>();
		for(String catId : tempTopCatIdList){
			tempTopCatMap.put(catId, CategoryHelper.getCategoryName(catId));
		}
		searchBag.put("itemTopCategories", tempTopCatMap);
		//记录查询日志
		VerifyUtils.outputQueryLog(docBaseType, parameters, searchBag);
		return searchBag;
	}

}
