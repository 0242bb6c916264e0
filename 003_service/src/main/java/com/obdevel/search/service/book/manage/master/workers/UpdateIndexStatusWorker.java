/*
 * Marks items for reindexing by changing isBuildIndex from 1 to 0 in their sharded item tables.
 * Construction loads a user-to-shard map and shop and stall helpers from three databases and reads
 * the sharding credentials. Each work call then resolves the user for every item, opens that
 * user's shard, updates one row and releases the connection. Items without a resolvable user or
 * with a non-numeric itemId are skipped without stopping the batch.
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.util.List;
import java.util.Map;

/**
 * 更新商品索引状态,把商品isBuildIndex置为0
 */
public class UpdateIndexStatusWorker implements TaskInterface {
	
	private String configFile;
	
	private String exceptionLogFile;

	private UserTableMapHelper userTableMapHelper;
	
	private ShopInfoHelper shopInfoHelper;
	private ShopInfoHelper stallInfoHelper;
	
	// 分库数据库用户名密码
	private String shardingUsername;
	
	private String shardingPassword;
	
	/**
	 * 构造函数
	 * 
	 * @param configFile
	 * @throws Exception 
	 */
	public UpdateIndexStatusWorker(String configFile) throws Exception {
		this.configFile = configFile;
		
		initialize();
		
	}
	
	/**
	 * Each helper's operator is closed right after its init, and the same reader is reopened on
	 * the MySQL config to fetch the sharding username and password used for every item connection.
	 * Any failure propagates out of the constructor.
	 */
	private void initialize() throws Exception {
		
		ConfigReader reader = new ConfigReader();
		reader.open(this.configFile);
		
		this.exceptionLogFile = reader.get("ExceptionLog");
		String mysqlConfigFile = StringUtils.strVal(reader.get("MySQLDBConfig"));
		
		// 获取元数据DBO
		DBOperator metaDbo = DbUtils.getMetaDbo(mysqlConfigFile);
		
		userTableMapHelper = new UserTableMapHelper();
		userTableMapHelper.init(metaDbo);
		
		metaDbo.close();
		
		// 获取店铺数据库DBO
		DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);
		
		shopInfoHelper = new ShopInfoHelper();
		shopInfoHelper.init(shopDbo);
		
		shopDbo.close();
		
		// 获取摊位数据库DBO
		DBOperator stallDbo = DbUtils.getStallDbo(mysqlConfigFile);
		
		// Book stalls have a helper of their own, so that getUserId resolves a shopId by bizType.
		stallInfoHelper = new ShopInfoHelper();
		stallInfoHelper.init(stallDbo);
		
		stallDbo.close();
		
		// 获取分库用户名密码
		reader.open(mysqlConfigFile);
		this.shardingUsername = reader.get("ShardingUsername");
		this.shardingPassword = reader.get("ShardingPassword");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		
		// A missing or empty itemInfoList returns at once; work returns null in every case.
		List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) parameters.get("itemInfoList");
		
		if (itemInfoList == null || itemInfoList.isEmpty()) {
			return null;
		}
		
		DBOperator itemDbo = null;
		
		// 循环处理需要操作的数据
		for (Map<String, Object> item : itemInfoList) {

			String bizType = StringUtils.strVal(item.get("bizType"));
			String saleStatus = StringUtils.strVal(item.get("saleStatus"));
			String shopId = StringUtils.strVal(item.get("shopId"))	;	

			String userId = StringUtils.strVal(item.get("userId"));
			
			String itemId = StringUtils.strVal(item.get("itemId"));
			
			// 如果没有传递userId,则根据shopId获取userId
			if (userId == null || "".equals(userId)) {
				userId = getUserId(bizType, shopId);
				
				if (userId == null || "".equals(userId)) {
					continue;
				}
			}
			
			// itemId只允许为数字,避免拼接SQL时被注入
			if (itemId == null || !itemId.matches("\\d+")) {
				continue;
			}
			
			// 获取DBO
			itemDbo = getItemDbo(userId);
			if (itemDbo == null) {
				Me.writeException(exceptionLogFile, 
						new Exception("itemDbo is null,userId["+userId+"]bizType["+bizType+"] shopId["+shopId+"]"));
				continue;
			}
			
			String itemTableName = getItemTableName(userId, saleStatus);
			
			// 更新商品isBuildIndex
			StringBuffer updateSql = new StringBuffer();
			updateSql.append(" UPDATE " + itemTableName);
			updateSql.append(" SET isBuildIndex=0 ");
			// The isBuildIndex=1 condition leaves rows already at 0 untouched, and LIMIT 1 caps
			// the change at one row per item.
			updateSql.append(" WHERE itemId=" + itemId + " AND isBuildIndex=1 ");
			updateSql.append(" LIMIT 1");
        	
        	// A failed update is kept as the operator's last exception, so the release below
        	// still runs.
        	itemDbo.executeUpdate(updateSql.toString());
        	
			// 释放dbo资源
			releaseItemDbo(userId, itemDbo);
		}
		
		return null;
	}
	
	/**
	 * 通过店铺编号获取用户编号
	 * 
	 * @param bizType
	 * @param shopId
	 * @return
	 */
	private String getUserId(String bizType, String shopId) {
		String userId = null;
		// 通过店铺信息获取用户编号
		userId = ("bookstall".equalsIgnoreCase(bizType) ? this.stallInfoHelper : this.shopInfoHelper).getUserId(shopId);
		
		return userId;
	}
	
	/**
	 * 获取商品数据库DBO
	 * 
	 * @param userId
	 * @return
	 */
	private DBOperator getItemDbo(String userId) {
		
		// An empty map means the user has no shard entry and yields null; a failure while
		// connecting is logged and also yields null.
		Map<String, Object> params = userTableMapHelper.getDbParams(userId);
		
		if (params.isEmpty()) {
			return null;
		}
		
		String host = StringUtils.strVal(params.get("masterHost"));
		String dbName = StringUtils.strVal(params.get("dbName"));
		
		DBOperator itemDbo = null;
		
		try {
			itemDbo = DbUtils.getShardingItemDbo(host, dbName, shardingUsername, shardingPassword);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
		}
		
		return itemDbo;
	}
	
	/**
	 * 释放数据源
	 * 
	 * @param userId
	 */
	private void releaseItemDbo(String userId, DBOperator itemDbo) {
		// Looks the shard up again by userId so the connection is released under the same host and
		// database name it was taken from.
		Map<String, Object> params = userTableMapHelper.getDbParams(userId);
		
		if (params.isEmpty()) {
			return;
		}
		
		String host = StringUtils.strVal(params.get("masterHost"));
		String dbName = StringUtils.strVal(params.get("dbName"));
		
		// 释放mysql数据源
		DbUtils.releaseShardingItemDbo(host, dbName,shardingUsername,itemDbo);
	}
	
	/**
	 * 获取商品表名
	 * 
	 * @param userId
	 * @param saleStatus
	 * @return
	 */
	private String getItemTableName(String userId, String saleStatus) {
		String tableId = userTableMapHelper.getTableId(userId);
		
		String tableName = "";
		
		// saleStatus 0 gives item_<tableId> and any other value gives saledItem_<tableId>; e.g.
		// tableId "7" with saleStatus "1" gives saledItem_7.
		if (StringUtils.intVal(saleStatus) == 0) {
			tableName = "item_" + tableId;
		} else {
			tableName = "saledItem_" + tableId;
		}
		
		return tableName;
	}
}
