/*
 * Runs the admin server end to end against real processes and a MySQL database. The class setup
 * writes a five-book Lucene index, config files and data files into a temp home, seeds tables for
 * user 2201 with item table 2, and launches a page server, an index node, a verify server and the
 * admin server as separate JVMs. Tests call the admin server through TestSupport.work with its
 * config path and run in name order, each relying on what earlier tests left behind, such as the
 * doc bases the filters fill in b. The class teardown destroys the processes and removes the
 * seeded rows and tables.
 */
package com.obdevel.search.service.manage.book.admin;

import static com.obdevel.search.service.book.TestSupport.DB_CONFIG;
import static com.obdevel.search.service.book.TestSupport.db;
import static com.obdevel.search.service.book.TestSupport.exec;
import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.work;
import static com.obdevel.search.service.book.TestSupport.list;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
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
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.node.IndexNodeServer;
import com.obdevel.search.service.manage.book.admin.util.ViolativeBookDeleter;
import com.obdevel.search.service.manage.book.verify.VerifyServiceManager;
import com.obdevel.search.service.manage.book.verify.VerifyServiceManagerTest;
import com.obdevel.stubs.BookPageServerStub;

/**
 * The admin server over an index node holding the books of shop 2201 (user 2201, item table 2),
 * with a verify server and the book-page server stand-in beside it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminServiceManagerTest {

    /**
     * Temp home that holds every index, config and data file used by the servers and by the tests.
     */
    private static File home;
    /**
     * Config paths handed to work() and to ViolativeBookDeleter to reach the admin and verify
     * servers.
     */
    private static String admin, verify;
    /**
     * Every process launched in setup, kept so teardown can destroy each of them.
     */
    private static final List<Process> processes = new ArrayList<Process>();

    /**
     * Builds the item map for shop 2201 and user 2201. Setup adds title, press and category to it
     * for indexing, and tests pass it as an itemInfoList entry to name a book by itemId.
     */
    private static Map<String, Object> item(String itemId, String saleStatus) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("bizType", "shop");
        item.put("saleStatus", saleStatus);
        item.put("shopId", "2201");
        item.put("userId", "2201");
        item.put("itemId", itemId);
        return item;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        home = Files.createTempDirectory("admin").toFile();
        // Creates the books index, with true meaning overwrite; node.conf later names this
        // directory as DiskIndexDir.
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(home, "books")), new StandardAnalyzer(Version.LUCENE_30), true,
                IndexWriter.MaxFieldLength.LIMITED);
        // Columns are itemId, itemName, press, catId and saleStatus, read by position in the loop
        // below. Only 22014 has a nonzero catId and saleStatus 1, and 22011 and 22012 have an
        // empty press.
        String[][] books = {{"22011", "金瓶梅研究", "", "0", "0"}, {"22012", "黑客手册", "", "0", "0"}, {"22013", "诗集", "不详", "0", "0"},
                {"22014", "港台小说", "某出版公司", "1001000000000000", "1"}, {"22015", "红楼梦", "人民文学出版社", "0", "0"}};
        for (String[] book : books) {
            Map<String, Object> record = item(book[0], book[4]);
            record.put("itemName", book[1]);
            record.put("press", book[2]);
            record.put("catId", book[3]);
            record.put("shopClass", "2");
            writer.addDocument(BookDocument.getDoc(record, 1.0f));
        }
        // Closing commits the documents before the node process opens the index.
        writer.close();
        String dbConfig = write(home, "mysql_db.conf", DB_CONFIG);
        // Table 2 copies the schema of table 1 and holds rows only for 22012 and 22013, the two
        // books whose rows test d changes. Dropping first makes a rerun start from empty tables.
        exec("book_item", "DROP TABLE IF EXISTS item_2", "CREATE TABLE item_2 LIKE item_1", "DROP TABLE IF EXISTS saledItem_2",
                "CREATE TABLE saledItem_2 LIKE item_1", "DROP TABLE IF EXISTS itemDesc_2", "CREATE TABLE itemDesc_2 LIKE itemDesc_1",
                "DROP TABLE IF EXISTS itemPic_2", "CREATE TABLE itemPic_2 LIKE itemPic_1", "DROP TABLE IF EXISTS saledItemPic_2",
                "CREATE TABLE saledItemPic_2 LIKE itemPic_1",
                "INSERT INTO item_2 (itemId, userId, bizType, itemName, beginSaleTime) VALUES (22012, 2201, 1, '黑客手册', 1),"
                + " (22013, 2201, 1, '诗集', 1)");
        // Maps user 2201 to item table 2 on the local host, which is where test d later finds the
        // changed rows.
        exec("book_meta", "REPLACE INTO tableMap VALUES (2, '127.0.0.1', '127.0.0.1', 'book_item')", "REPLACE INTO userMap VALUES (2201, 2)");
        // book_2201 gets one row, for 22013, which test g checks before and after the deleter
        // runs. Old deletedViolativeItemByAdmin rows for this user are cleared so test d reads
        // only this run's copy.
        exec("book_shop", "REPLACE INTO shopInfo VALUES (2201, 2201, '古籍书店', 2, '', 'onSale')",
                "CREATE TABLE IF NOT EXISTS book_2201 LIKE book_1", "REPLACE INTO book_2201 (bookId, shopId) VALUES (22013, 2201)",
                "DELETE FROM deletedViolativeItemByAdmin WHERE userId=2201");
        exec("book_search", "DELETE FROM bookIndexBoost WHERE shopId=2201");
        // Keyword group 3 with its single distrust keyword; deleting before inserting keeps a
        // rerun from adding a second row.
        exec("book_auction", "REPLACE INTO keywordsGroup (groupId, groupName) VALUES (3, '黑客')",
                "DELETE FROM distrustKeywords WHERE groupId=3", "INSERT INTO distrustKeywords VALUES (3, '黑客')");
        // Data files written into the home that admin.conf names as ExamineDataHome; the untrusty
        // keyword file is left empty.
        write(home, "violative_book.dat", "西厢记(\n金瓶梅\n");
        write(home, "within_press.dat", "人民文学出版社\n");
        write(home, "untrusty_keyword.dat", "");
        // Page files for 22014 and 22013 under pages/2201; tests e and g check that each one is
        // removed.
        new File(home, "pages/2201").mkdirs();
        write(new File(home, "pages/2201"), "22014.html", "港台小说");
        write(new File(home, "pages/2201"), "22013.html", "诗集");

        String node = write(home, "node.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21920\nSearchService = SearchService\n"
                + "DiskIndexDir = " + new File(home, "books") + "\n");
        // The verify server's doc base directories get the verify_ prefix while the admin's below
        // get none, so both sets sit under the same home.
        String verifyBases = TestSupport.docBaseDirs(home, "verify_", VerifyServiceManagerTest.DOC_BASES);
        verify = write(home, "verify.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21921\nGuarderInterval = 1\nMySQLDBConfig = " + dbConfig
                + "\nExamineDataHome = " + home + "\n" + verifyBases);
        String bases = TestSupport.docBaseDirs(home, "", "DistrustBannedBook", "DistrustKeywordBook", "DistrustPressBook",
                "UnknowPressBook", "UnconfirmedBook", "IgnoreBook");
        // RemoteSearcherNodes lists the node config, the page server port 21923 matches the
        // process started below, and VerifyLogDiskIndexDir is the logs directory test g writes a
        // log index into.
        admin = write(home, "admin.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21922\nGuarderInterval = 1\nEnableQueryHighlight = 1\n"
                + "RemoteSearcherNodes = " + write(home, "nodes.list", "Book = " + node + "\n") + "\nMySQLDBConfig = " + dbConfig
                + "\nExamineDataHome = " + home + "\nDeleteIndexLog = " + new File(home, "delete.log") + "\nRejectBookLog = "
                + new File(home, "reject.log") + "\nVerifyServerConfig = " + verify + "\nBookPageServerConfig = "
                + write(home, "page.conf", "ServerHost = 127.0.0.1\nServerPort = 21923\n") + "\nVerifyLogDiskIndexDir = "
                + new File(home, "logs") + "\n" + bases);
        // Starts the page server in its own JVM with this test's classpath, on port 21923, serving
        // home/pages. inheritIO sends its output to the test console.
        processes.add(new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), BookPageServerStub.class.getName(),
                "21923", new File(home, "pages").getPath()).inheritIO().start());
        // The admin server starts last, after the node, verify and page servers its config points
        // at.
        processes.add(startServer(IndexNodeServer.class, node));
        processes.add(startServer(VerifyServiceManager.class, verify));
        processes.add(startServer(AdminServiceManager.class, admin));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        for (Process process : processes) {
            process.destroy();
        }
        // Drops or deletes each table and row that setup created, leaving the shared databases
        // with no data for user 2201 or table 2.
        exec("book_item", "DROP TABLE IF EXISTS item_2", "DROP TABLE IF EXISTS saledItem_2", "DROP TABLE IF EXISTS itemDesc_2",
                "DROP TABLE IF EXISTS itemPic_2", "DROP TABLE IF EXISTS saledItemPic_2");
        exec("book_meta", "DELETE FROM tableMap WHERE tableId=2", "DELETE FROM userMap WHERE tableId=2");
        exec("book_shop", "DELETE FROM shopInfo WHERE shopId=2201", "DROP TABLE IF EXISTS book_2201",
                "DELETE FROM deletedViolativeItemByAdmin WHERE userId=2201");
        exec("book_search", "DELETE FROM bookIndexBoost WHERE shopId=2201");
        exec("book_auction", "DELETE FROM keywordsGroup WHERE groupId=3", "DELETE FROM distrustKeywords WHERE groupId=3");
        TestSupport.delete(home);
    }

    /**
     * Prepends the docBaseType pair to the given pairs and runs DocBaseSearch. For example,
     * hits("DistrustKeywordBook", "groupId", "3") sends docBaseType, DistrustKeywordBook, groupId,
     * 3. hitsCount goes through StringUtils.intVal because a failed search reports it as the
     * string 0.
     */
    private static int hits(String docBaseType, Object... keyValues) throws Exception {
        Object[] all = new Object[keyValues.length + 2];
        all[0] = "docBaseType";
        all[1] = docBaseType;
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        return StringUtils.intVal(work(admin, "DocBaseSearch", all).get("hitsCount"));
    }

    @Test
    public void a_adminSearchFindsBooksWithoutACategory() throws Exception {
        // Each search expects exactly one hit among books indexed with catId 0: one by title
        // keyword, one by the press of 22013.
        assertEquals(1, work(admin, "AdminSearch", "keywords", "红楼梦").get("hitsCount"));
        assertEquals(1, work(admin, "AdminSearch", "press", "不详").get("hitsCount"));
    }

    @Test
    public void b_theFourFiltersFillTheirDocBases() throws Exception {
        // Each filter call returns status 0 at once; the polling below waits for the work to
        // finish.
        for (String filter : new String[] {"RunBannedBookFilter", "RunDistrustKeywordFilter", "RunDistrustPressFilter", "RunUnknowPressFilter"}) {
            assertEquals("0", work(admin, filter).get("status"));
        }
        Map<?, ?> status = null;
        // Polls Stats every 500 ms, at most 40 times (about 20 seconds), until filterStatusBag has
        // at least four entries and none reads Working. On timeout the loop simply ends and the
        // assertions below report what is missing.
        for (int i = 0; i < 40 && (status == null || status.containsValue("Working") || status.size() < 4); i++) {
            Thread.sleep(500);
            status = (Map<?, ?>) work(admin, "Stats").get("filterStatusBag");
        }
        assertEquals(1, hits("DistrustBannedBook"));
        assertEquals(1, hits("DistrustKeywordBook", "groupId", "3"));
        // Only 22014 was indexed with saleStatus 1, so the one hit found with that filter is that
        // book.
        assertEquals(1, hits("DistrustPressBook", "saleStatus", "1"));
        assertEquals(1, hits("UnknowPressBook"));
        assertEquals("0", work(admin, "UpdateKeywordGroup").get("status"));
        assertEquals("an unknown doc base gives the failure result", "0", work(admin, "DocBaseSearch", "docBaseType", "Nope").get("hitsCount"));
    }

    @Test
    public void c_booksMoveBetweenDocBases() throws Exception {
        // Puts 22015 into UnconfirmedBook with an empty source doc base.
        work(admin, "AddUnconfirmedBookDoc", "docBaseType", "", "itemInfoList", list(item("22015", "0")));
        assertEquals(1, hits("UnconfirmedBook"));
        // Moving 22013 out of UnknowPressBook empties that base, so 22013 was the one book found
        // there in test b.
        work(admin, "AddIgnoreBookDoc", "docBaseType", "UnknowPressBook", "itemInfoList", list(item("22013", "0")));
        assertEquals(0, hits("UnknowPressBook"));
        assertEquals(1, hits("IgnoreBook"));
        assertEquals("0", work(admin, "RemoveBookDoc", "docBaseType", "IgnoreBook", "itemInfoList", list(item("22013", "0"))).get("status"));
        assertEquals(0, hits("IgnoreBook"));
    }

    @Test
    public void d_verdictsChangeTheItemRows() throws Exception {
        // Rejecting 22012 removes it from keyword group 3, where test b found one book, and sets
        // its certifyStatus in item_2 to failed.
        assertEquals("0", work(admin, "VerifyBook", "task", "Reject", "itemInfoList", list(item("22012", "0"))).get("status"));
        assertEquals(0, hits("DistrustKeywordBook", "groupId", "3"));
        assertEquals("failed", db("book_item").getOne("SELECT certifyStatus FROM item_2 WHERE itemId=22012"));
        // A Delete verdict copies the row for 22013, title included, into
        // deletedViolativeItemByAdmin and removes it from item_2; its book_2201 row is still
        // counted at the start of test g.
        work(admin, "VerifyBook", "task", "Delete", "itemInfoList", list(item("22013", "0")));
        assertEquals("诗集", db("book_shop").getOne("SELECT itemName FROM deletedViolativeItemByAdmin WHERE itemId=22013"));
        assertEquals(null, db("book_item").getOne("SELECT itemId FROM item_2 WHERE itemId=22013"));
        // An unknown verdict task returns an error message rather than a status.
        assertEquals("Audit operation does not exist", work(admin, "VerifyBook", "task", "Approve").get("error"));
    }

    @Test
    public void e_gangtaiBooksLeaveForTheVerifyServer() throws Exception {
        // Afterwards the verify server counts one UnconfirmedBook, and the page for 22014 is gone.
        // The one-second sleep gives the page server time to delete the file.
        assertEquals("0", work(admin, "ProcessGangtaiBook").get("status"));
        assertEquals(1, ((Map<?, ?>) work(verify, "Stats").get("DocBaseInfo")).get("UnconfirmedBook"));
        Thread.sleep(1000);
        assertFalse("its page is dropped", new File(home, "pages/2201/22014.html").exists());
    }

    @Test
    public void f_boostRecordsAreManaged() throws Exception {
        // shopIdList is newline-separated, here holding the single shop 2201.
        assertEquals("0", work(admin, "ManageBookBoost", "task", "addBoostRecord", "adminRealName", "李四", "bizType", "shop",
                "boostVal", "3", "memo", "复印", "shopIdList", "2201\n").get("status"));
        Map<String, Object> found = work(admin, "ManageBookBoost", "task", "searchBoostRecord", "searchType", "2", "keywords", "2201");
        assertEquals(1, ((List<?>) found.get("boostRecordList")).size());
        // With keyword 0 no record matches, yet currentPage still comes back as 1.
        assertEquals("a search without rows gives page 1", 1, work(admin, "ManageBookBoost", "task", "searchBoostRecord",
                "searchType", "2", "keywords", "0", "currentPage", "1").get("currentPage"));
        // The modify and delete tasks below identify a record by bizType and shopId alone.
        Map<String, Object> shop = new HashMap<String, Object>();
        shop.put("bizType", "shop");
        shop.put("shopId", "2201");
        work(admin, "ManageBookBoost", "task", "modifyBoostRecord", "recordInfoList", list(shop), "boostVal", "5", "adminRealName", "王五");
        work(admin, "ManageBookBoost", "task", "modifyRecordMemo", "recordInfoList", list(shop), "memoVal", "盗版", "adminRealName", "王五");
        assertEquals(5, StringUtils.intVal(db("book_search").getOne("SELECT boost FROM bookIndexBoost WHERE shopId=2201")));
        assertEquals("盗版", db("book_search").getOne("SELECT memo FROM bookIndexBoost WHERE shopId=2201"));
        // isBuildIndex is set to 1 first, so that deleteBoostRecord setting it back to 0 can be
        // seen.
        exec("book_item", "UPDATE item_2 SET isBuildIndex=1 WHERE itemId=22012");
        work(admin, "ManageBookBoost", "task", "deleteBoostRecord", "recordInfoList", list(shop));
        assertEquals(0, StringUtils.intVal(db("book_item").getOne("SELECT isBuildIndex FROM item_2 WHERE itemId=22012")));
        assertEquals(null, db("book_search").getOne("SELECT boost FROM bookIndexBoost WHERE shopId=2201"));
        assertEquals("0", work(admin, "ManageBookBoost", "task", "resetBuildStatus").get("status"));
        // An unknown boost task returns status 9.
        assertEquals("9", work(admin, "ManageBookBoost", "task", "nothing").get("status"));
    }

    @Test
    public void g_violativeBookDeleterRemovesWhatTheLogNames() throws Exception {
        // After a Log mode run the book_2201 row for 22013 is still there. Once a Delete entry is
        // written to the verify-log index and Index mode runs, the row is gone.
        ViolativeBookDeleter.main(new String[] {"Log", admin});
        assertEquals(1L, ((Number) db("book_shop").getOne("SELECT count(*) FROM book_2201 WHERE bookId=22013")).longValue());
        // The month directory under VerifyLogDiskIndexDir is named in yyyyMM form and matches the
        // verifyTime set below.
        new File(home, "logs/201001").mkdirs();
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(home, "logs/201001")), new StandardAnalyzer(Version.LUCENE_30),
                true, IndexWriter.MaxFieldLength.LIMITED);
        // getLog builds the entry for a Manual mode Delete act on item 22013; bizType is then
        // overwritten with 1 before indexing.
        Map<String, Object> log = com.obdevel.search.service.manage.book.log.index.LogDocument.getLog("李四", "Manual", "Delete", item("22013", "0"));
        log.put("bizType", "1");
        log.put("verifyTime", "2010-01-05 10:00:00");
        writer.addDocument(com.obdevel.search.service.manage.book.log.index.LogDocument.getDoc(log));
        writer.close();
        ViolativeBookDeleter.main(new String[] {"Index", admin});
        assertEquals(0L, ((Number) db("book_shop").getOne("SELECT count(*) FROM book_2201 WHERE bookId=22013")).longValue());
        // Waits a second for the page server to drop the page for 22013.
        Thread.sleep(1000);
        assertFalse(new File(home, "pages/2201/22013.html").exists());
    }
}
