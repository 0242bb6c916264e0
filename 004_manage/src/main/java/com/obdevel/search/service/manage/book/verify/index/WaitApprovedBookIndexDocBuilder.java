/*
 * Builds index documents for items waiting for approval. initialize() loads the user-to-table map
 * from the meta database and reads the sharding credentials from the MySQL config file. work()
 * then merges shop and stall records per user into the static userShopInfoMap. For each user whose
 * item_<tableId> table exists, collect() pages through the waiting items and fills each record
 * with shop, area, ISBN and description data. It upserts one document per item, tagged
 * docBaseType=WaitApproved and keyed by primaryKey. work() ends with one commit and an optimize of
 * the provider.
 */
package com.obdevel.search.service.manage.book.verify.index;

import com.obdevel.dev.biz.util.ProvinceCounty;
import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.lang.RecordBatchReader;
import com.obdevel.dev.util.lang.WorkerInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.ConfigHelper;
import com.obdevel.search.service.manage.book.verify.util.CommonUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.manage.book.verify.util.UserTableMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * WaitApprovedBookIndexDocBuilder - 生成待审核状态书籍索引Builder
 *
 */
public class WaitApprovedBookIndexDocBuilder {
	
	private Map<String, Object> configBag;
	
	/**
	 * Path given to Me.writeException when initialization fails or a batch leaves an exception on
	 * the item connection.
	 */
	private String exceptionLogFile;
	
	/**
	 * Filled by initialize(); gives each user's table ID and shard connection parameters.
	 */
	public UserTableMapHelper userTableMapHelper;
	
	/**
	 * Read in initialize() and used by getItemDBOperator to log in to every shard.
	 */
	private String shardingUsername;
	private String shardingPassword;
	
	/**
	 * 存放用户ID - 店铺信息映射组
	 */
	public static Map<String, Map<String, Map<String, Object>>> userShopInfoMap
				= new HashMap<String, Map<String,Map<String,Object>>>();
	
	/**
	 * 批量读取时共用的临时状态
	 */
	private static class Re{
		/**
		 * Static, so it is shared by all instances; collect() sets it before reading and sets it
		 * back to null afterwards.
		 */
		public static RecordBatchReader batchReader;
		public static List<Map<String, Object>> tmpRecordList;
		public static String tmpItemId;
		public static Map<String, Object> tmpRecord;
	}
	
	/**
	 * 是否为调试模式
	 */
	private boolean isDebug = false;

	/**
	 * 构造
	 * @param configBag
	 */
	public WaitApprovedBookIndexDocBuilder(Map<String, Object> configBag) {
		Me.println("WaitApprovedBookIndexDocBuilder working...");
		this.configBag = configBag;
		
		exceptionLogFile = StringUtils.strVal(configBag.get("ExceptionLog"));
		// Debug mode is on only when IsDebug converts to exactly 1.
		isDebug = 1 == StringUtils.intVal(configBag.get("IsDebug"));
	}
	
	/**
	 * Returns false if loading the table map throws; the meta connection is closed in either case,
	 * and the credentials are read only after a successful load.
	 */
	private boolean initialize(){
		//初始化shopDbo
		String mysqlDBConfig = StringUtils.strVal(configBag.get("MySQLDBConfig"));
		
		DBOperator shopDbo = null;
		try {
			// userMap and tableMap live in the Meta DB
			shopDbo = DbUtils.getMetaDbo(mysqlDBConfig);
			//初始化UserTableMapHelper
			userTableMapHelper = new UserTableMapHelper();
			userTableMapHelper.init(shopDbo);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
			e.printStackTrace();
			return false;
		} finally{
			if(shopDbo != null){
				shopDbo.close();
			}
		}
		
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		shardingUsername = StringUtils.strVal(reader.get("shardingUsername"));
		shardingPassword = StringUtils.strVal(reader.get("shardingPassword"));
		
		reader = null;
		return true;
	}
	
	/**
	 * Returns at once on a null provider and throws if initialize() fails, since no item table can
	 * be located or opened without it.
	 */
	public void work(IndexProvider provider) throws Exception {
		
		if(provider == null) {
			return;
		}
		
		//初始化所有; without the table map and credentials no user's items can be read
		if (!initialize()) {
			throw new Exception("Failed to initialize WaitApprovedBookIndexDocBuilder.");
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
			
			// In debug mode the database IDs are replaced by the configured DebugShopList;
			// allShopInfo still holds every shop for the lookup.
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
		Me.println("Merger shop and stall list begin...");
		String userId;
		String shopId;
		Map<String, Object> shopInfo;
		
		// Shops are merged before stalls; only the first shop of a user is kept. The map is static
		// and not cleared here, so users added by an earlier call in the same process stay in it.
		for(String item : shopIdList4Shop) {
			shopId = item;
			shopInfo = allShopInfo.get(shopId);
			userId = StringUtils.strVal(shopInfo.get("userId"));
			
			if(!userShopInfoMap.containsKey(userId)) {
				Map<String, Map<String, Object>> tshopInfo = new HashMap<String, Map<String, Object>>();
				tshopInfo.put("shop", shopInfo);
				userShopInfoMap.put(userId, tshopInfo);
			}
		
		}
		
		for(String item : shopIdList4Stall) {
			shopId = item;
			shopInfo = allStallInfo.get(shopId);
			userId = StringUtils.strVal(shopInfo.get("userId"));
			
			// A user seen only as a stall gets a new map; for a known user the "stall" entry is
			// set or overwritten, e.g. user 7 with shop S1 and stall T1 ends as {shop: S1, stall:
			// T1}.
			if(!userShopInfoMap.containsKey(userId)) {
				Map<String, Map<String, Object>> tshopInfo = new HashMap<String, Map<String, Object>>();
				tshopInfo.put("stall", shopInfo);
				userShopInfoMap.put(userId, tshopInfo);
			} else {
				Map<String, Map<String, Object>> tshopInfo = userShopInfoMap.get(userId);
				tshopInfo.put("stall", shopInfo);
				userShopInfoMap.put(userId, tshopInfo);
			}
		}
		
		Me.println("Merger shop and stall list end.");
		
		// 初始化SQL_item数据库连接信息
		Me.println("Build wait approve index begin...");
		// Sum of the counts collect() returns per user.
		int docTotal = 0;
		Set<String> userIdList = userShopInfoMap.keySet();
		for(String e : userIdList) {
			userId = e;
			Map<String, Map<String, Object>> shopInfo2 = userShopInfoMap.get(userId);
			
			// Users whose map holds neither a shop nor a stall have nothing to attach to items and
			// are skipped.
			if(shopInfo2.size() == 0) {
				continue;
			}
			
			String tableId = userTableMapHelper.getTableId(userId);
			
			// Connects to the master host of the user's shard.
			DBOperator itemdbo = getItemDBOperator(userId);
			//判断表是否存在
			if(!itemdbo.isExistsTableEx("item_" + tableId)){
				itemdbo.close();
				continue;
			}
			docTotal += collect(userId, tableId, provider, itemdbo, configBag, shopInfo2);
			itemdbo.close();
		}
		
		Me.println("Build wait approve index end," + docTotal + " documents complated.");
		
		// Commit happens once, after every user has been written, and is followed by an optimize.
		provider.commit();
		provider.optimize();
		
		shopIdList4Stall.clear();
		allShopInfo.clear();
		
		Me.println("Completed.");
	}
	
	/**
	 * 写入待审核状态书籍索引
	 * @param provider
	 * @param dbo
	 * @param configBag
	 * @param shopInfo
	 * @return long - 写入文档数
	 * @throws Exception
	 */
	public long collect(final String userId, final String tableId, final IndexProvider provider, 
															final DBOperator dbo, 
															Map<String, Object> configBag,
															final Map<String, Map<String, Object>> shopInfo) throws Exception {
		// Any null argument yields 0 documents without touching the database.
		if(provider == null
			|| dbo == null
			|| shopInfo == null
			|| userId == null
			|| tableId == null) {
			return 0;
		}
		
		// The query targets the user's own item table; the user ID is converted to an int for it.
		final String querySql = CommonUtils.getWaitApprovedItemQuerySql("item_" + tableId, StringUtils.intVal(userId));
		
		// RecordStart, RecordEnd and RecordStep set the range and page size that RecordBatchReader
		// hands to the worker as offset and step.
		long start = StringUtils.longVal(configBag.get("RecordStart"));
		long end = StringUtils.longVal(configBag.get("RecordEnd"));
		long step = StringUtils.longVal(configBag.get("RecordStep"));
		
		// One Field instance is created per call and added to every document of this user.
		final Field docBaseTypeField = new Field("docBaseType", "WaitApproved", Field.Store.YES, Field.Index.NOT_ANALYZED);
		
		Re.batchReader = new RecordBatchReader(start, end, step);
		Re.batchReader.setWorker(new WorkerInterface() {
			
			private long offset;
			private long step;
			private String limitClause;
			
			@Override
			public Object work(Object... args) throws Exception {
				offset = StringUtils.longVal(args[0]);
				step = StringUtils.longVal(args[1]);
				
				// MySQL offset-count form: offset 2000 and step 1000 give " LIMIT 2000,1000", rows
				// 2001 to 3000 of the query.
				limitClause = " LIMIT " + offset + "," + step;
				
				Re.tmpRecordList = dbo.getAll(querySql + limitClause);
				
				// An empty or null page returns 0 to the batch reader.
				if(Re.tmpRecordList == null || Re.tmpRecordList.size() == 0) {
					
					return 0;
				}
				
				// 依次处理每条记录
				int length = Re.tmpRecordList.size();
				for(int i=0; i<length; i++) {
					Re.tmpRecord = Re.tmpRecordList.get(i);
					Re.tmpItemId = StringUtils.strVal(Re.tmpRecord.get("itemId"));
					String bizType = StringUtils.strVal(Re.tmpRecord.get("bizType"));
					
					// Items for which no shop or stall can be found are skipped and get no
					// document.
					Map<String, Object> tmpShopInfo = getItemShopInfo(userId, Re.tmpItemId, bizType, shopInfo);
					
					if(tmpShopInfo.isEmpty()) {
						continue;
					}
					
					
					
					String shopId = StringUtils.strVal(tmpShopInfo.get("shopId"));
					String shopName = StringUtils.strVal(tmpShopInfo.get("shopName"));
					String shopClass = StringUtils.strVal(tmpShopInfo.get("class"));
					String areaId = StringUtils.strVal(tmpShopInfo.get("area"));
					// The stored area ID is turned into a province and county name before
					// indexing.
					String shopArea = ProvinceCounty.getProvinceCountyName(areaId);
					String itemType = StringUtils.strVal(tmpShopInfo.get("itemType"));
					
					// A separate query per item fetches its params JSON and description; the ISBN
					// is read from that JSON.
					Map<String, Object> tplInfo = CommonUtils.getItemDescByItemId(dbo, Re.tmpItemId, tableId);
					String isbn = CommonUtils.getValueFromJson(StringUtils.strVal(tplInfo.get("params")), "isbn");
					String itemDesc = StringUtils.strVal(tplInfo.get("itemDesc"));
					
					// Every waiting item is indexed in group shopSale with saleStatus 0, plus the
					// shop fields of its chosen shop or stall.
					Re.tmpRecord.put("indexGroup", "shopSale");
					Re.tmpRecord.put("saleStatus", "0");
					Re.tmpRecord.put("shopId", shopId); 
					Re.tmpRecord.put("shopName", shopName);
					Re.tmpRecord.put("shopClass", shopClass);
					Re.tmpRecord.put("area", shopArea);
					Re.tmpRecord.put("itemType", itemType);
					Re.tmpRecord.put("isbn", isbn);
					Re.tmpRecord.put("itemDesc", itemDesc);
					
					Document doc = ItemDocument4Verify.getDoc(Re.tmpRecord);
					// A record missing a key part gives no document and is skipped.
					if (doc == null) {
						continue;
					}
					doc.add(docBaseTypeField);
					// Upserting by primaryKey means a rerun replaces earlier documents instead of
					// adding duplicates.
					Term termPrimaryKey = new Term("primaryKey", doc.get("primaryKey"));
					provider.updateDocument(termPrimaryKey, doc);
				}
				Re.tmpRecordList.clear();
				
				// Reports the number of rows fetched in this page, including rows skipped for
				// missing shop info or a null document.
				return length;
			}
		});
		
		long docsCount = Re.batchReader.start();
		// Database errors are read from the connection after all pages and only logged, not
		// thrown.
		Exception e = dbo.getLastException();
		if(e != null) {
			Me.writeException(exceptionLogFile, e);
		}
		
		Re.batchReader = null;
		
		return docsCount;
		
	}
	
	/**
	 * 获取某商品相关从属的店铺信息
	 * @param userId 对应用户ID
	 * @param itemId 对应商品ID
	 * @param bizType 商品销售类型 1为店铺商品，2为集市商品，3为共享商品
	 * @param shopInfo
	 */
	private Map<String, Object> getItemShopInfo(
												String userId, 
												String itemId,
												String bizType,
												Map<String, Map<String, Object>> shopInfo) {
		// Chooses by bizType: 1 takes the shop, 2 the stall, and 3 the shop or else the stall. Any
		// other case, or an empty choice, falls back to the shop if present, else the stall. For
		// example, bizType 2 for a user with only a shop yields that shop. The map returned is the
		// one held in userShopInfoMap, not a copy.
		Map<String, Object> tmpShopInfo = new HashMap<String, Object>();
		
		//根据bizType选择店铺
		if("1".equals(bizType) && shopInfo.containsKey("shop")) {// 店铺商品
			
			tmpShopInfo = shopInfo.get("shop");
			
		} else if("2".equals(bizType) && shopInfo.containsKey("stall")) {// 集市商品
			
			tmpShopInfo = shopInfo.get("stall");
			
		} else if("3".equals(bizType) && shopInfo.containsKey("shop")) {// 共享商品
			
			tmpShopInfo = shopInfo.get("shop");
			
		} else if("3".equals(bizType) && shopInfo.containsKey("stall")) {
			
			tmpShopInfo = shopInfo.get("stall");
			
		}
		
		
		if(tmpShopInfo.isEmpty()) {
			
			if(shopInfo.containsKey("shop")) {
				tmpShopInfo = shopInfo.get("shop");
			} else if(shopInfo.containsKey("stall")) {
				tmpShopInfo = shopInfo.get("stall");
			} 
		
		}
		
		// Returns a new empty map when neither entry exists or the one found is empty; the caller
		// treats empty as "skip".
		if(tmpShopInfo.isEmpty()) {
			return new HashMap<String, Object>();
		}
		
		return tmpShopInfo;
	}
	
	/**
	 * 获取录入表DBOperator
	 * @param userId
	 * @return
	 */
	private DBOperator getItemDBOperator(String userId) throws Exception{
		
		// masterHost and dbName come from the user's entry in the table map.
		Map<String, Object> dbParams = userTableMapHelper.getDbParams(userId);
		String host = StringUtils.strVal(dbParams.get("masterHost"));
		String dbName = StringUtils.strVal(dbParams.get("dbName"));
		DBOperator dboItem = DbUtils.getShardingItemDbo(host, dbName, shardingUsername, shardingPassword);
		return dboItem;
	}

}
