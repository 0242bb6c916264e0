/*
 * Caches on-sale shop rows in memory so that shop and user ids can be looked up without further
 * queries. It also offers static helpers that list on-sale shop ids in a range and read shop-id
 * rosters from text files. init must run before any lookup: it fills one map from shopId to its
 * row and another from userId to shopId. Before that, or when loading fails, lookups give empty
 * results. The list and set variants map many shop ids at once through getUserId and drop shops
 * that have no known user.
 */
package com.obdevel.search.service.book.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopInfoHelper {

	/**
	 * Manual check: loads shops from the shop database named in a config file, then prints the
	 * info and user id for a few shop ids.
	 */
	public static void main(String[] args) throws Exception {
		String mysqlDBConfig = "D:/svn/search/src/trunk/kongse5/conf/mysql_db_config.conf";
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
	 * Maps shopId to the full row (shopId, userId, shopName, class, area) as DBOperator returned
	 * it; only the first row for each shopId is kept.
	 */
	private Map<String, Map<String, Object>> allShopInfo = new HashMap<String, Map<String, Object>>();

	/**
	 * Maps userId to shopId; when two shops share a userId, the later row wins.
	 */
	private Map<String, String> allUserMap = new HashMap<String, String>();

	/**
	 * 处理初始化工作
	 * @return 是否初始化成功
	 */
	public boolean init(DBOperator dbo) {
		//加载店铺信息
		boolean result = loadShopInfoData(dbo);
		// Returns false when dbo is null or no on-sale shop exists. The maps are only ever added
		// to, so a second init merges new rows without dropping old ones.
		return result;
	}

	/**
	 * 关闭
	 */
	public void close() {
		// Only the shop map is emptied, so after close getUserId returns an empty string while
		// getShopId still answers from allUserMap.
		allShopInfo.clear();
	}

	/**
	 * 根据店铺编号获取用户编号
	 * 
	 * @param shopId
	 *            店铺编号
	 * @return 用户编号
	 */
	public String getUserId(String shopId) {
		// An unknown shopId gives an empty string, which the list and set variants use to skip
		// that shop.
		Map<String, Object> shopInfo = allShopInfo.get(shopId);
		if (shopInfo == null) {
			return "";
		}
		String userId = StringUtils.strVal(shopInfo.get("userId"));
		return userId;
	}

	/**
	 * 根据用户编号获取店铺编号
	 * 
	 * @param userId
	 *            用户编号
	 * @return 店铺编号
	 */
	public String getShopId(String userId) {
		String shopId = StringUtils.strVal(allUserMap.get(userId));
		return shopId;
	}

	/**
	 * Keeps input order and repeats: two shops of the same user put that userId in the list twice.
	 */
	public List<String> getUserIdList(List<String> shopIdList) {
		List<String> userIdList = new LinkedList<String>();
		for (String shopId : shopIdList) {
			String userId = getUserId(shopId);
			if ("".equals(userId)) {
				continue;
			}
			userIdList.add(userId);
		}
		return userIdList;
	}

	/**
	 * Same as getUserIdList, but drops repeats while keeping first-seen order, so two shops of one
	 * user yield a single entry.
	 */
	public Set<String> getUserIdSet(List<String> shopIdList) {
		Set<String> userIdList = new LinkedHashSet<String>();
		for (String shopId : shopIdList) {
			String userId = getUserId(shopId);
			if ("".equals(userId)) {
				continue;
			}
			userIdList.add(userId);
		}
		return userIdList;
	}

	/**
	 * 根据店铺编号获取店铺信息
	 * @param shopId 店铺编号
	 * @return 店铺信息
	 */
	public Map<String, Object> getShopInfo(String shopId) {
		// An unknown shopId gives a new empty map rather than null. For a known shop the cached
		// row itself is returned, so a caller's changes alter the cache.
		Map<String, Object> shopInfo = allShopInfo.get(shopId);
		if (shopInfo == null) {
			shopInfo = new HashMap<String, Object>();
		}
		return shopInfo;
	}

	/**
	 * 加载店铺信息数据
	 * 
	 * @return 是否加载成功
	 */
	private boolean loadShopInfoData(DBOperator dbo) {
		if (dbo == null) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT shopId,userId,shopName,class,area ")
				  .append(" FROM shopInfo ")
				  .append(" WHERE shopStatus='onSale' ");
		String querySql = buffer.toString();
		List<Map<String, Object>> recordList = dbo.getAll(querySql);
		// An empty result counts as a failed load, so init reports false even though the query
		// ran.
		if (recordList.size() == 0) {
			return false;
		}
		
		int length = recordList.size();
		for (int i = 0; i < length; i++) {
			// Example: rows (shop 5, user 9), (shop 5, user 4), (shop 7, user 9) keep only shop
			// 5's first row, and getShopId("9") then gives 7.
			Map<String, Object> record = recordList.get(i);
			//店铺编号
			String shopId = StringUtils.strVal(record.get("shopId"));
			//用户编号
			String userId = StringUtils.strVal(record.get("userId"));
			//跳过重复的店铺编号
			if (allShopInfo.containsKey(shopId)) {
				continue;
			}
			//放入店铺集合中
			allShopInfo.put(shopId, record);
			allUserMap.put(userId, shopId);
		}
		
		// Only the result list is dropped; the row maps it held stay referenced from allShopInfo.
		recordList.clear();
		recordList = null;
		buffer.setLength(0);
		buffer = null;
		
		return true;
	}
	
	/**
	 * Returns on-sale shop ids from beginShopId to endShopId inclusive, in ascending order, as
	 * strings. The bounds are ints and are written straight into the SQL text.
	 */
	public static List<String> getShardingShopIdList(DBOperator dbo, int beginShopId, int endShopId) {
		List<String> shopIdList = new LinkedList<String>();
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT shopId ")
				  .append(" FROM shopInfo ")
				  .append(" WHERE shopStatus='onSale' AND ").append(beginShopId).append(" <= shopId && shopId <= ").append(endShopId);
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
	
	/**
	 * Builds the same range filter as getShardingShopIdList, with && in place of AND, which MySQL
	 * treats the same way.
	 */
	public static List<String> getOnSaleShopIdList(DBOperator dbo, int beginShopId, int endShopId) {
		List<String> shopIdList = new LinkedList<String>();
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT shopId ")
				  .append(" FROM shopInfo ")
				  .append(" WHERE shopStatus='onSale' && ").append(beginShopId).append(" <= shopId && shopId <= ").append(endShopId);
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
	
	/**
	 * The stop roster is read only when its file exists, and the disable roster is added only when
	 * saleStatus is 0. Example: saleStatus 1 with both files present returns only the stop list.
	 * Ids found in both files appear twice.
	 */
	public static List<String> getStopIndexRoster(int saleStatus, 
			String stopIndexShopListFile, String disableIndexShopListFile) throws Exception {
		List<String> roster = new ArrayList<String>();
		if (FileUtils.isExists(stopIndexShopListFile)) {
			List<String> list = getRoster(stopIndexShopListFile);
			roster.addAll(list);
		}
		if (saleStatus == 0) {
			List<String> list = getRoster(disableIndexShopListFile);
			roster.addAll(list);
		}
		return roster;
	}
	
	public static List<String> getStopIndexRoster(String disableIndexShopListFile) throws Exception {
		List<String> roster = getRoster(disableIndexShopListFile);
		return roster;
	}

	/**
	 * A missing file gives an empty list. Lines are trimmed and blank ones skipped, so a line "
	 * 42 " becomes "42".
	 */
	public static List<String> getRoster(String filename) {
		List<String> roster = new ArrayList<String>();

		if (!FileUtils.isExists(filename)) {
			return roster;
		}

		List<String> lines = FileUtils.getLines(filename);
		for (String line : lines) {
			String item = StringUtils.strVal(line).trim();
			if ("".equals(item)) {
				continue;
			}
			roster.add(item);
		}
		return roster;
	}
	
}
