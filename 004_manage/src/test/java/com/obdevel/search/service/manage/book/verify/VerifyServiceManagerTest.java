/*
 * Tests the verify server over two Lucene doc bases that the setup writes directly for items
 * 55011-55015 of user 5501, with matching rows in item_5 for only 55011-55013. The verify server
 * runs with the fresh server and its index master, the verify-log server, and an HTTP item-page
 * cache stub, all started as separate processes. The tests run in name order, and each acts on its
 * own item: 55011 is rejected, 55012 approved, 55013 deleted, and 55014 and 55013 are moved to
 * Unconfirmed. They then check the side effects in the doc bases, the database tables, the cache
 * folder, the log server and the fresh index. Checks on asynchronous effects poll with a bounded
 * wait instead of reading once.
 */
package com.obdevel.search.service.manage.book.verify;

import static com.obdevel.search.service.book.TestSupport.DB_CONFIG;
import static com.obdevel.search.service.book.TestSupport.db;
import static com.obdevel.search.service.book.TestSupport.exec;
import static com.obdevel.search.service.book.TestSupport.find;
import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.work;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.fresh.FreshServiceManager;
import com.obdevel.search.service.book.manage.master.IndexManageServer;
import com.obdevel.search.service.manage.book.log.VerifyLogServer;
import com.obdevel.search.service.manage.book.verify.index.ItemDocument4Verify;
import com.obdevel.stubs.ItemPageCacheStub;

/**
 * The verify server over doc bases the test writes, with the fresh server (and its master), the
 * verify-log server and the item-page cache stand-in it reports to. User 5501 owns shop 5501 and
 * the items 55011-55015 of item table 5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VerifyServiceManagerTest {

    /** The six doc bases of the verify server. */
    public static final String[] DOC_BASES = {"CrudeUnauditedBook", "FilteredUnauditedBook", "UseUnauditedBook",
        "UnconfirmedBook", "WaitApprovedBook", "FrozenBook"};

    /**
     * home holds every config, both written doc bases, the cached pages and the server data
     * folders. verify, fresh and log are config paths, which the tests use as server addresses.
     */
    private static File home;
    private static String verify, fresh, log;
    private static final List<Process> processes = new ArrayList<Process>();

    /**
     * Builds the fields a verdict request carries for one item. bizType, saleStatus, shopId and
     * userId are fixed for user 5501, so only the itemId varies.
     */
    private static Map<String, Object> item(String itemId) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("bizType", "1");
        item.put("saleStatus", "0");
        item.put("shopId", "5501");
        item.put("userId", "5501");
        item.put("itemId", itemId);
        return item;
    }

    /**
     * Writes a new index at home/name and overwrites any index there, because the create flag is
     * true. The items come in triples of itemId, name and catId; a length that is not a multiple
     * of 3 throws ArrayIndexOutOfBoundsException. For example, 12 strings give 4 docs.
     */
    private static void docBase(String name, String docBaseType, String... items) throws Exception {
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(home, name)), new StandardAnalyzer(Version.LUCENE_30), true,
                IndexWriter.MaxFieldLength.LIMITED);
        for (int i = 0; i < items.length; i += 3) {
            Map<String, Object> record = item(items[i]);
            record.put("itemName", items[i + 1]);
            record.put("catId", items[i + 2]);
            record.put("shopName", "古籍书店");
            record.put("indexGroup", "shopSale");
            // ItemDocument4Verify builds the doc from the record. docBaseType and groupId are
            // added afterwards as exact terms, so searches can filter on them.
            Document doc = ItemDocument4Verify.getDoc(record);
            doc.add(new Field("docBaseType", docBaseType, Field.Store.YES, Field.Index.NOT_ANALYZED));
            // groupId 1 is the keyword group inserted below, which is why test a finds all four
            // DistrustKeyword docs under group 1.
            doc.add(new Field("groupId", "1", Field.Store.YES, Field.Index.NOT_ANALYZED));
            writer.addDocument(doc);
        }
        writer.close();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        home = Files.createTempDirectory("verify").toFile();
        String dbConfig = write(home, "mysql_db.conf", DB_CONFIG);
        // Four DistrustKeyword docs go into UseUnauditedBook. Only 55012's name matches the
        // keyword search in test a, and 55014 later moves to Unconfirmed.
        docBase("UseUnauditedBook", "DistrustKeyword", "55011", "金瓶梅词话", "1001001000000000", "55012", "红楼梦", "1001001000000000",
                "55013", "西游记", "1002000000000000", "55014", "史记", "8001000000000000");
        // FilteredUnauditedBook holds one UnknowPress doc, 55015, which no item_5 row backs.
        docBase("FilteredUnauditedBook", "UnknowPress", "55015", "论语", "8001000000000000");
        String columns = "(itemId, userId, bizType, itemName, certifyStatus, beginSaleTime) VALUES ";
        // item_5 holds rows only for 55011-55013, the items that get a verdict that changes the
        // database.
        exec("book_item", "DROP TABLE IF EXISTS item_5", "CREATE TABLE item_5 LIKE item_1", "DROP TABLE IF EXISTS itemDesc_5",
                "CREATE TABLE itemDesc_5 LIKE itemDesc_1", "INSERT INTO item_5 " + columns + "(55011, 5501, 1, '金瓶梅词话', 'notCertified', 1),"
                + " (55012, 5501, 1, '红楼梦', 'notCertified', 1), (55013, 5501, 1, '西游记', 'notCertified', 1)");
        exec("book_meta", "REPLACE INTO tableMap VALUES (5, '127.0.0.1', '127.0.0.1', 'book_item')", "REPLACE INTO userMap VALUES (5501, 5)");
        // The todayItem row lets test b check that a reject also updates book_shop. The removal of
        // old backup rows for 55013 means test d's wait can see only the row its delete makes.
        exec("book_shop", "REPLACE INTO shopInfo VALUES (5501, 5501, '古籍书店', 3, '', 'onSale')",
                "REPLACE INTO todayItem (itemId, userId, certifyStatus, beginSaleTime) VALUES (55011, 5501, 'notCertified', 1)",
                "DELETE FROM deletedViolativeItemByAdmin WHERE itemId=55013");
        // Group 1 and its single keyword feed the distrustKeywordFacetCounts and
        // distrustKeywordGroupInfo checked in test a.
        exec("book_auction", "REPLACE INTO keywordsGroup (groupId, groupName) VALUES (1, '禁书')",
                "DELETE FROM distrustKeywords WHERE groupId=1", "INSERT INTO distrustKeywords VALUES (1, '金瓶梅')");
        // The cache stub stores pages as <userId>/<itemId>.html, so this file is the cached page
        // of 55011 that the reject must drop.
        new File(home, "pages/5501").mkdirs();
        write(new File(home, "pages/5501"), "55011.html", "<html>金瓶梅词话</html>");

        String master = write(home, "master.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21800\nGuarderInterval = 1\n"
                + "CleanQueueSerializeData = " + new File(home, "queue.dat") + "\nMySQLDBConfig = " + dbConfig + "\n");
        fresh = write(home, "fresh.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21801\nSearchService = SearchService\n"
                + "UdpPort = 21802\nGuarderInterval = 1\nDiskIndexDir = " + new File(home, "fresh") + "\nFreshIndexActLogHome = " + home
                + "\nIndexManageServerConfig = " + master + "\nMySQLDBConfig = " + dbConfig + "\n");
        log = write(home, "log.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21803\nGuarderInterval = 1\nDiskIndexDir = "
                + new File(home, "logs") + "\nMySQLDBConfig = " + dbConfig + "\n");
        String bases = TestSupport.docBaseDirs(home, "", DOC_BASES);
        // ShopUrl points at the cache stub's port 21805, and VerifyLogServerConfig and
        // FreshBookServerConfig point at the other two servers, which the verdict tests observe.
        verify = write(home, "verify.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21804\nGuarderInterval = 1\nEnableQueryHighlight = 1\n"
                + "MySQLDBConfig = " + dbConfig + "\nExamineDataHome = " + home + "\nDeleteIndexLog = " + new File(home, "delete.log")
                + "\nBookPageServerConfig = " + write(home, "page.conf", "ShopUrl = http://127.0.0.1:21805/item_page_cache.php\n")
                + "\nVerifyLogServerConfig = " + log + "\nSmartVerifyServerConfig = " + new File(home, "none.conf")
                + "\nFreshBookServerConfig = " + fresh + "\n" + bases);
        // The stub runs in its own JVM on this test's class path. It is kept in processes so that
        // the teardown stops it too.
        processes.add(new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), ItemPageCacheStub.class.getName(),
                "21805", new File(home, "pages").getPath()).inheritIO().start());
        // The servers start with the master first and the verify server last, after every server
        // that its config names.
        processes.add(startServer(IndexManageServer.class, master));
        processes.add(startServer(FreshServiceManager.class, fresh));
        processes.add(startServer(VerifyLogServer.class, log));
        processes.add(startServer(VerifyServiceManager.class, verify));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        for (Process process : processes) {
            process.destroy();
        }
        exec("book_item", "DROP TABLE IF EXISTS item_5", "DROP TABLE IF EXISTS itemDesc_5");
        exec("book_meta", "DELETE FROM tableMap WHERE tableId=5", "DELETE FROM userMap WHERE tableId=5");
        // Removes the todayItem and backup rows by userId, which also catches the backup row that
        // test d creates for 55013.
        exec("book_shop", "DELETE FROM shopInfo WHERE shopId=5501", "DELETE FROM todayItem WHERE userId=5501",
                "DELETE FROM deletedViolativeItemByAdmin WHERE userId=5501");
        exec("book_auction", "DELETE FROM keywordsGroup WHERE groupId=1", "DELETE FROM distrustKeywords WHERE groupId=1");
        TestSupport.delete(home);
    }

    private static List<Object> items(String... itemIds) {
        List<Object> items = new ArrayList<Object>();
        for (String itemId : itemIds) {
            items.add(item(itemId));
        }
        return items;
    }

    /**
     * Polls up to 40 times, 500 ms apart, and compares the String.valueOf forms, so a want of 0
     * matches a count returned as any number type. It returns the last value read, or null if the
     * query never ran.
     */
    private static Object waitFor(Object want, String database, String sql) throws Exception {
        Object value = null;
        for (int i = 0; i < 40 && !String.valueOf(want).equals(String.valueOf(value)); i++) {
            Thread.sleep(500);
            value = db(database).getOne(sql);
        }
        return value;
    }

    @Test
    public void a_docBasesAreSearchedWithTheirFacets() throws Exception {
        // An empty docBaseType searches every base; only 55012 matches the keywords. Its catId
        // 1001001000000000 is counted under the facet key 1000000000000000.
        Map<String, Object> bag = work(verify, "DocBaseSearch", "docBaseType", "", "keywords", "红楼梦");
        assertEquals(1, bag.get("hitsCount"));
        assertEquals(1, ((Map<?, ?>) bag.get("facetCounts")).get("1000000000000000"));
        // An empty groupId puts no group restriction on the search, so all four docs of the
        // DistrustKeyword type are found.
        bag = work(verify, "DocBaseSearch", "docBaseType", "DistrustKeyword", "groupId", "");
        assertEquals(4, bag.get("hitsCount"));
        assertEquals(4, ((Map<?, ?>) bag.get("distrustKeywordFacetCounts")).get("1"));
        assertEquals("禁书", ((Map<?, ?>) bag.get("distrustKeywordGroupInfo")).get("1"));
        assertEquals(1, work(verify, "FilteredSearch", "docBaseType", "UnknowPress").get("hitsCount"));
        // The failure result carries hitsCount as the String "0", not the Integer, so the expected
        // value here is a String.
        assertEquals("an unknown doc base gives the failure result", "0", work(verify, "DocBaseSearch", "docBaseType", "Nope").get("hitsCount"));
    }

    @Test
    public void b_aRejectLeavesTheDocBasesAndIsRecorded() throws Exception {
        // Status "0" as a String marks success for VerifyBook.
        assertEquals("0", work(verify, "VerifyBook", "task", "Reject", "adminRealName", "李四", "verifyMode", "Manual",
                "itemInfoList", items("55011")).get("status"));
        assertEquals(0, work(verify, "DocBaseSearch", "docBaseType", "", "itemId", "55011").get("hitsCount"));
        assertEquals("failed", waitFor("failed", "book_item", "SELECT certifyStatus FROM item_5 WHERE itemId=55011"));
        assertEquals("failed", db("book_shop").getOne("SELECT certifyStatus FROM todayItem WHERE itemId=55011"));
        // The reject asks the cache stub to delete the page, and the stub removes the file for
        // user 5501 and item 55011.
        assertFalse("the item page is dropped from the cache", new File(home, "pages/5501/55011.html").exists());
        Object hits = null;
        // Polls the log server up to 20 times, 500 ms apart, for one reject record of 55011 within
        // searchTimeRange 3.
        for (int i = 0; i < 20 && !Integer.valueOf(1).equals(hits); i++) {
            Thread.sleep(500);
            hits = work(log, "LogSearch", "searchTimeRange", "3", "itemId", "55011", "verifyAct", "reject").get("hitsCount");
        }
        assertEquals(1, hits);
    }

    @Test
    public void c_anApprovedBookIsIndexedByTheFreshServer() throws Exception {
        // The approval reaches the fresh server, whose numDocs is polled up to 40 times until it
        // shows the one indexed book.
        work(verify, "VerifyBook", "task", "Approve", "adminRealName", "李四", "verifyMode", "Manual", "itemInfoList", items("55012"));
        assertEquals("certified", waitFor("certified", "book_item", "SELECT certifyStatus FROM item_5 WHERE itemId=55012"));
        Object numDocs = null;
        for (int i = 0; i < 40 && !Integer.valueOf(1).equals(numDocs); i++) {
            Thread.sleep(500);
            numDocs = work(fresh, "Stats").get("numDocs");
        }
        assertEquals(1, numDocs);
    }

    @Test
    public void d_aDeletedBookIsBackedUpThenRemoved() throws Exception {
        // The delete first copies 55013 into deletedViolativeItemByAdmin, which the wait for its
        // name checks, and then its item_5 row must disappear.
        work(verify, "VerifyBook", "task", "Delete", "adminRealName", "李四", "verifyMode", "Manual", "itemInfoList", items("55013"));
        assertEquals("西游记", waitFor("西游记", "book_shop", "SELECT itemName FROM deletedViolativeItemByAdmin WHERE itemId=55013"));
        // count(*) may come back as any number type; strVal and waitFor's String comparison both
        // reduce it to "0".
        assertEquals("0", StringUtils.strVal(waitFor(0, "book_item", "SELECT count(*) FROM item_5 WHERE itemId=55013")));
        // An unknown task name yields this error text in the result under "error".
        assertEquals("an unknown verdict", "Audit operation does not exist",
                work(verify, "VerifyBook", "task", "Burn", "itemInfoList", items("55014")).get("error"));
    }

    @Test
    public void e_booksMoveToUnconfirmed() throws Exception {
        // Moving 55014 out of the DistrustKeyword base succeeds with status "0" and leaves one
        // Unconfirmed doc.
        assertEquals("0", work(verify, "AddUnconfirmedBookDoc", "task", "Unconfirmed", "docBaseType", "DistrustKeyword",
                "itemInfoList", items("55014")).get("status"));
        assertEquals(1, work(verify, "DocBaseSearch", "docBaseType", "Unconfirmed").get("hitsCount"));
        // Moving the same item again, now from the Unconfirmed base, gives status "9" instead of
        // "0".
        assertEquals("9", work(verify, "AddUnconfirmedBookDoc", "task", "Unconfirmed", "docBaseType", "Unconfirmed",
                "itemInfoList", items("55014")).get("status"));

        List<Object> docs = new ArrayList<Object>();
        // Reads the doc of 55013 straight from the UseUnauditedBook index folder that the setup
        // wrote, and sends it as a full Lucene doc.
        docs.add(find(new File(home, "UseUnauditedBook"), "itemId", "55013"));
        assertEquals("0", work(verify, "ReceiveAddUnconfirmedBookDoc", "bookDocList", docs).get("status"));
        assertEquals(2, work(verify, "DocBaseSearch", "docBaseType", "Unconfirmed").get("hitsCount"));

        assertEquals("0", work(verify, "UpdateKeywordGroup").get("status"));
        assertEquals("0", work(verify, "ResetProcessQueueFlag").get("status"));
        Map<String, Object> stats = work(verify, "Stats");
        // DocBaseInfo counts the two unconfirmed docs, 55014 and 55013, under the UnconfirmedBook
        // base.
        assertEquals(2, ((Map<?, ?>) stats.get("DocBaseInfo")).get("UnconfirmedBook"));
        assertTrue(stats.containsKey("filterStatusBag"));
    }
}
