/*
 * Remote task that searches one local document collection, picked by docBaseType, held in its
 * provider's RAM directory. The searcher is given the distrust keyword groups. On success the
 * result also carries the group info and the keyword list of the requested groupId. Each query is
 * logged under the collection name.
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.search.DocBaseBookSearcher;
import com.obdevel.search.service.manage.book.admin.search.SearchUtils;

import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * 在指定文档集合中搜索图书文档
 *
 */
public class DocBaseSearchWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		String docBaseType = StringUtils.strVal(parameters.get("docBaseType"));
		String groupId = StringUtils.strVal(parameters.get("groupId"));
		int currentPage = StringUtils.intVal(parameters.get("currentPage"));
		boolean enableQueryHighlight = 1 == StringUtils.intVal(Global.configBag
				.get("EnableQueryHighlight"));
		int paginationSize = StringUtils.intVal(parameters
				.get("paginationSize"));
		Map<String, Object> searchBag = null;
		double beginTime = System.currentTimeMillis();
		IndexProvider provider = Global.docBaseProviderBag.get(docBaseType);
		DocBaseBookSearcher searcher = null;
		try {
			// getRAMDirectory is read at each call, so every search sees the provider's current
			// in-memory copy.
			searcher = new DocBaseBookSearcher(provider.getRAMDirectory());
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
			// An unknown docBaseType gives the failure result.
			return SearchUtils.getFailureSearchBag();
		}
		searcher.setKeywordGroupBag(Global.distrustKeywordListBag);
		searcher.setPaginationParam(paginationSize, currentPage);
		searcher.setDefaultOperator(QueryParser.AND_OPERATOR);
		searcher.enableQueryHighlight(enableQueryHighlight);
		// Unlike AdminSearchWorker there is no retry: connection and closed-index errors become a
		// TaskException for the caller, and other errors are logged and lead to the failure map.
		try {
			searchBag = searcher.search(parameters);
		} catch (ConnectException e) {
			throw new TaskException(e.getMessage());
		}catch (AlreadyClosedException e) {
			throw new TaskException(e.getMessage());
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		searcher = null;
		double totalTime = (System.currentTimeMillis() - beginTime) / 1000.00;
		// A null result or a non-zero status gives the failure map, without keyword group data.
		if (searchBag == null
				|| StringUtils.intVal(searchBag.get("status")) != 0) {
			searchBag = SearchUtils.getFailureSearchBag();
		} else {
			// 关键词组的信息
			searchBag.put("distrustKeywordGroupInfo",
					Global.distrustKeywordGroupInfo);
			// The keywords of the requested group are joined with commas, e.g. a group holding a
			// and b gives "a,b".
			searchBag.put("keywordGroupContent", StringUtils.join(",",
					Global.distrustKeywordListBag.get(groupId)));
			searchBag.put("result", "0");
			searchBag.put("searchTime", String.valueOf(totalTime));
		}
		List<String> tempTopCatIdList = CategoryHelper.getTopCatIdList();
        Map<String, String> tempTopCatMap = new HashMap<String, String>();
        for (String catId : tempTopCatIdList) {
            tempTopCatMap
                    .put(catId, CategoryHelper.getCategoryName(catId));
        }
        // Added to the failure map too, so callers always get the category names.
        searchBag.put("itemTopCategories", tempTopCatMap);
		SearchUtils.outputQueryLog(docBaseType, parameters, searchBag);
		return searchBag;
	}

}
