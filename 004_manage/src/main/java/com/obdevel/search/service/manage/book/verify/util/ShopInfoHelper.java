/*
 * Caches every row of the shopInfo table in memory so shop attributes and shop-to-user lookups can
 * be answered without further queries. init runs one SELECT through the given DBOperator and fills
 * two maps: shop id to the full row, and user id to shop id. The instance lookup methods only read
 * those maps, so init must succeed first or each lookup returns an empty result. Static helpers
 * separately query on-sale shop ids within an id range and read id rosters from text files, one
 * entry per non-blank line.
 */
package com.obdevel.search.service.manage.book.verify.util;

import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopInfoHelper {
	/**
	 * Loads the cache from a shop database config, prints the row and user id for each listed shop
	 * id, then prints their user ids once as a list and once as a set.
	 */
	public static void main(String[] args) throws Exception {
		String mysqlDBConfig = "D:/svn/search/src/trunk/kmange2/conf/mysql_db_config.conf";
		DBOperator dbo = DbUtils.getShopDbo(mysqlDBConfig);

		ShopInfoHelper helper = new ShopInfoHelper();
		helper.init(dbo);
		
		String[] shopIdList = { "1", "3119", "3367", "2107", "3669" };
		List<String> list = new ArrayList<String>();
		for (String shopId : shopIdList) {
			Map<String, Object> info = helper.getShopInfo(shopId);
			System.out.println("info:" + info);

			String userId = helper.getUserId(shopId);
			System.out.println("userId:" + userId);
			
			list.add(shopId);
		}
		
		System.out.println(helper.getUserIdList(list));
		System.out.println(helper.getUserIdSet(list));
	}
	/**
	  Map(String, Map(String, Object)) allShopInfo
	  Key: shopId
	  Value: Map(String, Object) info
 		Key: fieldName
 		Value: fieldValue
	 */
	private Map<String, Map<String, Object>> allShopInfo = new HashMap<String, Map<String, Object>>();
	
	/**
	  Map(String, String) allUserMap
	  Key: userId
	  Value: shopId
	 */
	private Map<String, String> allUserMap = new HashMap<String, String>();
	
	public boolean init(DBOperator dbo) {
		// Clearing before the load means a repeated init drops shops that are missing from the new
		// query result instead of keeping stale rows.
		this.allShopInfo.clear();
		
		// The result is false when dbo is null or the query returns no rows; in both cases the
		// shop map stays empty.
		boolean result = this.loadShopInfoData(dbo);
			
		return result;
	}
	
	public void close() {
		this.allShopInfo.clear();
	}
	
	public String getUserId(String shopId) {
		Map<String, Object> shopInfo = this.allShopInfo.get(shopId);
		// An unknown shop id yields "" rather than null, which getUserIdList and getUserIdSet rely
		// on to skip it.
		if (shopInfo == null) {
			return "";
		}
		
		String userId = StringUtils.strVal(shopInfo.get("userId"));
		
		return userId;
	}
	
	public String getShopId(String userId) {
		// Reverse lookup built during the load; when several rows share a userId, the row read
		// last wins because put overwrites.
		String shopId = StringUtils.strVal(this.allUserMap.get(userId));
		
		return shopId;
	}
	
	public List<String> getUserIdList(List<String> shopIdList) {
		// Keeps input order and drops shops with no cached row; duplicates stay, so shop ids
		// "1","1" give that user id twice.
		List<String> userIdList = new LinkedList<String>();
		
		for (String shopId : shopIdList) {
			String userId = this.getUserId(shopId);
			if ("".equals(userId)) {
				continue;
			}
			
			userIdList.add(userId);
		}
		
		return userIdList;
	}
	
	public Set<String> getUserIdSet(List<String> shopIdList) {
		// Same filtering as getUserIdList, but the LinkedHashSet drops repeated user ids while
		// keeping first-seen order, e.g. two shops owned by user "7" give one entry.
		Set<String> userIdList = new LinkedHashSet<String>();
		
		for (String shopId : shopIdList) {
			String userId = this.getUserId(shopId);
			if ("".equals(userId)) {
				continue;
			}
			
			userIdList.add(userId);
		}
		
		return userIdList;
	}
	
	public Map<String, Object> getShopInfo(String shopId) {
		// The stored row map itself is returned, so changes by the caller alter the cache; a miss
		// gets a fresh empty map instead.
		Map<String, Object> shopInfo = this.allShopInfo.get(shopId);
		if (shopInfo == null) {
			shopInfo = new HashMap<String, Object>();
		}
		
		return shopInfo;
	}
	
	private boolean loadShopInfoData(DBOperator dbo) {
		if (dbo == null) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT shopId,userId,shopName,class,area ");
		buffer.append(" FROM shopInfo ");
		buffer.append(" WHERE 1 ");// 要取所有，包括已删除的店铺
		String querySql = buffer.toString();
		
		List<Map<String, Object>> recordList = dbo.getAll(querySql);
		// An empty table is treated as a failed load.
		if (recordList.size() == 0) {
			return false;
		}
		
		int length = recordList.size();
		for (int i = 0; i < length; i ++) {
			Map<String, Object> record = recordList.get(i);
			
			String shopId = StringUtils.strVal(record.get("shopId"));
			String userId = StringUtils.strVal(record.get("userId"));
			
			// Rows are keyed by the string form of shopId, so callers must pass ids as strings
			// such as "3119".
			this.allShopInfo.put(shopId, record);// 保存店铺参数信息
			this.allUserMap.put(userId, shopId);// 建立店铺与用户的关系映射
		}
		// Only the list is emptied; its row maps stay reachable through allShopInfo.
		recordList.clear();
		recordList = null;
		buffer.setLength(0);
		buffer = null;
		
		return true;
	}
	
	/**根据分段获取有库存店铺的列表
	 * @param dbo
	 * @return List<String> shopIdList
	 */
	public static List<String> getShardingShopIdList(DBOperator dbo,
			int beginShopId,
			int endShopId) {

		List<String> shopIdList = new LinkedList<String>();
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(" SELECT shopId ");
		buffer.append(" FROM shopInfo ");
		buffer.append(" WHERE shopStatus='onSale' ");
		// Both bounds are inclusive: begin 100 and end 200 select on-sale shops with ids 100
		// through 200, returned in ascending order.
		buffer.append(" && " + beginShopId + " <= shopId && shopId <= " + endShopId);
		buffer.append(" ORDER BY shopId ASC ");
		
		String querySql = buffer.toString();
		
		List<Object> recordList = dbo.getCol(querySql);

		for (Object object : recordList) {
			shopIdList.add(StringUtils.strVal(object));
		}
		recordList.clear();
		recordList = null;
		buffer.setLength(0);
		buffer = null;

		return shopIdList;
	}
	
	public static List<String> getStopIndexRoster(int saleStatus,
			String stopIndexShopListFile,
			String disableIndexShopListFile) throws Exception {
		
		// 不索引列表
		List<String> roster = ShopInfoHelper.getLines(stopIndexShopListFile);
		
		// With saleStatus 0 the disable list is appended to the stop list; ids present in both
		// files then appear twice.
		if (saleStatus == 0) {// 如果不是下架索引，要屏蔽禁止索引列表
			List<String> disableIndexShopList = ShopInfoHelper.getLines(disableIndexShopListFile);
			roster.addAll(disableIndexShopList);
		}
		
		return roster;
	}
	
	public static List<String> getStopIndexRoster(String disableIndexShopListFile) throws Exception {
		// Returns only the disable list, with no stop list merged in.
		List<String> roster = ShopInfoHelper.getLines(disableIndexShopListFile);
		return roster;
	}
	
	/**
	 * Lines are trimmed and blank ones skipped, so "  42  " is stored as "42"; FileReader decodes
	 * with the platform default charset, and any IOException reaches the caller.
	 */
	public static List<String> getLines(String filename) throws IOException {
		List<String> list = new ArrayList<String>();
		
		try {
			FileReader file = new FileReader(filename);
			BufferedReader buff = new BufferedReader(file);
			
			boolean eof = false;
			while (!eof) {
				String line = buff.readLine();
				if (line == null) {
					eof = true;
				} else {
					line = line.trim();
					if (!"".equals(line)) {
						list.add(line);
					}
				}
			}
			buff.close();
			file.close();
		} catch (IOException ex) {
			throw ex;
		}
		
		return list;
	}
}
