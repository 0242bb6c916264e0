/*
 * Builds index documents for the frozen items of every shop and stall chosen for verification,
 * reading the items from each user's sharded item table. work first calls initialize for the
 * user-to-table map and sharding credentials. It then loads the shop and stall lists, or the debug
 * lists, and merges them per user into the static userShopInfoMap under the keys "shop" and
 * "stall". For each user whose item table exists it calls collect, which pages through the
 * frozen-item query with a RecordBatchReader and upserts one document per item. Batch state lives
 * in static BatchState fields, so two collect runs at the same time would share it.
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

public class FrozenBookIndexDocBuilder {
	private Map<String,Object> configBag = null;
	private String exceptionLogFile = "";
	public UserTableMapHelper userTableMapHelper = null;
	private String shardingUsername,shardingPassword;
	
	/**
	 * Keyed by userId; each value holds the user's shop info under "shop", stall info under
	 * "stall", or both. Being static, it is shared by all instances.
	 */
	public static Map<String,Map<String,Map<String,Object>>> userShopInfoMap = new HashMap<String,Map<String,Map<String,Object>>>();
	
	/**
	 * Holds the reader and the current batch, item id and record for collect's anonymous worker;
	 * as static fields they are shared by every instance.
	 */
	private static class BatchState {
		public static RecordBatchReader batchReader = null;
		public static List<Map<String,Object>> tmpRecordList = null;
		public static String tmpItemId = "";
		public static Map<String,Object> tmpRecord = null;
	}
	
	private boolean isDebug = false;
	public FrozenBookIndexDocBuilder(Map<String,Object> configBag) {
		Me.println("FrozenBookIndexDocBuilder working...");
		this.configBag = configBag;
		exceptionLogFile = StringUtils.strVal(configBag.get("ExceptionLog"));
		
		// Only the configured value 1 turns on debug mode, which replaces the database shop and
		// stall lists with the configured debug lists.
		isDebug = 1 == StringUtils.intVal(configBag.get("IsDebug"));
	}
	
	private boolean initialize() {
		String mysqlDBConfig = StringUtils.strVal(configBag.get("MySQLDBConfig"));
		DBOperator shopDbo = null;
		
		try {
			// userMap and tableMap live in the Meta DB
			shopDbo = DbUtils.getMetaDbo(mysqlDBConfig);
			userTableMapHelper = new UserTableMapHelper();
			userTableMapHelper.init(shopDbo);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile,e);
			e.printStackTrace();
			// A failure is logged and reported as false, which work turns into an exception.
			return false;
		} finally {
			if (shopDbo != null) {
				shopDbo.close();
			}
		}
		
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		// These credentials are used for every sharded item database that getItemDBOperator opens.
		shardingUsername = StringUtils.strVal(reader.get("shardingUsername"));
		shardingPassword = StringUtils.strVal(reader.get("shardingPassword"));
		reader = null;
		
		return true;
	}
	
	
	//要求在处理到中文版本的时候，已经构建处理好了索引创建所需要的字段，如shopId,shopName,shopClass,saleStatus等。
	public void work(IndexProvider provider) throws Exception {
		if(provider == null)	return;
		
		// Without the table map and credentials no user's items can be read.
		if (!initialize()) {
			throw new Exception("Failed to initialize FrozenBookIndexDocBuilder.");
		}
		String mysqlDBConfig = StringUtils.strVal(configBag.get("MySQLDBConfig"));
		
		Me.println("Init need verify shop list begin...");
		DBOperator dboShop = DbUtils.getShopDbo(mysqlDBConfig);
		Map<String,Map<String,Object>> allShopInfo = new HashMap<String,Map<String,Object>>();
		List<String> shopIdList4Shop = new ArrayList<String>();
		// If the shop database cannot be opened, the shop list stays empty and only stalls are
		// processed.
		if (dboShop != null) {
			allShopInfo = CommonUtils.getShopInfo(dboShop);
			shopIdList4Shop = CommonUtils.getAllShopIdList4Verify(dboShop);
			
			if (isDebug) {
				// In debug mode the configured list replaces the database list, but ids are still
				// looked up in the info map loaded from the database during the merge below.
				shopIdList4Shop.clear();
				String debugShopList = StringUtils.strVal(configBag.get("DebugShopList")).trim();
				shopIdList4Shop = ConfigHelper.getDebugShopIdList(debugShopList);
			}
			dboShop.close();
		}
		Me.println("Init need verify shop list end.");
		
		Me.println("Init need verify stall list begin...");
		DBOperator dboStall = DbUtils.getStallDbo(mysqlDBConfig);
		Map<String,Map<String,Object>> allStallInfo = new HashMap<String,Map<String,Object>>();
		List<String> shopIdList4Stall = new ArrayList<String>();
		if (dboStall != null) {
			allStallInfo = CommonUtils.getShopInfo(dboStall);
			shopIdList4Stall = CommonUtils.getAllShopIdList4Verify(dboStall);
			
			if (isDebug) {
				shopIdList4Stall.clear();
				String debugStallList = StringUtils.strVal(configBag.get("DebugStallList")).trim();
				shopIdList4Stall = ConfigHelper.getDebugShopIdList(debugStallList);
			}
			dboStall.close();
		}
		Map<String,Map<String,Object>> shopInfo = null;
		Map<String,Object> tshopInfo = null;
		
		Me.println("Init need verify stall list end.");
		
		Me.println("Merger shop and stall list begin...");
		
		// Shops are merged first, so a new user gets an entry holding only "shop"; a user already
		// in the map is left as is.
		for(String shopId:shopIdList4Shop){
			tshopInfo = allShopInfo.get(shopId);
			String userId = StringUtils.strVal(tshopInfo.get("userId"));
			if(!userShopInfoMap.containsKey(userId)){
				shopInfo = new HashMap<String,Map<String,Object>>();
				shopInfo.put("shop", tshopInfo);
				userShopInfoMap.put(userId, shopInfo);
			}
		}
		
		// Stalls either start an entry or add "stall" beside an existing "shop", so a user with
		// both a shop and a stall ends up with both maps.
		for(String shopId:shopIdList4Stall){
			tshopInfo = allStallInfo.get(shopId);
			String userId = StringUtils.strVal(tshopInfo.get("userId"));
			if(!userShopInfoMap.containsKey(userId)){
				shopInfo = new HashMap<String,Map<String,Object>>();
				shopInfo.put("stall", tshopInfo);
				userShopInfoMap.put(userId, shopInfo);
			}else{
				shopInfo = userShopInfoMap.get(userId);
				shopInfo.put("stall", tshopInfo);
				userShopInfoMap.put(userId, shopInfo);
			}
		}
		

		
		Me.println("Merger shop and stall list end.");
		
		Me.println("Build frozen book index begin...");
		
		int docTotal = 0;
		Set<String> userIdList = userShopInfoMap.keySet();
		String tableId="";
		for(String userId:userIdList){
			shopInfo = userShopInfoMap.get(userId);
			// A user with neither a shop nor a stall map has nothing to attribute items to.
			if(shopInfo.size()==0)	continue;
			tableId=userTableMapHelper.getTableId(userId);
			DBOperator itemdbo = getItemDBOperator(userId);
			// Users whose item_<tableId> table does not exist are skipped, and their connection is
			// closed.
			if (!itemdbo.isExistsTableEx("item_"+tableId)) {
				itemdbo.close();
				continue;
			}
			docTotal += collect(userId,tableId,provider,itemdbo,configBag,shopInfo);
			itemdbo.close();
		}
		
		Me.println("Build frozen book index end," + docTotal + " documents complated.");
		
		// A single commit and optimize after all users makes the new documents visible together.
		provider.commit();
		provider.optimize();
		shopIdList4Stall.clear(); allShopInfo.clear();
		Me.println("Completed.");
	}
	
	public long collect(
		String userId,
		String tableId,
		IndexProvider provider,
		DBOperator dbo,
		Map<String,Object> configBag,
		Map<String,Map<String,Object>> shopInfo) throws Exception {
	    
		// Any missing argument yields 0 documents without touching the database.
		if (provider==null || dbo==null || shopInfo==null || userId==null || tableId==null) {
	    	return 0;
	    }
	    
		final String querySql = CommonUtils.getFrozenItemQuerySql("item_"+tableId,StringUtils.intVal(userId));
		// The paging bounds come from RecordStart, RecordEnd and RecordStep and are the same for
		// every user.
		long start = StringUtils.longVal(configBag.get("RecordStart"));
	    long end = StringUtils.longVal(configBag.get("RecordEnd"));
	    long step = StringUtils.longVal(configBag.get("RecordStep"));
	    
        //新增自定义字段:docBaseType
        final Field docBaseTypeField = new Field("docBaseType", "FrozenBook", Field.Store.YES, Field.Index.NOT_ANALYZED);
		
	    BatchState.batchReader = new RecordBatchReader(start,end,step);
		BatchState.batchReader.setWorker(
			new WorkerInterface() {
				private long offset;
				private long step;
				private String limitClause;
				
				@Override
				public Object work(Object... args) throws Exception {
					offset = StringUtils.longVal(args[0]);
					step = StringUtils.longVal(args[1]);
					// MySQL LIMIT takes offset then count: offset 1000 and step 500 give " LIMIT
					// 1000,500", rows 1001 to 1500 of the query result.
					limitClause = " LIMIT " + offset + "," + step;
					BatchState.tmpRecordList = dbo.getAll(querySql + limitClause);
					
					// An empty batch returns 0 to the reader.
					if (BatchState.tmpRecordList==null || BatchState.tmpRecordList.size()==0) return 0;
					final int length = BatchState.tmpRecordList.size();
					for (int i=0; i<length; i++) {
						BatchState.tmpRecord = BatchState.tmpRecordList.get(i);
						BatchState.tmpItemId = StringUtils.strVal(BatchState.tmpRecord.get("itemId"));
						String bizType = StringUtils.strVal(BatchState.tmpRecord.get("bizType"));
						
						// Picks the shop or stall the item is indexed under; an empty map means
						// the user has neither, and the item is skipped.
						Map<String,Object> tmpShopInfo = getItemShopInfo(userId,BatchState.tmpItemId,bizType,shopInfo);
						
						if (tmpShopInfo.isEmpty()) continue;
						
						final String shopId = StringUtils.strVal(tmpShopInfo.get("shopId"));
						final String shopName = StringUtils.strVal(tmpShopInfo.get("shopName"));
						final String shopClass = StringUtils.strVal(tmpShopInfo.get("class"));
						final String areaId = StringUtils.strVal(tmpShopInfo.get("area"));
						final String shopArea = ProvinceCounty.getProvinceCountyName(areaId);
						final String itemType = StringUtils.strVal(tmpShopInfo.get("itemType"));
						
						//获取params字段，并且解析isbn值
						Map<String,Object> tplInfo = CommonUtils.getItemDescByItemId(dbo,BatchState.tmpItemId,tableId);						
						// The isbn is parsed from the item's JSON params text, and the description
						// comes from the same lookup, which costs one extra query per item.
						final String isbn = CommonUtils.getValueFromJson(StringUtils.strVal(tplInfo.get("params")), "isbn");
						final String itemDesc = StringUtils.strVal(tplInfo.get("itemDesc"));
						BatchState.tmpRecord.put("indexGroup", "shopSale");
						// saleStatus is set to "0" for every frozen item, replacing any value the
						// row had, and the shop fields are copied in for
						// ItemDocument4Verify.getDoc.
						BatchState.tmpRecord.put("saleStatus", "0");
						BatchState.tmpRecord.put("shopId",shopId);
						BatchState.tmpRecord.put("shopName",shopName);
						BatchState.tmpRecord.put("shopClass",shopClass);
						BatchState.tmpRecord.put("area",shopArea);
						BatchState.tmpRecord.put("itemType",itemType);
						BatchState.tmpRecord.put("isbn",isbn);
						BatchState.tmpRecord.put("itemDesc",itemDesc);
						
						Document doc = ItemDocument4Verify.getDoc(BatchState.tmpRecord);
						// A record missing a key part gives no document and is skipped.
						if (doc == null) {
							continue;
						}
						doc.add(docBaseTypeField);
						Term termPrimaryKey = new Term("primaryKey",doc.get("primaryKey"));
						// Upserting by primaryKey means a rebuild replaces documents instead of
						// duplicating them.
						provider.updateDocument(termPrimaryKey, doc);
					}
					BatchState.tmpRecordList.clear();
					
					// The returned count is the number of rows fetched, including rows skipped for
					// missing shop info or a null document.
					return length;
				}
			}
		);
	    
		long docsCount = BatchState.batchReader.start();
		// Database errors are read only after all batches through getLastException and are just
		// logged, so collect still returns the reader's count.
		Exception e = dbo.getLastException();
		if (e != null) {
			Me.writeException(exceptionLogFile,e);
		}
		BatchState.batchReader = null;
		return docsCount;
	}
	/*
	 * 获取商品对应的入库店铺信息
根据商品bizType:
    1.bizType=1时，入库店铺为shop店铺
    2.bizType=2时，入库店铺为stall店铺
    3.bizType=3时，先取shop店铺，如果shop店铺不存在，再取stall店铺
    其他情况下，取已有的shop店铺，没有则取stall店铺
	 */
	private Map<String,Object> getItemShopInfo(String userId,String itemId,String bizType,Map<String,Map<String,Object>> shopInfo){
		// bizType 1 wants the shop, 2 the stall, and 3 the shop and then the stall; if that fails,
		// the fallback takes the shop, then the stall, whatever the type. Example: bizType 1 for a
		// user with only a stall skips the first four branches and gets the stall map from the
		// fallback. The map returned is the one stored in userShopInfoMap, so an itemType written
		// here stays on it for later items.
		Map<String,Object> tmpShopInfo = new HashMap<String,Object>();
		if ( "1".equals(bizType)&& shopInfo.containsKey("shop")) {
			tmpShopInfo = shopInfo.get("shop");
			tmpShopInfo.put("itemType", "shop");
		} else if ( "2".equals(bizType)&& shopInfo.containsKey("stall")) {
			tmpShopInfo = shopInfo.get("stall");
			tmpShopInfo.put("itemType", "stall");
		} else if ("3".equals(bizType) && shopInfo.containsKey("shop")) {
			tmpShopInfo = shopInfo.get("shop");
			tmpShopInfo.put("itemType", "shop");
		} else if ("3".equals(bizType) && shopInfo.containsKey("stall")) {
			tmpShopInfo = shopInfo.get("stall");
			tmpShopInfo.put("itemType", "stall");
		}
		// The fallback sets no itemType, so the map keeps any itemType an earlier item wrote to
		// it.
		if (tmpShopInfo.isEmpty()) {
			if (shopInfo.containsKey("shop")) {
				tmpShopInfo = shopInfo.get("shop");
			} else if (shopInfo.containsKey("stall")) {
				tmpShopInfo = shopInfo.get("stall");
			}
		}
		
		if(tmpShopInfo.isEmpty())
			return new HashMap<String,Object>();
		return tmpShopInfo;
	}
	private DBOperator getItemDBOperator(String userId) throws Exception {
		// Each user's item table lives on the master host and database given by the table map,
		// reached with the sharding credentials read in initialize.
		Map<String,Object> dbParams = userTableMapHelper.getDbParams(userId);
		String host = StringUtils.strVal(dbParams.get("masterHost"));
		String dbName = StringUtils.strVal(dbParams.get("dbName"));
		DBOperator dboItem = DbUtils.getShardingItemDbo(host,dbName,shardingUsername,shardingPassword);
		return dboItem;
	}
}
