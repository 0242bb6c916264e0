/*
 * Loads one book from its shop's per-shop tables, adds the shop's class, name and area and the
 * book's description, and passes the merged record to BookScore for its integer score. The
 * constructor chooses the shop or bookstall database from the config file, and that connection is
 * used for every lookup after it. getBookDescInfo is public and static, and takes the connection
 * and table as arguments, so it can fetch descriptions in batches for any id list.
 */
package com.obdevel.search.service.book.core.util;

import com.obdevel.dev.biz.util.ProvinceCounty;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.lang.BatchLinkedList;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.score.BookScore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookScoreHelper {

	public static void main(String[] args) throws Exception {
		if (args.length >= 4) {
			String configFile = args[0];
			String bizType = args[1];
			String shopId = args[2];
			String bookId = args[3];
			BookScoreHelper helper = new BookScoreHelper(configFile, bizType);
			int score = helper.getScore(shopId, bookId);
			System.out.println("score:" + score);
		}
	}

	private DBOperator dbo;

	/**
	 * The Shop* or Stall* keys are chosen by bizType, without regard to case; any other value
	 * throws, so no instance exists without a connection.
	 */
	public BookScoreHelper(String configFile, String bizType) throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);

		if ("shop".equalsIgnoreCase(bizType)) {
			String host = reader.get("ShopHost");
			String database = reader.get("ShopDatabase");
			String username = reader.get("ShopUsername");
			String password = reader.get("ShopPassword");
			dbo = new DBOperator(host, database, username, password);
			dbo.executeQuery("set names 'utf8'");
		} else if ("bookstall".equalsIgnoreCase(bizType)) {
			String host = reader.get("StallHost");
			String database = reader.get("StallDatabase");
			String username = reader.get("StallUsername");
			String password = reader.get("StallPassword");
			dbo = new DBOperator(host, database, username, password);
			dbo.executeQuery("set names 'utf8'");
		} else {
			throw new SQLException("Cannot connection MySQL Database.");
		}
	}

	public int getScore(String shopId, String bookId) {
		Map<String, Object> bookInfo = null;
		try {
			bookInfo = getBookRecord(shopId, bookId);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the lookup throws or is rejected, the score is 0, which is the same as a real score
		// of zero.
		if (bookInfo == null) {
			return 0;
		}

		int score = BookScore.getScore(bookInfo);

		return score;
	}

	private Map<String, Object> getBookRecord(String shopId, String bookId) throws Exception {
		if (dbo == null) {
			return null;
		}
		// Both ids are concatenated into table names and WHERE clauses, so only non-empty strings
		// of the ASCII digits 0 to 9 are accepted; anything else returns null.
		if (!isDigits(shopId) || !isDigits(bookId)) {
			return null;
		}
		// 获取店铺信息
		Map<String, Object> shopInfo = dbo
				.getRow("SELECT shopName,class,area FROM shopInfo WHERE shopId="
						+ shopId);
		
		// 获取图书描述信息
		
		List<String> bookIdList = new ArrayList<String>();
		bookIdList.add(bookId);
		// Descriptions are stored in a per-shop table named bookDesc_ plus the shop id.
		Map<String, String> bookDescInfo = getBookDescInfo(dbo, "bookDesc_" + shopId, bookIdList);
		bookIdList.clear();
		bookIdList = null;
		
		// 获取一条图书信息
		Map<String, Object> record = dbo.getRow("SELECT * FROM book_" + shopId
				+ " WHERE bookId=" + bookId);

		record.put("shopName", StringUtils.strVal(shopInfo.get("shopName")));
		// The class column is stored under shopClass, which is the key BookScore multiplies by 2.
		record.put("shopClass", StringUtils.strVal(shopInfo.get("class")));
		record.put("area",
				ProvinceCounty.getProvinceCountyName(StringUtils.strVal(shopInfo.get("area"))));
		record.put("bookDesc", StringUtils.strVal(bookDescInfo.get(bookId)));
		
		shopInfo.clear();
		shopInfo = null;
		bookDescInfo.clear();
		bookDescInfo = null;
		
		return record;
	}

	private static boolean isDigits(String value) {
		if (value == null || value.length() == 0) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
	
	public static Map<String, String> getBookDescInfo(DBOperator dbo, String table, List bookIdList) {
		// Number of ids asked for per batch in each IN query; if each batch holds at most this
		// many, 1200 ids need three queries.
		final int step = 500;
		
		Map<String, String> bookDescInfo = new HashMap<String, String>();
		
		BatchLinkedList batchList = new BatchLinkedList(bookIdList);
		// 逐批从 bookDesc_ 表中读取数据
		while (!batchList.isEmpty()) {
			List tempList = batchList.getBatch(step);
			// Leaves the loop if a batch comes back empty even though the list still reports
			// items.
			if (tempList.size() == 0) {
				break;
			}

			String inClause = StringUtils.join(",", tempList);
			String querySql = "SELECT bookId,bookDesc FROM " + table
					+ " WHERE bookId IN ( " + inClause + " )";
			
			List bookList = new ArrayList();
			// If the description table does not exist, the query is skipped and those ids get no
			// entry in the result.
			if (dbo.isExistsTable(table)) {
				bookList = dbo.getAll(querySql);
			}

			// 构建<bookId, bookDesc> 映射
			int length = bookList.size();
			for (int bookIndex = 0; bookIndex < length; bookIndex++) {
				Map record = (Map) bookList.get(bookIndex);
				bookDescInfo.put(StringUtils.strVal(record.get("bookId")),
						StringUtils.strVal(record.get("bookDesc")));
			}

			tempList.clear();
			bookList.clear();
		}
		batchList = null;
		
		return bookDescInfo;
	}

}
