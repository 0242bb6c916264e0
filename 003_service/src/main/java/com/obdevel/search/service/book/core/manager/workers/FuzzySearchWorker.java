/*
 * Answers a fuzzy search task: it looks the request up in the query cache when caching is switched
 * on, and otherwise runs SearchUtils.fuzzySearch on the same parameters. It only reads the cache
 * and never stores results in it.
 */
package com.obdevel.search.service.book.core.manager.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.manager.QueryCacheHelper;
import com.obdevel.search.service.book.core.manager.search.SearchUtils;

import java.util.Map;

public class FuzzySearchWorker implements TaskInterface {

	public FuzzySearchWorker() {
	}

	/**
	 * Fuzzy search
	 */
	public Map<String, Object> work(Map<String, Object> param) throws TaskException {

		Map<String, Object> searchBag = null;
		String queryCacheKey = QueryCacheHelper.getQueryCacheKey(param);
		// Only a configured value of exactly 1 turns the cache on.
		boolean enableQueryCache = (1 == StringUtils.intVal(Global.configBag.get("EnableQueryCache"))) ? true : false;
		if (enableQueryCache) {
			// read query cache
			searchBag = SearchUtils.searchCache(queryCacheKey);
		}
		if (null == searchBag) {
			// search
			searchBag = SearchUtils.fuzzySearch(param);
		}
		return searchBag;
	}
}
