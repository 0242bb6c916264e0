/*
 * Tests the verify-log server together with the user-service and site-message processes it calls
 * for reject notices. Setup writes a one-entry Approve log, timed in the previous month, into its
 * own month directory under the logs index home. It also seeds shop and member rows for 6001 and
 * starts the three processes. The first test records a two-item Reject verdict, waits for the log
 * queue to drain, then checks searches over both months, paging, field filters and the reject
 * message. The second converts an old-format log index with LogIndexTransfer and shares nothing
 * with the first.
 */
package com.obdevel.search.service.manage.book.log;

import static com.obdevel.search.service.book.TestSupport.DB_CONFIG;
import static com.obdevel.search.service.book.TestSupport.exec;
import static com.obdevel.search.service.book.TestSupport.find;
import static com.obdevel.search.service.book.TestSupport.numDocs;
import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.manage.book.log.index.LogDocument;
import com.obdevel.search.service.manage.book.log.index.LogIndexTransfer;
import com.obdevel.stubs.SiteMessageServiceStub;
import com.obdevel.stubs.UserServiceStub;

/**
 * The verify-log server with last month's log index already on disk, and the user-service and
 * site-message stand-ins for its reject notices (shop 6001 of user 6001).
 */
public class VerifyLogServerTest {

    private static File home;
    private static String config;
    private static final List<Process> processes = new ArrayList<Process>();

    /**
     * Item map for a log entry. saleStatus and the shop name are fixed, so only shop, itemId and
     * title vary.
     */
    private static Map<String, Object> item(String shopId, String itemId, String itemName) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("bizType", "shop");
        item.put("saleStatus", "0");
        item.put("shopId", shopId);
        item.put("itemId", itemId);
        item.put("shopName", "古籍书店");
        item.put("itemName", itemName);
        return item;
    }

    @BeforeClass
    public static void startServers() throws Exception {
        home = Files.createTempDirectory("verify-log").toFile();
        // Moves to the first day of the previous month, keeping the current time of day, so the
        // old entry falls only in the wider search range.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DATE, 1);
        lastMonth.add(Calendar.MONTH, -1);
        // getLog builds a Manual Approve entry for item 60010; its verifyTime is then replaced
        // with the last-month time.
        Map<String, Object> old = LogDocument.getLog("张三", "Manual", "Approve", item("6001", "60010", "红楼梦"));
        old.put("verifyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastMonth.getTime()));
        // Log indexes are kept one per month, in a directory named yyyyMM from the same Calendar
        // value as the verifyTime.
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(home, "logs/" + new SimpleDateFormat("yyyyMM").format(lastMonth.getTime()))),
                new StandardAnalyzer(Version.LUCENE_30), true, IndexWriter.MaxFieldLength.LIMITED);
        writer.addDocument(LogDocument.getDoc(old));
        writer.close();

        String dbConfig = write(home, "mysql_db.conf", DB_CONFIG);
        // Shop 6001 and member 6001 supply the user id and name that the reject message is checked
        // for.
        exec("book_shop", "REPLACE INTO shopInfo VALUES (6001, 6001, '古籍书店', 3, '', 'onSale')");
        exec("book_auction", "REPLACE INTO member VALUES (6001, '书店老板', NOW())");
        // The user and message URLs point at the two processes started below on ports 21701 and
        // 21702.
        config = write(home, "log.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21700\nGuarderInterval = 1\nDiskIndexDir = "
                + new File(home, "logs") + "\nMySQLDBConfig = " + dbConfig + "\nUserServiceUrl = http://127.0.0.1:21701/user_services.php\n"
                + "MessageServiceUrl = http://127.0.0.1:21702/send_message.php\n");
        String classpath = System.getProperty("java.class.path");
        // The user-service process gets the DB config. The message process is given messages.txt,
        // which the first test reads back.
        processes.add(new ProcessBuilder("java", "-cp", classpath, UserServiceStub.class.getName(), "21701", dbConfig).inheritIO().start());
        processes.add(new ProcessBuilder("java", "-cp", classpath, SiteMessageServiceStub.class.getName(), "21702",
                new File(home, "messages.txt").getPath()).inheritIO().start());
        processes.add(startServer(VerifyLogServer.class, config));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        for (Process process : processes) {
            process.destroy();
        }
        exec("book_shop", "DELETE FROM shopInfo WHERE shopId=6001");
        exec("book_auction", "DELETE FROM member WHERE userId=6001");
        TestSupport.delete(home);
    }

    /**
     * Pairs the arguments as key, value, key, value into a parameter map and runs LogSearch; an
     * odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> search(String... keyValues) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.put(keyValues[i], keyValues[i + 1]);
        }
        return RMIUtils.getRemoteServer(config, 3).work("LogSearch", parameters);
    }

    @Test
    public void verdictsAreLoggedSearchedAndRejectsNotified() throws Exception {
        ServiceInterface server = RMIUtils.getRemoteServer(config, 3);
        Map<String, Object> verdict = new HashMap<String, Object>();
        verdict.put("adminRealName", "李四");
        verdict.put("verifyMode", "Manual");
        verdict.put("task", "Reject");
        List<Object> itemList = new ArrayList<Object>();
        itemList.add(item("6001", "60011", "红楼梦"));
        itemList.add(item("6001", "60012", "西游记"));
        verdict.put("itemList", itemList);
        // RecordVerifyLog only queues the entries. The loop polls Stats every 500 ms, at most 20
        // times, until logQueue reaches 0, and an extra second passes before any search.
        assertEquals("0", server.work("RecordVerifyLog", verdict).get("status"));
        for (int i = 0; i < 20 && (Integer) server.work("Stats", null).get("logQueue") > 0; i++) {
            Thread.sleep(500);
        }
        Thread.sleep(1000);

        // Range 3 counts the last-month Approve entry plus the two new Reject entries, 3 in all;
        // range 0 finds only the two from this run.
        assertEquals(3, search("searchTimeRange", "3", "shopId", "6001").get("hitsCount"));
        assertEquals(2, search("searchTimeRange", "0", "shopId", "6001").get("hitsCount"));
        // 60010 and 60011 share a title, so the title search in range 3 finds 2.
        assertEquals(2, search("searchTimeRange", "3", "itemName", "红楼梦").get("hitsCount"));
        // With 3 hits and 2 per page, page 2 holds the one remaining document.
        Map<String, Object> page = search("searchTimeRange", "3", "shopId", "6001", "paginationSize", "2", "currentPage", "2");
        assertEquals(1, ((List<?>) page.get("documents")).size());
        // The act is recorded as Reject but searched as reject.
        assertEquals(1, search("searchTimeRange", "3", "verifyAct", "reject", "itemName", "西游记").get("hitsCount"));

        // Both rejected items belong to shop 6001, so one message goes out, naming both titles
        // joined by <br /> in either order; rejectBag is empty afterwards.
        assertEquals(1, server.work("ProcessRejectMessage", null).get("shopCount"));
        String message = FileUtils.getLines(new File(home, "messages.txt").getPath()).get(0);
        assertTrue(message.contains("\t6001\t书店老板\t"));
        assertTrue(message.contains("红楼梦<br />西游记") || message.contains("西游记<br />红楼梦"));
        assertEquals(0, server.work("Stats", null).get("rejectBag"));
        server.work("Processed", null);
    }

    @Test
    public void transferConvertsOldLogIndexes() throws Exception {
        // Builds an old-format index whose documents use bookId and bookName, with every field
        // stored and not analyzed. Book 2 is deleted before closing, so only books 1 and 3 are
        // live.
        File source = new File(home, "old/201001");
        IndexWriter writer = new IndexWriter(FSDirectory.open(source), new StandardAnalyzer(Version.LUCENE_30), true,
                IndexWriter.MaxFieldLength.LIMITED);
        for (String bookId : new String[] {"1", "2", "3"}) {
            Document doc = new Document();
            for (String[] field : new String[][] {{"adminRealName", "王五"}, {"verifyMode", "manual"}, {"verifyAct", "approve"},
                    {"verifyTime", "2010-01-05 10:00:00"}, {"bizType", "bookstall"}, {"saleStatus", "0"}, {"shopId", "7"},
                    {"bookId", bookId}, {"shopName", "书摊"}, {"bookName", "水浒传" + bookId}}) {
                doc.add(new Field(field[0], field[1], Field.Store.YES, Field.Index.NOT_ANALYZED));
            }
            writer.addDocument(doc);
        }
        writer.deleteDocuments(new Term("bookId", "2"));
        writer.close();
        File dest = new File(home, "new");
        dest.mkdir();
        // Arguments are the old index root and the destination; the month directory name is kept
        // under the destination.
        LogIndexTransfer.main(new String[] {new File(home, "old").getPath(), dest.getPath()});
        File converted = new File(dest, "201001");
        assertEquals(2, numDocs(converted));
        // The primary key for book 3 is built from the bookstall bizType as 2, saleStatus 0, shop
        // 7 and id 3, and its bookName is read back as itemName.
        assertEquals("水浒传3", find(converted, "primaryKey", "2_0_7_3").get("itemName"));
    }
}
