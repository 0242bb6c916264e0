/*
 * Keeps per-shop boost factors for the shop and bookstall business types, read from the
 * bookIndexBoost table into two in-memory maps, and gives search scoring a multiplier from them.
 * loadBoostData must run before isLowBoostShop or getBaseBoost; until then both maps are empty, so
 * every shop reads as not demoted with a factor of 1.0. The list and update methods work on the
 * same table by its isUpdatedIndex flag, independently of the maps: callers read the shop ids
 * still at 0 and later set them to 1. Each of these methods opens its own connection and closes it
 * before returning.
 */
package com.obdevel.search.service.book.core.score;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookBoostHelper {

	public static void main(String[] args) {
		String mysqlDbConfigFile = "E:/search/src/trunk/kongse3/conf/mysql_db_config.conf";
		BookBoostHelper helper = new BookBoostHelper(mysqlDbConfigFile);
		helper.loadBoostData();
		float boost = helper.getBaseBoost("bookstall", "3119");
		System.out.println(boost);
	}

	/**
	 * Config path handed to DbUtils every time a connection is opened; only the constructor sets
	 * it.
	 */
	private String mysqlDbConfigFile = "";

	// 店铺降权
	private final Map<String, Integer> shopBoostMap = new HashMap<String, Integer>();
	/**
	 * Same layout as shopBoostMap but for bookstall rows: shopId as a string, mapped to the raw
	 * integer boost that getBaseBoost later divides by 10.
	 */
	private final Map<String, Integer> stallBoostMap = new HashMap<String, Integer>();

	public BookBoostHelper(String mysqlDbConfigFile) {
		this.mysqlDbConfigFile = mysqlDbConfigFile;
	}

	// 转义SQL字符串中的特殊字符
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// A single quote becomes two, so it's is written as it''s and stays inside the quoted
		// literal; a null value turns into the text null once it is concatenated into a query.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// 不加载静态数据
	public List<String> getNeedUpdateBoostRecords(String bizType,
			int beginShopId, int endShopId) {
		List<String> shopIdList = new ArrayList<String>();

		DBOperator dbo = null;
		try {
			dbo = DbUtils.getSearchDbo(mysqlDbConfigFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dbo == null) {
			return shopIdList;
		}

		StringBuffer querySql = new StringBuffer();
		querySql.append(" SELECT shopId ");
		querySql.append(" FROM bookIndexBoost ");
		querySql.append(" WHERE isUpdatedIndex=0 ");
		// Both bounds are inclusive, so begin 100 and end 200 match shop ids 100 and 200 as well;
		// the ints go straight into the SQL text.
		querySql.append(" AND " + beginShopId + " <= shopId AND shopId <= "
				+ endShopId);
		querySql.append(" AND bizType='" + escapeSql(bizType) + "' ");

		// Only the shopId column is selected, and each value is converted to a string so the
		// result matches the map keys used elsewhere.
		List<Object> colList = dbo.getCol(querySql.toString());
		for (Object col : colList) {
			shopIdList.add(StringUtils.strVal(col));
		}
		dbo.close();
		return shopIdList;
	}

	public List<String> getNeedUpdateBoostRecords(String bizType) {
		List<String> shopIdList = new ArrayList<String>();

		DBOperator dbo = null;
		try {
			dbo = DbUtils.getSearchDbo(mysqlDbConfigFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dbo == null) {
			return shopIdList;
		}

		StringBuffer querySql = new StringBuffer();
		querySql.append(" SELECT shopId ");
		querySql.append(" FROM bookIndexBoost ");
		querySql.append(" WHERE isUpdatedIndex=0 ");
		querySql.append(" AND bizType='" + escapeSql(bizType) + "' ");

		List<Object> colList = dbo.getCol(querySql.toString());
		for (Object col : colList) {
			shopIdList.add(StringUtils.strVal(col));
		}
		dbo.close();
		return shopIdList;
	}

	/**
	 * Updates only rows that are still 0, in the same inclusive id range and for the same bizType
	 * as the matching list call, so running it twice changes nothing.
	 */
	public void setBoostRecordUpdatedStatus(String bizType, int beginShopId,
			int endShopId) {
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" UPDATE bookIndexBoost ");
		updateSql.append(" SET isUpdatedIndex=1 ");
		updateSql.append(" WHERE isUpdatedIndex=0 ");
		updateSql.append(" AND " + beginShopId + " <=shopId AND shopId <= "
				+ endShopId);
		updateSql.append(" AND bizType='" + escapeSql(bizType) + "' ");

		DBOperator dbo = null;
		try {
			dbo = DbUtils.getSearchDbo(mysqlDbConfigFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dbo == null) {
			return;
		}

		dbo.executeUpdate(updateSql.toString());
		dbo.close();
	}

	public void setBoostRecordUpdatedStatus(String bizType) {
		StringBuffer updateSql = new StringBuffer();
		updateSql.append(" UPDATE bookIndexBoost ");
		updateSql.append(" SET isUpdatedIndex=1 ");
		updateSql.append(" WHERE isUpdatedIndex=0 ");
		updateSql.append(" AND bizType='" + escapeSql(bizType) + "' ");

		DBOperator dbo = null;
		try {
			dbo = DbUtils.getSearchDbo(mysqlDbConfigFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dbo == null) {
			return;
		}

		dbo.executeUpdate(updateSql.toString());
		dbo.close();
	}

	// 最多尝试3次获取数据库连接
	private DBOperator getSearchDbo(String mysqlDbConfigFile) {
		// Up to three attempts, with each exception discarded; returns the first non-null
		// connection, or null if all three fail.
		for (int i = 0; i < 3; i++) {
			DBOperator dbo = null;
			try {
				dbo = DbUtils.getSearchDbo(mysqlDbConfigFile);
			} catch (Exception e) {
				;
			}
			if (dbo != null) {
				return dbo;
			}
		}
		return null;
	}

	public void loadBoostData() {
		// Unlike the list and update methods, loading goes through the retrying getSearchDbo.
		DBOperator dbo = getSearchDbo(mysqlDbConfigFile);
		if (dbo == null) {
			System.out
					.println("BookBoostHelper.loadBoostData.getSearchDbo:null. "
							+ new Date());
			return;
		}
		// 加载降权店铺数据
		String shopQuerySql = "SELECT shopId, boost FROM bookIndexBoost "
				+ "WHERE bizType='shop'";
		List<Map<String, Object>> shopRecordList = dbo.getAll(shopQuerySql);
		// The map is cleared before it is refilled, so rows removed from the table also drop out
		// of memory; if a shopId appears twice, the row read last wins.
		shopBoostMap.clear();
		for (Map<String, Object> record : shopRecordList) {
			String shopId = StringUtils.strVal(record.get("shopId"));
			int boost = StringUtils.intVal(record.get("boost"));
			shopBoostMap.put(shopId, boost);
		}
		// 加载降权书摊数据
		String stallQuerySql = "SELECT shopId, boost FROM bookIndexBoost "
				+ "WHERE bizType='bookstall'";
		List<Map<String, Object>> stallRecordList = dbo.getAll(stallQuerySql);
		stallBoostMap.clear();
		for (Map<String, Object> record : stallRecordList) {
			String shopId = StringUtils.strVal(record.get("shopId"));
			int boost = StringUtils.intVal(record.get("boost"));
			stallBoostMap.put(shopId, boost);
		}
		dbo.close();
	}

	/**
	 * Checks only that the id is present in the loaded map, whatever its boost value; bizType
	 * matches without regard to case, and any other type returns false.
	 */
	public boolean isLowBoostShop(String bizType, String shopId) {
		if ("shop".equalsIgnoreCase(bizType)) {
			return shopBoostMap.containsKey(shopId);
		} else if ("bookstall".equalsIgnoreCase(bizType)) {
			return stallBoostMap.containsKey(shopId);
		} else {
			return false;
		}
	}

	// 静态数据降权
	public float getBaseBoost(String bizType, String shopId) {
		Integer boost = null;
		if ("shop".equalsIgnoreCase(bizType)) {
			boost = shopBoostMap.get(shopId);
		} else if ("bookstall".equalsIgnoreCase(bizType)) {
			boost = stallBoostMap.get(shopId);
		} else {
			return 1.0f;
		}

		if (boost == null) {
			return 1.0f;
		}
		// A stored boost of 3 gives 0.3, and 15 gives 1.5, which is capped at 1.0; an id that is
		// absent or an unknown type gives 1.0, so nothing is changed.
		float baseBoost = boost / 10.0f;
		if (baseBoost > 1.0f) {
			baseBoost = 1.0f;
		}
		return baseBoost;
	}

}
