/*
 * Prepares a multi-threaded index build. It reads shop and stall records, plus the shop IDs to
 * verify, from two databases and groups them per user in Global.userShopInfoMap. It queues each
 * newly seen user once in Global.indexBuilderQueue, then loads the user-to-table map from the meta
 * database. The provider, config bag and that map are handed to IndexBuilderHandler, whose build()
 * runs last. The Global map and queue are filled before build() and are not passed to the handler
 * directly.
 */
package com.obdevel.search.service.manage.book.verify.index;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.ConfigHelper;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.util.CommonUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.manage.book.verify.util.UserTableMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemIndexDocBuilder {
	
	/**
	 * Read by key for IsDebug, MySQLDBConfig, DebugShopList, DebugStallList and
	 * IndexBuilderThreadNum; the whole bag is also passed on to IndexBuilderHandler.
	 */
	private Map<String, Object> configBag;
	
	private boolean isDebug = false;
	
	public ItemIndexDocBuilder(Map<String, Object> configBag) {
		Me.println("ItemIndexDocProvider working...");
		
		this.configBag = configBag;
		
		// Debug mode is on only when IsDebug converts to exactly 1.
		isDebug = 1 == StringUtils.intVal(configBag.get("IsDebug"));
		
	}
	
	/**
	 * Returns at once when provider is null; otherwise runs shop list, stall list, merge, table
	 * map and build, in that order.
	 */
	public void work(IndexProvider provider) throws Exception {
		
		if(provider == null) {
			return;
		}
		
		String mysqlDBConfig = StringUtils.strVal(configBag.get("MySQLDBConfig"));
		
		Me.println("Init need verify shop list begin...");
		
		DBOperator dboShop = DbUtils.getShopDbo(mysqlDBConfig);
		Map<String, Map<String, Object>> allShopInfo = new HashMap<String, Map<String, Object>>();
		List<String> shopIdList4Shop = new ArrayList<String>();
		
		if(dboShop != null) {
			allShopInfo = CommonUtils.getShopInfo(dboShop);
			
			// 取得所有需要校验的店铺ID
			shopIdList4Shop = CommonUtils.getAllShopIdList4Verify(dboShop);
			
			// In debug mode the database IDs are dropped and the configured DebugShopList replaces
			// them; allShopInfo still holds every shop, so the debug IDs are looked up in it.
			if(isDebug) {
				shopIdList4Shop.clear();
				String debugShopList = StringUtils.strVal(configBag.get("DebugShopList")).trim();
				shopIdList4Shop = ConfigHelper.getDebugShopIdList(debugShopList);
			}
			
		}
		
		if(dboShop != null) {
			dboShop.close();
		}
		
		Me.println("Init need verify shop list end.");
		
		Me.println("Init need verify stall list begin...");
		
		DBOperator dboStall = DbUtils.getStallDbo(mysqlDBConfig);
		Map<String, Map<String, Object>> allStallInfo = new HashMap<String, Map<String, Object>>();
		List<String> shopIdList4Stall = new ArrayList<String>();
		
		if(dboStall != null) {
			allStallInfo = CommonUtils.getShopInfo(dboStall);
			
			shopIdList4Stall = CommonUtils.getAllShopIdList4Verify(dboStall);
			if(isDebug) {
				shopIdList4Stall.clear();
				String debugStallList = StringUtils.strVal(configBag.get("DebugStallList")).trim();
				shopIdList4Stall = ConfigHelper.getDebugShopIdList(debugStallList);
			}
			
		}
		
		if(dboStall != null) {
			dboStall.close();
		}
		
		Me.println("Init need verify stall list end.");
		
		// 合并店铺及集市店铺信息
		Me.println("Merge shop and stall list begin...");
		String userId;
		String shopId;
		Map<String, Object> shopInfo;
		
		// Shops are merged before stalls, so a user first gets a "shop" entry and any stall is
		// attached to that same map afterwards.
		for(String item : shopIdList4Shop) {
			shopId = item;
			
			shopInfo = allShopInfo.get(shopId);
			userId = StringUtils.strVal(shopInfo.get("userId"));
			// Only the first shop seen for a user is kept and the user is queued once; later shop
			// IDs of the same user are skipped.
			if(!Global.userShopInfoMap.containsKey(userId)) {
				
				Map<String, Map<String, Object>> tshopInfo = new HashMap<String, Map<String, Object>>();
				tshopInfo.put("shop", shopInfo);
				
				Global.userShopInfoMap.put(userId, tshopInfo);
				
				Global.indexBuilderQueue.add(userId);
			}
		}

		
		for(String item : shopIdList4Stall) {
			shopId = item;
			
			shopInfo = allStallInfo.get(shopId);
			userId = StringUtils.strVal(shopInfo.get("userId"));
			if(!Global.userShopInfoMap.containsKey(userId)) {
				
				Map<String, Map<String, Object>> tshopInfo = new HashMap<String, Map<String, Object>>();
				tshopInfo.put("stall", shopInfo);
				
				Global.userShopInfoMap.put(userId, tshopInfo);
				Global.indexBuilderQueue.add(userId);
			}else{
				Map<String, Map<String, Object>> tshopInfo = Global.userShopInfoMap.get(userId);
				tshopInfo.put("stall", shopInfo);
			}
		}
		
		Me.println("Merge shop and stall list end.");
		
		// 初始化SQL_item数据库连接信息
		
		DBOperator metaDbo = DbUtils.getMetaDbo(mysqlDBConfig);
		// The table map is loaded after the merge and the meta connection is closed at once, since
		// the helper is only read afterwards.
		UserTableMapHelper userTableMapHelper = new UserTableMapHelper();
		userTableMapHelper.init(metaDbo);
		metaDbo.close();
		
		
		int indexBuilderThreadNum = StringUtils.intVal(configBag.get("IndexBuilderThreadNum"));
		// A missing, zero or negative IndexBuilderThreadNum falls back to one thread.
		indexBuilderThreadNum = indexBuilderThreadNum > 0 ? indexBuilderThreadNum : 1;
		
		Me.println("Start index builder begin...");
		IndexBuilderHandler builder = new IndexBuilderHandler(provider, configBag, userTableMapHelper);
		builder.setThreadNum(indexBuilderThreadNum);
		builder.build();

		Me.println("Start index builder begin end, threadnum = " + indexBuilderThreadNum);
		
	}
	

}
