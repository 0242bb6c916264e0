/*
 * Runs book searches against a cluster of remote searchers and builds the result maps handed back
 * to callers. preciseSearch and fuzzySearch each call userSearch up to three times, pausing
 * between attempts. If every attempt fails they fall back to the failure map, then add the query
 * word, suggestions and mode. userSearch reuses the multi-searcher cached in
 * Global.multiSearcherBag under "book", or builds one from the remote nodes in the config, and
 * removes it from the bag whenever a search throws so the next call rebuilds it. searchCache reads
 * an earlier result from the query cache instead of searching.
 */
package com.obdevel.search.service.book.core.manager.search;

import com.obdevel.dev.lucene.QueryRewriter;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.manager.Global;

import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.store.AlreadyClosedException;

public class SearchUtils {
	/**
	 * 构建精确查询的返回数据
	 * @param parameters
	 * @return
	 */
	public static Map<String,Object> preciseSearch(Map<String,Object> parameters) {
		// Analysis is on only when EnableChineseAnalyze is 1; any other value leaves it off.
		boolean enableAnalyze = 1 == StringUtils.intVal(Global.configBag.get("EnableChineseAnalyze"));
		
		Map<String,Object> searchBag = null;
		// userSearch never returns null, so a second or third attempt happens only when it throws
		// one of the two caught exceptions.
		for (int i = 0; i < 3; i++) {
			try {
				searchBag = userSearch(parameters, QueryParser.AND_OPERATOR, enableAnalyze);
			} catch (ConnectException e) {
				Me.writeException(Global.exceptionLogFile, e);
				searchBag = null;
			} catch (AlreadyClosedException e) {
				Me.writeException(Global.exceptionLogFile, e);
				searchBag = null;
			}
			if (searchBag != null) {
				break;
			}
			// Runs after every failed attempt, including the third, before the loop ends.
			TimeUtils.sleep(1);
		}		
		// Reached only when all three attempts threw.
		if (searchBag == null) {
			searchBag = SearchUtils.getFailureSearchBag();
		}
		
		String preciseQueryWord = UserBookSearcher.getQueryWord(parameters);
		searchBag.put("preciseQueryWord", preciseQueryWord);
		// Suggestions are added only below 20 hits; for example the failure map's "0" gets
		// suggestions, while 20 or more hits do not.
		if (StringUtils.intVal(searchBag.get("hitsCount")) < 20) {
			searchBag.put("querySuggestList", QueryRewriter.getAnalyzerResult(preciseQueryWord, true, true));
		}
		searchBag.put("searchMode", "precise");
		
		// Counted even when the search failed.
		Global.preciseSearchCount ++;
		return searchBag;
	}
	
	/**
	 * 构建模糊查询的返回数据
	 * @param parameters
	 * @return
	 */
	public static Map<String,Object> fuzzySearch(Map<String,Object> parameters) {		
		Map<String,Object> searchBag = null;
		for (int i = 0; i < 3; i++) {
			try {
				// Fuzzy mode uses OR between terms and always turns analysis on, whatever the
				// config says.
				searchBag = userSearch(parameters, QueryParser.OR_OPERATOR, true);//全部采用老分词模式
			} catch (ConnectException e) {
				Me.writeException(Global.exceptionLogFile, e);
				searchBag = null;
			} catch (AlreadyClosedException e) {
				Me.writeException(Global.exceptionLogFile, e);
				searchBag = null;
			}
			if (searchBag != null) {
				break;
			}
			TimeUtils.sleep(1);
		}
		if (searchBag == null) {
			searchBag = SearchUtils.getFailureSearchBag();
		}

		String fuzzyQueryWord = UserBookSearcher.getQueryWord(parameters);
		searchBag.put("fuzzyQueryWord", fuzzyQueryWord);
		// Unlike preciseSearch, suggestions are added whatever the hit count.
		searchBag.put("querySuggestList", QueryRewriter.getAnalyzerResult(fuzzyQueryWord, true, true));
		searchBag.put("searchMode", "fuzzy");
		
		Global.fuzzySearchCount ++;
		return searchBag;
	}
	
	/**
	 * 
	 * @param parameters
	 * @param logicOperator
	 * @param enableChineseAnalyze
	 * @return
	 * @throws ConnectException
	 * @throws AlreadyClosedException
	 */
	public static Map<String,Object> userSearch(Map<String,Object> parameters, 
			QueryParser.Operator logicOperator, boolean enableChineseAnalyze) throws ConnectException,AlreadyClosedException {
		Map<String,Object> searchBag = null;				
		// A "more" value of 1 marks a deep query, which getAllowQueryPage caps differently.
		boolean queryMore = 1 == StringUtils.intVal(parameters.get("more"));//深查询
		int currentPage = StringUtils.intVal(parameters.get("currentPage"));		
		int limitQueryPage = StringUtils.intVal(Global.configBag.get("LimitQueryPage"));
		boolean enableQueryHighlight = 1 == StringUtils.intVal(Global.configBag.get("EnableQueryHighlight"));
		boolean enableQueryRewrite = 1 == StringUtils.intVal(Global.configBag.get("EnableQueryRewrite"));
		currentPage = getAllowQueryPage(currentPage, limitQueryPage, queryMore);
		
		double beginTime = System.currentTimeMillis();		
		// Null when no remote node could be reached; searchBag then stays null and the failure map
		// is returned.
		FreshParallelMultiSearcher multiSearcher = getMultiSearcher(true);
		if (multiSearcher != null) {
			int paginationSize = StringUtils.intVal(parameters.get("paginationSize"));
			UserBookSearcher searcher = new UserBookSearcher(multiSearcher);
			searcher.setPaginationParam(paginationSize, currentPage, limitQueryPage);
			searcher.setDefaultOperator(logicOperator);
			searcher.enableQueryHighlight(enableQueryHighlight);
			searcher.enableQueryRewrite(enableQueryRewrite);
			searcher.enableChineseAnalyze(enableChineseAnalyze);		
			try {
				searchBag = searcher.search(parameters);		
			} catch (ConnectException e) {
				// Removing the cached searcher makes the next getMultiSearcher call build a new
				// one; rethrowing lets preciseSearch or fuzzySearch retry.
				multiSearcher = Global.multiSearcherBag.remove("book");
				throw e;
			} catch (AlreadyClosedException e) {
				multiSearcher = Global.multiSearcherBag.remove("book");
				throw e;
			} catch (Exception e) {
				// Any other error is logged and not rethrown, so no retry follows and the failure
				// map is returned.
				multiSearcher = Global.multiSearcherBag.remove("book");
				Me.writeException(Global.exceptionLogFile, e);				
			}
			searcher = null;
		}
		multiSearcher = null;		
		// Elapsed time in seconds; for example 250 ms gives "0.25".
		double totalTime = (System.currentTimeMillis() - beginTime) / 1000.0D;
		
		// A bag whose status is not 0 is replaced by the failure map.
		if(searchBag != null && StringUtils.intVal(searchBag.get("status")) == 0) {
			searchBag.put("result", "0");
			searchBag.put("searchTime", String.valueOf(totalTime));
		} else {
			searchBag = getFailureSearchBag();
		}		
		return searchBag;
	}

	public static Map<String,Object> searchCache(String queryCacheKey) {
		Map<String,Object> searchBag = null;		
		double beginTime = System.currentTimeMillis();
		// An empty key or a missing cache helper gives null, which is returned as is, so callers
		// must handle null.
		if(!"".equals(queryCacheKey) && Global.queryCacheHelper != null) {
			searchBag = Global.queryCacheHelper.retakeQueryCache(queryCacheKey);
		}
		double totalTime = (System.currentTimeMillis() - beginTime) / 1000.0D;

		if(searchBag != null) {
			searchBag.put("result", "0");
			searchBag.put("searchTime", String.valueOf(totalTime));
		}
		return searchBag;
	}

	/**
	 * 查询分页过滤 
	 * @param currentPage
	 * @param limitQueryPage
	 * @param queryMore
	 * @return
	 */
	public static int getAllowQueryPage(int currentPage, int limitQueryPage, boolean queryMore) {
		int pageNo = currentPage;
		if (queryMore) {//深查询
			// For example page 150 with a limit of 50 gives 50; a limit of 0 or less means deep
			// queries are not capped.
			if (limitQueryPage > 0 && currentPage > limitQueryPage) {
				pageNo =  limitQueryPage;//深查询依旧限制翻页
			}
		} else {//普通查询
			// Normal queries stop at page 100, so page 150 becomes 100; lower pages, including
			// zero or negative ones, pass unchanged.
			if (currentPage > 100) {
				pageNo =  100;//普通查询强制限制翻页
			}
		}
		return pageNo;
	}
	
	/**
	 * A new map on each call, so callers can add keys without touching other results; "result" is
	 * "0" just as on success, and failure shows only through the "error" key.
	 */
	public static Map<String,Object> getFailureSearchBag() {
		Map<String,Object> searchBag = new HashMap<String,Object>();
		searchBag.put("result", "0");
		searchBag.put("error", "查询索引失败");
		searchBag.put("searchTime", "0");
		searchBag.put("currentPage", "0");
		searchBag.put("pageCount", "0");
		searchBag.put("hitsCount", "0");
		return searchBag;
	}
	
	/**
	 * isReuse==true复用缓存,isReuse==false重构缓存
	 */
	public static FreshParallelMultiSearcher getMultiSearcher(boolean isReuse) {
		String keyname = "book";
		FreshParallelMultiSearcher multiSearcher = null;		
		if(isReuse) {
			multiSearcher = Global.multiSearcherBag.get(keyname);
		}
		// With isReuse false the cached searcher is ignored, and the new one replaces it in the
		// bag.
		if(multiSearcher == null) {
			Searchable[] elements = getRemoteSearchable();			
			if(elements != null) {
				try {
					multiSearcher = new FreshParallelMultiSearcher(elements);
				} catch(Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
				}
				if(multiSearcher != null) {
					Global.multiSearcherBag.put(keyname, multiSearcher);
				}
			}
		}
		return multiSearcher;
	}
	
	/**
	 * 生成集群搜索组 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Searchable[] getRemoteSearchable() {
		List<Searchable> list = new LinkedList<Searchable>();
		
		//普通搜索组	
		Map<String,Object> nodes = (Map<String,Object>)Global.configBag.get("RemoteSearcherNodes");
		if(nodes != null) {
			// Iterates over a copy of the keys; a node whose remote searcher comes back null is
			// left out.
			for(Object key : nodes.keySet().toArray()) {
				if("FreshBook".equalsIgnoreCase(StringUtils.strVal(key))) {
					continue;//特殊索引节点
				}
				String filename = StringUtils.strVal(nodes.get(key));
				if(!"".equals(filename)) {
					Searchable searcher = RMIUtils.getRemoteSearcher(StringUtils.strVal(filename));					
					if(searcher != null) {
						list.add(searcher);			
					}
				}
			}
			// The node stored under the key "FRESHBOOK" is added after all the others, so it is
			// always the last element.
			String key = "FreshBook".toUpperCase();
			String filename = StringUtils.strVal(nodes.get(key));
			if(!"".equals(filename)) {//特殊搜索组
				Searchable searcher = RMIUtils.getRemoteSearcher(StringUtils.strVal(filename));					
				if(searcher != null) {
					list.add(searcher);			
				}
			}
		}

		// Null when no node was reached, which getMultiSearcher treats as having no searcher.
		if(list.size() <= 0) {
			return null;
		}
		Searchable[] elements = new Searchable[list.size()];
		list.toArray(elements);
		list.clear();
		list = null;
		return elements;
	}
}
