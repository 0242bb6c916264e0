/*
 * Runs the index builders and helper tools as separate JVMs on MySQL and Redis rows that loadRows
 * writes once for the class and removeRows deletes. Results are read back from index folders under
 * the shared temporary home, from keys the builders write back into their config files, and from
 * flags in the item table. Each test uses its own config name, so index folders and configs do not
 * overlap, but the rows are shared. The shop builder test changes items 90013 and 90021 and leaves
 * them changed, the verify test changes 90012 and restores it, and the disabled-shop test sets
 * every isBuildIndex to 1.
 */
package com.obdevel.search.service.book.core.index;

import static com.obdevel.search.service.book.TestSupport.DB_CONFIG;
import static com.obdevel.search.service.book.TestSupport.db;
import static com.obdevel.search.service.book.TestSupport.exec;
import static com.obdevel.search.service.book.TestSupport.find;
import static com.obdevel.search.service.book.TestSupport.numDocs;
import static com.obdevel.search.service.book.TestSupport.run;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.lucene.document.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.core.index.builder.ShopItemsBuilder;
import com.obdevel.search.service.book.core.index.builder.StallItemsBuilder;
import com.obdevel.search.service.book.core.index.builder.VerifyItemsBuilder;
import com.obdevel.search.service.book.core.util.BookIndexStatistiker;
import com.obdevel.search.service.book.core.util.BookScoreHelper;
import com.obdevel.search.service.book.core.util.DisableIndexShopHelper;
import com.obdevel.search.service.book.core.util.TagBaseLoader;
import com.obdevel.stubs.UserServiceStub;

import redis.clients.jedis.Jedis;

/**
 * The index tools on rows this test loads: users 9001-9004 with item table 9, shops 3001 and
 * 3002 (shard 1), 3600 (shard 2), book stall 3700, tags 901 and 902.
 */
public class IndexToolsTest {

    private static File home;
    private static String dbConfig;
    /**
     * Seconds, the unit the item rows' time columns are filled with: now - 100 starts a sale 100
     * seconds ago, while 0 keeps item 90013 out of its sale window.
     */
    private static final long now = System.currentTimeMillis() / 1000;

    @BeforeClass
    public static void loadRows() throws Exception {
        home = Files.createTempDirectory("index-tools").toFile();
        dbConfig = write(home, "mysql_db.conf", DB_CONFIG);
        DBOperator dbo = db("book_item");
        // Each table is copied from the table-1 schema, and is dropped first so that a previous
        // run's leftovers do not break CREATE.
        for (String table : new String[] {"item", "saledItem", "itemDesc", "saledItemDesc"}) {
            dbo.executeUpdate("DROP TABLE IF EXISTS " + table + "_9");
            dbo.executeUpdate("CREATE TABLE " + table + "_9 LIKE " + table + "_1");
        }
        String columns = "(itemId, userId, bizType, itemName, author, press, price, imgUrl, tag, pubDate, addTime, beginSaleTime, isBuildIndex) VALUES ";
        // Six items: three from owner 9001, one each from 9002 and 9003, and 90041 with bizType 2
        // from the stall owner 9004. 90011 carries both tag ids, and 90013 starts its sale at 0.
        dbo.executeUpdate("INSERT INTO item_9 " + columns
                + "(90011, 9001, 1, '红楼梦', '曹雪芹', '人民文学出版社', 35.8, 'a.jpg', '901,902', '1982-03-01', " + now + ", " + (now - 100) + ", 0),"
                + "(90012, 9001, 1, '西游记', '吴承恩', '人民文学出版社', 28, '', '', '1980-05-01', " + now + ", " + (now - 100) + ", 0),"
                + "(90013, 9001, 1, '三国演义', '罗贯中', '人民文学出版社', 30, '', '', '1973-01-01', " + now + ", 0, 0),"
                + "(90021, 9002, 1, '史记', '司马迁', '中华书局', 120, 'c.jpg', '', '1959-09-01', " + now + ", " + (now - 100) + ", 0),"
                + "(90031, 9003, 1, '论语', '孔子', '中华书局', 18, '', '', '2006-01-01', " + now + ", " + (now - 100) + ", 0),"
                + "(90041, 9004, 2, '水浒传', '施耐庵', '人民文学出版社', 20, '', '901', '1975-01-01', " + now + ", " + (now - 100) + ", 0)");
        // Only 90011 has a description; its params carry the ISBN that the shop test reads back
        // from the index.
        dbo.executeUpdate("INSERT INTO itemDesc_9 (itemId, itemDesc, params) VALUES (90011, '<b>程乙本</b>', '{\"isbn\":\"9787020002207\"}')");
        dbo.close();
        // Points table 9 at the book_item database and maps the four users to it, so the tools
        // read these users' items from the _9 tables.
        exec("book_meta", "REPLACE INTO tableMap VALUES (9, '127.0.0.1', '127.0.0.1', 'book_item')",
                "REPLACE INTO userMap VALUES (9001, 9), (9002, 9), (9003, 9), (9004, 9)");
        // The shard ranges in builderConfig put 3001 and 3002 in shard 1 (3000-3499), and 3600 and
        // the stall 3700 in shard 2 (3500-3999). 3002 is the shop listed in stop.list.
        exec("book_shop", "REPLACE INTO shopInfo VALUES (3001, 9001, '古籍书店', 3, '44010000', 'onSale'),"
                + " (3002, 9003, '停书店', 1, '', 'onSale'), (3600, 9002, '旧书店', 2, '31010000', 'onSale')");
        exec("book_stall", "REPLACE INTO shopInfo VALUES (3700, 9004, '书摊', 1, '11010000', 'onSale')");
        exec("book_tag", "REPLACE INTO tag VALUES (901, '文学'), (902, '古典')");
        // Only 9002's date lies 90 days back; the disabled-shop test expects 9002's shop 3600 to
        // be listed.
        exec("book_auction", "REPLACE INTO member VALUES (9001, 'a', NOW()), (9002, 'b', NOW() - INTERVAL 90 DAY),"
                + " (9003, 'c', NOW()), (9004, 'd', NOW())");
    }

    @AfterClass
    public static void removeRows() throws Exception {
        DBOperator dbo = db("book_item");
        for (String table : new String[] {"item", "saledItem", "itemDesc", "saledItemDesc"}) {
            dbo.executeUpdate("DROP TABLE IF EXISTS " + table + "_9");
        }
        dbo.close();
        exec("book_meta", "DELETE FROM tableMap WHERE tableId=9", "DELETE FROM userMap WHERE tableId=9");
        exec("book_shop", "DELETE FROM shopInfo WHERE shopId IN (3001, 3002, 3600)", "DROP TABLE IF EXISTS book_3001", "DROP TABLE IF EXISTS bookDesc_3001");
        exec("book_stall", "DELETE FROM shopInfo WHERE shopId=3700");
        exec("book_tag", "DELETE FROM tag WHERE tagId IN (901, 902)");
        exec("book_auction", "DELETE FROM member WHERE userId BETWEEN 9001 AND 9004");
        // Also removes the Redis keys named by the two tag ids.
        Jedis jedis = new Jedis("127.0.0.1", 6379);
        jedis.del("901", "902");
        jedis.close();
        TestSupport.delete(home);
    }

    private static String builderConfig(String name, String... extraLines) {
        // Every call rewrites redis.conf, stop.list and disable.list. The name sets both the index
        // prefix and DiskIndexDir, so each test's indexes stay apart. Extra lines come last, after
        // any defaults they repeat.
        return write(home, name + ".conf", "ExceptionLog = " + new File(home, "exception.log") + "\nMySQLDBConfig = " + dbConfig
                + "\nRedisDBConfig = " + write(home, "redis.conf", "RedisHost = 127.0.0.1\nRedisPort = 6379\n")
                + "\nIndexHome = " + home + "\nIndexDirPrefix = " + name + "_\nIsRebuildIndex = 1\nIsUpdateBuildStatus = 1\n"
                + "IsLoadTagBase = 1\nBufferRAMSize = 16\nRecordStart = 0\nRecordEnd = 100000\nRecordStep = 2\nProducerNum = 2\n"
                + "ConsumerWaitTime = 1\nLimitConsumerQueueSize = 100\nIndexShardingCount = 2\nIndex_1 = 1,3000,3499\n"
                + "Index_2 = 2,3500,3999\nIndexingNodeList = 1,2\nStopIndexShopListFile = " + write(home, "stop.list", "3002\n")
                + "\nDisableIndexShopList = " + write(home, "disable.list", "") + "\nDiskIndexDir = " + new File(home, name)
                + "\nIsDebug = 0\n" + String.join("\n", extraLines));
    }

    /**
     * Reads the file afresh, so it sees values that the builder wrote back during its run.
     */
    private static String configValue(String configFile, String key) {
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        return reader.get(key);
    }

    @Test
    public void shopBuilderFillsShardsFromTheItemTablesThenAddsOnlyNewItems() throws Exception {
        // Tags are loaded into Redis first, so the builder can turn 901,902 into their names in
        // tag_store.
        assertEquals(0, run(TagBaseLoader.class, dbConfig, new File(home, "redis.conf").getPath()));
        String config = builderConfig("shop");
        assertEquals(0, run(ShopItemsBuilder.class, config, "sale"));

        File shard1 = new File(home, "shop_1");
        // Primary keys take the form shop_0_<shopId>_<itemId>, as the two lookups here show.
        Document book = find(shard1, "primaryKey", "shop_0_3001_90011");
        assertNotNull(book);
        assertEquals("3001", book.get("shopId"));
        assertEquals("红楼梦", book.get("itemName_store"));
        assertEquals("广东广州", book.get("area_store"));
        assertEquals("文学,古典", book.get("tag_store").replace(' ', ','));
        assertEquals("9787020002207", book.get("isbn"));
        assertNotNull(find(new File(home, "shop_2"), "primaryKey", "shop_0_3600_90021"));
        assertNull("a shop on the stop roster is left out", find(shard1, "shopId", "3002"));
        assertNull("an item out of its sale window is left out", find(shard1, "itemId", "90013"));
        // 3 counts 90011 and 90012 of shop 3001 plus 90021 of shop 3600. 90013 is out of its
        // window, 3002 is stopped, and 90041 is a stall item.
        assertEquals("3", configValue(config, "IndexDocsTotal"));
        // The builder clears the flag after its full build, so the next run is incremental.
        assertEquals("0", configValue(config, "IsRebuildIndex"));
        assertEquals(1, db("book_item").getAll("SELECT * FROM item_9 WHERE itemId=90011 AND isBuildIndex=1").size());

        // Brings 90013 into its sale window and renames 90021, which is already built.
        exec("book_item", "UPDATE item_9 SET beginSaleTime=" + (now - 100) + " WHERE itemId=90013",
                "UPDATE item_9 SET itemName='史记（修订本）' WHERE itemId=90021");
        assertEquals(0, run(ShopItemsBuilder.class, config, "sale"));
        // Shard 1 now holds 90011, 90012 and 90013, and shard 2 keeps the old name of 90021, so
        // the total rises from 3 to 4.
        assertEquals("the incremental run adds the new item and keeps the others", 3, numDocs(shard1));
        assertEquals("史记", find(new File(home, "shop_2"), "itemId", "90021").get("itemName_store"));
        assertEquals("4", configValue(config, "IndexDocsTotal"));
    }

    @Test
    public void buildersReportAFailedRunByTheirExitCode() throws Exception {
        // The extra line repeats IndexingNodeList with 0 after the default 1,2; both builders are
        // expected to report the failure with exit code 1.
        String broken = builderConfig("broken", "IndexingNodeList = 0");
        assertEquals(1, run(ShopItemsBuilder.class, broken, "sale"));
        assertEquals(1, run(StallItemsBuilder.class, broken, "sale"));
    }

    @Test
    public void stallBuilderIndexesBookStallItems() throws Exception {
        assertEquals(0, run(StallItemsBuilder.class, builderConfig("stall"), "sale"));
        // Stall items take the bookstall prefix; 3700 falls in the shard-2 range, so shard 1 stays
        // empty.
        Document book = find(new File(home, "stall_2"), "primaryKey", "bookstall_0_3700_90041");
        assertNotNull(book);
        assertEquals("北京东城", book.get("area_store"));
        assertEquals(0, numDocs(new File(home, "stall_1")));
    }

    @Test
    public void verifyBuilderIndexesItemsOutOfTheirSaleWindow() throws Exception {
        // With debug on, only shop 3001 is built. Moving 90012 out of its window makes it the
        // notSale item, while 90011 stays on sale and out of this index. The row is restored at
        // the end.
        exec("book_item", "UPDATE item_9 SET beginSaleTime=0 WHERE itemId=90012");
        String config = builderConfig("verify", "IsDebug = 1", "DebugShopList = 3001");
        assertEquals(0, run(VerifyItemsBuilder.class, config, "notSale"));
        File index = new File(home, "verify");
        assertNotNull(find(index, "itemId", "90012"));
        assertNull(find(index, "itemId", "90011"));
        exec("book_item", "UPDATE item_9 SET beginSaleTime=" + (now - 100) + " WHERE itemId=90012");
    }

    @Test
    public void statistikerWritesIndexTotals() throws Exception {
        String shop = builderConfig("count");
        assertEquals(0, run(ShopItemsBuilder.class, shop, "sale"));
        // Passed for the other three configs; its one none_ shard has no built index, so the sale
        // total in statData is expected to equal the shop builder's IndexDocsTotal.
        String empty = write(home, "empty.conf", "IndexHome = " + home + "\nIndexDirPrefix = none_\nIndexShardingCount = 1\n");
        assertEquals(0, run(BookIndexStatistiker.class, shop, empty, empty, empty));
        assertEquals(configValue(shop, "IndexDocsTotal"), db("book_shop").getOne("SELECT saleItemNum FROM statData WHERE id='1'"));
    }

    @Test
    public void scoreHelperScoresALegacyBookRow() throws Exception {
        // Creates shop 3001's book tables from the table-1 schema and one row for 90011;
        // removeRows drops both tables.
        exec("book_shop", "CREATE TABLE IF NOT EXISTS book_3001 LIKE book_1", "CREATE TABLE IF NOT EXISTS bookDesc_3001 LIKE bookDesc_1",
                "REPLACE INTO book_3001 (bookId, author, press, pageSize, binding, usedPaper, pageNum, price, isNewBook, imgUrl)"
                + " VALUES (90011, '曹雪芹', '人民文学出版社', '32开', 1, '胶版纸', 1606, 120, 0, 'a.jpg')");
        assertEquals(14, new BookScoreHelper(dbConfig, "shop").getScore("3001", "90011"));
    }

    @Test
    public void disabledShopsAreThoseWhoseOwnersStayedAway() throws Exception {
        // The stub answers at the URL given below on port 21081; the three-second sleep gives it
        // time to start listening.
        Process stub = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                UserServiceStub.class.getName(), "21081", dbConfig).inheritIO().start();
        try {
            Thread.sleep(3000);
            // Every item starts flagged as built, so the final query shows exactly which flags the
            // helper cleared.
            exec("book_item", "UPDATE item_9 SET isBuildIndex=1");
            String output = new File(home, "disabled.list").getPath();
            assertEquals(0, run(DisableIndexShopHelper.class, dbConfig, "http://127.0.0.1:21081/user_services.php", output));
            assertTrue(FileUtils.getLines(output).contains("3600"));
            assertTrue(!FileUtils.getLines(output).contains("3001"));
            // Only 90021 belongs to 3600, the shop the helper lists, so it alone is expected back
            // at isBuildIndex 0, read as a Long.
            assertEquals(Arrays.asList((Object) 90021L),
                    db("book_item").getCol("SELECT itemId FROM item_9 WHERE isBuildIndex=0"));
        } finally {
            stub.destroy();
        }
    }
}
