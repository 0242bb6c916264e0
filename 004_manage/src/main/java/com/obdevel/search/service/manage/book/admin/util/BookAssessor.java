/*
 * Carries out admin delete, reject and freeze actions on book listings, one item record at a time.
 * The constructor reads log paths and a MySQL config path, then loads two helpers. They resolve a
 * shop to its user, and a user to a table suffix and a sharded item database. verifyBook is the
 * entry point: it writes an action log line for every record before dispatching on the task name.
 * Each item gets its own sharded connection, opened and closed inside the loop. A deletion runs
 * only after the item row has been copied into a backup table in the shop database.
 */
package com.obdevel.search.service.manage.book.admin.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * BookAssessor(书籍<删除/下架>处理)  <br>
 * </p>
 */

public class BookAssessor {
	public Exception lastException;

	/**
	 * Path of the main config file that initialize reads for the log paths and the MySQL config
	 * path.
	 */
	private String configFile;

	/**
	 * Every caught database or setup error in this class is appended to this file through
	 * Me.writeException.
	 */
	private String exceptionLogFile;
	/**
	 * Each verifyBook task writes its action log to one of these three files.
	 */
	private String deleteIndexLogFile;
	private String rejectBookLogFile;
	private String frozenBookLogFile;
	/**
	 * Used both to open the shop, stall, meta and sharded connections and, in initialize, to read
	 * the sharding credentials.
	 */
	private String mysqlDbConfigFile;
	
	/**
	 * Supplies the userId when an incoming record has none, looked up by shopId.
	 */
	private ShopInfoHelper shopInfoHelper;
	/**
	 * Maps a userId to the table suffix of its item tables and to the host and database that hold
	 * them.
	 */
	private UserTableMapHelper userTableMapHelper;
	/**
	 * Credentials for every sharded item database; they come from the MySQL config file, not from
	 * the main config.
	 */
	private String shardingUsername;
	private String shardingPassword;
	
	
	/**
	 * Builds an assessor from a local config path only to run initialize; no book action is
	 * performed.
	 */
	public static void main(String[] args) {
		String configFile = "F:/svn/search/src/trunk/kmanage/conf/admin_book_service_manager.conf";
		
		BookAssessor bookAssessor = new BookAssessor(configFile);
		
		System.out.println("lastException:" + bookAssessor.lastException);
	}
	
	public BookAssessor(String configFile) {
		this.configFile = configFile;
		
		initialize();
	}
	
	private void initialize() {
		// One reader serves both files: first the main config, then the MySQL config reopened
		// below.
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		this.exceptionLogFile = reader.get("ExceptionLog");
		this.deleteIndexLogFile = reader.get("DeleteIndexLog");
		this.rejectBookLogFile = reader.get("RejectBookLog");
		this.frozenBookLogFile = reader.get("FrozenBookLog");
		this.mysqlDbConfigFile = reader.get("MySQLDBConfig");
		
		//初始化ShopInfoHelper
		DBOperator shopDbo = null;
		// Failures while loading either helper are logged to the exception log and not rethrown,
		// so construction still returns.
		try {			
			shopDbo = DbUtils.getShopDbo(this.mysqlDbConfigFile);
			this.shopInfoHelper = new ShopInfoHelper();
			this.shopInfoHelper.init(shopDbo);
			shopDbo.close();
		} catch (Exception e) {
			Me.writeException(this.exceptionLogFile, e);
		} finally {
			if (shopDbo != null) {
				shopDbo.close();
			}
		}
		
		//初始化UserTableMapHelper
		DBOperator metaDbo = null;
		try {			
			metaDbo = DbUtils.getMetaDbo(this.mysqlDbConfigFile);
			this.userTableMapHelper = new UserTableMapHelper();
			this.userTableMapHelper.init(metaDbo);
			metaDbo.close();
		} catch (Exception e) {
			Me.writeException(this.exceptionLogFile, e);
		} finally {
			if (metaDbo != null) {
				metaDbo.close();
			}
		}
		
		// The sharding credentials live in the MySQL config, so the reader is pointed at that file
		// after the helpers are built.
		reader.open(this.mysqlDbConfigFile);
		this.shardingUsername = StringUtils.strVal(reader.get("shardingUsername"));
		this.shardingPassword = StringUtils.strVal(reader.get("shardingPassword"));
		
		reader = null;
	}
	
	/**
	 * Appends one tab-separated line per record: current date, indexGroup, bizType, shopId,
	 * itemId, saleStatus, shopName, itemName. For example, a record with shopId 7 and itemId 42
	 * yields a line with "7" and "42" in the fourth and fifth fields. A null list throws
	 * NullPointerException in the for-each loop.
	 */
	public void writeVerifyActLog(String logFile, List<Map<String, Object>> itemInfoList) {
		StringBuffer log = new StringBuffer();
		for (Map<String, Object> record : itemInfoList) {
			// The buffer is reused, so it is cleared before each record; otherwise lines would
			// accumulate.
			log.setLength(0);
			
			log.append(TimeUtils.getCurrentDate() + "\t");
			log.append(StringUtils.strVal(record.get("indexGroup"))+ "\t");
			log.append(StringUtils.strVal(record.get("bizType"))+ "\t");
			log.append(StringUtils.strVal(record.get("shopId"))+ "\t");
			log.append(StringUtils.strVal(record.get("itemId"))+ "\t");
			log.append(StringUtils.strVal(record.get("saleStatus"))+ "\t");
			log.append(StringUtils.strVal(record.get("shopName"))+ "\t");
			log.append(StringUtils.strVal(record.get("itemName")));
			
			FileUtils.appendContent(logFile, log.toString(), true);
		}
		
		log.setLength(0);
	}
	
	/**
	 * The task match is case-insensitive. "Delete" removes items, "Reject" sets certifyStatus to
	 * failed, and "Frozen" sets it to frozen. Each of these returns true whatever happens to the
	 * individual items. Any other task returns false without logging or touching the database. The
	 * log is written before the action, so skipped items still appear in it.
	 */
	public boolean verifyBook(final String task, Map<String, Object> parameters) {
		List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) parameters.get("itemInfoList");
		
		if ("Delete".equalsIgnoreCase(task)) {
			this.writeVerifyActLog(this.deleteIndexLogFile, itemInfoList);
			this.deleteItemRecord(itemInfoList);
			
			return true;
		} else if ("Reject".equalsIgnoreCase(task)) {
			this.writeVerifyActLog(this.rejectBookLogFile, itemInfoList);
			this.changeItemCertifyStatus("failed", itemInfoList);
			
			return true;
		} else if ("Frozen".equalsIgnoreCase(task)) {
			this.writeVerifyActLog(this.frozenBookLogFile, itemInfoList);
			this.changeItemCertifyStatus("frozen", itemInfoList);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Returns false only for a null list; otherwise it returns true even when every record was
	 * skipped. Per record it resolves the user and table, reads the row, backs it up and then
	 * deletes it.
	 */
	private boolean deleteItemRecord(List<Map<String, Object>> recordList) {
		if (recordList == null) {
			return false;
		}
		
		String shopId;
		String itemId;
		String userId;
		int saleStatus;
		Map<String, Object> itemInfo;
		String tableId;
		for (Map<String, Object> record : recordList) {
			shopId = StringUtils.strVal(record.get("shopId"));
			itemId = StringUtils.strVal(record.get("itemId"));
			userId = StringUtils.strVal(record.get("userId"));
			saleStatus = StringUtils.intVal(record.get("saleStatus"));
			// A record may carry userId directly; a missing or empty one is resolved from shopId.
			if (userId == null || "".equals(userId)) {
				userId = this.shopInfoHelper.getUserId(shopId);
			}
			
			tableId = this.userTableMapHelper.getTableId(userId);
			// Without both a user and a table suffix no table name can be built, so the record is
			// skipped.
			if ("".equals(userId) || "".equals(tableId)) {
				continue;
			}
			
			//连接表所在的数据库
			DBOperator dboItem = null;
			try {
				dboItem = this.getItemDBOperator(userId);
			} catch (Exception e2) {
				e2.printStackTrace();
				
				Me.writeException(this.exceptionLogFile, e2);
				continue;
			}
			// saleStatus 0 reads from item_<tableId>; any other value reads from
			// saledItem_<tableId>.
			itemInfo = this.getItemInfo(tableId, itemId, dboItem, saleStatus);
			// getItemInfo returns an empty map when the row is missing or the query fails; either
			// way there is nothing to back up.
			if (itemInfo == null || itemInfo.isEmpty()) {
				dboItem.close();
				continue;
			}
			
			// Stored in the backup row's isSaled column, which records which table the copy came
			// from.
			itemInfo.put("isSaled", saleStatus);
			// The delete runs only after backupBookRecord returns 0, so a removed row always has a
			// copy in deletedViolativeItemByAdmin.
			if (0 != this.backupBookRecord(userId, itemId, tableId, itemInfo)) {
				dboItem.close();
				continue;
			}
			
			// Uses the same saleStatus == 0 test as getItemInfo, so the rows deleted come from the
			// table that was backed up.
			if (saleStatus == 0) {
				this.deleteUnSaledItem(tableId, userId, itemId, dboItem);
			} else {
				this.deleteSaledItem(tableId, userId, itemId, dboItem);
			}
			dboItem.close();
		}
		
		return true;
	}
	
	/**
	 * Selects 25 columns, the same list, in the same order, that backupBookRecord writes. The
	 * table name is built from tableId and itemId is bound as a parameter. The result is keyed by
	 * column label and is never null. It is empty when no row matches or a SQLException is logged.
	 * The connection is left open; callers close dboItem afterwards.
	 */
	private Map<String, Object> getItemInfo(String tableId, String itemId, DBOperator dboItem, int saleStatus) {
		StringBuffer itemFields = new StringBuffer();
		itemFields.append("itemId,bizType, userId, catId, myCatId, itemName, author, press, ");
		itemFields.append("price, pubDate, years, discount,number, quality, beginSaleTime, endSaleTime, ");
		itemFields.append("oriPrice, itemSn, imgUrl, viewedNum,isBuildIndex, ");
		itemFields.append("isDelete, certifyStatus, olReceiveType, addTime");
		StringBuffer itemSql = new StringBuffer();
		itemSql.append(" SELECT " + itemFields.toString());
		if (saleStatus == 0) {
			itemSql.append(" FROM item_" + tableId);
		} else {
			itemSql.append(" FROM saledItem_" + tableId);
		}
		itemSql.append(" WHERE itemId=?");
		itemSql.append(" LIMIT 1");
		Map<String, Object> itemInfo = new HashMap<String, Object>();
		try {
			Connection conn = dboItem.getConnection();
			PreparedStatement pstmt = conn.prepareStatement(itemSql.toString());
			try {
				pstmt.setString(1, itemId);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					ResultSetMetaData meta = rs.getMetaData();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						itemInfo.put(meta.getColumnLabel(i), rs.getObject(i));
					}
				}
				rs.close();
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			Me.writeException(this.exceptionLogFile, e);
		}
			
		return itemInfo;
	}
	
	/**
	 * Deletes at most one row from each of item_, itemDesc_ and itemPic_ for the suffix, all in
	 * one transaction. Auto-commit is switched off, the three deletes run, then commit. A
	 * SQLException rolls all of them back. The finally block turns auto-commit back on, so later
	 * statements on the same connection commit on their own again.
	 */
	private void deleteUnSaledItem(String tableId, String userId, String itemId, DBOperator dboItem) {
		String delItemSql;
		Connection conn = null;
		try {
			conn = dboItem.getConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
			
			Me.writeException(this.exceptionLogFile, e1);
		}
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e3) {
			e3.printStackTrace();
			
			Me.writeException(this.exceptionLogFile, e3);
		}
		try {
			delItemSql = "DELETE FROM item_" + tableId + " WHERE itemId=? LIMIT 1";
			this.executeUpdate(conn, delItemSql, itemId);
			delItemSql = "DELETE FROM itemDesc_" + tableId + " WHERE itemId=? LIMIT 1";
			this.executeUpdate(conn, delItemSql, itemId);
			delItemSql = "DELETE FROM itemPic_" + tableId + " WHERE itemId=? LIMIT 1";
			this.executeUpdate(conn, delItemSql, itemId);

			conn.commit();
		} catch (SQLException e2) {
			e2.printStackTrace();
			
			Me.writeException(this.exceptionLogFile, e2);
			try {
				conn.rollback();
			} catch (SQLException e4) {
				e4.printStackTrace();
				Me.writeException(this.exceptionLogFile, e4);
			}
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e1) {
				e1.printStackTrace();
				
				Me.writeException(this.exceptionLogFile, e1);
			}
		}
	}

	/**
	 * Same transaction as deleteUnSaledItem, applied to the saledItem_, saledItemDesc_ and
	 * saledItemPic_ tables. Errors here are only logged, not printed.
	 */
	private void deleteSaledItem(String tableId, String userId, String itemId, DBOperator dboItem) {
		String delItemSql;
		Connection conn = null;
		try {
			conn = dboItem.getConnection();
		} catch (SQLException e1) {
			Me.writeException(this.exceptionLogFile, e1);
		}
		try {
			conn.setAutoCommit(false);
		} catch (SQLException e3) {
			Me.writeException(this.exceptionLogFile, e3);
		}
		try {
			delItemSql = "DELETE FROM saledItem_" + tableId + " WHERE itemId=? LIMIT 1";
			this.executeUpdate(conn, delItemSql, itemId);
			delItemSql = "DELETE FROM saledItemDesc_" + tableId + " WHERE itemId=? LIMIT 1";
			this.executeUpdate(conn, delItemSql, itemId);
			delItemSql = "DELETE FROM saledItemPic_" + tableId + " WHERE itemId=? LIMIT 1";
			this.executeUpdate(conn, delItemSql, itemId);

			conn.commit();
		} catch (SQLException e2) {
			Me.writeException(this.exceptionLogFile, e2);
			try {
				conn.rollback();
			} catch (SQLException e4) {
				Me.writeException(this.exceptionLogFile, e4);
			}
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e1) {
				Me.writeException(this.exceptionLogFile, e1);
			}
		}
	}
	
	/**
	 * Only "failed" and "frozen" are accepted; any other status, or a null or empty list, returns
	 * without doing anything. Per item it opens the sharded database and reads the row to learn
	 * bizType. It then updates the shared todayItem table for unsold items and the item's own
	 * table.
	 */
	private void changeItemCertifyStatus(String certifyStatus, List<Map<String, Object>> itemInfoList) {
		if (!StringUtils.inArray(certifyStatus, new String[] {"failed", "frozen"})) {
			return;
		}
		if (itemInfoList == null || itemInfoList.isEmpty()) {
			return;
		}
		
		StringBuffer updateSql = new StringBuffer();
		
		for (Map<String, Object> itemInfo : itemInfoList) {
			String shopId = StringUtils.strVal(itemInfo.get("shopId"));
			String itemId = StringUtils.strVal(itemInfo.get("itemId"));
			int saleStatus = StringUtils.intVal(itemInfo.get("saleStatus"));
			String userId = StringUtils.strVal(itemInfo.get("userId"));
			if (userId == null || "".equals(userId)) {
				userId = this.shopInfoHelper.getUserId(shopId);
			}
			
			String tableId = this.userTableMapHelper.getTableId(userId);
			
			//连接表所在的数据库
			DBOperator dboItem = null;
			try {
				dboItem = this.getItemDBOperator(userId);
			} catch (Exception e) {
				Me.writeException(this.exceptionLogFile, e);
				continue;
			}
			
			Map<String, Object> tmpItemInfo = this.getItemInfo(tableId, itemId, dboItem, saleStatus);
			// bizType decides which shared databases hold a todayItem copy: 1 is the shop
			// database, 2 the stall database and 3 both. Any other value updates neither.
			String bizType = StringUtils.strVal(tmpItemInfo.get("bizType"));
			if (saleStatus == 0) {
				//实时表（只有售书信息，没有售出信息，无需到数据库修改审核标识）
				updateSql.setLength(0);
				updateSql.append(" UPDATE todayItem ");
				updateSql.append(" SET certifyStatus=? ");
				updateSql.append(" WHERE itemId=?");
				updateSql.append(" LIMIT 1 ");
				
				try {
					if ("1".equals(bizType)) {
						//书店图书
						DBOperator shopDbo = DbUtils.getShopDbo(this.mysqlDbConfigFile);
						this.executeUpdate(shopDbo, updateSql.toString(), certifyStatus, itemId);
						shopDbo.close();
					} else if ("2".equals(bizType)) {
						DBOperator stallDbo = DbUtils.getStallDbo(this.mysqlDbConfigFile);
						this.executeUpdate(stallDbo, updateSql.toString(), certifyStatus, itemId);
						stallDbo.close();
					} else if ("3".equals(bizType)) {
						DBOperator shopDbo = DbUtils.getShopDbo(this.mysqlDbConfigFile);
						DBOperator stallDbo = DbUtils.getStallDbo(this.mysqlDbConfigFile);
						this.executeUpdate(shopDbo, updateSql.toString(), certifyStatus, itemId);
						this.executeUpdate(stallDbo, updateSql.toString(), certifyStatus, itemId);
						
						shopDbo.close();
						stallDbo.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Only saleStatus exactly 1 updates saledItem_; every other value, including 0 and 2,
			// updates item_.
			if (1 == saleStatus) {
				updateSql.setLength(0);
				updateSql.append(" UPDATE saledItem_" + tableId);
				updateSql.append(" SET certifyStatus=?, isBuildIndex=0 ");
				// && is MySQL's AND, so the row must match both the item and its owner.
				updateSql.append(" WHERE itemId=? && userId=?");
				updateSql.append(" LIMIT 1 ");
				try {
					this.executeUpdate(dboItem, updateSql.toString(), certifyStatus, itemId, userId);
				} catch (SQLException e) {
					Me.writeException(this.exceptionLogFile, e);
				}
			} else {
				updateSql.setLength(0);
				updateSql.append(" UPDATE item_" + tableId);
				updateSql.append(" SET certifyStatus=?, isBuildIndex=0 ");
				updateSql.append(" WHERE itemId=? && userId=?");
				updateSql.append(" LIMIT 1 ");
				try {
					this.executeUpdate(dboItem, updateSql.toString(), certifyStatus, itemId, userId);
				} catch (SQLException e) {
					Me.writeException(this.exceptionLogFile, e);
				}
				TimeUtils.sleepMillis(10L);
			}
			dboItem.close();
		}
	}
	
	/**
	 * Copies the item into deletedViolativeItemByAdmin in the shop database. There are 25 item
	 * columns plus params, isSaled, saledTime, whoDel and delTime, which makes 30 values. It
	 * returns 0 on success and 1 if the connection or the statement fails. REPLACE overwrites any
	 * existing row with the same key, so a repeated deletion of one item keeps a single backup
	 * row.
	 */
	private int backupBookRecord(String userId, String itemId, String tableId, 
			Map<String, Object> itemInfo) {
		StringBuffer fields = new StringBuffer();
		fields.append("itemId,bizType,userId,catId,myCatId,itemName,author,press,price,");
		fields.append("pubDate,years,discount,number,quality,beginSaleTime,endSaleTime,");
		fields.append("oriPrice,itemSn,imgUrl,viewedNum,isBuildIndex,");
		fields.append("isDelete,certifyStatus,olReceiveType,addTime");
		StringBuffer fieldSql = new StringBuffer();
		fieldSql.append(" REPLACE INTO deletedViolativeItemByAdmin ");
		fieldSql.append(" (" + fields.toString() + ", params,isSaled,saledTime,whoDel,delTime) ");
		
		List<Object> values = new ArrayList<Object>();
		values.add(itemId);
		values.add(StringUtils.strVal(itemInfo.get("bizType")));
		values.add(userId);
		values.add(StringUtils.strVal(itemInfo.get("catId")));
		// myCatId is forced through an int conversion before being stored as a string.
		values.add(String.valueOf(StringUtils.intVal(itemInfo.get("myCatId"))));
		values.add(StringUtils.strVal(itemInfo.get("itemName")));
		values.add(StringUtils.strVal(itemInfo.get("author")));
		values.add(StringUtils.strVal(itemInfo.get("press")));
		values.add(StringUtils.strVal(itemInfo.get("price")));
		// A null pubDate is replaced with the zero date string rather than left empty.
		if (itemInfo.get("pubDate") != null) {
			values.add(StringUtils.strVal(itemInfo.get("pubDate")));
		} else {
			values.add("0000-00-00");
		}
		values.add(StringUtils.strVal(itemInfo.get("years")));
		values.add(StringUtils.strVal(itemInfo.get("discount")));
		values.add(StringUtils.strVal(itemInfo.get("number")));
		values.add(StringUtils.strVal(itemInfo.get("quality")));
		values.add(StringUtils.strVal(itemInfo.get("beginSaleTime")));
		values.add(StringUtils.strVal(itemInfo.get("endSaleTime")));
		values.add(StringUtils.strVal(itemInfo.get("oriPrice")));
		values.add(StringUtils.strVal(itemInfo.get("itemSn")));
		values.add(StringUtils.strVal(itemInfo.get("imgUrl")));
		values.add(StringUtils.strVal(itemInfo.get("viewedNum")));
		values.add(StringUtils.strVal(itemInfo.get("isBuildIndex")));
		values.add(StringUtils.strVal(itemInfo.get("isDelete")));
		values.add(StringUtils.strVal(itemInfo.get("certifyStatus")));
		values.add(StringUtils.strVal(itemInfo.get("olReceiveType")));
		values.add(StringUtils.strVal(itemInfo.get("addTime")));
		// params is always empty, saledTime "0", whoDel "admin" and delTime the current time.
		values.add("");
		values.add(StringUtils.strVal(itemInfo.get("isSaled")));
		values.add("0");
		values.add("admin");
		values.add(String.valueOf(TimeUtils.getCurrentTime()));
		
		StringBuffer valueSql = new StringBuffer();
		valueSql.append(" VALUES (");
		// One placeholder per value, so 30 values give "?, ?, …" with 30 marks. The column list
		// above must stay in the same order as the values list.
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				valueSql.append(", ");
			}
			valueSql.append("?");
		}
		valueSql.append(")");
		
		StringBuffer replaceSql = new StringBuffer();
		replaceSql.append(fieldSql.toString() + valueSql.toString());
		DBOperator shopDbo = null;
		
		try {
			shopDbo = DbUtils.getShopDbo(mysqlDbConfigFile);
			try {
				// An Object[] passed to a varargs parameter is used as the array itself, so each
				// of the 30 values binds to its own placeholder.
				this.executeUpdate(shopDbo, replaceSql.toString(), values.toArray());
				TimeUtils.sleepMillis(10L);
				return 0;
			} catch (SQLException e) {
				Me.println("Exception in backupBookRecord(), UserId:" + userId);
				Me.writeException(exceptionLogFile, e);
			}
		} catch (Exception e) {
			// Without the Shop DB there is no backup, so the item is not deleted.
			e.printStackTrace();
			return 1;
		} finally {
			if (shopDbo != null) {
				shopDbo.close();
			}
		}
		// Reached only after a SQLException from the REPLACE has been logged.
		return 1;
	}
	
	/**
	 * Binds each parameter at 1-based position i + 1 and returns the affected row count. The
	 * statement is closed even when execution throws; the connection is not.
	 */
	private int executeUpdate(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				pstmt.setObject(i + 1, params[i]);
			}
			return pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
	}
	
	/**
	 * Runs the statement on the DBOperator's connection, so it takes part in whatever auto-commit
	 * or transaction state that connection is in.
	 */
	private int executeUpdate(DBOperator dbo, String sql, Object... params) throws SQLException {
		return this.executeUpdate(dbo.getConnection(), sql, params);
	}
	
	/**
	 * Looks up masterHost and dbName for the user and opens that sharded database with the shared
	 * sharding credentials. The caller owns the returned operator and must close it.
	 */
	private DBOperator getItemDBOperator(String userId) throws Exception {
		Map<String, Object> dbParams = this.userTableMapHelper.getDbParams(userId);
		
		String host = StringUtils.strVal(dbParams.get("masterHost"));
		String dbName = StringUtils.strVal(dbParams.get("dbName"));
		
		DBOperator dboItem = DbUtils.getShardingItemDbo(host, dbName, this.shardingUsername, this.shardingPassword);
		
		return dboItem;
	}
}
