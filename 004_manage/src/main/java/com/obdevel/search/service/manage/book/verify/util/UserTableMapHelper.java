/*
 * Loads two routing tables into memory: userMap, giving each user id a table id, and tableMap,
 * giving each table id its master host, slave host and database name. Lookups by user id go
 * through both maps in turn, user id to table id to the stored tableMap row, and return empty
 * results when either step misses. init must run before the getters. tableIdList records table ids
 * in the order the query returned them.
 */
package com.obdevel.search.service.manage.book.verify.util;

import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserTableMapHelper {
	/**
	 * Loads both maps and prints the routing row, master host, slave host and database name for
	 * each listed user id, then every table id.
	 */
	public static void main(String[] args) throws Exception {
		String mysqlDBConfig = "D:/svn/search/src/trunk/kmange2/conf/mysql_db_config.conf";
		DBOperator dbo = DbUtils.getShopDbo(mysqlDBConfig);

		UserTableMapHelper helper = new UserTableMapHelper();
		helper.init(dbo);
		
		String[] userIdList = { "79453", "86349", "44007", "93213" };
		for (String userId : userIdList) {
			Map<String, Object> params = helper.getDbParams(userId);
			System.out.println(userId + "\t" + params);
			
			String masterHost = helper.getMasterHost(userId);
			System.out.println("masterHost:" + masterHost);
			
			String slaveHost = helper.getSlaveHost(userId);
			System.out.println("slaveHost:" + slaveHost);
			
			String dbName = helper.getDbName(userId);
			System.out.println("dbName:" + dbName);
			
			System.out.println();
		}
		
		System.out.println("getTableIdList:" + helper.getTableIdList());
	}
	/**
	  Map(String, String) user2TableMap
 		Key: userId
 		Value: tableId
	 */
	private Map<String, String> user2TableMap = new HashMap<String, String>();
	/**
	  Map(String, Map(String, Object)) table2DbMap
	  Key: tableId
	  Value: Map(String, Object) params
 		Key: masterHost|slaveHost|dbName
 		Value: DB_Host|DB_Host|DB_Name
	 */
	private Map<String, Map<String, Object>> table2DbMap = new HashMap<String, Map<String, Object>>();
	
	/**
	 * Appended to on each load; a table id seen in two rows is listed twice while table2DbMap
	 * keeps only the later row.
	 */
	private List<String> tableIdList = new LinkedList<String>();
	
	public boolean init(DBOperator dbo) {
		// Both loads always run; the returned flag reflects only the tableMap load, since the
		// userMap result is overwritten.
		boolean result = this.loadUserMapData(dbo);
		result = this.loadTableMapData(dbo);
			
		return result;
	}
	
	public void close() {
		this.user2TableMap.clear();
		this.table2DbMap.clear();
	}
	
	public List<String> getTableIdList() {
		// Returns the live list, not a copy.
		return this.tableIdList;
	}
	
	public Map<String, Object> getTableDbParams(String tableId) {
		Map<String, Object> params = this.table2DbMap.get(tableId);
		if (params == null) {
			// A fresh map on each miss lets callers fill it without touching the cache.
			return new HashMap<String, Object>();
		}
		
		return params;
	}
	
	/**
	 * Two-step lookup, e.g. user "79453" to its tableId to that table's row; a user with no
	 * userMap row and a table id with no tableMap row both yield a new empty map.
	 */
	public Map<String, Object> getDbParams(String userId) {
		String tableId = this.user2TableMap.get(userId);
		if (tableId == null) {
			return new HashMap<String, Object>();
		}
		
		Map<String, Object> params = this.table2DbMap.get(tableId);
		if (params == null) {
			return new HashMap<String, Object>();
		}
		
		return params;
	}
	
	public String getMasterHost(String userId) {
		Map<String, Object> params = this.getDbParams(userId);
		// The key names match the selected column names because loadTableMapData stores each row
		// map as is.
		String masterHost = StringUtils.strVal(params.get("masterHost"));
		return masterHost;
	}
	
	public String getSlaveHost(String userId) {
		Map<String, Object> params = this.getDbParams(userId);
		String slaveHost = StringUtils.strVal(params.get("slaveHost"));
		return slaveHost;
	}
	
	public String getDbName(String userId) {
		Map<String, Object> params = this.getDbParams(userId);
		String dbName = StringUtils.strVal(params.get("dbName"));
		return dbName;
	}
	
	public String getTableId(String userId) {
		// Reads only userMap, so a user can have a table id even when that table has no tableMap
		// row.
		String tableId = StringUtils.strVal(this.user2TableMap.get(userId));
		
		return tableId;
	}
	
	private boolean loadUserMapData(DBOperator dbo) {
		if (dbo == null) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT userId,tableId ");
		buffer.append(" FROM userMap ");
		buffer.append(" WHERE 1 ");
		String querySql = buffer.toString();
		
		List<Map<String, Object>> recordList = dbo.getAll(querySql);
		// An empty userMap table counts as a failed load.
		if (recordList.size() == 0) {
			return false;
		}
		
		int length = recordList.size();
		for (int i = 0; i < length; i ++) {
			Map<String, Object> record = recordList.get(i);
			
			String userId = StringUtils.strVal(record.get("userId"));
			String tableId = StringUtils.strVal(record.get("tableId"));
			
			// For a repeated userId the later row overwrites the earlier mapping.
			this.user2TableMap.put(userId, tableId);// 建立用户与表名的关系映射
		}
		recordList.clear();
		recordList = null;
		buffer.setLength(0);
		buffer = null;
		
		return true;
	}
	
	private boolean loadTableMapData(DBOperator dbo) {
		if (dbo == null) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT tableId,masterHost,slaveHost,dbName ");
		buffer.append(" FROM tableMap ");
		buffer.append(" WHERE 1 ");
		String querySql = buffer.toString();
		
		List<Map<String, Object>> recordList = dbo.getAll(querySql);
		if (recordList.size() == 0) {
			return false;
		}
		
		int length = recordList.size();
		for (int i = 0; i < length; i ++) {
			Map<String, Object> record = recordList.get(i);

			String tableId = StringUtils.strVal(record.get("tableId"));
				
			// The whole row is stored, including tableId, and getDbParams later returns it
			// directly.
			this.table2DbMap.put(tableId, record);// 建立表名与mysql配置的关系映射
			
			this.tableIdList.add(tableId);
		}
		recordList.clear();
		recordList = null;
		buffer.setLength(0);
		buffer = null;
		
		return true;
	}
}
