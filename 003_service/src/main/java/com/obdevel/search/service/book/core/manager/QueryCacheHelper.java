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
	 * Created on first use and reset to null after any failed remote call, so the next call looks
	 * the server up again.
	 */
	private volatile ServiceInterface queryCacher;
	
	/**
	 * 初始化
	 * 
	 * @param configFile
	 */
	public QueryCacheHelper(String configFile) {
		// The same file supplies ExceptionLog and the remote-server lookup in getQueryCacheServer.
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
		// If no cache server can be reached, the store is skipped without notice.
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
				// ConcurrentHashMap rejects null keys and values, so searchBag must hold none or
				// this thread throws.
				cacheBag.put("cache", new ConcurrentHashMap<String, Object>(searchBag));
				cacheBag.put("keywords", StringUtils.strVal(queryParams.get("keywords")));
				cacheBag.put("itemName", StringUtils.strVal(queryParams.get("itemName")));

				try {
					cacher.work("StoreCache", cacheBag);
				} catch(Exception e) {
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
		// Returns null both when no server is reachable and on a cache miss.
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
		
		// A reply without a "cache" entry counts as a miss.
		if(null == cacheBag || null == cacheBag.get("cache")) {
			return null;
		}
		
		// The cached map itself is returned; only the wrapping reply map is cleared.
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
		
		// The key is built from exactly these parameters in this order. Parameters not listed here
		// do not affect caching, so queries that differ only in them share an entry. Renaming a
		// label or reordering changes every key and leaves existing entries unreachable.
		buf.append(new StringBuilder().append("bizType=").append(StringUtils.strVal(parameters.get("bizType")).trim()).toString());
		buf.append(new StringBuilder().append("&=saleStatus").append(StringUtils.strVal(parameters.get("saleStatus")).trim()).toString());
		buf.append(new StringBuilder().append("&category=").append(StringUtils.strVal(parameters.get("category")).trim()).toString());
		
		buf.append(new StringBuilder().append("&keywords=").append(StringUtils.strVal(parameters.get("keywords")).trim()).toString());
		buf.append(new StringBuilder().append("&itemName=").append(StringUtils.strVal(parameters.get("itemName")).trim()).toString());
		buf.append(new StringBuilder().append("&author=").append(StringUtils.strVal(parameters.get("author")).trim()).toString());
		buf.append(new StringBuilder().append("&press=").append(StringUtils.strVal(parameters.get("press")).trim()).toString());
		buf.append(new StringBuilder().append("&shopName=").append(StringUtils.strVal(parameters.get("shopName")).trim()).toString());
		
		buf.append(new StringBuilder().append("&shopId=").append(StringUtils.strVal(parameters.get("shopId")).trim()).toString());
		buf.append(new StringBuilder().append("&state=").append(StringUtils.strVal(parameters.get("state")).trim()).toString());
		buf.append(new StringBuilder().append("&county=").append(StringUtils.strVal(parameters.get("county")).trim()).toString());
		buf.append(new StringBuilder().append("&pubDateStart=").append(StringUtils.strVal(parameters.get("pubDateStart")).trim()).toString());
		buf.append(new StringBuilder().append("&pubDateEnd=").append(StringUtils.strVal(parameters.get("pubDateEnd")).trim()).toString());
		
		buf.append(new StringBuilder().append("&addTimeStart=").append(StringUtils.strVal(parameters.get("addTimeStart")).trim()).toString());
		buf.append(new StringBuilder().append("&addTimeEnd=").append(StringUtils.strVal(parameters.get("addTimeEnd")).trim()).toString());
		buf.append(new StringBuilder().append("&isNewBook=").append(StringUtils.strVal(parameters.get("isNewBook")).trim()).toString());
		buf.append(new StringBuilder().append("&isbn=").append(StringUtils.strVal(parameters.get("isbn")).trim()).toString());
		buf.append(new StringBuilder().append("&=priceLevel").append(StringUtils.strVal(parameters.get("priceLevel")).trim()).toString());
		
		buf.append(new StringBuilder().append("&=discount").append(StringUtils.strVal(parameters.get("discount")).trim()).toString());
		buf.append(new StringBuilder().append("&tag=").append(StringUtils.strVal(parameters.get("tag")).trim()).toString());
		buf.append(new StringBuilder().append("&=sortType").append(StringUtils.strVal(parameters.get("sortType")).trim()).toString());
		buf.append(new StringBuilder().append("&paginationSize=").append(StringUtils.strVal(parameters.get("paginationSize")).trim()).toString());
		buf.append(new StringBuilder().append("&currentPage=").append(StringUtils.strVal(parameters.get("currentPage")).trim()).toString());
		buf.append(new StringBuilder().append("&fuzzy=").append(StringUtils.strVal(parameters.get("fuzzy")).trim()).toString());
		buf.append(new StringBuilder().append("&shopClassStart=").append(StringUtils.strVal(parameters.get("shopClassStart")).trim()).toString());
		
		// The whole string is URL-encoded, then hashed with MD5 to form the key.
		String queryUrl = StringUtils.urlencode(buf.toString(), "UTF-8");
		
		buf.setLength(0);
		buf = null;
		
		// An empty encoding returns "" instead of a hash.
		if("".equals(queryUrl)) {
			return "";
		}
		
		String queryMd5 = StringUtils.Md5Encode(queryUrl);
		
		return queryMd5;
	}
}
