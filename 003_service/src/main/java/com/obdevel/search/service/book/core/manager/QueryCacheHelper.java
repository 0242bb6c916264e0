/*
 * Stores, fetches and clears search results held by a remote cache service reached over RMI, keyed
 * by the MD5 string from getQueryCacheKey. The server handle is looked up lazily on first use and
 * set to null after any failed call, so the next call looks it up again. When the lookup finds
 * nothing, store and clear do nothing and retake returns null. Errors are written to the exception
 * log named in the config file read by the constructor.
 */
package com.obdevel.search.service.book.core.manager;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 查询缓存助手类
 *
 */
public class QueryCacheHelper {

	public String exceptionLogFile = "";
	
	private String configFile;

	/**
	 * volatile so that a store thread's reset to null is seen by the calling threads, which then
	 * reconnect.
	 */
	private volatile ServiceInterface queryCacher;
	
	/**
	 * 初始化
	 * 
	 * @param configFile
	 */
	public QueryCacheHelper(String configFile) {
		this.configFile = configFile;
		
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		
		exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));
	}
	
	/**
	 * 存入查询缓存
	 * 
	 * @param queryMd5
	 * @param searchBag
	 * @param queryParams
	 */
	public void storeQueryCache(
		final String queryMd5, 
		final Map<String, Object> searchBag, 
		final Map<String, Object> queryParams
	) {
		// A failed lookup is not remembered, so each later call tries again.
		if(null == queryCacher){
			queryCacher = this.getQueryCacheServer();
			if(null == queryCacher) {
				return;
			}
		}
		
		// Each store runs on its own new thread, so this returns before the cache is written. The
		// maps are copied only when that thread runs, not at call time; the server is the one
		// found here, whatever other threads reset meanwhile.
		final ServiceInterface cacher = queryCacher;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> cacheBag = new HashMap<String, Object>();
				cacheBag.put("queryMd5", new String(queryMd5));
				// The ConcurrentHashMap copy rejects null keys and values. A null entry in
				// searchBag ends this thread before the store is sent.
				cacheBag.put("cache", new ConcurrentHashMap<String, Object>(searchBag));
				cacheBag.put("keywords", StringUtils.strVal(queryParams.get("keywords")));
				cacheBag.put("itemName", StringUtils.strVal(queryParams.get("itemName")));

				try {
					cacher.work("StoreCache", cacheBag);
				} catch(Exception e) {
					// Clears the shared handle, not the local cacher, so later calls reconnect.
					queryCacher = null;
					Me.writeException(exceptionLogFile, e);
				}
				
				cacheBag.clear();
				cacheBag = null;
			}
		}).start();
	}
	
	/**
	 * 检索查询缓存
	 * 
	 * @param queryMd5
	 * @return Map<String, Object>
	 */
	public Map<String, Object> retakeQueryCache(String queryMd5) {
		if(null == queryCacher){
			queryCacher = this.getQueryCacheServer();
			if(null == queryCacher) {
				return null;
			}
		}
		
		Map<String, Object> cacheBag = null;
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("queryMd5", queryMd5);
			cacheBag = queryCacher.work("RetakeCache", params);
		} catch(Exception e) {
			queryCacher = null;
			Me.writeException(exceptionLogFile, e);
			return null;
		}
		
		params.clear();
		params = null;
		
		// No reply or no "cache" entry returns null. This is the same result as no server or an
		// error, so a caller can't tell a miss from a failure.
		if(null == cacheBag || null == cacheBag.get("cache")) {
			return null;
		}
		
		// Only the inner "cache" map is returned. Clearing cacheBag below removes the reference to
		// that map but leaves its own entries intact.
		params = (Map<String, Object>)cacheBag.get("cache");
		
		cacheBag.clear();
		cacheBag = null;
		
		return params;
	}
	
	/**
	 * 清除查询缓存
	 * 
	 * @param queryMd5
	 */
	public void clearQueryCache(String queryMd5) {
		if(null == queryCacher){
			queryCacher = this.getQueryCacheServer();
			if(null == queryCacher) {
				return;
			}
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			params.put("queryMd5", queryMd5);
			queryCacher.work("ClearCache", params);
		} catch(Exception e) {
			queryCacher = null;
			Me.writeException(exceptionLogFile, e);
		}
		
		params.clear();
		params = null;
	}
	
	/**
	 * 返回查询缓存服务器
	 * 
	 * @return ServiceInterface queryCacher
	 */
	private ServiceInterface getQueryCacheServer() {
		ServiceInterface queryCacher = RMIUtils.getRemoteServer(configFile, 1);
		
		return queryCacher;
	}
	
	/**
	 * 返回查询缓存Key键
	 * 
	 * @param parameters
	 * @return string
	 */
	public static String getQueryCacheKey(Map<String, Object> parameters) {
		StringBuffer buf = new StringBuffer();
		
		// The key covers only these parameters, in this fixed order, with each value trimmed.
		// Parameters outside the list don't change the key, and values differing only in
		// surrounding spaces give the same key. The string is URL-encoded in UTF-8 and then
		// hashed.
		buf.append("bizType=" + StringUtils.strVal(parameters.get("bizType")).trim());
		buf.append("&=saleStatus" + StringUtils.strVal(parameters.get("saleStatus")).trim());
		buf.append("&category=" + StringUtils.strVal(parameters.get("category")).trim());
		
		buf.append("&keywords=" + StringUtils.strVal(parameters.get("keywords")).trim());
		buf.append("&itemName=" + StringUtils.strVal(parameters.get("itemName")).trim());
		buf.append("&author=" + StringUtils.strVal(parameters.get("author")).trim());
		buf.append("&press=" + StringUtils.strVal(parameters.get("press")).trim());
		buf.append("&shopName=" + StringUtils.strVal(parameters.get("shopName")).trim());
		
		buf.append("&shopId=" + StringUtils.strVal(parameters.get("shopId")).trim());
		buf.append("&state=" + StringUtils.strVal(parameters.get("state")).trim());
		buf.append("&county=" + StringUtils.strVal(parameters.get("county")).trim());
		buf.append("&pubDateStart=" + StringUtils.strVal(parameters.get("pubDateStart")).trim());
		buf.append("&pubDateEnd=" + StringUtils.strVal(parameters.get("pubDateEnd")).trim());
		
		buf.append("&addTimeStart=" + StringUtils.strVal(parameters.get("addTimeStart")).trim());
		buf.append("&addTimeEnd=" + StringUtils.strVal(parameters.get("addTimeEnd")).trim());
		buf.append("&isNewBook=" + StringUtils.strVal(parameters.get("isNewBook")).trim());
		buf.append("&isbn=" + StringUtils.strVal(parameters.get("isbn")).trim());
		buf.append("&=priceLevel" + StringUtils.strVal(parameters.get("priceLevel")).trim());
		
		buf.append("&=discount" + StringUtils.strVal(parameters.get("discount")).trim());
		buf.append("&tag=" + StringUtils.strVal(parameters.get("tag")).trim());
		buf.append("&=sortType" + StringUtils.strVal(parameters.get("sortType")).trim());
		buf.append("&paginationSize=" + StringUtils.strVal(parameters.get("paginationSize")).trim());
		buf.append("&currentPage=" + StringUtils.strVal(parameters.get("currentPage")).trim());
		buf.append("&fuzzy=" + StringUtils.strVal(parameters.get("fuzzy")).trim());
		buf.append("&shopClassStart=" + StringUtils.strVal(parameters.get("shopClassStart")).trim());
		
		String queryUrl = StringUtils.urlencode(buf.toString(), "UTF-8");
		
		buf.setLength(0);
		buf = null;
		
		// An empty encoded string returns "" without hashing.
		if("".equals(queryUrl)) {
			return "";
		}
		
		String queryMd5 = StringUtils.Md5Encode(queryUrl);
		
		return queryMd5;
	}
}
