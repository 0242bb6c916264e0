/*
 * Keeps the bookIndexBoost table, one boost value per bizType and shopId pair, for an admin tool:
 * a paged search, a bulk add from a newline-separated id list, bulk changes of boost or memo, and
 * a delete. The constructor reads the config and loads a UserTableMapHelper from the meta database
 * once. Each record method opens its own search-database connection and closes it before
 * returning, and all of them are synchronized on the instance, so calls run one at a time. Adding
 * checks every id against shopInfo in the shop or bookstall database that bizType selects.
 * Deleting also sets isBuildIndex to 0 on that shop owner's rows in the sharded item_ and
 * saledItem_ tables.
 */
package com.obdevel.search.service.manage.book.admin.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookBoostManager {

	/**
	 * Runs a sample search and prints the result map; with searchType 0 the keywords are ignored,
	 * so every row matches.
	 */
	public static void main(String[] args) {
		String configFile = "E:/search/src/trunk/kmanage/conf/admin_book_service_manager.conf";
		BookBoostManager manager = new BookBoostManager(configFile);
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("paginationSize", "100");
		parameters.put("page", "1");
		parameters.put("keywords", "书");
		parameters.put("searchType", "0");
		Map<String, Object> resultSet = manager.searchBoostRecord(parameters);
		System.out.println(resultSet);
	}

	private String configFile = "";
	private String exceptionLogFile;
	/**
	 * Set from the main config's MySQLDBConfig entry and passed to every connection factory call;
	 * initialize also reopens this file to read the sharding credentials.
	 */
	private String mysqlDbConfigFile = "";
	/**
	 * Loaded once during construction; deleteBoostRecord uses it to turn a userId into its shard
	 * table id and its masterHost and dbName.
	 */
	private UserTableMapHelper userTableMapHelper;
	/**
	 * The user name and password for the per-user shard databases that deleteBoostRecord opens.
	 */
	private String shardingUsername;
	private String shardingPassword;

	/**
	 * All the state the other methods need is loaded here; if loading the table map throws, the
	 * stack trace is printed and construction carries on.
	 */
	public BookBoostManager(String configFile) {
		this.configFile = configFile;
		this.initialize();
	}

	/**
	 * The order of reads matters. The reader is reopened on the MySQL config file, so ExceptionLog
	 * and MySQLDBConfig must be read from the main file first, and the sharding credentials only
	 * after that. The meta connection (userMap and tableMap live in the Meta DB) is used only for
	 * the helper's init and is closed right after it.
	 */
	private void initialize() {
		ConfigReader reader = new ConfigReader();
		reader.open(this.configFile);
		this.exceptionLogFile = reader.get("ExceptionLog");
		this.mysqlDbConfigFile = reader.get("MySQLDBConfig");
		this.userTableMapHelper = new UserTableMapHelper();
		try {
			DBOperator dboMeta = com.obdevel.search.service.book.util.DbUtils.getMetaDbo(this.mysqlDbConfigFile);
			this.userTableMapHelper.init(dboMeta);
			dboMeta.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		reader.open(this.mysqlDbConfigFile);
		this.shardingUsername = StringUtils.strVal(reader.get("shardingUsername"));
		this.shardingPassword = StringUtils.strVal(reader.get("shardingPassword"));

		reader = null;
	}

	// 转义SQL字符串字面量中的特殊字符
	private static String escapeSql(String value) {
		// Doubles backslashes and single quotes, and callers always put the result inside single
		// quotes. Example: a\'b becomes a\\''b, which MySQL reads back as a backslash and then one
		// quote within the literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Runs a COUNT with the same WHERE clause first, so the requested page can be clamped before
	 * the page query runs. Returns the rows with recordCount, pageCount and currentPage, and
	 * status is always "0".
	 */
	public synchronized Map<String, Object> searchBoostRecord(Map<String, Object> parameters) {
		DBOperator dbo = DbUtils.getSearchDbo(this.mysqlDbConfigFile);
		// 查询条件
		String keywords = StringUtils.strVal(parameters.get("keywords")).trim();
		// searchType chooses the filter: 1 is a shopName substring, 2 an exact shopId, 3 an exact
		// adminRealName. 0, any other value, or blank keywords fall back to WHERE 1, which lists
		// every row.
		int searchType = StringUtils.intVal(parameters.get("searchType"));
		String whereClause = "";
		if (searchType == 0) {
			whereClause = " 1 ";
		} else if (1 == searchType && !"".equals(keywords)) {
			whereClause = " shopName like '%" + escapeSql(keywords) + "%' ";
		} else if (2 == searchType && !"".equals(keywords)) {
			whereClause = " shopId='" + escapeSql(keywords) + "'";
		} else if (3 == searchType && !"".equals(keywords)) {
			whereClause = " adminRealName='" + escapeSql(keywords) + "' ";
		} else {
			whereClause = " 1 ";
		}

		// 分页
		int pageSize = StringUtils.intVal(parameters.get("paginationSize"));
		// A size that parses to 0 falls back to 100 rows per page.
		pageSize = pageSize == 0 ? 100 : pageSize;
		String countSql = "SELECT COUNT(1) FROM bookIndexBoost WHERE " + whereClause;
		int recordCount = StringUtils.intVal(dbo.getOne(countSql));
		// 页数
		int pageCount = (int) Math.ceil((double) recordCount / (double) pageSize);
		// 当前页
		int currentPage = StringUtils.intVal(parameters.get("currentPage"));
		// Clamps the page to [1, pageCount]. Example: 250 rows at 100 per page give pageCount 3,
		// so a requested page 5 becomes 3 and LIMIT 200,100 returns the last 50 rows; with no rows
		// the page is 1.
		currentPage = currentPage > pageCount ? pageCount : currentPage;
		currentPage = currentPage < 1 ? 1 : currentPage;
		// 开始记录
		int start = (currentPage - 1) * pageSize;
		// 结束记录
		int end = start + pageSize;
		end = end > recordCount ? recordCount : end;

		StringBuffer querySql = new StringBuffer();
		querySql.append(" SELECT id,shopId,boost,shopName,bizType,memo, ");
		// The casts return modifyTime and isUpdatedIndex as strings in each row map.
		querySql.append(" CAST(modifyTime AS CHAR) AS modifyTime, ");
		querySql.append(" adminRealName, ");
		querySql.append(" CAST(isUpdatedIndex AS CHAR) AS isUpdatedIndex ");
		querySql.append(" FROM bookIndexBoost ");
		querySql.append(" WHERE " + whereClause);
		querySql.append(" ORDER BY id DESC ");
		// MySQL LIMIT offset,count: with page 3 at 100 rows per page this is LIMIT 200,100.
		querySql.append(" LIMIT " + start + "," + pageSize);

		List<Map<String, Object>> recordList = dbo.getAll(querySql.toString());
		dbo.close();

		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("boostRecordList", recordList);
		resultSet.put("recordCount", recordCount);
		resultSet.put("pageCount", pageCount);
		resultSet.put("currentPage", currentPage);
		resultSet.put("status", "0");
		return resultSet;
	}

	private List<String> analyzeShopIdList(String shopIdListStr) {
		// Spaces and carriage returns are removed before splitting, so CRLF and LF input split the
		// same way and an id typed with inner spaces is joined. Blank lines are dropped and
		// duplicates are kept. Example: " 12 3\r\n\r\n45" gives [123, 45].
		String newShopIdListStr = shopIdListStr.replace(" ", "").replace("\r", "");
		String[] lines = newShopIdListStr.split("\n");
		List<String> shopIdList = new ArrayList<>();
		for (int i = 0; i < lines.length; i++) {
			String shopId = lines[i];
			if (shopId == null || "".equals(shopId)) {
				continue;
			}
			shopIdList.add(shopId);
		}
		return shopIdList;
	}

	/**
	 * Each id must exist in shopInfo for its bizType and must not already have a bookIndexBoost
	 * row for the same bizType and shopId. Ids that fail are collected and the loop goes on. When
	 * any fail, status is "1" and error holds the messages joined by <br />, with invalid ids
	 * listed before duplicates.
	 */
	public synchronized Map<String, Object> addBoostRecord(Map<String, Object> parameters) {
		System.out.println("\n" + parameters);
		Map<String, Object> resultSet = new HashMap<>();
		resultSet.put("status", "0");
		DBOperator dbo = DbUtils.getSearchDbo(this.mysqlDbConfigFile);
		if (dbo == null) {
			return resultSet;
		}

		String adminRealName = StringUtils.strVal(parameters.get("adminRealName")).trim();
		String bizType = StringUtils.strVal(parameters.get("bizType")).trim();
		int boostVal = StringUtils.intVal(parameters.get("boostVal"));
		String memo = StringUtils.strVal(parameters.get("memo")).trim();

		String shopIdListStr = StringUtils.strVal(parameters.get("shopIdList")).trim();
		List<String> shopIdList = analyzeShopIdList(shopIdListStr);
		List<String> invalidShopIdErrorList = new ArrayList<>();
		List<String> existentShopIdErrorList = new ArrayList<>();
		for (String shopId : shopIdList) {
			// [1]、判断书店是否存在
			if (!isValidShpoId(bizType, shopId)) {
				String error = "数据无效(" + bizType + "," + shopId + ")，书店不存在！";
				invalidShopIdErrorList.add(error);
				System.out.println(error);
				continue;
			}

			// [2]、将该书店查询出来
			String shopName = getShopName(bizType, shopId);
			// [3]、该书店是否已经存在
			String querySql = "SELECT COUNT(1) FROM bookIndexBoost WHERE bizType='" + escapeSql(bizType) + "' && shopId='"
					+ escapeSql(shopId) + "'";
			// The check runs against the same table the loop inserts into, so an id repeated in
			// one list is inserted once and the repeat is reported as already added.
			int count = StringUtils.intVal(dbo.getOne(querySql));
			if (count > 0) {
				String error = "已经添加了 " + shopName + "(" + shopId + "," + bizType + ") 的图书权重记录，请勿重复！";
				existentShopIdErrorList.add(error);
				System.out.println(error);
				continue;
			}

			// [4]、插入该书店到图书权重表
			Map<String, Object> record = new HashMap<>();
			record.put("shopId", shopId);
			record.put("boost", boostVal);
			record.put("shopName", shopName);
			record.put("bizType", bizType);
			record.put("memo", memo);
			record.put("modifyTime", TimeUtils.getCurrentDate());
			// New rows start with isUpdatedIndex "0", the same value modifyBoostRecord writes when
			// the boost changes.
			record.put("isUpdatedIndex", "0");
			record.put("adminRealName", adminRealName);
			System.out.println("Insert: " + record);
			dbo.insert("bookIndexBoost", record);
		}
		dbo.close();

		if (invalidShopIdErrorList.size() <= 0 && existentShopIdErrorList.size() <= 0) {
			resultSet.put("status", "0");
		} else {
			StringBuffer buffer = new StringBuffer();
			for (String error : invalidShopIdErrorList) {
				buffer.append(error);
				buffer.append("<br />");
			}
			for (String error : existentShopIdErrorList) {
				buffer.append(error);
				buffer.append("<br />");
			}
			resultSet.put("error", buffer.toString());
			resultSet.put("status", "1");
		}
		return resultSet;
	}

	/**
	 * Writes the same boost and adminRealName to every (bizType, shopId) pair in recordInfoList,
	 * stamps modifyTime and resets isUpdatedIndex to "0". An absent or empty list closes the
	 * connection and changes nothing.
	 */
	public synchronized void modifyBoostRecord(Map<String, Object> parameters) {
		System.out.println("\n" + parameters);
		DBOperator dbo = DbUtils.getSearchDbo(this.mysqlDbConfigFile);
		if (dbo == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> recordInfoList = (List<Map<String, Object>>) parameters.get("recordInfoList");
		int boostVal = StringUtils.intVal(parameters.get("boostVal"));
		String adminRealName = StringUtils.strVal(parameters.get("adminRealName")).trim();

		if (recordInfoList == null || recordInfoList.size() == 0) {
			dbo.close();
			return;
		}

		for (Map<String, Object> record : recordInfoList) {
			String bizType = StringUtils.strVal(record.get("bizType")).trim();
			String shopId = StringUtils.strVal(record.get("shopId")).trim();

			Map<String, Object> map = new HashMap<>();
			map.put("adminRealName", adminRealName);
			map.put("boost", boostVal);
			map.put("modifyTime", TimeUtils.getCurrentDate());
			map.put("isUpdatedIndex", "0");
			System.out.println("Update:" + map + ", WHERE bizType='" + bizType + "' && shopId=" + shopId);
			dbo.update(map, "bookIndexBoost", " bizType='" + escapeSql(bizType) + "' && shopId='"
					+ escapeSql(shopId) + "'");
		}
		dbo.close();
	}

	/**
	 * Unlike modifyBoostRecord, this leaves modifyTime and isUpdatedIndex as they are and does not
	 * trim memoVal.
	 */
	public synchronized void modifyRecordMemo(Map<String, Object> parameters) {
		System.out.println("\n" + parameters);
		DBOperator dbo = DbUtils.getSearchDbo(this.mysqlDbConfigFile);
		if (dbo == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> recordInfoList = (List<Map<String, Object>>) parameters.get("recordInfoList");
		String memoVal = StringUtils.strVal(parameters.get("memoVal"));
		String adminRealName = StringUtils.strVal(parameters.get("adminRealName")).trim();

		if (recordInfoList == null || recordInfoList.size() == 0) {
			dbo.close();
			return;
		}

		for (Map<String, Object> record : recordInfoList) {
			String bizType = StringUtils.strVal(record.get("bizType")).trim();
			String shopId = StringUtils.strVal(record.get("shopId")).trim();
			Map<String, Object> map = new HashMap<>();
			map.put("memo", memoVal);
			map.put("adminRealName", adminRealName);
			System.out.println("Update:" + map + ", WHERE bizType='" + bizType + "' && shopId=" + shopId);
			dbo.update(map, "bookIndexBoost", " bizType='" + escapeSql(bizType) + "' && shopId='"
					+ escapeSql(shopId) + "'");
		}
		dbo.close();
	}

	/**
	 * All three connections are opened before the loop, shared by every record and closed together
	 * at the end. For each pair the boost row is deleted first. Then, for "shop" or "bookstall"
	 * only, the owner's userId is read from shopInfo in the matching database. Any other bizType
	 * only loses its boost row.
	 */
	public synchronized void deleteBoostRecord(Map<String, Object> parameters) {
		System.out.println("\n" + parameters);
		DBOperator dbo = DbUtils.getSearchDbo(this.mysqlDbConfigFile);
		DBOperator dboShop = DbUtils.getShopDbo(this.mysqlDbConfigFile);
		DBOperator dboStall = DbUtils.getStallDbo(this.mysqlDbConfigFile);
		if (dbo == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> recordInfoList = (List<Map<String, Object>>) parameters.get("recordInfoList");

		if (recordInfoList == null || recordInfoList.size() == 0) {
			dbo.close();
			dboShop.close();
			dboStall.close();
			return;
		}

		for (Map<String, Object> record : recordInfoList) {
			String bizType = StringUtils.strVal(record.get("bizType")).trim();
			String shopId = StringUtils.strVal(record.get("shopId")).trim();
			String deleteSql = "DELETE FROM bookIndexBoost WHERE bizType='" + escapeSql(bizType) + "' && shopId='"
					+ escapeSql(shopId) + "'";
			dbo.executeUpdate(deleteSql);

			String getUserSql = "SELECT userId FROM shopInfo WHERE shopId = '" + escapeSql(shopId) + "'";
			if ("shop".equals(bizType)) {
				String userId = StringUtils.strVal(dboShop.getOne(getUserSql));
				String tableId = this.userTableMapHelper.getTableId(userId);
				Map<String, Object> dbParams = this.userTableMapHelper.getDbParams(userId);
				String dbHost = StringUtils.strVal(dbParams.get("masterHost"));
				String dbName = StringUtils.strVal(dbParams.get("dbName"));
				DBOperator dboItem = null;
				try {
					// A shard connection is opened for each record and closed in finally, so a
					// failing shard only prints its exception and the loop moves on to the next
					// record.
					dboItem = new DBOperator(dbHost, dbName, this.shardingUsername, this.shardingPassword);
					String updateSaleSql = "UPDATE item_" + tableId + " SET isBuildIndex=0 where userId="
							+ userId;
					String updateSoldSql = "UPDATE saledItem_" + tableId + " SET isBuildIndex=0 where userId="
							+ userId;
					dboItem.executeUpdate(updateSaleSql);
					dboItem.executeUpdate(updateSoldSql);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dboItem != null) {
						dboItem.close();
					}
				}
			} else if ("bookstall".equals(bizType)) {
				String userId = StringUtils.strVal(dboStall.getOne(getUserSql));
				String tableId = this.userTableMapHelper.getTableId(userId);
				Map<String, Object> dbParams = this.userTableMapHelper.getDbParams(userId);
				String dbHost = StringUtils.strVal(dbParams.get("masterHost"));
				String dbName = StringUtils.strVal(dbParams.get("dbName"));
				DBOperator dboItem = null;
				try {
					dboItem = new DBOperator(dbHost, dbName, this.shardingUsername, this.shardingPassword);
					String updateSaleSql = "UPDATE item_" + tableId + " SET isBuildIndex=0 where userId="
							+ userId;
					String updateSoldSql = "UPDATE saledItem_" + tableId + " SET isBuildIndex=0 where userId="
							+ userId;
					dboItem.executeUpdate(updateSaleSql);
					dboItem.executeUpdate(updateSoldSql);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dboItem != null) {
						dboItem.close();
					}
				}
			}
		}
		dbo.close();
		dboShop.close();
		dboStall.close();
	}

	/**
	 * Makes up to three attempts, with TimeUtils.sleep(1) between failed ones, and matches bizType
	 * ignoring case. A bizType other than shop or bookstall returns null after all three attempts.
	 */
	private DBOperator getDboByBizType(String bizType, String shopId) {
		DBOperator dbo = null;
		for (int i = 0; i < 3; i++) {
			if ("shop".equalsIgnoreCase(bizType)) {
				dbo = DbUtils.getShopDbo(this.mysqlDbConfigFile);
			}
			if ("bookstall".equalsIgnoreCase(bizType)) {
				dbo = DbUtils.getStallDbo(this.mysqlDbConfigFile);
			}
			if (dbo != null) {
				break;
			} else {
				TimeUtils.sleep(1);
			}
		}
		return dbo;
	}

	/**
	 * True only when a connection for bizType can be had, shopId is not blank and shopInfo has at
	 * least one row with that id. The method opens its own connection for the count and then
	 * closes it.
	 */
	private boolean isValidShpoId(String bizType, String shopId) {
		DBOperator dbo = this.getDboByBizType(bizType, shopId);
		if (dbo == null || shopId == null || "".equals(shopId.trim())) {
			return false;
		}
		String querySql = "SELECT COUNT(1) FROM shopInfo WHERE shopId='" + escapeSql(shopId) + "'";
		int count = StringUtils.intVal(dbo.getOne(querySql));
		dbo.close();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the same lookup path as isValidShpoId but returns shopName, or "" when there is no
	 * connection or the id is blank. addBoostRecord calls it after validation, which opens a
	 * second connection for each id.
	 */
	private String getShopName(String bizType, String shopId) {
		DBOperator dbo = this.getDboByBizType(bizType, shopId);
		if (dbo == null || shopId == null || "".equals(shopId.trim())) {
			return "";
		}
		String querySql = "SELECT shopName FROM shopInfo WHERE shopId='" + escapeSql(shopId) + "'";
		String shopName = StringUtils.strVal(dbo.getOne(querySql));
		dbo.close();
		return shopName;
	}

}
