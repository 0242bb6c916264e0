/*
 * Runs the verify server's build-and-filter chain, together with the smart server it consults,
 * over nine items that the setup writes for user 3301 in item table 3. It then checks which doc
 * base, or which certifyStatus, each item ends up in. The setup writes the data files and the
 * database rows, starts both servers, and gives the smart server one book sign. The tests run in
 * name order and share state: b reads the doc bases that a built, and c adds two more bases. The
 * teardown stops the processes and deletes exactly the rows and files the setup added.
 */
package com.obdevel.search.service.manage.book.verify;

import static com.obdevel.search.service.book.TestSupport.DB_CONFIG;
import static com.obdevel.search.service.book.TestSupport.db;
import static com.obdevel.search.service.book.TestSupport.exec;
import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.work;
import static com.obdevel.search.service.book.TestSupport.list;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.manage.book.smart.SmartVerifyServiceManager;

/**
 * The filter chain of the verify server, with the smart server it asks, over the items of user
 * 3301 (shop 3301, item table 3): each book ends in the doc base or verdict its rule gives.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildAndFilterTest {

    /**
     * The temporary folder is the ExamineDataHome of the verify server and holds every config and
     * doc base; verify and smart are the paths of the two configs, which the tests use to address
     * each server.
     */
    private static File home;
    private static String verify, smart;
    private static final List<Process> processes = new ArrayList<Process>();

    @BeforeClass
    public static void startServers() throws Exception {
        // A fresh temporary folder per run keeps the doc bases of earlier runs out of the counts.
        home = Files.createTempDirectory("build-and-filter").toFile();
        String dbConfig = write(home, "mysql_db.conf", DB_CONFIG);
        // The single line of this file is identical to the name of item 33011, which test a
        // expects to end as failed.
        write(home, "sure_violative_book.dat", "金瓶梅词话\n");
        write(home, "violative_book.dat", "金瓶梅\n");
        // The single category here is the catId of item 33015; every other item has catId 0.
        write(home, "distruct_category.dat", "8001000000000000\n");
        // item_3 and itemDesc_3 copy the schema of table 1 and are rebuilt on each run. Only 33014
        // has a non-empty press, only 33018 is waitApproved, only 33019 is frozen, and all nine
        // items are for sale from beginSaleTime 1.
        exec("book_item", "DROP TABLE IF EXISTS item_3", "CREATE TABLE item_3 LIKE item_1", "DROP TABLE IF EXISTS itemDesc_3",
                "CREATE TABLE itemDesc_3 LIKE itemDesc_1",
                "INSERT INTO item_3 (itemId, userId, bizType, itemName, author, press, catId, certifyStatus, beginSaleTime) VALUES "
                + "(33011, 3301, 1, '金瓶梅词话', '', '', 0, 'notCertified', 1), (33012, 3301, 1, '金瓶梅研究', '', '', 0, 'notCertified', 1),"
                + " (33013, 3301, 1, '黑客手册', '', '', 0, 'notCertified', 1), (33014, 3301, 1, '诗集', '', '不详', 0, 'notCertified', 1),"
                + " (33015, 3301, 1, '史论', '', '', 8001000000000000, 'notCertified', 1),"
                + " (33016, 3301, 1, '红楼梦', '曹雪芹', '', 0, 'notCertified', 1), (33017, 3301, 1, '围城', '钱钟书', '', 0, 'notCertified', 1),"
                + " (33018, 3301, 1, '呐喊', '鲁迅', '', 0, 'waitApproved', 1), (33019, 3301, 1, '彷徨', '鲁迅', '', 0, 'frozen', 1)");
        // These rows route user 3301 to table 3 in book_item, so that the servers find item_3.
        exec("book_meta", "REPLACE INTO tableMap VALUES (3, '127.0.0.1', '127.0.0.1', 'book_item')", "REPLACE INTO userMap VALUES (3301, 3)");
        exec("book_shop", "REPLACE INTO shopInfo VALUES (3301, 3301, '古籍书店', 3, '', 'onSale')");
        // Group 2 holds one distrust keyword, and only item 33013's name contains it.
        exec("book_auction", "REPLACE INTO keywordsGroup (groupId, groupName) VALUES (2, '黑客')",
                "DELETE FROM distrustKeywords WHERE groupId=2", "INSERT INTO distrustKeywords VALUES (2, '黑客')");
        // The doc-base lines use the same six names as VerifyServiceManagerTest.
        String bases = TestSupport.docBaseDirs(home, "", VerifyServiceManagerTest.DOC_BASES);
        // The verify config names smart.conf before that file is written; it exists by the time
        // either server starts.
        verify = write(home, "verify.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21910\nGuarderInterval = 1\nMySQLDBConfig = " + dbConfig
                + "\nExamineDataHome = " + home + "\nSmartVerifyServerConfig = " + new File(home, "smart.conf")
                + "\nRecordStart = 0\nRecordEnd = 100000\nRecordStep = 3\nIndexBuilderThreadNum = 2\n" + bases);
        // The sign cache folder is created before the smart server that uses it starts.
        new File(home, "signs").mkdir();
        smart = write(home, "smart.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21911\nGuarderInterval = 1\n"
                + "VerifyServiceManagerConfig = " + verify + "\nBookSignCacheHome = " + new File(home, "signs") + "\n");
        // Both configs are written before either process starts, because each config points at the
        // other.
        processes.add(startServer(VerifyServiceManager.class, verify));
        processes.add(startServer(SmartVerifyServiceManager.class, smart));
        // The sign's name and author equal those of item 33016, which test a expects the smart
        // server to certify.
        Map<String, Object> sign = new HashMap<String, Object>();
        sign.put("itemName", "红楼梦");
        sign.put("author", "曹雪芹");
        work(smart, "AddBookSign", "method", "AddBookSign", "itemInfoList", list(sign));
        // This is a fixed three-second pause after the setup, before the first test runs.
        Thread.sleep(3000);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // The processes are destroyed before the rows are deleted.
        for (Process process : processes) {
            process.destroy();
        }
        exec("book_item", "DROP TABLE IF EXISTS item_3", "DROP TABLE IF EXISTS itemDesc_3");
        exec("book_meta", "DELETE FROM tableMap WHERE tableId=3", "DELETE FROM userMap WHERE tableId=3");
        exec("book_shop", "DELETE FROM shopInfo WHERE shopId=3301");
        exec("book_auction", "DELETE FROM keywordsGroup WHERE groupId=2", "DELETE FROM distrustKeywords WHERE groupId=2");
        TestSupport.delete(home);
    }

    /**
     * The hit count comes back as an Object, so assertEquals(1, …) holds only if the server
     * returns an Integer.
     */
    private static Object hits(String task, String docBaseType) throws Exception {
        return work(verify, task, "docBaseType", docBaseType).get("hitsCount");
    }

    /**
     * Polls up to 40 times, 500 ms apart (about 20 s), until the column equals want. It returns
     * the last value read, so a failing assertion shows the status that was actually there, or
     * null.
     */
    private static Object certifyStatus(String want, String itemId) throws Exception {
        Object status = null;
        for (int i = 0; i < 40 && !want.equals(status); i++) {
            Thread.sleep(500);
            status = db("book_item").getOne("SELECT certifyStatus FROM item_3 WHERE itemId=" + itemId);
        }
        return status;
    }

    @Test
    public void a_eachBookEndsWhereItsRuleSends() throws Exception {
        // One BuildAndFilter call fills the filtered bases. The counts of one, one, one and two
        // add up to five filtered items, and test b relies on that.
        work(verify, "BuildAndFilter");
        assertEquals(1, hits("FilteredSearch", "DistrustBanned"));
        assertEquals(1, hits("FilteredSearch", "DistrustKeyword"));
        assertEquals(1, hits("FilteredSearch", "UnknowPress"));
        assertEquals("the category suspect and the unknown book", 2, hits("FilteredSearch", "NonSuspicious"));
        assertEquals("failed", certifyStatus("failed", "33011"));
        assertEquals("the smart server approved the known book", "certified", certifyStatus("certified", "33016"));
    }

    /**
     * Depends on test a: the five filtered items must already sit in the doc bases.
     */
    @Test
    public void b_readingSkipsUnconfirmedBooks() throws Exception {
        Document unconfirmed = new Document();
        // The primaryKey joins bizType, saleStatus, shopId and itemId with underscores, in that
        // order, matching the other four fields: 1_0_3301_33013.
        for (String[] field : new String[][] {{"primaryKey", "1_0_3301_33013"}, {"bizType", "1"}, {"saleStatus", "0"},
                {"shopId", "3301"}, {"itemId", "33013"}}) {
            unconfirmed.add(new Field(field[0], field[1], Field.Store.YES, Field.Index.NOT_ANALYZED));
        }
        work(verify, "ReceiveAddUnconfirmedBookDoc", "bookDocList", list(unconfirmed));
        work(verify, "ReadUnauditedBook");
        // Five filtered items minus 33013, which is now unconfirmed, give 4 across every base.
        assertEquals("all filtered books but the unconfirmed one", 4, work(verify, "DocBaseSearch", "docBaseType", "").get("hitsCount"));
        assertEquals(0, work(verify, "DocBaseSearch", "docBaseType", "", "itemId", "33013").get("hitsCount"));
        // After the read, a filtered search over every type finds nothing.
        assertEquals(0, work(verify, "FilteredSearch", "docBaseType", "").get("hitsCount"));
    }

    @Test
    public void c_waitApprovedAndFrozenBasesAreBuilt() throws Exception {
        work(verify, "BuildWaitApprovedBook");
        work(verify, "BuildFrozenBook");
        Object waiting = null;
        Object frozen = null;
        // Polls up to 20 times, 500 ms apart, until both bases hold one doc each: 33018 is the
        // only waitApproved item and 33019 the only frozen one.
        for (int i = 0; i < 20 && !(Integer.valueOf(1).equals(waiting) && Integer.valueOf(1).equals(frozen)); i++) {
            Thread.sleep(500);
            waiting = hits("DocBaseSearch", "WaitApproved");
            frozen = hits("DocBaseSearch", "FrozenBook");
        }
        assertEquals(1, waiting);
        assertEquals(1, frozen);
        // The frozen-book builder reports its state under its own name in filterStatusBag.
        assertEquals("Done", ((Map<?, ?>) work(verify, "Stats").get("filterStatusBag")).get("FrozenBookIndexDocBuilder"));
    }
}
