/*
 * Builds Lucene documents for not-yet-certified items of users taken from a shared queue, with one
 * pooled task per user. build first reads the sharding credentials, then hands each queued user id
 * to a fixed thread pool, which exists only after setThreadNum has been called. Each task looks up
 * the user's shop info and item table and borrows a database connection from a per-database queue
 * keyed by host, database name and username. It then pages through the item table in collect, adds
 * shop and description data to every row and updates the index. Once all tasks have ended,
 * clearDbo sets isOver and closes every pooled connection.
 */
package com.obdevel.search.service.manage.book.verify.index;

import com.obdevel.dev.biz.util.ProvinceCounty;
import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.util.CommonUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.manage.book.verify.util.UserTableMapHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

public class IndexBuilderHandler {
	private Map<String, Object> configBag;
	private UserTableMapHelper userTableMapHelper;
	private IndexProvider provider;
	/**
	 * Path passed to Me.writeException by every catch block, read from the "ExceptionLog" config
	 * entry.
	 */
	private String exceptionLogFile;
	private String shardingUsername;
	private String shardingPassword;
	
	private int threadNum = 1;
	private ExecutorService threadPool = null;
	/**
	 * Counts tasks that have been created but not yet finished: BuildRunnable increments it in its
	 * constructor and decrements it when run ends, so tasks waiting in the pool are counted too.
	 */
	private AtomicInteger counter = new AtomicInteger();
	
	/**
	 * Once true, borrowed connections are closed instead of returned, and getDboWithTableId stops
	 * using the map.
	 */
	private volatile boolean isOver = false;
	/**
	 * Idle connections, one queue per database key from getItemDdoKey, shared by all tasks.
	 */
	private Map<String, ConcurrentLinkedQueue<DBOperator>> itemDboMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<DBOperator>>();
	
	public IndexBuilderHandler(IndexProvider provider, Map<String, Object> configBag, UserTableMapHelper userTableMapHelper) {
		this.provider = provider;
		this.configBag = configBag;
		this.userTableMapHelper = userTableMapHelper;
		exceptionLogFile = StringUtils.strVal(configBag.get("ExceptionLog"));
	}
	
	/**
	 * Fills the sharding credentials used both to open connections and to build pool keys, so it
	 * must run before any task starts.
	 */
	private void initialize() throws Exception {
		String mysqlDBConfig = StringUtils.strVal(configBag.get("MySQLDBConfig"));
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		this.shardingUsername = StringUtils.strVal(reader.get("shardingUsername"));
		this.shardingPassword = StringUtils.strVal(reader.get("shardingPassword"));
		reader = null;
	}
	
	/**
	 * The first request for a key only creates its empty queue and opens a new connection. Later
	 * requests reuse a queued connection and open a new one only when the queue is empty.
	 */
	private DBOperator getDboWithTableId(String tableId) throws Exception {
		DBOperator dboItem = null;
		if (!isOver) {
			String dbKey = getItemDdoKey(tableId);
			if (!itemDboMap.containsKey(dbKey)) {
				ConcurrentLinkedQueue<DBOperator> lq = new ConcurrentLinkedQueue<DBOperator>();
				itemDboMap.put(dbKey, lq);
			} else {
				dboItem = itemDboMap.get(dbKey).poll();
			}
		}
		
		if (dboItem == null) {
			Map<String, Object> dbParams = this.userTableMapHelper.getTableDbParams(tableId);
			dboItem = getDboOperator(dbParams);
		}
		
		return dboItem;
	}
	
	private DBOperator getDboOperator(Map<String, Object> dbParams) throws Exception {
		String host = StringUtils.strVal(dbParams.get("masterHost"));
		String dbName = StringUtils.strVal(dbParams.get("dbName"));
		DBOperator dboItem = DbUtils.getShardingItemDbo(host, dbName, shardingUsername, shardingPassword);
		return dboItem;
	}
	
	public void build() {
		try {
			initialize();
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
			Me.println("End thread, Failed to initialize.");
			return;
		}
		
		try {
			// Stops as soon as the queue looks empty, even if tasks are still running.
			while (!Global.indexBuilderQueue.isEmpty()) {
				// Throttles submission: while the count of unfinished tasks is above threadNum,
				// the loop sleeps 10 ms and checks again instead of polling.
				if (counter.get() <= threadNum) {
					String userId = Global.indexBuilderQueue.poll();
					// poll can still return null if the queue was emptied after the isEmpty check;
					// null and empty ids are dropped.
					if (userId != null && !"".equals(userId)) {
						threadPool.execute(new BuildRunnable(userId));
					}
				} else {
					TimeUtils.sleepMillis(10);
					continue;
				}
			}
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
		} finally {
			// Shutdown stops new submissions; the build returns, and clearDbo runs, only once the
			// submitted tasks have finished.
			threadPool.shutdown();
			try {
				threadPool.awaitTermination(Long.MAX_VALUE, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Me.writeException(exceptionLogFile, e);
			}
			clearDbo();
		}
	}
	
	private void clearDbo() {
		// Set before draining so that any task still finishing closes its connection instead of
		// returning it to a queue.
		this.isOver = true;
		for (Map.Entry<String, ConcurrentLinkedQueue<DBOperator>> me : this.itemDboMap.entrySet()) {
			ConcurrentLinkedQueue<DBOperator> queue = me.getValue();
			DBOperator dbo;
			while ((dbo = queue.poll()) != null) {
				dbo.close();
			}
		}
		this.itemDboMap = null;
	}
	
	/**
	 * Returns the number of rows fetched, including rows skipped for lacking shop info, not the
	 * number of documents written.
	 */
	public long collect(String userId, String tableId, IndexProvider provider, DBOperator dbo, Map<String, Object> configBag, Map<String, Map<String, Object>> shopInfo) throws Exception {
		if (provider == null || dbo == null || userId == null) {
			return 0;
		}
		
		String querySql = CommonUtils.getNotCertifiedItemQuerySql("item_" + tableId, StringUtils.intVal(userId));
		// Pages are fetched from RecordStart up to and including RecordEnd in RecordStep-sized
		// pieces; for example 0, 1000 and 500 give offsets 0, 500 and 1000, so three queries. The
		// step must be positive for the offset to advance.
		int start = StringUtils.intVal(configBag.get("RecordStart"));
		int end = StringUtils.intVal(configBag.get("RecordEnd"));
		int step = StringUtils.intVal(configBag.get("RecordStep"));
		int docsCount = 0;
		for (int offset = start; offset <= end; offset += step) {
			String limitClause = " LIMIT " + offset + "," + step;
			List<Map<String, Object>> tmpRecordList = dbo.getAll(querySql + limitClause);
			// An empty page means the table is exhausted, so paging ends before RecordEnd.
			if (tmpRecordList == null || tmpRecordList.size() == 0) {
				break;
			}
			int length = tmpRecordList.size();
			docsCount += length;
			for (int i = 0; i < length; i++) {
				Map<String, Object> tmpRecord = tmpRecordList.get(i);
				String itemId = StringUtils.strVal(tmpRecord.get("itemId"));
				String bizType = StringUtils.strVal(tmpRecord.get("bizType"));

				Map<String, Object> tmpShopInfo = getItemShopInfo(userId, itemId, bizType, shopInfo);
				// No shop or stall matched the item's bizType, so the row is not indexed.
				if (tmpShopInfo.isEmpty()) {
					continue;
				}
				String shopId = StringUtils.strVal(tmpShopInfo.get("shopId"));
				String shopName = StringUtils.strVal(tmpShopInfo.get("shopName"));
				String shopClass = StringUtils.strVal(tmpShopInfo.get("class"));
				String areaId = StringUtils.strVal(tmpShopInfo.get("area"));
				String itemType = StringUtils.strVal(tmpShopInfo.get("itemType"));
				String shopArea = ProvinceCounty.getProvinceCountyName(areaId);
				
				tmpRecord.put("indexGroup", "shopSale");
				tmpRecord.put("saleStatus", "0");
				tmpRecord.put("shopId", shopId);
				tmpRecord.put("shopName", shopName);
				tmpRecord.put("shopClass", shopClass);
				tmpRecord.put("area", shopArea);
				tmpRecord.put("itemType", itemType);
				
				//补全itemDesc和isbn
				Map<String, Object> descInfo = CommonUtils.getItemDescByItemId(dbo, itemId, tableId);
				if (descInfo != null) {
					String itemDesc = StringUtils.strVal(descInfo.get("itemDesc"));
					String isbn = CommonUtils.getValueFromJson(StringUtils.strVal(descInfo.get("params")), "isbn");
					tmpRecord.put("itemDesc", itemDesc);
					tmpRecord.put("isbn", isbn);
				} 
				
				//添加文档到索引提供者
				Document doc = ItemDocument4Verify.getDoc(tmpRecord);
				if (doc != null) {
					doc.add(new Field("buildTime", TimeUtils.getCurrentDate(), Field.Store.YES, Field.Index.NOT_ANALYZED));
					// updateDocument deletes any document with the same primaryKey before adding
					// this one, so rebuilding a user replaces old entries.
					Term termPrimaryKey = new Term("primaryKey", doc.get("primaryKey"));
					provider.updateDocument(termPrimaryKey, doc);
				}
			}
		}
		return docsCount;
	}
	
	/**
	 * Also creates the thread pool, so it must be called exactly before build; values of zero or
	 * below become one thread.
	 */
	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
		if (this.threadNum <= 0)
			this.threadNum = 1;
		this.threadPool = Executors.newFixedThreadPool(this.threadNum);
	}
	
	/**
	 * bizType 1 picks the shop entry and 2 the stall entry; 3 prefers shop and falls back to
	 * stall. The chosen map is the one held in shopInfo, so itemType is written into that shared
	 * map. No match returns a fresh empty map.
	 */
	private Map<String, Object> getItemShopInfo(String userId, String itemId, String bizType, Map<String, Map<String, Object>> shopInfo) {
		Map<String, Object> tmpShopInfo = new HashMap<String, Object>();
		if ("1".equals(bizType) && shopInfo.containsKey("shop")) {//店铺商品
			tmpShopInfo = shopInfo.get("shop");
			tmpShopInfo.put("itemType", "shop");
		} else if ("2".equals(bizType) && shopInfo.containsKey("stall")) {//摊位商品
			tmpShopInfo = shopInfo.get("stall");
			tmpShopInfo.put("itemType", "stall");
		} else if ("3".equals(bizType) && shopInfo.containsKey("shop")) {
			tmpShopInfo = shopInfo.get("shop");
			tmpShopInfo.put("itemType", "shop");
		} else if ("3".equals(bizType) && shopInfo.containsKey("stall")) {
			tmpShopInfo = shopInfo.get("stall");
			tmpShopInfo.put("itemType", "stall");
		}
		return tmpShopInfo;
	}
	
	private String getItemDdoKey(String tableId) {
		Map<String, Object> dbParams = this.userTableMapHelper.getTableDbParams(tableId);
		String host = StringUtils.strVal(dbParams.get("masterHost"));
		String dbName = StringUtils.strVal(dbParams.get("dbName"));
		// The username is part of the key, so connections opened with different credentials never
		// share a queue.
		String dbKey = host + "_" + dbName + "_" + shardingUsername;
		return dbKey;
	}
	
	private class BuildRunnable implements Runnable {
		private String userId;
		public BuildRunnable(String userId) {
			this.userId = userId;
			// Incrementing here, on the submitting thread, makes the throttle in build see the
			// task before the pool runs it.
			counter.getAndIncrement();
		}

		@Override
		public void run() {
			try {
				Map<String, Map<String, Object>> shopInfo = Global.userShopInfoMap.get(userId);
				if (shopInfo == null || shopInfo.isEmpty()) {
					return;
				}
				
				DBOperator itemDbo = null;
				String tableId = userTableMapHelper.getTableId(userId);
				try {
					itemDbo = getDboWithTableId(tableId);
					// Users whose item table does not exist are skipped, but the connection is
					// still handed back in the finally block.
					if (itemDbo == null || !itemDbo.isExistsTableEx("item_" + tableId)) {
						return;
					}
					collect(userId, tableId , provider, itemDbo, configBag, shopInfo);
				} catch (Exception e) {
					Me.writeException(exceptionLogFile, e);
				} finally {
					if (!isOver) {
						// return the connection to the pool for reuse
						if (itemDbo != null) {
							// The queue for this key exists, because getDboWithTableId created it
							// while isOver was false.
							String dbKey = getItemDdoKey(tableId);
							itemDboMap.get(dbKey).add(itemDbo);
						}
					} else {
						if (itemDbo != null) {
							itemDbo.close();
							itemDbo = null;
						}
					}
				}
			} finally {
				// Runs on every exit path, including early returns, so build's throttle never
				// waits on a task that has ended.
				counter.getAndDecrement();
			}
		}
	}
}
