/*
 * Keeps two in-memory rosters of disabled IDs, one for shops and one for book stalls, and answers
 * whether a business type and ID pair is disabled. load reads a config file for a MySQL config
 * path and three list-file paths, then rebuilds each roster. The shop roster comes from a manual
 * list file, the shop database rows whose shopStatus is 'pause', and a shop stop-list file. The
 * stall roster comes from the stall database's paused rows and a stall stop-list file. Both load
 * and isDisabledShop are synchronized on the instance, so a lookup never sees a half-built roster.
 */
package com.obdevel.search.service.book.fresh.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.util.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class DisabledShopHelper {

	/**
	 * Runs one load against a fixed local config path and then discards the helper.
	 */
	public static void main(String[] args) {
		String configFile = "D:/svn/search/src/trunk/kongse5/conf/fresh_index_global.conf";
		DisabledShopHelper helper = new DisabledShopHelper();
		helper.load(configFile);
	}
	
	
	/**
	 * Entries are trimmed and non-empty; add is called without a duplicate check, so an ID in
	 * several sources appears several times, which contains tolerates.
	 */
	private List<String> shopDisabledRoster;
	private List<String> stallDisabledRoster;
		
	public DisabledShopHelper() {		
		shopDisabledRoster = new ArrayList<String>();
		stallDisabledRoster = new ArrayList<String>();
	}
	
	/**
	 * Only "shop" and "bookstall" (any case) are checked, and any other bizType is never disabled.
	 * The ID is looked up untrimmed, while stored IDs are trimmed, so " 42" does not match "42".
	 * It waits while load rebuilds the rosters.
	 */
	public synchronized boolean isDisabledShop(String bizType, String shopId) {		
		if ("shop".equalsIgnoreCase(bizType)) {
			return shopDisabledRoster.contains(StringUtils.strVal(shopId));
		} else if ("bookstall".equalsIgnoreCase(bizType)) {
			return stallDisabledRoster.contains(StringUtils.strVal(shopId));
		}
		return false;
	}
	
	/**
	 * Each roster is cleared before its sources are read, so a database that cannot be reached
	 * leaves only the file entries rather than the previous load's contents.
	 */
	public synchronized void load(String configFile) {		
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		
		String mysqlDbConfigFile = reader.get("MySQLDBConfig");		
		String shopStopListFile = reader.get("ShopStopIndexShopListFile");
		String stallStopListFile = reader.get("StallStopIndexShopListFile");
		String disableListFile = reader.get("DisableIndexShopList");
				
		// 加载手工停搜列表
		shopDisabledRoster.clear();
		// The shop roster was cleared just above; manual entries go in first, then paused shops,
		// then the stop list.
		List<String> shopDisableList = FileUtils.getLines(disableListFile);
		for (String shopId : shopDisableList) {
			// A line that is empty or only whitespace, such as "   ", trims to "" and is skipped;
			// every other line is stored trimmed.
			if (!"".equals(StringUtils.strVal(shopId).trim())) {
				shopDisabledRoster.add(StringUtils.strVal(shopId).trim());
			}
	    }
		
		// 店铺表 -> 暂脱店铺 (shop)
		DBOperator shopDbo = null;
		try {
			shopDbo = DbUtils.getShopDbo(mysqlDbConfigFile);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		// If the connection failed, the exception was logged and shopDbo stayed null, so paused
		// shops are left out and loading continues with the stop-list file.
		if (shopDbo != null) {
			List<String> pauseList = getPauseShopList(shopDbo);
			for (String shopId : pauseList) {
				if (!"".equals(StringUtils.strVal(shopId).trim())) {
					shopDisabledRoster.add(StringUtils.strVal(shopId).trim());
				}
			}
			shopDbo.close();
		}
		
		// 手工停搜列表
		List<String> shopStopList = FileUtils.getLines(shopStopListFile);
		for (String shopId : shopStopList) {
			if (!"".equals(StringUtils.strVal(shopId).trim())) {
				shopDisabledRoster.add(StringUtils.strVal(shopId).trim());
			}
		}
		
		// 书摊表 -> 暂脱店铺 (bs)
		stallDisabledRoster.clear();
		// Same pattern as the shop side: a failed stall connection is logged and only the stall
		// stop-list file fills the roster.
		DBOperator stallDbo = null;
		try {
			stallDbo = DbUtils.getStallDbo(mysqlDbConfigFile);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
		if (stallDbo != null) {
			List<String> pauseList = getPauseShopList(stallDbo);
			for (String shopId : pauseList) {
				if (!"".equals(StringUtils.strVal(shopId).trim())) {
					stallDisabledRoster.add(StringUtils.strVal(shopId).trim());
				}
			}
			stallDbo.close();
		}
						
		// 手工停搜列表
		List<String> stallStopList = FileUtils.getLines(stallStopListFile);
		for (String shopId : stallStopList) {
			if (!"".equals(StringUtils.strVal(shopId).trim())) {
				stallDisabledRoster.add(StringUtils.strVal(shopId).trim());
			}
		}
	}	
	
	/**
	 * Returns the shopId column of every shopInfo row with shopStatus 'pause', each passed through
	 * strVal; a null dbo gives an empty list instead of a query.
	 */
	private List<String> getPauseShopList(DBOperator dbo) {
				
		List<String> pauseList = new ArrayList<String>();
		if (dbo == null) {
			return pauseList;
		}
		
		StringBuffer buffer = new StringBuffer();
	    buffer.append(" SELECT shopId ");
	    buffer.append(" FROM shopInfo ");
	    buffer.append(" WHERE shopStatus='pause' ");
	    
	    String querySql = buffer.toString();
	    buffer.setLength(0);
	    
	    List<Object> cols = dbo.getCol(querySql);
	    for (Object one : cols) {
	    	pauseList.add(StringUtils.strVal(one));
	    }
	    		
	    return pauseList;
	}
}
