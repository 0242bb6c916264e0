/*
 * Rewrites a list of item maps so that each one carries a resolved shopId and a named bizType.
 * transferParams collects the items' userIds, queries the shop database and then the stall
 * database for userId-to-shopId mappings, and builds one new map per item with getTwinParam. The
 * config file given at construction supplies the exception log path and the MySQL config path, and
 * it is read once, in the constructor. A failure reaching either database is logged and makes the
 * whole call return null.
 */
package com.obdevel.search.service.book.fresh.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreshParamHelper {

	private String configFile;
	private String exceptionLogFile;
	private String mysqlConfigFile;
	
	
	public FreshParamHelper(String configFile) {
		this.configFile = configFile;
		initialize();
	}
	
	private void initialize() {
		
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
						
		exceptionLogFile = reader.get("ExceptionLog");						
		mysqlConfigFile = reader.get("MySQLDBConfig");
	}
	
	/**
	 * The result has one map per input item, in input order; items with an empty userId are left
	 * out of the database lookup but still get an output map.
	 */
	public List<Map<String, Object>> transferParams(List<Map<String, Object>> itemInfoList) {
				
		List<String> userIdList = new ArrayList<String>();
		for (Map<String, Object> itemInfo : itemInfoList) {
			String userId = StringUtils.strVal(itemInfo.get("userId"));
			if (!"".equals(userId)) {				
				userIdList.add(userId);
			}
		}
		
		// 店铺表
		DBOperator shopDbo = null;
		Map<String, Object> shopIdMap4Shop = null;		
		try {
			shopDbo = DbUtils.getShopDbo(mysqlConfigFile);
			shopIdMap4Shop = readShopIdInfo(shopDbo, userIdList);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
			// A null result is how callers such as cleanRemoteIndexDocuments learn that no item
			// was resolved; the finally block still closes the connection.
			return null;
		} finally {
			if (shopDbo != null) {
				shopDbo.close();
			}
		}
		
		// 书摊表
		Map<String, Object> shopIdMap4Stall = null;
		DBOperator stallDbo = null;
		try {
			stallDbo = DbUtils.getStallDbo(mysqlConfigFile);
			shopIdMap4Stall = readShopIdInfo(stallDbo, userIdList);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
			return null;
		} finally {
			if (stallDbo != null) {
				stallDbo.close();
			}			
		}
		
		// 初始化各个ID
		List<Map<String, Object>> newItemList = new ArrayList<Map<String, Object>>();		
		for (Map<String, Object> itemInfo : itemInfoList) {
			Map<String, Object> newItemInfo = getTwinParam(itemInfo, shopIdMap4Shop, shopIdMap4Stall);
			newItemList.add(newItemInfo);
		}
		return newItemList;
	}
	
	/**
	 * Example: bizType "3" with a stall mapping of "77" gives shopId "77" and bizType "bookstall";
	 * with no stall mapping it falls through to the shop map and bizType "shop". A bizType outside
	 * these values gets neither key.
	 */
	private static Map<String, Object> getTwinParam(Map<String, Object> itemInfo, 
			Map<String, Object> shopIdMap4Shop, Map<String, Object> shopIdMap4Stall) {
		
		String bizType = StringUtils.strVal(itemInfo.get("bizType"));
		String userId = StringUtils.strVal(itemInfo.get("userId"));
		String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
		String itemId = StringUtils.strVal(itemInfo.get("itemId"));
		
		Map<String, Object> newItemInfo = new HashMap<String, Object>();
		
		String shopId = "";
		if ("bookstall".equalsIgnoreCase(bizType) || "2".equals(bizType) || "3".equals(bizType)) {
			shopId = StringUtils.strVal(shopIdMap4Stall.get(userId));
			newItemInfo.put("shopId", shopId);			
			newItemInfo.put("bizType", "bookstall");
		}
		// Entered for shops only while shopId is still empty, so for "3" the stall mapping wins
		// and the shop mapping is only a fallback.
		if ("shop".equalsIgnoreCase(bizType) || "1".equals(bizType) || "3".equals(bizType)) {			
			if ("".equals(shopId)) {
				shopId = StringUtils.strVal(shopIdMap4Shop.get(userId));
				newItemInfo.put("shopId", shopId);
				newItemInfo.put("bizType", "shop");
			}
		}
		
		// Only these three input keys plus the derived shopId and bizType are carried over; any
		// other key of the input item is dropped.
		newItemInfo.put("userId", userId);
		newItemInfo.put("itemId", itemId);
		newItemInfo.put("saleStatus", saleStatus);
		return newItemInfo;
	}
	
	/**
	 * Returns null for a null dbo or list; if shopInfo has several rows for one userId, the last
	 * row read sets its shopId.
	 */
	private Map<String, Object> readShopIdInfo(DBOperator dbo, List<String> userIdList) {
		if (dbo == null || userIdList == null) {
			return null;
		}
		// 每个userId作为转义后的字符串字面量放入IN子句
		List<String> quotedIdList = new ArrayList<String>();
		for (String userId : userIdList) {
			// Backslashes are doubled, then single quotes are doubled, so a\b'c becomes 'a\\b''c'.
			quotedIdList.add("'" + userId.replace("\\", "\\\\").replace("'", "''") + "'");
		}
		String inClause = StringUtils.join(",", quotedIdList);
		String querySql = "SELECT userId, shopId FROM shopInfo WHERE userId in (" + inClause + ")";
	
		Map<String, Object> shopIdMap = new HashMap<String, Object>();		
		List<Map<String, Object>> recordList = dbo.getAll(querySql);
		for (Map<String, Object> record : recordList) {
			String shopId = StringUtils.strVal(record.get("shopId"));
			String userId = StringUtils.strVal(record.get("userId"));						
			shopIdMap.put(userId, shopId);						
		}
		return shopIdMap;
	}
}
