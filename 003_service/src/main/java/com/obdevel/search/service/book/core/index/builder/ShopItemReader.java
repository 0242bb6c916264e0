/*
 * Reads item records for one shop from its sharded item database and pushes them, page by page,
 * onto a consumer queue. work stores the queue, requires a query handler, then queryShopItems maps
 * shop to user, user to database host, name and table id, and opens a sharded connection.
 * queryItemRecord pages through item ids with the handler's SQL, fetches the full records for each
 * page and, when a fill handler is set, merges in description data built by getItemDesc and
 * getValuesFromJson. The setters must run before work, because every step reads the fields they
 * set.
 */
package com.obdevel.search.service.book.core.index.builder;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemFillHandler;
import com.obdevel.search.service.book.core.index.IItemQueryHandler;
import com.obdevel.search.service.book.core.index.IItemReader;
import com.obdevel.search.service.book.core.index.ItemUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取shop库下shopItems物品的元数据
 */
public class ShopItemReader implements IItemReader {
	
	private UserTableMapHelper userTableMapHelper;
	private ShopInfoHelper shopInfoHelper;
	/**
	 * These credentials open every sharded connection, and the username is also passed when the
	 * connection is released.
	 */
	private String shardingUsername;
	private String shardingPassword;

	public static void main(String[] args) throws Exception {
		String mysqlConfigFile = "D:/svn/search/src/trunk/kongse5/conf/mysql_db_config.conf";
		DBOperator mainDbo = DbUtils.getShopDbo(mysqlConfigFile);
				
		// 初始化UserTableMapHelper
		UserTableMapHelper userTableMapHelper = new UserTableMapHelper();
		userTableMapHelper.init(mainDbo);
		mainDbo.close();
		
		ShopItemReader itemReader = new ShopItemReader(userTableMapHelper, null);
		itemReader.setShardingDbAccount("db_user", "your_password");
		itemReader.setRecordParams(0, 10000000, 2000);
		itemReader.setItemSaleStatus(0);
		itemReader.work("3119", null);
	}
	
	/** 
	 * 设置用户分表映射和店铺信息工具
	 * 
	 * @param userTableMapHelper
	 * @param shopInfoHelper
	 */
	public ShopItemReader(UserTableMapHelper userTableMapHelper, ShopInfoHelper shopInfoHelper) {
		this.userTableMapHelper = userTableMapHelper;
		this.shopInfoHelper = shopInfoHelper;
	}
	
	/**
	 * 打印错误日志文件配置 
	 */
	private String exceptionLogFile;
	public void setExceptionLogFile(String filename) {
		this.exceptionLogFile = filename;
	}
	
	/**
	 * 物品查询数据业务处理类
	 */
	private IItemQueryHandler itemQueryHandler;
	
	/**
	 * 设置物品查询数据业务处理类
	 * 
	 * @param itemQueryHandler
	 */
	public void setItemQueryHandler(IItemQueryHandler itemQueryHandler) {
		this.itemQueryHandler = itemQueryHandler;
	}
	
	/**
	 * 物品填充其它数据业务处理类
	 */
	private IItemFillHandler itemFillHandler;
	
	/**
	 * 设置物品填充其它数据业务处理类
	 * 
	 * @param itemFillHandler
	 */
	public void setItemFillHandler(IItemFillHandler itemFillHandler) {
		this.itemFillHandler = itemFillHandler;
	}
	
	/**
	 * 分表数据库读写帐号
	 */
	public void setShardingDbAccount(String username, String password) {
		this.shardingUsername = username;
		this.shardingPassword = password;
	}
	
	/**
	 * 每次查询的数据记录范围
	 */
	private long start = 0;
	/**
	 * Paging covers offsets from start up to, but not including, end, step rows at a time; for
	 * example start 0, end 2500, step 1000 reads LIMIT 0,1000, then 1000,1000, then 2000,500.
	 */
	private long end = 10000000;
	private long step = 1000;
	public void setRecordParams(long start, long end, long step) {
		this.start = start;
		this.end = end;
		this.step = step;
	}
	
	/**
	 * 设置读取的商品状态
	 */
	private int saleStatus = 0;
	/**
	 * The sale status is passed to ItemUtils to choose both the item table and the description
	 * table name.
	 */
	public void setItemSaleStatus(int saleStatus) {
		this.saleStatus = saleStatus;
	}

	/**
	 * Each work call sets this queue, and queryShopItems and queryItemRecord read it, so neither
	 * may run before work.
	 */
	private ConcurrentLinkedQueue<Map<String, Object>> consumerItemRecordQueue;

	/**
	 * 按店铺读取指定店铺物品数据
	 * 
	 * @param shopId
	 * @param consumerItemRecordQueue 
	 */
	@Override
	public long work(String shopId, ConcurrentLinkedQueue<Map<String, Object>> consumerItemRecordQueue) throws Exception {
		// 设置数据接受以后的处理队列
		this.consumerItemRecordQueue = consumerItemRecordQueue;
				
		// 检查处理函数必须指定
		if(null == this.itemQueryHandler) {
			// Only the query handler is required; a null fill handler just leaves records
			// unfilled.
			throw new Exception("Must provide IItemQueryHandler instance.");
		}
		long docsTotal = this.queryShopItems(shopId);
		return docsTotal;
	}
	
	/**
	 * 查询指定店铺物品数据
	 * 
	 * @param shopId
	 * @return
	 */
	private long queryShopItems(String shopId) {
		long beginTime = TimeUtils.getCurrentTime();
		// from shop get user id
		String userId = this.shopInfoHelper.getUserId(shopId);
		
		// from user get use DB params
		Map<String, Object> params = this.userTableMapHelper.getDbParams(userId);
		String host = StringUtils.strVal(params.get("masterHost"));
		String dbName = StringUtils.strVal(params.get("dbName"));
		DBOperator itemDbo = null;
		try {
			// A connection failure is logged, and the shop then counts as zero records.
			itemDbo = DbUtils.getShardingItemDbo(host, dbName, shardingUsername, shardingPassword);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
		}
		if (itemDbo == null) {
			return 0;
		}

		// from user get item tableId
		String tableId = userTableMapHelper.getTableId(userId);
		String itemTableName = ItemUtils.getItemTableName(tableId, saleStatus);
		// When the item table is missing, the connection is still released before returning zero.
		if (!itemDbo.isExistsTableEx(itemTableName)) {
			DbUtils.releaseShardingItemDbo(host, dbName, shardingUsername, itemDbo);
			return 0;
		}
		
		long newDocsCount = 0;
		try {
			// If paging throws, the error is logged and zero is reported, though pages queued
			// before the failure stay on the queue.
			newDocsCount = queryItemRecord(userId, tableId, itemTableName, itemDbo);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
		}
		
		// database operator release
		DbUtils.releaseShardingItemDbo(host, dbName, shardingUsername, itemDbo);
		// item record queue size
		long queueSize = this.consumerItemRecordQueue.size();
		long endTime = TimeUtils.getCurrentTime();
		long totalTime = endTime - beginTime;
		ArtEcho.echo("Select table:" + itemTableName + ", userId:" + userId + ", shopId:" + shopId + "\t\t\t[ OK ] " + newDocsCount
				+ "\t" + TimeUtils.format(totalTime) + "\t" + queueSize + System.getProperty("line.separator"));
		return newDocsCount;
	}
	
	/**
	 * 查询商品数据记录
	 * 
	 * @param userId
	 * @param tableId
	 * @param itemTableName
	 * @param dbo
	 * @return
	 */
	private long queryItemRecord(String userId, String tableId, String itemTableName, DBOperator dbo) throws Exception {
		// The handler's SQL must be one that a LIMIT clause can be appended to, since each page
		// adds " LIMIT offset,limit".
		String querySql = this.itemQueryHandler.getItemIdQuerySql(userId, itemTableName);
		
		int count = 0;
		int total = 0;
		int exceptionNum = 0;
		List<Object> tmpItemIdList;
		List<Map<String, Object>> tmpRecordList;
		String limitClause = "";
		long limit = 0;
		for (long offset = this.start ; offset < this.end; ) {
			// The last page is clipped so no row at or past end is requested.
			if (offset + this.step > this.end) {
				limit = this.end - offset;
			} else {
				limit = this.step;
			}
			limitClause = " LIMIT " + offset + "," + limit;
			tmpItemIdList = dbo.getCol(querySql + limitClause);
			// A null or empty id list leaves count at zero, which ends the loop below unless a
			// retry applies.
			if (tmpItemIdList == null || tmpItemIdList.size() <= 0) {
				count = 0;
			} else {
				// get item record list
				
				String recordQuerySql = itemQueryHandler.getRecordQuerySql(itemTableName, tmpItemIdList);
				
				tmpRecordList = dbo.getAll(recordQuerySql);
				if (tmpRecordList != null && tmpRecordList.size() > 0) {
					// get item properties(desc)
					Map<String, Map<String, Object>> itemProperties = null;
					if (this.itemFillHandler != null) {
						// Descriptions are fetched before the lock, so database time is not spent
						// holding it.
						itemProperties = getItemDesc(dbo, tableId, tmpItemIdList);
					}
					
					count = tmpRecordList.size();
					List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>();
					// One fill handler serves every reader thread, so it gets this page's
					// properties map and fills this page's records under one lock.
					synchronized (this) {
						if (this.itemFillHandler != null) {
							this.itemFillHandler.setItemPropertiesMap(itemProperties);
						}
						for (Map<String, Object> record : tmpRecordList) {
							String itemId = StringUtils.strVal(record.get("itemId"));
							if (this.itemFillHandler != null) {
								this.itemFillHandler.fill(itemId, record);
							}
							recordList.add(record);
						}
					}
					Map<String, Object> listMap = new HashMap<String, Object>();
					if (recordList != null && recordList.size() > 0) {
						// Each queued item is a map from the item table name to one page's
						// records.
						listMap.put(itemTableName, recordList);
						consumerItemRecordQueue.add(listMap);
					}
					total += count;
				} else {
					count = 0;
				}
			}
			// retry the same page up to 3 times when the query failed
			if (0 == count && dbo.getLastException() != null && exceptionNum < 3) {
				exceptionNum ++;
				continue;
			}
			Exception e = dbo.getLastException();
			if (e != null) {
				Me.writeException(exceptionLogFile, e);
			}
			// The retry counter resets after each page that gets past the retry check, so every
			// page gets its own three retries.
			exceptionNum = 0;
			// An empty page ends paging, whether the id query found no more ids or the record
			// query returned nothing.
			if (0 == count) {
				break;
			}
			// The offset grows by the full step even after a clipped page, so the next offset
			// reaches end and the loop exits.
			offset += this.step;
		}
		return total;
	}
	
	/**
	 * 获取商品属性
	 * 
	 * @param dbo
	 * @param tableId
	 * @param tmpItemIdList
	 */
	private Map<String, Map<String, Object>> getItemDesc(DBOperator dbo, String tableId, List<Object> tmpItemIdList) {
    	// desc table name
    	String table = ItemUtils.getDescTableName(tableId, this.saleStatus);

    	// desc query sql string
    	String querySql = this.getItemDescByItemIds(table, tmpItemIdList);
    	
    	List<Map<String, Object>> descList = dbo.getAll(querySql);
    	
    	// get desc list.
    	Map<String, Map<String, Object>> itemDescInfos = new HashMap<String, Map<String, Object>>();
    	for (Map<String, Object> record : descList) {
    		String params = StringUtils.strVal(record.get("params"));
    		// The params column is parsed as a JSON object, and its keys become the base of the
    		// item's property map.
    		Map<String, Object> result = this.getValuesFromJson(params);
    		String itemId = StringUtils.strVal(record.get("itemId"));
    		// join object detail html info
    		result.put("itemId", itemId);
    		result.put("itemDesc", record.get("itemDesc"));
    		
    		// Properties are keyed by the item id as a string, and a later row with the same id
    		// replaces an earlier one.
    		itemDescInfos.put(itemId, result);
    	}
    	
    	return itemDescInfos;
    }
    
    /**
     * get item desc sql string
     * 
     * @param table
     * @param itemIdList
     * @return
     */
    private String getItemDescByItemIds(String table, List<Object> itemIdList) {
    	// The ids are joined with commas and placed as written into the IN list, so each id must
    	// already be valid SQL.
    	String ids = StringUtils.join(",", itemIdList);
    	
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(" SELECT itemId,itemDesc,params ");
    	buffer.append(" FROM " + table + " ");
    	buffer.append(" WHERE itemId in (" + ids + ")");
    	
    	return buffer.toString();
    }
    
    /**
     * 提取json数据Map
     * 
     * @param json
     * @return
     */
    private Map<String, Object> getValuesFromJson(String json) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// A null or empty params value yields an empty map, so the item keeps only itemId and
		// itemDesc.
		if (null == json || "".equals(json)) {
			return resultMap;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);
			@SuppressWarnings("unchecked")
			Iterator<String> it = jsonObj.keys();
			while (it.hasNext()) {
				String key = it.next();
				resultMap.put(key, jsonObj.get(key));
			}
		} catch (JSONException e) {
			// Malformed JSON is dropped as a whole rather than partly copied, since a fresh empty
			// map is returned.
			return new HashMap<String, Object>();
		}
		return resultMap;
	}
}
