/*
 * Keeps an in-memory map from shop id to shop class, filled from the shopInfo table of either the
 * shop or the stall database, chosen by bizType. Construct it with bizType and a config file, then
 * call load to fill or refresh the map. getShopClass reads that map and gives null for unknown ids
 * or before the first successful load. load also reads the exception log path and MySQL settings
 * from the config file.
 */
package com.obdevel.search.service.book.core.manager.search;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopClassHelper {
	/**
	 * Matched case-insensitively against "shop" and "bookstall"; any other value gives no
	 * database, so load leaves the map unchanged.
	 */
	private String bizType;
	private String configFile;
	private String exceptionLogFile = "";	
	private Map<String,String> allShopClass = new HashMap<String,String>();

	public ShopClassHelper(String bizType,String configFile) {
		this.bizType = bizType;
		this.configFile = configFile;
	}
	
	public String getShopClass(String shopId) {
		String shopClass = allShopClass.get(shopId);
		return shopClass;
	}
	
	/**
	 * 加载店铺信息
	 */
	public void load() {
		ConfigReader reader = new ConfigReader();
		reader.open(this.configFile);
		this.exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));		
		String mysqlConfig = reader.get("MySQLDBConfig");

		DBOperator dbo = null;
		if ("shop".equalsIgnoreCase(bizType)) {
			try {
				dbo = DbUtils.getShopDbo(mysqlConfig);
			} catch (Exception e) {
				Me.writeException(this.exceptionLogFile, e);
			}
		} else if ("bookstall".equalsIgnoreCase(bizType)) {
			try {
				dbo = DbUtils.getStallDbo(mysqlConfig);
			} catch (Exception e) {
				Me.writeException(this.exceptionLogFile, e);
			}
		}
		
		// With no connection, load returns early and the map keeps its previous content.
		if (dbo == null) {
			return;
		}

		// The map is replaced only after a successful query; a failed one keeps the previous load.
		try {				
			Map<String,String> shopClassData = getShopClassData(dbo);
			allShopClass.clear();
			allShopClass.putAll(shopClassData);
		} catch (Exception e) {
			Me.writeException(this.exceptionLogFile, e);
		}
		// Reached whether or not the query succeeded, because the query error is caught above.
		dbo.close();
		dbo = null;
	}
	
	private Map<String,String> getShopClassData(DBOperator dbo) throws Exception {
		Map<String,String> allShopInfo = new HashMap<String,String>();
		
		StringBuffer querySql = new StringBuffer();
		querySql.append(" SELECT shopId,class ");
		querySql.append(" FROM shopInfo ");
		// "WHERE 1" selects every row of shopInfo.
		querySql.append(" WHERE 1 ");
		
		List<Map<String, Object>> recordList = dbo.getAll(querySql.toString());
		// getAll answers a failed query with no rows; its error is thrown, so load keeps the old map.
		Exception queryException = dbo.getLastException();
		if (queryException != null) {
			throw queryException;
		}
		for(Map<String, Object> record : recordList) {
			String shopId = StringUtils.strVal(record.get("shopId"));
			String shopClass = StringUtils.strVal(record.get("class"));
			// If shopId appears in more than one row, the later row's class wins.
			allShopInfo.put(shopId, shopClass);
		}
		recordList.clear();
		return allShopInfo;
	}
}
