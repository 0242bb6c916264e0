/*
 * Opens MySQL connections through DBOperator and keeps a static pool of idle connections for
 * sharded item databases. Each named getter (meta, shop, shop history, stall, auction, tag,
 * member, search) reads host, database, user and password from a config file under its own key
 * prefix, opens a fresh connection and sets the session character set to utf8. Sharded connections
 * follow a borrow-return cycle: getShardingItemDbo takes an idle one or opens a new one,
 * releaseShardingItemDbo puts it back under the same key, and closeShardingPool closes whatever is
 * idle at that moment.
 */
package com.obdevel.search.service.book.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DbUtils {
	
	/**
	 * Idle sharding connections keyed by host_dbName_userName. The password is not part of the
	 * key, so callers that differ only by password share one queue. Keys are only ever added,
	 * never removed.
	 */
	private static ConcurrentHashMap<String, ConcurrentLinkedQueue<DBOperator>> connPool = new ConcurrentHashMap<String, ConcurrentLinkedQueue<DBOperator>>();

	private DbUtils() {
	}
	
	/**
	 * Reads MetaHost, MetaDatabase, MetaUsername and MetaPassword from the given file. A failure
	 * to open the connection is rethrown unchanged. The connection is not pooled, so closing it is
	 * up to the caller.
	 */
	public static DBOperator getMetaDbo(String mysqlDBConfig) throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("MetaHost"));
		String database = StringUtils.strVal(reader.get("MetaDatabase"));
		String username = StringUtils.strVal(reader.get("MetaUsername"));
		String password = StringUtils.strVal(reader.get("MetaPassword"));
		DBOperator dbo = null;
		try {
			dbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			// Sets the session character set so text is exchanged as UTF-8; the other getters
			// below do the same.
			dbo.executeQuery("set names 'utf8'");
		}
		return dbo;
	}

	public static DBOperator getShardingItemDbo(String host, String dbName,
			String userName, String password) throws Exception {
		DBOperator dbo = null;
		// Example: host db1, dbName item_3 and userName search give the key db1_item_3_search.
		String key = host + "_" + dbName + "_" + userName;
		// The first request for a key creates its queue and always opens a new connection. Later
		// requests reuse an idle connection when the queue has one, and otherwise fall through to
		// open a new one.
		if (connPool.get(key) == null) {
			connPool.put(key, new ConcurrentLinkedQueue<DBOperator>());
		} else {
			dbo = connPool.get(key).poll();
			if (dbo != null) {
				return dbo;
			}
		}

		try {
			dbo = new DBOperator(host, dbName, userName, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			// Only newly opened connections run the charset statement; reused ones still carry it
			// from when they were opened.
			dbo.executeQuery("SET NAMES 'utf8'");
		}
		return dbo;
	}

	/**
	 * Puts a borrowed connection back on its key's idle queue. The key must already exist, which
	 * holds when the connection came from getShardingItemDbo with the same host, dbName and
	 * userName.
	 */
	public static void releaseShardingItemDbo(String host, String dbName,
			String userName, DBOperator dbo) {
		String key = host + "_" + dbName + "_" + userName;
		connPool.get(key).add(dbo);
	}

	/**
	 * Closes every idle connection and leaves each queue empty but still keyed. Connections that
	 * are borrowed at that moment are not closed.
	 */
	public static void closeShardingPool() {
		for (String key : connPool.keySet()) {
			ConcurrentLinkedQueue<DBOperator> queue = connPool.get(key);
			DBOperator dbo = null;
			while ((dbo = queue.poll()) != null) {
				dbo.close();
				dbo = null;
			}
		}
	}

	/**
	 * Same steps as getMetaDbo, using the Shop* keys.
	 */
	public static DBOperator getShopDbo(String mysqlDBConfig) throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("ShopHost"));
		String database = StringUtils.strVal(reader.get("ShopDatabase"));
		String username = StringUtils.strVal(reader.get("ShopUsername"));
		String password = StringUtils.strVal(reader.get("ShopPassword"));
		DBOperator dbo = null;
		try {
			dbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			dbo.executeQuery("set names 'utf8'");
		}
		return dbo;
	}
	
	/**
	 * Same steps as getMetaDbo, using the ShopHistory* keys.
	 */
	public static DBOperator getShopHistoryDbo(String mysqlDBConfig) throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("ShopHistoryHost"));
		String database = StringUtils.strVal(reader.get("ShopHistoryDatabase"));
		String username = StringUtils.strVal(reader.get("ShopHistoryUsername"));
		String password = StringUtils.strVal(reader.get("ShopHistoryPassword"));
		DBOperator dbo = null;
		try {
			dbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			dbo.executeQuery("set names 'utf8'");
		}
		return dbo;
	}

	/**
	 * Same steps as getMetaDbo, using the Stall* keys.
	 */
	public static DBOperator getStallDbo(String mysqlDBConfig) throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("StallHost"));
		String database = StringUtils.strVal(reader.get("StallDatabase"));
		String username = StringUtils.strVal(reader.get("StallUsername"));
		String password = StringUtils.strVal(reader.get("StallPassword"));
		DBOperator dbo = null;
		try {
			dbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			dbo.executeQuery("set names 'utf8'");
		}
		return dbo;
	}

	/**
	 * Same steps as getMetaDbo, using the Auction* keys.
	 */
	public static DBOperator getAuctionDbo(String mysqlDBConfig)
			throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("AuctionHost"));
		String database = StringUtils.strVal(reader.get("AuctionDatabase"));
		String username = StringUtils.strVal(reader.get("AuctionUsername"));
		String password = StringUtils.strVal(reader.get("AuctionPassword"));
		DBOperator dbo = null;
		try {
			dbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			dbo.executeQuery("set names 'utf8'");
		}
		return dbo;
	}

	/**
	 * Same steps as getMetaDbo, using the Tag* keys.
	 */
	public static DBOperator getTagDbo(String mysqlDBConfig) throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("TagHost"));
		String database = StringUtils.strVal(reader.get("TagDatabase"));
		String username = StringUtils.strVal(reader.get("TagUsername"));
		String password = StringUtils.strVal(reader.get("TagPassword"));
		DBOperator dbo = null;
		try {
			dbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			dbo.executeQuery("set names 'utf8'");
		}
		return dbo;
	}

	/**
	 * Same steps as getMetaDbo, using the Member* keys.
	 */
	public static DBOperator getMemberDbo(String mysqlDBConfig)
			throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("MemberHost"));
		String database = StringUtils.strVal(reader.get("MemberDatabase"));
		String username = StringUtils.strVal(reader.get("MemberUsername"));
		String password = StringUtils.strVal(reader.get("MemberPassword"));
		DBOperator dbo = null;
		try {
			dbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			dbo.executeQuery("set names 'utf8'");
		}
		return dbo;
	}

	/**
	 * Same steps as getMetaDbo, using the Search* keys.
	 */
	public static DBOperator getSearchDbo(String mysqlDBConfig)
			throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("SearchHost"));
		String database = StringUtils.strVal(reader.get("SearchDatabase"));
		String username = StringUtils.strVal(reader.get("SearchUsername"));
		String password = StringUtils.strVal(reader.get("SearchPassword"));
		DBOperator dbo = null;
		try {
			dbo = new DBOperator(host, database, username, password);
		} catch (Exception e) {
			throw e;
		}
		if (dbo != null) {
			dbo.executeQuery("set names 'utf8'");
		}
		return dbo;
	}

}
