/*
 * Holds process-wide state as public static volatile fields that any class reads and writes
 * directly. These cover the manager status, start time, config and log paths, a general config
 * map, searchers keyed by name, the cache and log helpers, query counters, and the shop and stall
 * class helpers. The static block builds both Chinese converters when the class loads. If either
 * constructor throws, the trace is printed and that converter stays null.
 */
package com.obdevel.search.service.book.core.manager;

import com.obdevel.dev.util.text.chinese.SimplifiedChineseConverter;
import com.obdevel.dev.util.text.chinese.TraditionalChineseConverter;
import com.obdevel.search.service.book.core.manager.search.ShopClassHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.search.FreshParallelMultiSearcher;

/**
 * 全局变量组
 *
 */
public final class Global {

	public static volatile String managerStatus = "none";
	
	public static volatile String startedTime  = "";
	
	public static volatile String configFile;
	
	public static volatile String exceptionLogFile;
	
	public static volatile Map<String, Object> configBag = new HashMap<String, Object>();
	
	/**
	 * volatile covers only the map reference, so a thread sees a newly assigned map, but changes
	 * inside the HashMap get no extra visibility.
	 */
	public static volatile Map<String, FreshParallelMultiSearcher> multiSearcherBag = new HashMap<String, FreshParallelMultiSearcher>();
	
	public static volatile QueryCacheHelper queryCacheHelper;
	
	public static volatile QueryLogHelper queryLogHelper;
	
	public static volatile Integer queryAppCount;
	
	public static volatile Integer queryOkCount;
	
	public static volatile int preciseSearchCount = 0;
	
	public static volatile int fuzzySearchCount = 0;
	
	public static volatile ShopClassHelper shopClassHelper;
	
	public static volatile ShopClassHelper stallClassHelper;
	
	public static volatile long lastUpdateShopClassTime = 0;
	
	public static volatile TraditionalChineseConverter tcc;
	public static volatile SimplifiedChineseConverter scc;
	
	static {
		try {
			tcc = new TraditionalChineseConverter();
			scc = new SimplifiedChineseConverter();
		} catch(Exception e) {  
			e.printStackTrace();  
		}
	}
}
