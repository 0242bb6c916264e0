/*
 * Adds up the documents in the sharded on-sale and sold book indexes for shops and bookstalls,
 * then writes the two totals into the statData row with id 1. Four config files, one per index,
 * give the location of each index.
 */
package com.obdevel.search.service.book.core.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.ItemUtils;
import com.obdevel.search.service.book.util.DbUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计在售及已售图书索引数据量
 */
public class BookIndexStatistiker {

	public static void main(String[] args) {

		// Expects, in order, the config files for shop on-sale, shop sold, bookstall on-sale and
		// bookstall sold; with fewer than four arguments nothing runs.
		if (args.length >= 4) {
			BookIndexStatistiker statistiker = new BookIndexStatistiker(args);
			try {
				statistiker.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String shopSaleConfigFile;
	private String shopSoldConfigFile;
	private String stallSaleConfigFile;
	private String stallSoldConfigFile;

	public BookIndexStatistiker(String[] args) {
		shopSaleConfigFile = args[0];
		shopSoldConfigFile = args[1];
		stallSaleConfigFile = args[2];
		stallSoldConfigFile = args[3];
	}

	public void start() throws Exception {
		int shopSaleDocsTotal = getIndexNodeNumDocs(shopSaleConfigFile);
		int shopSoldDocsTotal = getIndexNodeNumDocs(shopSoldConfigFile);
		int stallpSaleDocsTotal = getIndexNodeNumDocs(stallSaleConfigFile);
		int stallSoldDocsTotal = getIndexNodeNumDocs(stallSoldConfigFile);
		
		// Example: 100 shop and 50 bookstall on-sale documents give a saleItemNum of 150.
		int saleIndexDocsTotal = shopSaleDocsTotal + stallpSaleDocsTotal;
		int soldIndexDocsTotal = shopSoldDocsTotal + stallSoldDocsTotal;
		
		writeIndexData(saleIndexDocsTotal, soldIndexDocsTotal);
	}

	private int getIndexNodeNumDocs(String configFile) {
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		// IndexHome, IndexDirPrefix and IndexShardingCount locate the shards; a failed count is
		// printed and counts as 0 in the totals.
		String indexHome = reader.get("IndexHome");
		String indexDirPrefix = reader.get("IndexDirPrefix");
		int indexShardingCount = StringUtils.intVal(reader
				.get("IndexShardingCount"));
		
		int indexDocsTotal = 0;
		try {
			indexDocsTotal = ItemUtils
					.getDocsTotalInEachIndexSharding(indexHome,
							indexDirPrefix, indexShardingCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return indexDocsTotal;
	}

	private void writeIndexData(int saleIndexDocsTotal, int soldIndexDocsTotal) throws Exception {
		ConfigReader reader = new ConfigReader();
		reader.open(shopSaleConfigFile);
		// The database settings are read only from the shop on-sale config file.
		String mysqlDbConfigFile = reader.get("MySQLDBConfig");
		
		DBOperator shopDbo = DbUtils.getShopDbo(mysqlDbConfigFile);

		
		// Acts as an upsert: if a row with id 1 exists it is updated, otherwise one is inserted
		// with id 1 added; the counts are stored as strings.
		Object count = shopDbo.getOne("SELECT count(0) FROM statData WHERE id='1'");
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("saleItemNum", String.valueOf(saleIndexDocsTotal));
		record.put("soldItemNum", String.valueOf(soldIndexDocsTotal));
		
		if (StringUtils.intVal(count) > 0) {
			shopDbo.update(record, "statData", "id='1'");
		} else {
			record.put("id", "1");
			shopDbo.insert("statData", record);
		}
		
		// Reads a row back and prints it so the stored values can be checked.
		Map<String, Object> row = shopDbo.getRow("SELECT * FROM statData WHERE 1");
		System.out.println(row);
		
		shopDbo.close();
	}
	
}
