package com.obdevel.search.service.book.core.manager.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.manager.QueryCacheHelper;
import com.obdevel.search.service.book.core.manager.search.SearchUtils;

import java.util.Map;

public class UserSearchWorker implements TaskInterface {

	public UserSearchWorker() {
	}

	/**
	 * User search
	 */
	public Map<String, Object> work(Map<String, Object> param) throws TaskException {

		// The time is taken before any search, so the log records when the request arrived.
		String queryTime = TimeUtils.getCurrentDate();
		// Requests taken and requests answered, which Stats reports (their difference is in flight).
		Global.queryAppCount++;

		// prepare param
		Map<String, Object> searchBag = null;
		String queryCacheKey = QueryCacheHelper.getQueryCacheKey(param);
		// A readCache of "0" skips both the cache read and the cache write for this request; any
		// other value, including a missing one, uses the cache.
		String readCache = StringUtils.strVal(param.get("readCache"));

		/* search process:
			1. unless readCache is 0, read query cache
			2. on cache miss run precise query, then fuzzy query if nothing was found
		 */
		boolean enableQueryCache = (1 == StringUtils.intVal(Global.configBag.get("EnableQueryCache"))) ? true : false;
		if (enableQueryCache && !"0".equals(readCache)) {
			// search query cache
			searchBag = SearchUtils.searchCache(queryCacheKey);
		}
		if (null == searchBag) {
			// get query mode
			boolean isFuzzyQuery = 1 == StringUtils.intVal(param.get("fuzzy"));
			// With fuzzy=1 the precise search is skipped, and a failure bag is used instead, whose
			// hitsCount the fuzzy step below reads.
			if (!isFuzzyQuery) {
				// precise search
				searchBag = SearchUtils.preciseSearch(param);
			} else {
				searchBag = SearchUtils.getFailureSearchBag();
			}
			// fuzzy search if the precise search found nothing
			boolean enableFuzzyQuery  = 1 == StringUtils.intVal(Global.configBag.get("EnableFuzzyQuery"));
			int hitsCount = StringUtils.intVal(searchBag.get("hitsCount"));
			String keywords = StringUtils.strVal(param.get("keywords"));
			String itemName  = StringUtils.strVal(param.get("itemName"));
			
			if (enableFuzzyQuery) {
				// Fuzzy search runs only on zero hits and when keywords or itemName is non-empty;
				// with EnableFuzzyQuery off, a fuzzy=1 request returns the failure bag.
				if (0 == hitsCount && (!"".equals(keywords) || !"".equals(itemName))) {
					// search fuzzy query
					searchBag = SearchUtils.fuzzySearch(param);
				}
			}
			// store query cache if result count > 0
			if (enableQueryCache && StringUtils.intVal(searchBag.get("hitsCount")) > 0) {
				// Only results with hits are cached, so empty results are searched again every
				// time; a null helper means no cache server was configured.
				if (null != Global.queryCacheHelper) {
					if (!"0".equals(readCache)) {
						// store query cache
						Global.queryCacheHelper.storeQueryCache(queryCacheKey, searchBag, param);
					}
				}
			}
		}
		if (null != searchBag) {
			// This also applies to cache hits, so the echoed keywords always come from this
			// request. It is set before the log thread copies the bag.
			searchBag.put("keywords", StringUtils.strVal(param.get("keywords")));
		}
		// add query log if required
		if (null != Global.queryLogHelper) {
			// Cache hits and misses are logged alike.
			Global.queryLogHelper.addQueryLog(queryTime, param, searchBag);
		}
		Global.queryOkCount++;
		return searchBag;
	}
}
