/*
 * Static helpers for search responses: one writes a tab-separated line about a finished query
 * through Me.println, and the other builds the result map used when querying the index fails.
 */
package com.obdevel.search.service.manage.book.admin.search;

import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SearchUtils {

	
	/**
	 * 输出查询日志
	 * @param searchModule
	 * @param parameters
	 * @param searchBag
	 */
	public static void outputQueryLog(String searchModule,Map<String,Object> parameters,Map<String,Object> searchBag){
		// Field order is date, module, search time, page, hit count, search mode, keywords and
		// bookName. The searchBag values are appended as-is, so missing keys print as "null".
		StringBuffer log = new StringBuffer();
		log.append(TimeUtils.getCurrentDate() + "\t");
		log.append(searchModule + "\t");
		log.append(searchBag.get("searchTime") + "\t");
		log.append(searchBag.get("currentPage") + "\t");
		log.append(searchBag.get("hitsCount") + "\t");
		log.append(StringUtils.strVal(searchBag.get("searchMode")) + "\t");
		log.append(StringUtils.strVal(parameters.get("keywords")) + "\t");
		log.append(StringUtils.strVal(parameters.get("bookName")));
		
		Me.println(log);
	}
	
	/**
	 * 获取错误结果集
	 * @return
	 */
	public static Map<String,Object> getFailureSearchBag(){
		// Carries the same paging keys as the success map, all set to "0", so callers reading
		// searchTime, currentPage, pageCount or hitsCount get zeros.
		Map<String,Object> searchBag = new HashMap<String,Object>();
		searchBag.put("result", "0");
		searchBag.put("error", "查询索引失败");
		searchBag.put("searchTime", "0");
		searchBag.put("currentPage", "0");
		searchBag.put("pageCount", "0");
		searchBag.put("hitsCount", "0");
		
		return searchBag;
	}
}
