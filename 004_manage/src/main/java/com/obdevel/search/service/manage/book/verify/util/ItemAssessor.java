/*
 * Applies moderation outcomes to book items. verifyBook takes a task name and a list of item maps,
 * then rewrites each item's rows in the todayItem table of the shop and/or stall database and in
 * the user's sharded item_<tableId> table. It adds each item's primary key to the shared
 * Global.verifyHistoryList and, on a separate thread, asks a remote service to build or clean the
 * index. The constructor must succeed first: it reads the config, opens the shop and stall
 * connections, and loads the user-to-table mapping that every per-item step uses to find the
 * sharded database and table suffix. Sharded connections are opened and closed per item, while the
 * shop and stall connections stay open until close().
 */
package com.obdevel.search.service.manage.book.verify.util;

import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.index.ItemDocument4Verify;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 书籍(商品)评估者
 */
public class ItemAssessor {
	
	/** 配置文件 */
	private String configFile;
	
	/** 异常日志文件 */
	private String exceptionLogFile;
	
	/** 删除索引日志文件 */
	private String deleteIndexLogFile;
	
	/** 书店数据库对象 */
	private DBOperator shopDbo;
	
	/** 档口数据库对象 */
	private DBOperator stallDbo;
	
	/** 用户表映射处理者 */
	private UserTableMapHelper userTableMapHelper;
	
	/** 分表数据库用户名 */
	private String shardingUsername;
	
	/** 分表数据库密码 */
	private String shardingPassword;
	
	/** 库服务提供者配置文件 */
	private String freshBookServerConfigFile;
	
	
	/**
	 * 构造函数
	 * @param configFile 配置文件
	 */
	public ItemAssessor(String configFile) throws Exception {
		// configFile must be set before initialize() reads it; a false result becomes an
		// exception, so the constructor never returns a half-initialised instance.
		this.configFile = configFile;
		if(!this.initialize()) {
			throw new Exception("Initialize BookAssessor error. ");
		}
	}
	
	/**
	 * 初始化
	 * @return 是否成功
	 */
	private boolean initialize() {
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		this.exceptionLogFile       = reader.get("ExceptionLog");
		this.deleteIndexLogFile     = reader.get("DeleteIndexLog");
		this.freshBookServerConfigFile = reader.get("FreshBookServerConfig");
		String mysqlDBConfig = StringUtils.strVal(reader.get("MySQLDBConfig"));
		// Each failing connection step writes its exception to the exception log and ends
		// initialisation by returning false, which the constructor turns into an exception.
		try {
			this.shopDbo = DbUtils.getShopDbo(mysqlDBConfig);
		} catch (Exception e) {
			Me.writeException(this.exceptionLogFile, e);
			return false;
		}
		// Sets the connection character set to UTF-8, so item names and other text columns are
		// sent and read in that encoding.
		this.shopDbo.executeQuery("set names 'utf8'");

		try {
			this.stallDbo = DbUtils.getStallDbo(mysqlDBConfig);
		} catch (Exception e) {
			Me.writeException(this.exceptionLogFile, e);
			return false;
		}
		this.stallDbo.executeQuery("set names 'utf8'");
		
		try {
			// userMap and tableMap live in the Meta DB, as the doc-base builder reads them.
			DBOperator metaDbo = DbUtils.getMetaDbo(mysqlDBConfig);
			// Loaded once here; getTableId and getDbParams later map each userId to its table
			// suffix and shard connection details for every item.
			this.userTableMapHelper = new UserTableMapHelper();
			this.userTableMapHelper.init(metaDbo);
			// The meta connection is only needed while the mapping loads, so it is closed straight
			// away.
			metaDbo.close();
		} catch (Exception e) {
			Me.writeException(this.exceptionLogFile, e);
			return false;
		}
		
		// Reopens the same reader on the MySQL config file, so the sharding credentials come from
		// that file, not from configFile; getItemDBOperator uses them for every sharded
		// connection.
		reader.open(mysqlDBConfig);
		this.shardingUsername       = StringUtils.strVal(reader.get("shardingUsername"));
		this.shardingPassword       = StringUtils.strVal(reader.get("shardingPassword"));
		
		reader = null;
		return true;
	}
	
	/**
	 * 关闭
	 */
	public void close() {
		// The null checks and resets make a second close() harmless, and after close() the three
		// update methods return at their guard without touching any database.
		if(this.shopDbo != null) {
			this.shopDbo.close();
			this.shopDbo = null;
		}
		if(this.stallDbo != null) {
			this.stallDbo.close();
			this.stallDbo = null;
		}
	}

	/**
	 * 书籍审核处理
	 * @param task 操作
	 * @param itemInfoList 商品列表
	 * @return 已审核商品数目
	 */
	public long verifyBook(String task, List<Map<String, Object>> itemInfoList) throws Exception {
		// Any task outside these four names returns 0 before any database work, history entry or
		// notification.
		if(!StringUtils.inArray(task, new String[]{"Approve", "Reject", "Delete", "Frozen"})) {
			return 0;
		}
		// A null or empty list also returns 0 with no side effects.
		if(itemInfoList == null || itemInfoList.isEmpty()) {
			return 0L;
		}
		
		// method stays empty only when no branch below matches, and then the remote service is not
		// notified.
		String method = "";
		if("Approve".equalsIgnoreCase(task)) {
			this.approveBook(itemInfoList);
            method = "BuildIndex";
		}
		if("Reject".equalsIgnoreCase(task)) {
    		this.changeItemCertifyStatus("failed", itemInfoList);
    		method = "CleanIndex";
		}
		if("Delete".equalsIgnoreCase(task)) {
			this.deleteBook(itemInfoList);
			method = "CleanIndex";
		}
		
		if("Frozen".equalsIgnoreCase(task)) {
    		this.changeItemCertifyStatus("frozen", itemInfoList);
    		method = "CleanIndex";
		}
		
		// History keys are added only after the database work, so if an update throws, nothing
		// from this batch reaches Global.verifyHistoryList and no notification is sent.
		this.addToVerifyHistoryQueue(task,itemInfoList);
		if(!"".equals(method)) {
		    //通知服务
		    Map<String, Object> data = new HashMap<String, Object>();
		    data.put("method", method);
		    data.put("task", "verifyItem");
		    // The list is copied into a new LinkedList because the map goes to another thread;
		    // later changes to the caller's list do not alter what is sent, though the item maps
		    // inside are the same objects.
		    data.put("itemInfoList", new LinkedList<Map<String, Object>>(itemInfoList));
		    this.sendToFreshBookServer(method, data);
		}

		// The count is the input size, not the number of rows changed; items with an unmatched
		// bizType, or deletes skipped after a failed backup, still count.
		long approvedCount = itemInfoList.size();
		return approvedCount;
	}
	
	/**
	 * The remote call runs on a new thread so verifyBook returns without waiting; a null server is
	 * only printed, and a failing call is only logged, so neither reaches the caller.
	 */
	private void sendToFreshBookServer(final String method, final Map<String, Object> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServiceInterface freshBookServer = RMIUtils.getRemoteServer(freshBookServerConfigFile, 3);
                if(freshBookServer == null) {
                    Me.println(new Date()+", FreshBookServer is not used.");
                    return;
                }
                try {
                    freshBookServer.work(method, data);
                } catch (Exception e) {
                    Me.writeException(exceptionLogFile, e);
                }
            }
        }).start();
	}
	
	/**
	 * 将商品主键加入审核历史队列
	 * @param actionType 操作
	 * @param itemInfoList 商品列表
	 */
	private void addToVerifyHistoryQueue(String actionType,List<Map<String, Object>> itemInfoList){
		// Builds one key per item from bizType, shopId and itemId, with a fixed "0" as the second
		// part, and appends it to the static Global.verifyHistoryList shared across the program.
		if(itemInfoList==null||itemInfoList.isEmpty()){
			return;
		}
		String itemId;
		String shopId;
		String bizType;
		String primaryKey;
		for(Map<String, Object> itemInfo : itemInfoList){
			itemId   = StringUtils.strVal(itemInfo.get("itemId"));
			shopId  = StringUtils.strVal(itemInfo.get("shopId"));
			bizType = StringUtils.strVal(itemInfo.get("bizType"));
			primaryKey = ItemDocument4Verify.getPrimaryKey(bizType, "0", shopId, itemId);
			Global.verifyHistoryList.add(primaryKey);
		}
	}
	
	/**
	 * 书籍审核通过
	 * @param itemInfoList 商品列表
	 */
	private void approveBook(List<Map<String, Object>> itemInfoList) throws Exception {
		// Returns without doing anything if either the shop or the stall connection is gone, even
		// for items that would use only one of them.
		if(this.shopDbo == null || this.stallDbo == null || itemInfoList == null) {
			return;
		}
		String userId;
		String itemId;
		String bizType;
		// One buffer is reused for every statement, so setLength(0) before each rebuild keeps the
		// previous SQL out of the next one.
		StringBuffer updateSql = new StringBuffer();
		for(Map<String, Object> itemInfo : itemInfoList) {
			userId    = StringUtils.strVal(itemInfo.get("userId"));
			itemId    = StringUtils.strVal(itemInfo.get("itemId"));
			bizType   = StringUtils.strVal(itemInfo.get("bizType"));
			updateSql.setLength(0);
			updateSql.append(" UPDATE todayItem ");
			updateSql.append(" SET certifyStatus='certified' ");
			updateSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			updateSql.append(" LIMIT 1 ");
			// bizType picks the target: "1" updates the shop database, "2" the stall database and
			// "3" both; any other value skips todayItem, but the sharded item table below is still
			// updated.
			if("1".equals(bizType)) {
				this.shopDbo.executeUpdate(updateSql.toString());
			} else if("2".equals(bizType)) {
				this.stallDbo.executeUpdate(updateSql.toString());
			} else if("3".equals(bizType)) {
				this.shopDbo.executeUpdate(updateSql.toString());
				this.stallDbo.executeUpdate(updateSql.toString());
			}
			// Pauses between statements; with four statements per item, each approved item spends
			// at least 20 ms sleeping, so 100 items add at least 2 s.
			TimeUtils.sleepMillis(5);
		    //更新上架时间
			updateSql.setLength(0);
			updateSql.append(" UPDATE todayItem ");
			updateSql.append(" SET beginSaleTime=UNIX_TIMESTAMP() ");
			updateSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			// Only a sale start that is set and already past, with a sale end that is 0 or still
			// ahead, is reset to now; for example beginSaleTime 1000, now 2000 and endSaleTime 0
			// becomes 2000, while beginSaleTime 0 is left alone.
			updateSql.append(" AND beginSaleTime > 0 AND beginSaleTime < UNIX_TIMESTAMP() ");
			updateSql.append(" AND (endSaleTime = 0 OR endSaleTime > UNIX_TIMESTAMP()) ");
			updateSql.append(" LIMIT 1 ");
			if("1".equals(bizType)) {
				this.shopDbo.executeUpdate(updateSql.toString());
			} else if("2".equals(bizType)) {
				this.stallDbo.executeUpdate(updateSql.toString());
			} else if("3".equals(bizType)) {
				this.shopDbo.executeUpdate(updateSql.toString());
				this.stallDbo.executeUpdate(updateSql.toString());
			}
			TimeUtils.sleepMillis(5);
			//更新item表中的isBuildIndex=0，
			DBOperator dboItem = this.getItemDBOperator(userId);
			String tableId = this.userTableMapHelper.getTableId(userId);
			updateSql.setLength(0);
			updateSql.append(" UPDATE item_" + tableId );
			updateSql.append(" SET certifyStatus='certified', isBuildIndex = 0 ");
			updateSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			updateSql.append(" LIMIT 1 ");
			dboItem.executeUpdate(updateSql.toString());
			TimeUtils.sleepMillis(5);
			//更新上架时间
			updateSql.setLength(0);
			updateSql.append(" UPDATE item_" + tableId );
			updateSql.append(" SET beginSaleTime=UNIX_TIMESTAMP() ");
			updateSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			updateSql.append(" AND beginSaleTime > 0 AND beginSaleTime < UNIX_TIMESTAMP() ");
			updateSql.append(" AND (endSaleTime = 0 OR endSaleTime > UNIX_TIMESTAMP()) ");
			updateSql.append(" LIMIT 1 ");
			dboItem.executeUpdate(updateSql.toString());
			TimeUtils.sleepMillis(5);
			dboItem.close();
		}
	}
	
	/**
	 * 改变商品认证状态
	 * @param certifyStatus 商品认证状态
	 * @param itemInfoList 商品列表
	 */
	private void changeItemCertifyStatus(String certifyStatus, List<Map<String, Object>> itemInfoList) throws Exception {
		// Uses the same guard and bizType routing as approveBook, but makes one todayItem update
		// and one item table update per item, with 10 ms pauses; verifyBook passes "failed" or
		// "frozen".
		if(this.shopDbo == null || this.stallDbo == null || itemInfoList == null) {
			return;
		}
		String userId;
		String itemId;
		String bizType;
		StringBuffer updateSql = new StringBuffer();
		for(Map<String, Object> itemInfo : itemInfoList) {
			userId    = StringUtils.strVal(itemInfo.get("userId"));
			itemId    = StringUtils.strVal(itemInfo.get("itemId"));
			bizType   = StringUtils.strVal(itemInfo.get("bizType"));
			updateSql.setLength(0);
			updateSql.append(" UPDATE todayItem ");
			updateSql.append(" SET certifyStatus='" + certifyStatus + "' ");
			updateSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			updateSql.append(" LIMIT 1 ");
			if("1".equals(bizType)) {
				this.shopDbo.executeUpdate(updateSql.toString());
			} else if("2".equals(bizType)) {
				this.stallDbo.executeUpdate(updateSql.toString());
			} else if("3".equals(bizType)) {
				this.shopDbo.executeUpdate(updateSql.toString());
				this.stallDbo.executeUpdate(updateSql.toString());
			}
			TimeUtils.sleepMillis(10);
			//更新item表中的认证状态
			DBOperator dboItem = this.getItemDBOperator(userId);
			String tableId = this.userTableMapHelper.getTableId(userId);
			updateSql.setLength(0);
			updateSql.append(" UPDATE item_" + tableId );
			updateSql.append(" SET certifyStatus='" + certifyStatus + "' ");
			updateSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			updateSql.append(" LIMIT 1 ");
			dboItem.executeUpdate(updateSql.toString());
			TimeUtils.sleepMillis(10);
			dboItem.close();
		}
	}
	
	/**
	 * 删除书籍
	 * @param itemInfoList 商品列表
	 */
	private void deleteBook(List<Map<String, Object>> itemInfoList) throws Exception {
		// For each item, the clean log is written and the row backed up before anything is
		// deleted, because the deletes below remove the item from todayItem, item_ and itemDesc_.
		if(this.shopDbo == null || this.stallDbo == null || itemInfoList == null) {
			return;
		}
		String userId;
		String itemId;
		String bizType;
		StringBuffer deleteSql = new StringBuffer();
		for(Map<String, Object> itemInfo : itemInfoList) {
			userId    = StringUtils.strVal(itemInfo.get("userId"));
			itemId    = StringUtils.strVal(itemInfo.get("itemId"));
			bizType   = StringUtils.strVal(itemInfo.get("bizType"));
			
			//写日志文件
			VerifyUtils.writeCleanLog(this.deleteIndexLogFile, itemInfo);
			
			//获取用户商品表数据库操作对象
			DBOperator dboItem = this.getItemDBOperator(userId);
			String tableId = this.userTableMapHelper.getTableId(userId);
			//备份
			if(this.backupBookRecord(userId, itemId, tableId, dboItem) != 0) {
				// A nonzero backup result skips every delete for this item, leaving its rows in
				// place, although its clean log entry has already been written.
				dboItem.close();
				continue;
			}
			
            //删除书店或档口中的记录
			deleteSql.setLength(0);
			// Same bizType routing as approveBook: "1" shop, "2" stall, "3" both; any other value
			// leaves todayItem untouched.
			deleteSql.append(" DELETE FROM todayItem ");
			deleteSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			deleteSql.append(" LIMIT 1");
			if("1".equals(bizType)) {
				this.shopDbo.executeUpdate(deleteSql.toString());
			} else if("2".equals(bizType)) {
				this.stallDbo.executeUpdate(deleteSql.toString());
			} else if("3".equals(bizType)) {
				this.shopDbo.executeUpdate(deleteSql.toString());
				this.stallDbo.executeUpdate(deleteSql.toString());
			}
			
			//删除商品记录
			deleteSql.setLength(0);
			deleteSql.append(" DELETE FROM item_" + tableId );
			deleteSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			deleteSql.append(" LIMIT 1");
			dboItem.executeUpdate(deleteSql.toString());
			
			//删除商品说明记录
			deleteSql.setLength(0);
			// The description table uses the same tableId suffix as the item table, both taken
			// from the user mapping.
			deleteSql.append(" DELETE FROM itemDesc_" + tableId );
			deleteSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
			deleteSql.append(" LIMIT 1");
			dboItem.executeUpdate(deleteSql.toString());
			
			dboItem.close();
		}
	}

	/**
	 * 备份书籍商品记录
	 * @param userId 用户Id
	 * @param itemId 商品Id
	 * @param tableId 商品表Id
	 * @param dboItem 商品数据库对象
	 * @return 操作结果
	 */
	private int backupBookRecord(String userId, String itemId, String tableId, DBOperator dboItem) throws Exception {
		//SELECT
		StringBuffer itemFields = new StringBuffer();
		// The SELECT and INSERT lists name the same 25 columns in the same order, and the VALUES
		// list below follows that order plus five extra columns, so adding a column means changing
		// all three.
		itemFields.append("itemId, bizType, userId, catId, myCatId, itemName, author, press, price, ");
		itemFields.append("pubDate, years, discount,number, quality, beginSaleTime, endSaleTime, ");
		itemFields.append("oriPrice, itemSn, imgUrl, viewedNum, isBuildIndex,");
		itemFields.append("isDelete, certifyStatus, olReceiveType, addTime");
		
		//INSERT
		StringBuffer insertFields = new StringBuffer();
		insertFields.append("itemId,bizType, userId, catId, myCatId, itemName, author, press, price, ");
		insertFields.append("pubDate, years, discount, number, quality, beginSaleTime, endSaleTime, ");
		insertFields.append("oriPrice, itemSn, imgUrl, viewedNum,isBuildIndex,");
		insertFields.append("isDelete, certifyStatus, olReceiveType, addTime");
		
		//SELECT 找数据
		StringBuffer itemSql = new StringBuffer();
		itemSql.append(" SELECT " + itemFields.toString() );
		itemSql.append(" FROM item_" + tableId );
		itemSql.append(" WHERE itemId='" + escapeSql(itemId) + "'");
		itemSql.append(" LIMIT 1");
		// The row is read through the sharded connection, but the backup is written through
		// shopDbo below, so deletedViolativeItemByAdmin is in the shop database.
		Map<String, Object> itemInfo = dboItem.getRow(itemSql.toString());
		
		//插入备份数据库字段
		StringBuffer fieldSql = new StringBuffer();
		// MySQL REPLACE deletes any existing row that collides on a unique key and inserts this
		// one instead of failing.
		fieldSql.append(" REPLACE INTO deletedViolativeItemByAdmin ");
		fieldSql.append(" (" + insertFields.toString() + ", params,isSaled,saledTime,whoDel,delTime) " );
		
		//插入备份数据库数值
		StringBuffer valueSql = new StringBuffer();
		valueSql.append(" VALUES (");
		valueSql.append("'" + escapeSql(itemId) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("bizType"))) + "', ");
		valueSql.append("'" + escapeSql(userId) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("catId"))) + "', ");
		// userId and itemId come from the arguments, not from the fetched row, and myCatId goes
		// through intVal, so it is written as a number.
		valueSql.append("'" + StringUtils.intVal(itemInfo.get("myCatId")) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("itemName"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("author"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("press"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("price"))) + "', ");
		if(itemInfo.get("pubDate") != null) {
			valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("pubDate"))) + "', ");
		} else {
			// A null pubDate is stored as the zero date rather than as an empty string.
			valueSql.append("'0000-00-00', ");
		}
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("years"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("discount"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("number"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("quality"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("beginSaleTime"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("endSaleTime"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("oriPrice"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("itemSn"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("imgUrl"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("viewedNum"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("isBuildIndex"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("isDelete"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("certifyStatus"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("olReceiveType"))) + "', ");
		valueSql.append("'" + escapeSql(StringUtils.strVal(itemInfo.get("addTime"))) + "', ");
		// The five extra columns: empty params, isSaled and saledTime set to 0, whoDel set to
		// 'admin', and delTime set to the current time.
		valueSql.append("'', ");
		valueSql.append("'0', ");
		valueSql.append("'0', ");
		valueSql.append("'admin', ");
		valueSql.append("'" + TimeUtils.getCurrentTime() + "'");
		valueSql.append(")");
		
		//进行备份操作
		StringBuffer replaceSql = new StringBuffer();
		replaceSql.append(fieldSql.toString() + valueSql.toString());
		// The affected-row count is the only success signal; a REPLACE that overwrote an existing
		// row reports 2 in MySQL, which still counts as success.
		int rows = this.shopDbo.executeUpdate(replaceSql.toString());
		TimeUtils.sleepMillis(10);
		// A backup that wrote no row failed: that returns 1, with the connection's last exception
		// logged; success returns 0.
		Exception e = this.shopDbo.getLastException();
		if(rows <= 0) {
			Me.println("Exception in backupBookRecord(), UserId:" + userId);
			Me.writeException(this.exceptionLogFile, e);
			return 1;
		}
		return 0;
	}
	
	/**
	 * 转义SQL字符串值中的反斜杠和单引号
	 * @param value 原始值
	 * @return 转义后的值
	 */
	private static String escapeSql(String value) {
		// A null value comes back unchanged, and string concatenation then writes it as the text
		// null.
		if(value == null) {
			return value;
		}
		// Backslashes are doubled first so the quote step adds none; "it's" becomes "it''s" and
		// "a\b" becomes "a\\b".
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * 获取用户商品表数据库操作对象
	 * @param userId 用户Id
	 * @return 用户商品表数据库操作对象
	 */
	private DBOperator getItemDBOperator(String userId) throws Exception {
		// Looks up the user's shard and opens a connection to its masterHost and dbName with the
		// sharding credentials; approveBook, changeItemCertifyStatus and deleteBook close the
		// returned DBOperator at the end of each item.
		Map<String, Object> dbParams = this.userTableMapHelper.getDbParams(userId);
		String host = StringUtils.strVal(dbParams.get("masterHost"));
		String dbName = StringUtils.strVal(dbParams.get("dbName"));
		DBOperator dboItem = DbUtils.getShardingItemDbo(host, dbName, this.shardingUsername, this.shardingPassword);
		return dboItem;
	}
}
