/*
 * Tests the smart-verify server, which answers whether a book matches a known signature and passes
 * approvals on to a verify server. Setup indexes one book on an index node, writes empty examine
 * data files and the smart and verify configs, creates item table 4 with one notCertified row, and
 * starts the node and the verify server. The smart server starts only in test a, after
 * VerifyDataMaker has built its signature cache from the node. Tests run in name order: b needs
 * the cache from a, and d restarts the smart server to check that the cache and the approve count
 * persist.
 */
package com.obdevel.search.service.manage.book.smart;

import static com.obdevel.search.service.book.TestSupport.DB_CONFIG;
import static com.obdevel.search.service.book.TestSupport.db;
import static com.obdevel.search.service.book.TestSupport.exec;
import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.list;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.node.IndexNodeServer;
import com.obdevel.search.service.manage.book.smart.util.SmartSignCacheBuilder;
import com.obdevel.search.service.manage.book.smart.util.VerifyDataMaker;
import com.obdevel.search.service.manage.book.verify.VerifyServiceManager;
import com.obdevel.search.service.manage.book.verify.VerifyServiceManagerTest;

/**
 * The smart-verify server on a signature cache that VerifyDataMaker makes from an index node's
 * books, in front of a verify server (user 4401, shop 4401, item table 4).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmartVerifyServiceManagerTest {

    private static File home;
    private static String smart;
    /**
     * Held apart from processes because test d shuts it down and replaces it; null until test a
     * starts it.
     */
    private static Process smartServer;
    private static final List<Process> processes = new ArrayList<Process>();

    /**
     * Book map in the form the smart server takes it. primaryKey is 1_0_4401_ plus itemId,
     * matching the bizType 1, saleStatus 0 and shop 4401 set below; isbn is empty.
     */
    private static Map<String, Object> book(String itemId, String itemName, String author, String press) {
        Map<String, Object> book = new HashMap<String, Object>();
        book.put("primaryKey", "1_0_4401_" + itemId);
        book.put("bizType", "1");
        book.put("saleStatus", "0");
        book.put("shopId", "4401");
        book.put("userId", "4401");
        book.put("itemId", itemId);
        book.put("itemName", itemName);
        book.put("author", author);
        book.put("press", press);
        book.put("isbn", "");
        return book;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        home = Files.createTempDirectory("smart").toFile();
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(home, "books")), new StandardAnalyzer(Version.LUCENE_30), true,
                IndexWriter.MaxFieldLength.LIMITED);
        // The indexed copy overrides bizType with shop and adds shopClass and catId for
        // BookDocument.getDoc.
        Map<String, Object> record = book("1", "红楼梦", "曹雪芹", "人民文学出版社");
        record.put("bizType", "shop");
        record.put("shopClass", "3");
        record.put("catId", "8001000000000000");
        writer.addDocument(BookDocument.getDoc(record, 1.0f));
        writer.close();
        String node = write(home, "node.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21901\nSearchService = SearchService\n"
                + "DiskIndexDir = " + new File(home, "books") + "\n");
        // The three examine data files exist but are empty.
        for (String data : new String[] {"untrusty_keyword.dat", "violative_book.dat", "within_press.dat"}) {
            write(home, data, "");
        }
        new File(home, "signs").mkdir();
        // VerifyServiceManagerConfig names verify.conf, which is written further down, before the
        // smart server starts in test a. ApproveTotal starts at 0, and test d expects this file to
        // read ApproveTotal = 1 after a restart.
        smart = write(home, "smart.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21902\nGuarderInterval = 1\n"
                + "VerifyServiceManagerConfig = " + new File(home, "verify.conf") + "\nBookSignCacheHome = " + new File(home, "signs")
                + "\nBookSignatureFile = " + new File(home, "signs/main_cache.dat") + "\nApproveTotal = 0\nMergeToMainCache = 0\n"
                + "RemoteSearcherNodes = " + write(home, "nodes.list", "Book = " + node + "\n") + "\nExamineDataHome = " + home + "\n");

        String dbConfig = write(home, "mysql_db.conf", DB_CONFIG);
        // Row 44011 starts notCertified; test b waits for it to become certified.
        exec("book_item", "DROP TABLE IF EXISTS item_4", "CREATE TABLE item_4 LIKE item_1",
                "INSERT INTO item_4 (itemId, userId, bizType, itemName, certifyStatus, beginSaleTime) VALUES (44011, 4401, 1, '红楼梦', 'notCertified', 1)");
        exec("book_meta", "REPLACE INTO tableMap VALUES (4, '127.0.0.1', '127.0.0.1', 'book_item')", "REPLACE INTO userMap VALUES (4401, 4)");
        // Doc base directories for the verify server, without a prefix.
        String bases = TestSupport.docBaseDirs(home, "", VerifyServiceManagerTest.DOC_BASES);
        write(home, "verify.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21903\nGuarderInterval = 1\nMySQLDBConfig = " + dbConfig
                + "\nExamineDataHome = " + home + "\n" + bases);
        processes.add(startServer(IndexNodeServer.class, node));
        processes.add(startServer(VerifyServiceManager.class, new File(home, "verify.conf").getPath()));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // smartServer is still null if test a failed before starting it.
        if (smartServer != null) {
            smartServer.destroy();
        }
        for (Process process : processes) {
            process.destroy();
        }
        exec("book_item", "DROP TABLE IF EXISTS item_4");
        exec("book_meta", "DELETE FROM tableMap WHERE tableId=4", "DELETE FROM userMap WHERE tableId=4");
        TestSupport.delete(home);
    }

    private static Map<String, Object> work(String task, Object... keyValues) throws Exception {
        return TestSupport.work(smart, task, keyValues);
    }

    /**
     * Asks VerifySingleBook about a title and author only, with press and isbn empty, and returns
     * verifyStatus.
     */
    private static String verifySingle(String itemName, String author) throws Exception {
        return (String) work("VerifySingleBook", "itemName", itemName, "author", author, "press", "", "isbn", "").get("verifyStatus");
    }

    /** Waits up to 10 seconds for the guarder to apply a sign update. */
    private static String verifySingleAfterGuard(String want, String itemName, String author) throws Exception {
        String status = null;
        // Stops as soon as the wanted status is seen. Otherwise it returns the last status read,
        // so the caller's assertion shows what the server answered.
        for (int i = 0; i < 20 && !want.equals(status); i++) {
            Thread.sleep(500);
            status = verifySingle(itemName, author);
        }
        return status;
    }

    @Test
    public void a_toolsMakeTheSignatureCache() throws Exception {
        // VerifyDataMaker reads the smart config and writes main_cache.dat from the node's one
        // book.
        VerifyDataMaker.main(new String[] {smart});
        assertEquals("title with author, title with press", 2, FileUtils.getLines(new File(home, "signs/main_cache.dat").getPath()).size());

        // Three documents, the middle one without a signature field. The builder writes 2 lines,
        // so a document with no signature adds none.
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(home, "signed")), new StandardAnalyzer(Version.LUCENE_30), true,
                IndexWriter.MaxFieldLength.LIMITED);
        for (String signature : new String[] {"abc", null, "def"}) {
            Document doc = new Document();
            if (signature != null) {
                doc.add(new Field("signature", signature, Field.Store.YES, Field.Index.NOT_ANALYZED));
            }
            writer.addDocument(doc);
        }
        writer.close();
        String out = new File(home, "built.dat").getPath();
        SmartSignCacheBuilder.main(new String[] {out, new File(home, "signed").getPath()});
        assertEquals(2, FileUtils.getLines(out).size());

        // Started only now, once main_cache.dat exists.
        smartServer = startServer(SmartVerifyServiceManager.class, smart);
    }

    @Test
    public void b_knownBooksAreApprovedAtTheVerifyServer() throws Exception {
        // The title of 44011 adds a bracketed suffix to the indexed title and still gets status 1;
        // 44012 matches nothing and gets 0.
        Map<String, Object> result = work("SmartVerifyBook", "verifyMode", "Automatic", "itemList",
                list(book("44011", "红楼梦（上下）", "曹雪芹", ""), book("44012", "不知名", "无名", "")));
        List<?> verdicts = (List<?>) result.get("itemList");
        assertEquals("1", ((Map<?, ?>) verdicts.get(0)).get("verifyStatus"));
        assertEquals("0", ((Map<?, ?>) verdicts.get(1)).get("verifyStatus"));
        Object status = null;
        // The approval reaches item_4 later, so this polls every 500 ms, at most 40 times, until
        // certifyStatus reads certified.
        for (int i = 0; i < 40 && !"certified".equals(status); i++) {
            Thread.sleep(500);
            status = db("book_item").getOne("SELECT certifyStatus FROM item_4 WHERE itemId=44011");
        }
        assertEquals("certified", status);
        assertEquals(1L, ((Number) work("Stats").get("approveTotal")).longValue());
    }

    @Test
    public void c_signsAreAddedAndRemoved() throws Exception {
        assertEquals("0", verifySingle("西游记", "吴承恩"));
        // The name is sent both as the task and as the method parameter. The change shows up only
        // after the guarder runs (GuarderInterval 1), hence the polling helper.
        work("AddBookSign", "method", "AddBookSign", "task", "verifyItem", "itemInfoList", list(book("2", "西游记", "吴承恩", "")));
        assertEquals("1", verifySingleAfterGuard("1", "西游记", "吴承恩"));
        work("RemoveBookSign", "method", "RemoveBookSign", "task", "verifyItem", "itemInfoList", list(book("2", "西游记", "吴承恩", "")));
        assertEquals("0", verifySingleAfterGuard("0", "西游记", "吴承恩"));
    }

    @Test
    public void d_theCacheAndCountsOutliveARestart() throws Exception {
        // The sign added here is not checked before the restart, so finding it afterwards shows it
        // was saved. Shutdown goes through RMI, and the process gets up to 40 seconds to exit
        // before a new one starts on the same config.
        work("AddBookSign", "method", "AddBookSign", "task", "verifyItem", "itemInfoList", list(book("3", "水浒传", "施耐庵", "")));
        RMIUtils.getRemoteServer(smart, 3).shutdown();
        smartServer.waitFor(40, TimeUnit.SECONDS);
        smartServer = startServer(SmartVerifyServiceManager.class, smart);
        assertEquals("1", verifySingle("水浒传", "施耐庵"));
        // The book from the VerifyDataMaker cache still matches, and approveTotal keeps the 1 from
        // test b, which the server also wrote back into smart.conf.
        assertEquals("1", verifySingle("红楼梦", "曹雪芹"));
        assertEquals(1L, ((Number) work("Stats").get("approveTotal")).longValue());
        assertTrue(FileUtils.getLines(smart).contains("ApproveTotal = 1"));
    }
}
