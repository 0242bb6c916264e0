/*
 * Builds a database operator for one of five MySQL databases: shop, shop history, stall, auction
 * and search. Each of the five getters opens the given config file with a fresh ConfigReader and
 * reads host, database, username and password under keys with its own prefix. It then constructs
 * the operator and switches the connection character set to utf8. No state is kept between calls.
 * If construction fails, the error is printed and null is returned, so callers must check for
 * null.
 */
package com.obdevel.search.service.manage.book.admin.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;

/**
 * 数据库工具类。
 */
public class DbUtils
{

	/**
	 * 构造函数，私有化构造函数。
	 */
	private DbUtils()
	{
		
	}
	
	/**
	 * Reads the Shop-prefixed keys. A new ConfigReader is opened on every call, so each call
	 * builds a separate connection.
	 */
	public static DBOperator getShopDbo(String mysqlDBConfig)
	{
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("ShopHost"));
		String database = StringUtils.strVal(reader.get("ShopDatabase"));
		String username = StringUtils.strVal(reader.get("ShopUsername"));
		String password = StringUtils.strVal(reader.get("ShopPassword"));
		// dbo stays null if the constructor throws. The charset statement is then skipped and null
		// is returned instead of an exception.
		DBOperator dbo = null;
		try
		{
			dbo = new DBOperator(host, database, username, password);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(dbo!=null)
		{
			// Runs right after connecting, so that text sent and received on this connection uses
			// utf8. It runs only on an operator that was built successfully.
			dbo.executeQuery("set names 'utf8'");
		}

		return dbo;
	}
	
	/**
	 * Same steps as getShopDbo, but reads the ShopHistory-prefixed keys.
	 */
	public static DBOperator getShopHistoryDbo(String mysqlDBConfig)
	{
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("ShopHistoryHost"));
		String database = StringUtils.strVal(reader.get("ShopHistoryDatabase"));
		String username = StringUtils.strVal(reader.get("ShopHistoryUsername"));
		String password = StringUtils.strVal(reader.get("ShopHistoryPassword"));
		DBOperator dbo = null;
		try
		{
			dbo = new DBOperator(host, database, username, password);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(dbo!=null)
		{
			dbo.executeQuery("set names 'utf8'");
		}

		return dbo;
	}
	
	/**
	 * Same steps as getShopDbo, but reads the Stall-prefixed keys.
	 */
	public static DBOperator getStallDbo(String mysqlDBConfig)
	{
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("StallHost"));
		String database = StringUtils.strVal(reader.get("StallDatabase"));
		String username = StringUtils.strVal(reader.get("StallUsername"));
		String password = StringUtils.strVal(reader.get("StallPassword"));
		DBOperator dbo = null;
		try
		{
			dbo = new DBOperator(host, database, username, password);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(dbo!=null)
		{
			dbo.executeQuery("set names 'utf8'");
		}

		return dbo;
	}
	
	/**
	 * Same steps as getShopDbo, but reads the Auction-prefixed keys.
	 */
	public static DBOperator getAuctionDbo(String mysqlDBConfig)
	{
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("AuctionHost"));
		String database = StringUtils.strVal(reader.get("AuctionDatabase"));
		String username = StringUtils.strVal(reader.get("AuctionUsername"));
		String password = StringUtils.strVal(reader.get("AuctionPassword"));
		DBOperator dbo = null;
		try
		{
			dbo = new DBOperator(host, database, username, password);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(dbo!=null)
		{
			dbo.executeQuery("set names 'utf8'");
		}

		return dbo;
	}
	
	/**
	 * Same steps as getShopDbo, but reads the Search-prefixed keys.
	 */
	public static DBOperator getSearchDbo(String mysqlDBConfig)
	{
		ConfigReader reader = new ConfigReader();
		reader.open(mysqlDBConfig);
		String host = StringUtils.strVal(reader.get("SearchHost"));
		String database = StringUtils.strVal(reader.get("SearchDatabase"));
		String username = StringUtils.strVal(reader.get("SearchUsername"));
		String password = StringUtils.strVal(reader.get("SearchPassword"));
		DBOperator dbo = null;
		try
		{
			dbo = new DBOperator(host, database, username, password);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(dbo!=null)
		{
			dbo.executeQuery("set names 'utf8'");
		}

		return dbo;
	}
}
