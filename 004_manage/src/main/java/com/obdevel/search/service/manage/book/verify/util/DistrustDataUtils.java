package com.obdevel.search.service.manage.book.verify.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.search.service.book.util.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The keyword groups and distrust lists of the verify server. The keyword tables (keywordsGroup,
 * distrustKeywords) are those the admin server reads, in the Auction DB of MySQLDBConfig; the
 * reading is admin's DistrustDataUtils, on a connection opened and closed per call. Failures give
 * empty collections.
 */
public class DistrustDataUtils {

	public static Map<String, String> getKeywordGroupInfo(String mysqlDBConfig) {
		DBOperator dbo = auctionDbo(mysqlDBConfig);
		Map<String, String> groupInfo = com.obdevel.search.service.manage.book.admin.util.DistrustDataUtils.getKeywordGroupInfo(dbo);
		close(dbo);
		return groupInfo;
	}

	public static Map<String, List<Object>> getDistrustKeywordBag(String mysqlDBConfig) {
		DBOperator dbo = auctionDbo(mysqlDBConfig);
		if (dbo == null) {
			return new HashMap<String, List<Object>>();
		}
		Map<String, List<Object>> keywordBag = com.obdevel.search.service.manage.book.admin.util.DistrustDataUtils.getDistrustKeywordBag(dbo);
		close(dbo);
		return keywordBag;
	}

	/**
	 * The lines of the file, trimmed, without repeats.
	 */
	public static List<String> getDistrustBannedItemList(String filename) {
		List<String> itemNames = new ArrayList<String>();
		for (String line : com.obdevel.search.service.manage.book.admin.util.DistrustDataUtils.getDistrustBannedBookList(filename)) {
			if (!itemNames.contains(line.trim())) {
				itemNames.add(line.trim());
			}
		}
		return itemNames;
	}

	public static List<String> getWithinPressList(String filename) {
		return com.obdevel.search.service.manage.book.admin.util.DistrustDataUtils.getWithinPressList(filename);
	}

	public static String getAllKeywordContent(Map<String, List<Object>> distrustKeywordListBag) {
		return com.obdevel.search.service.manage.book.admin.util.DistrustDataUtils.getAllKeywordContent(distrustKeywordListBag);
	}

	private static DBOperator auctionDbo(String mysqlDBConfig) {
		try {
			return DbUtils.getAuctionDbo(mysqlDBConfig);
		} catch (Exception e) {
			return null;
		}
	}

	private static void close(DBOperator dbo) {
		if (dbo != null) {
			dbo.close();
		}
	}
}
