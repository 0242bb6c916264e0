package com.obdevel.search.service.book.fresh.index;

import com.obdevel.dev.biz.util.ProvinceCounty;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.score.BookBoostHelper;
import com.obdevel.search.service.book.core.score.BookScore;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.util.BookTagProvider;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时索引辅助类
 *
 */

public class FreshIndexHelper {
	
	private String configFile;
	private String exceptionLogFile;
	private String mysqlConfigFile;
	
	/**
	 * Only loaded when null, so calling initialize() again rereads config and shop helpers but
	 * keeps the boost data already loaded.
	 */
	private BookBoostHelper bookBoostHelper = null;
	private ShopInfoHelper shopInfoHelper;
	private UserTableMapHelper userTableMapHelper;
	private ShopInfoHelper bookstallInfoHelper;
	
	private String shardingUsername;
	private String shardingPassword;
		
	/**
	 * Constructor
	 * 
	 * @param configFile
	 * @throws Exception
	 */
	public FreshIndexHelper(String configFile) throws Exception {
		// The constructor runs initialize(), so a bad config or database failure throws out of the
		// constructor and no helper is returned.
		this.configFile = configFile;
		
		initialize();
	}
	
	/**
	 * 根据 userId, itemId 从通用库取items表数据构造 Documents
	 * 
	 * @param saleStatus
	 * @param userId
	 * @param itemId
	 * @return
	 */
	public List<Document> buildDocuments(String saleStatus, String userId, String itemId) {
		// Every failure path returns this empty list, never null.
		List<Document> docs = new ArrayList<Document>();
		
		// 获取 item 记录
		Map<String, Object> record = getItemRecord(saleStatus, userId, itemId);
		if (record == null) {
			return docs; // 返回空列表
		}
		
		// 获取 bizType
		int bizType = StringUtils.intVal(record.get("bizType"));
		
		// 店铺
		if (1 == bizType || 3 == bizType) {
			// bizType 3 passes both checks, so one item can yield two documents, one as shop and
			// one as bookstall.
			Document doc4shop = getDoc(saleStatus, "shop", record);
			if (doc4shop != null) {
				docs.add(doc4shop);
			}
		}
		
		// 书摊
		if (2 == bizType || 3 == bizType) {
			// Both getDoc calls share and modify the same record map, so this pass starts from the
			// values the shop pass wrote.
			Document doc4stall = getDoc(saleStatus, "bookstall", record);
			if (doc4stall != null) {
				docs.add(doc4stall);
			}
		}
		
		return docs;
	}
	
	/**
	 * 根据不同的 bizType 获取不同的 Document
	 * 
	 * @param saleStatus
	 * @param bizType
	 * @param record
	 * @return
	 */
	private Document getDoc(String saleStatus, String bizType, Map<String, Object> record) {
		// 拿 shopId
		String userId = StringUtils.strVal(record.get("userId"));
		// Stays "" for a bizType other than shop or bookstall, which makes the check below return
		// null.
		String shopId = "";
		
		// 店铺
		if ("shop".equalsIgnoreCase(bizType)) {
			shopId = shopInfoHelper.getShopId(userId);
		}
		// 书摊
		if ("bookstall".equalsIgnoreCase(bizType)) {
			shopId = bookstallInfoHelper.getShopId(userId);
		}
		
		// shop 信息是否验证合法
		if (shopId == null || "".equals(shopId)) {
			return null; // 返回null
		}
		
		// 判断是否为停用 shop
		if (Global.disabledShopHelper.isDisabledShop(bizType, shopId)) {
        	// Checked before fetching shop info, so disabled shops cost no shop lookup.
        	return null;
        }
		
		// 取店铺数据
		Map<String, Object> shopInfo = null;
		// 店铺
		if ("shop".equalsIgnoreCase(bizType)) {
			shopInfo = shopInfoHelper.getShopInfo(shopId);
		}
		// 书摊
		if ("bookstall".equalsIgnoreCase(bizType)) {
			shopInfo = bookstallInfoHelper.getShopInfo(shopId);
		}
		
		// With no shop info, record keeps whatever shopId, shopName, shopClass and area it already
		// had.
		if (shopInfo != null) {
			// 地区转换： areaId -> areaName
			String areaId = StringUtils.strVal(shopInfo.get("area"));
			String shopArea = ProvinceCounty.getProvinceCountyName(areaId);
			
			// 更新 record
			record.put("shopId", StringUtils.strVal(shopInfo.get("shopId")));
			record.put("shopName", StringUtils.strVal(shopInfo.get("shopName")));
			record.put("shopClass", StringUtils.strVal(shopInfo.get("class")));
			record.put("area", shopArea);
		}
		
		// 获取 boost 值
		float shopBoost = BookScore.getShopBoost(bookBoostHelper, record);
		
		// 转换
        record.put("indexGroup", "freshBook");
        // Overwrites the numeric bizType from the database with "shop" or "bookstall";
        // buildDocuments has already read the number, so this does not affect its branches.
        record.put("bizType", StringUtils.strVal(bizType));
        record.put("saleStatus", StringUtils.strVal(saleStatus));
        
        // 获取 Document
        Document doc = BookDocument.getDoc(record, shopBoost);
		return doc;
	}
	
	/**
	 * 删除 Documents
	 */
	public void deleteDocuments(String bizType, String saleStatus, String userId, String itemId, String shopId) {
		// The key built below must match the one used when the document was indexed, so the shopId
		// lookup has to give the same result as at index time.
		String tempShopId = shopId;
		
		// 没有 shopId 时获取 shopId
		if (tempShopId == null || "".equals(tempShopId)) {
			tempShopId = getShopId(saleStatus, bizType, userId);
		}
		
		// primaryKey
		String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, tempShopId, itemId);
        // A null key means nothing is deleted.
        if (primaryKey == null) {
        	return; // return if match nothing
        }
        
        // Term
        Term term = new Term("primaryKey", primaryKey);
        
        // 删除index
        try {
        	// Removes every document with this primaryKey; searches see it only after the writer
        	// commits and a reader is reopened. A null writer or any error lands in the catch and
        	// is only logged; the caller is not told.
        	Global.indexBuilder.deleteDocuments(term);
        } catch (Exception e) {
        	Me.writeException(Global.exceptionLogFile, e);
        }
	}
	
	/**
     * 初始化
     * 
     * @throws Exception
     */
	public void initialize() throws Exception {
        // 创建 ConfigReader 对象
        ConfigReader reader = new ConfigReader();
        reader.setCharacterEncoding("UTF-8");
        
        // 读取 configFile
        reader.open(configFile);
        
        // 异常日志文件
        exceptionLogFile = reader.get("ExceptionLog");
        
        // MySQL 配置文件
        mysqlConfigFile = reader.get("MySQLDBConfig");
        
        // 初始化：书籍 boost 数据
        if (bookBoostHelper == null) {
        	bookBoostHelper = new BookBoostHelper(mysqlConfigFile);
        	bookBoostHelper.loadBoostData();
        }
        
        // 获取通用库 dbo
        DBOperator metaDbo = DbUtils.getMetaDbo(mysqlConfigFile);
        
        // 实例化：user-table-map 辅助类
        userTableMapHelper = new UserTableMapHelper();
        userTableMapHelper.init(metaDbo);
        
        // 关闭资源
        metaDbo.close();
        
        // 获取 ShardingUsername, ShardingPassword
        reader.open(mysqlConfigFile);
        // The same reader is reopened on the MySQL config file; the sharding credentials come from
        // there, not from configFile.
        shardingUsername = reader.get("ShardingUsername");
        shardingPassword = reader.get("ShardingPassword");
        
        // 获取店铺库 dbo
        DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);
        
        // 实例化：店铺信息辅助类
        shopInfoHelper = new ShopInfoHelper();
        shopInfoHelper.init(shopDbo);
        
        // 关闭资源
        shopDbo.close();
        
        // 获取书摊库 dbo
        DBOperator stallDbo = DbUtils.getStallDbo(mysqlConfigFile);
        
        // 实例化：书摊库辅助类
        bookstallInfoHelper = new ShopInfoHelper();
        bookstallInfoHelper.init(stallDbo);
        
        // 关闭资源
        stallDbo.close();
	}
	/**
	 * 关闭
	 */
	public void close() {
		// 关闭资源
		userTableMapHelper.close();
		shopInfoHelper.close();
		bookstallInfoHelper.close();
	}
	
	/**
	 * 获取 item 记录
	 * 
	 * @param saleStatus
	 * @param userId
	 * @param itemId
	 * @return
	 */
	private Map<String, Object> getItemRecord(String saleStatus, String userId, String itemId) {
		// 检查合法性
		if (saleStatus == null || "".equals(saleStatus) || userId == null || "".equals(userId) ||
			itemId == null || "".equals(itemId)) {
			// Any empty argument gives null, which buildDocuments turns into an empty list.
			return null;
		}
		
		// itemId 直接拼入 sql，只接受数字
		if (!itemId.matches("\\d+")) {
			return null;
		}
		
		// 获取 dbo
		DBOperator itemDbo = getItemDbo(userId);
		if (itemDbo == null) {
			return null;
		}
		
		// where子句
		StringBuffer buffer = new StringBuffer();
		// Only non-deleted, certified items are found; others yield no record and so no document.
		buffer.append(" isDelete = 0 && certifyStatus = 'certified' ");
		buffer.append(" && itemId = " + itemId);
		String whereClause = buffer.toString();
		
		// 书籍表名称
		String itemTableName = getItemTableName(userId, saleStatus);
		
		// sql语句
		String querySql = getItemQuerySql(itemTableName, whereClause);
		
		// 获取记录
		Map<String, Object> record = itemDbo.getRow(querySql);
		
		// 再次获取详情信息
		String itemDescTableName = getItemDescTableName(userId, saleStatus);
		// The description is read through the same connection before it is closed.
		Map<String, Object> descInfo = getItemDescByItemId(itemDbo, itemId, itemDescTableName);

		// 分析 desc.params
		if (descInfo != null) {
			// putAll lets keys from params overwrite same-named columns from the item query.
			Map<String, Object> params = getValuesFromJson(StringUtils.strVal(descInfo.get("params")));
			params.put("itemDesc", StringUtils.strVal(descInfo.get("itemDesc")));

			// 加入到records中
			record.putAll(params);
		}
		
		// 关闭资源
		itemDbo.close();

		// 4. 标签韦转换成标签名词
		String tagIdList = StringUtils.strVal(record.get("tag"));
		// Tag ids are replaced by tag names; on a lookup error the tag becomes "".
		record.put("tag", getBookTags(tagIdList));
		
		return record;
	}
	
	/**
	 * 标签韦转换成标签名词
	 * 
	 * @param tagIdList
	 * @return
	 */
	private String getBookTags(String tagIdList) {
		DBOperator tagDbo = null;
		
		try {
			// A new tag connection is opened per call and always closed in finally.
			tagDbo = DbUtils.getTagDbo(mysqlConfigFile);
			
			String tag = BookTagProvider.getBookTags(tagDbo, tagIdList);
			return tag;
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
			return "";
		} finally {
			if (tagDbo != null) {
				tagDbo.close();
			}
		}
	}
	
	/**
	 * 合法验证：status2
	 * 
	 * @param saleStatus
	 * @param userId
	 * @param itemId
	 * @return
	 */
	public boolean validBookStatus2(String saleStatus, String userId, String itemId) {
		// itemId 直接拼入 sql，只接受数字
		if (itemId == null || !itemId.matches("\\d+")) {
			// A null or non-digit itemId returns false without touching the database.
			return false;
		}
		
		// 获取dbo
		DBOperator dbo = getItemDbo(userId);
		if (dbo == null) {
			return false;
		}
		
		// 基本 sql
		String tableName = getItemTableName(userId, saleStatus);
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(" isDelete = 0 && certifyStatus = 'certified' ");
		whereClause.append(" && itemId = " + itemId);
		
		// sql语句
		StringBuffer querySql = new StringBuffer();
		querySql.append(" SELECT COUNT(itemId) AS count ");
		querySql.append(" FROM " + tableName);
		querySql.append(" WHERE " + whereClause.toString());
		
		// 获取 count 
		int count = StringUtils.intVal(dbo.getOne(querySql.toString()));
		
		// 关闭资源
		dbo.close();
		
		// Only existence matters: any count above 0 is valid.
		return (count > 0) ? true : false;
	}
	
	/**
	 * 获取 item table 表名
	 * 
	 * @param userId
	 * @param saleStatus
	 * @return
	 */
	private String getItemTableName(String userId, String saleStatus) {
		// tableId picks the shard table; e.g. tableId "7" with a saleStatus that reads as 0 gives
		// item_7, any other value gives saledItem_7.
		String tableId = userTableMapHelper.getTableId(userId); // 用于确定分布式表
		String tableName = "";
		
		// 查 item 表 OR saledItem 表，取决于 saleStatus
		if (StringUtils.intVal(saleStatus) == 0) { // 查 item 表
			tableName = "item_" + tableId;
		} else { // 查 saledItem 表
			tableName = "saledItem_" + tableId;
		}
		
		return tableName;
	}
	
	/**
	 * 根据 userId, saleStatus 的不同，获取相应的 itemDesc 表名
	 * @param userId
	 * @param saleStatus
	 * @return
	 */
	private String getItemDescTableName(String userId, String saleStatus) {
		// Uses the same tableId and saleStatus rule as getItemTableName, so e.g. item_7 pairs with
		// itemDesc_7 and saledItem_7 with saledItemDesc_7.
		String tableId = userTableMapHelper.getTableId(userId); // 用于确定分布式表
		String tableName = "";
		
		// 查 itemDesc 表 OR saledItemDesc 表，取决于 saleStatus
		if (StringUtils.intVal(saleStatus) == 0) { // 查 itemDesc 表
			tableName = "itemDesc_" + tableId;
		} else { // 查 saledItemDesc 表
			tableName = "saledItemDesc_" + tableId;
		}
		
		return tableName;
	}
	
	/**
	 * 获取 item dbo
	 * 
	 * @param userId
	 * @return
	 */
	private DBOperator getItemDbo(String userId) {
		// 获取 dbParams
		Map<String, Object> params = userTableMapHelper.getDbParams(userId);
		
		// 获取 host, dbName
		String host = StringUtils.strVal(params.get("masterHost"));
		String dbName = StringUtils.strVal(params.get("dbName"));

		// 连接数据库
		DBOperator itemDbo = null;
		try {
			// Missing host or dbName only logs and returns null; a connection error is logged and
			// also leaves null, so callers return null or false.
			if (host == null || "".equals(host) || dbName == null || "".equals(dbName)) {
				Me.println("get db connection exception. userId:[" + userId + "];host:[" + host + "];dbName:[" + dbName + "]");
				return null;
			}
			
			// Connects to the master host with the sharding credentials read in initialize().
			itemDbo = new DBOperator(host, dbName, shardingUsername, shardingPassword);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
		}
		
		return itemDbo;
	}
	
	/**
	 * 根据 bizType, userId 获取 shopId
	 * 
	 * @param saleStatus
	 * @param bizType
	 * @param userId
	 * @return
	 */
	public String getShopId(String saleStatus, String bizType, String userId) {
		String shopId = "";
		
		// 店铺
		if ("shop".equalsIgnoreCase(bizType) || "1".equals(bizType) || "3".equals(bizType)) {
			shopId = shopInfoHelper.getShopId(userId);
		}
		
		// 书摊
		if ("bookstall".equalsIgnoreCase(bizType) || "2".equals(bizType) || "3".equals(bizType)) {
			if ("".equals(shopId)) {
				shopId = bookstallInfoHelper.getShopId(userId);
			}
		}
		
		return shopId;
	}
	
	/**
	 * 获取 item sql
	 * 
	 * @param table
	 * @param whereClause
	 * @return
	 */
	private static String getItemQuerySql(String table, String whereClause) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT " + getSqlQueryFields());
		
		buffer.append(" FROM " + table);
		buffer.append(" WHERE " + whereClause);
		buffer.append(" ORDER BY itemId ASC ");
		
		return buffer.toString();
	}
	
	/**
	 * 获取 sql字段
	 * @return
	 */
	public static String getSqlQueryFields() {
		StringBuffer fields = new StringBuffer();
		fields.append("itemId,userId,bizType,itemName,author,press,");
		fields.append("catId,quality,price,number,");
		fields.append("discount,imgUrl,tag,isNewBook,");
		// CAST turns dates into strings; FROM_UNIXTIME formats addTime in the MySQL session time
		// zone.
		fields.append("CAST(pubDate AS CHAR) AS pubDate,");
		fields.append("CAST(FROM_UNIXTIME(addTime) AS CHAR) AS addTime");
		
		return fields.toString();
	}
	
	/**
	 * 根据 itemId 查 itemDesc 表数据
	 * 
	 * @param dbo
	 * @param itemId
	 * @param table
	 * @return
	 */
	private Map<String, Object> getItemDescByItemId(DBOperator dbo, String itemId, String table) {
		// sql语句
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT itemDesc,params ");
		buffer.append(" FROM " + table + " ");
		buffer.append(" WHERE itemId = " + itemId);
		
		// 获取结果
		Map<String, Object> result = dbo.getRow(buffer.toString());
		
		// release
		buffer = null;
		
		return result;
	}

	/**
	 * 从json序列化数据中分析出对应的值
	 * 
	 * @param json
	 * @return
	 */
	private Map<String, Object> getValuesFromJson(String json) {
		// 最终表结果
		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		// 判断空
		if (json == null || "".equals(json)) {
			// A new mutable map is returned so the caller can put itemDesc into it.
			return resultMap;
		}
		
		try {
			JSONObject jsonObj = new JSONObject(json);
			Iterator<String> it = jsonObj.keys();
			String key;
			
			while (it.hasNext()) {
				key = it.next();
				
				// Values keep their org.json types, so nested objects and arrays stay as
				// JSONObject or JSONArray.
				resultMap.put(key, jsonObj.get(key));
			}
			
			return resultMap;
		} catch (JSONException e) {
			// Malformed JSON drops all params but still returns a mutable map, so itemDesc is
			// still added.
			return new HashMap<String, Object>();
		}
	}
}
