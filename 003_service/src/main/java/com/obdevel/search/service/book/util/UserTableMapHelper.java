/*
 * Loads two routing tables into memory so a user's shard database can be found without a query.
 * userMap sends a userId to a tableId, and tableMap sends a tableId to its master host, slave host
 * and database name. init must run first and loads users, then tables. Lookups go from userId to
 * tableId to connection parameters, and any missing step yields an empty map or an empty string.
 */
package com.obdevel.search.service.book.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserTableMapHelper {
	
	/**
	 * Manual check: loads the maps from the shop database and prints the routing data for a few
	 * user ids.
	 */
	public static void main(String[] args) throws Exception {
		String mysqlDBConfig = "D:/svn/search/src/trunk/kongse5/conf/mysql_db_config.conf";
		DBOperator dbo = DbUtils.getShopDbo(mysqlDBConfig);
		UserTableMapHelper helper = new UserTableMapHelper();
		helper.init(dbo);
		String[] userIdList = new String[]{"79453", "86349", "44007", "93213"};
		for (String userId : userIdList) {
			Map<String, Object> params = helper.getDbParams(userId);
			System.out.println(userId+"\t"+params);
			
			String masterHost = helper.getMasterHost(userId);
			System.out.println("masterHost:"+masterHost);
			
			String slaveHost = helper.getSlaveHost(userId);
			System.out.println("slaveHost:"+slaveHost);
			
			String dbName = helper.getDbName(userId);
			System.out.println("dbName:"+dbName);
			
			System.out.println();
		}
		
		System.out.println("getTableIdList:"+helper.getTableIdList());
	}
	
	/** userId =>  tableId */
	private Map<String, String> user2TableMap = new HashMap<String, String>();
	
	/** tableId => { masterHost, slaveHost, dbName } */
	private Map<String, Map<String, Object>> table2DbMap = new HashMap<String, Map<String, Object>>();
	
	/**
	 * Holds every tableId in the order tableMap returned them. A tableId repeated in tableMap
	 * appears here more than once, while table2DbMap keeps its last row.
	 */
	private List<String> tableIdList = new LinkedList<String>();
	
	/**
	 * 处理初始化工作
	 * @return 是否初始化成功
	 */
	public boolean init(DBOperator dbo) {
		//加载用户映射信息
		boolean result = loadUserMapData(dbo);
		//加载表映射信息
		result = loadTableMapData(dbo);
		
		// The value returned is the outcome of loadTableMapData alone; the user-map load runs
		// first, but its result is replaced.
		return result;
	}
	
	/**
	 * 关闭
	 */
	public void close() {
		// tableIdList is left as it is.
		user2TableMap.clear();
		table2DbMap.clear();
	}
	
	public List<String> getTableIdList() {
		// Hands out the internal list itself, so a caller's changes show up here.
		return tableIdList;
	}
	
	/**
	 * An unknown tableId gives a new empty map. A known one gives the cached row, which includes
	 * its tableId column.
	 */
	public Map<String, Object> getTableDbParams(String tableId) {
		Map<String, Object> params = table2DbMap.get(tableId);
		if (params == null) {
			return new HashMap<String, Object>();
		}
		return params;
	}
	
	/**
	 * 根据用户编号获取用户的数据库连接参数
	 * @param userId 用户编号
	 * @return 数据库连接参数
	 */
	public Map<String, Object> getDbParams(String userId) {
		// Does two lookups, userId to tableId and then tableId to its row. A miss at either step
		// returns a new empty map, so the host and name getters below find no values.
		String tableId = user2TableMap.get(userId);
		if (tableId == null) {
			return new HashMap<String, Object>();
		}
		Map<String, Object> params = table2DbMap.get(tableId);
		if (params == null) {
			return new HashMap<String, Object>();
		}
		return params;
	}
	
	/**
	 * 根据用户编号获取用户的主数据库的主机名
	 * @param userId 用户编号
	 * @return 主机名
	 */
	public String getMasterHost(String userId) {
		Map<String, Object> params = getDbParams(userId);
		String masterHost = StringUtils.strVal(params.get("masterHost"));
		return masterHost;
	}
	
	/**
	 * 根据用户编号获取用户的从数据库的主机名
	 * @param userId 用户编号
	 * @return 主机名
	 */
	public String getSlaveHost(String userId) {
		Map<String, Object> params = getDbParams(userId);
		String slaveHost = StringUtils.strVal(params.get("slaveHost"));
		return slaveHost;
	}
	
	/**
	 * 根据用户编号获取用户的数据库名
	 * @param userId 用户编号
	 * @return 数据库名
	 */
	public String getDbName(String userId) {
		Map<String, Object> params = getDbParams(userId);
		String dbName = StringUtils.strVal(params.get("dbName"));
		return dbName;
	}
	
	/**
	 * 根据用户编号获取用户的表映射编号
	 * @param userId 用户编号
	 * @return 表映射编号
	 */
	public String getTableId(String userId) {
		String tableId = StringUtils.strVal(user2TableMap.get(userId));
		return tableId;
	}
	
	/**
	 * 加载用户映射数据
	 * @return  是否加载成功
	 */
	private boolean loadUserMapData(DBOperator dbo) {
		if (dbo == null) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT userId,tableId ")
				  .append(" FROM userMap ")
				  .append(" WHERE 1 ");
		String querySql = buffer.toString();
		List<Map<String, Object>> recordList = dbo.getAll(querySql);
		// No rows makes this load report false, yet init still goes on to load the table map.
		if (recordList.size() == 0) {
			return false;
		}
		
		int length = recordList.size();
		for (int i = 0; i < length; i++) {
			Map<String, Object> record = recordList.get(i);
			String userId = StringUtils.strVal(record.get("userId"));
			String tableId = StringUtils.strVal(record.get("tableId"));
			// A userId that appears twice keeps the tableId from the later row.
			user2TableMap.put(userId, tableId);
		}
		
		recordList.clear();
		recordList = null;
		buffer.setLength(0);
		buffer = null;
		
		return true;
	}
	
	/**
	 * 加载表映射数据
	 * @return 是否加载成功
	 */
	private boolean loadTableMapData(DBOperator dbo) {
		if (dbo == null) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT tableId,masterHost,slaveHost,dbName ")
				  .append(" FROM tableMap ")
				  .append(" WHERE 1 ");
		String querySql = buffer.toString();
		List<Map<String, Object>> recordList = dbo.getAll(querySql);
		if (recordList.size() == 0) {
			return false;
		}
		
		int length = recordList.size();
		for (int i = 0; i < length; i++) {
			Map<String, Object> record = recordList.get(i);
			String tableId = StringUtils.strVal(record.get("tableId"));
			// The whole row is stored, so each params map holds tableId, masterHost, slaveHost and
			// dbName.
			table2DbMap.put(tableId, record);
			
			tableIdList.add(tableId);
		}
		
		recordList.clear();
		recordList = null;
		buffer.setLength(0);
		buffer = null;
		
		return true;
	}
	
}
