/*
 * Runs the index-manage master, the fresh server and a search manager whose nodes.list holds only
 * the fresh server, then changes the fresh index over RMI and UDP and checks each change by
 * searching through the manager. startServers creates item_7 and itemDesc_7 with the layout of
 * table 1, maps users 7001 and 7002 to table 7 and to shops 5001 and 5002, and puts 5002 on the
 * disable roster. Tests run a to e in name order and build on one another's index state.
 * stopServers drops the tables and rows added here.
 */
package com.obdevel.search.service.book.fresh;

import static com.obdevel.search.service.book.TestSupport.DB_CONFIG;
import static com.obdevel.search.service.book.TestSupport.db;
import static com.obdevel.search.service.book.TestSupport.exec;
import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.core.manager.SearchServiceManager;
import com.obdevel.search.service.book.manage.master.IndexManageServer;

/**
 * The fresh server between the index-manage master and a search manager that lists it as
 * FRESHBOOK, on rows of users 7001 (shop 5001) and 7002 (shop 5002, on the disable roster).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreshServiceManagerTest {

    private static File home;
    /**
     * roster is the path of the disable list that test c empties.
     */
    private static String fresh, manager, roster;
    /**
     * Kept apart from processes because test e restarts the fresh server and replaces this
     * reference; stopServers destroys whichever process is current.
     */
    private static Process freshServer;
    private static final List<Process> processes = new ArrayList<Process>();

    @BeforeClass
    public static void startServers() throws Exception {
        home = Files.createTempDirectory("fresh").toFile();
        String dbConfig = write(home, "mysql_db.conf", DB_CONFIG);
        // Each item row has its own title, so every test can count hits by title alone:
        // 70011-70013 for user 7001 and 70021 for user 7002.
        exec("book_item", "DROP TABLE IF EXISTS item_7", "CREATE TABLE item_7 LIKE item_1",
                "DROP TABLE IF EXISTS itemDesc_7", "CREATE TABLE itemDesc_7 LIKE itemDesc_1",
                "INSERT INTO item_7 (itemId, userId, bizType, itemName, beginSaleTime) VALUES (70011, 7001, 1, '红楼梦', 1),"
                + " (70012, 7001, 1, '西游记', 1), (70013, 7001, 1, '水浒传', 1), (70021, 7002, 1, '史记', 1)");
        exec("book_meta", "REPLACE INTO tableMap VALUES (7, '127.0.0.1', '127.0.0.1', 'book_item')",
                "REPLACE INTO userMap VALUES (7001, 7), (7002, 7)");
        // The statData row '1' is replaced so that test e reads a known row.
        exec("book_shop", "REPLACE INTO shopInfo VALUES (5001, 7001, '古籍书店', 3, '', 'onSale'), (5002, 7002, '旧书店', 3, '', 'onSale')",
                "REPLACE INTO statData (id, saleItemNum) VALUES ('1', '100')");
        roster = write(home, "disable.list", "5002\n");
        String master = write(home, "master.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21600\nGuarderInterval = 1\n"
                + "CleanQueueSerializeData = " + new File(home, "queue.dat") + "\nMySQLDBConfig = " + dbConfig + "\n");
        // The fresh server takes RMI on 21601 and UDP on 21602, keeps its index under home/index,
        // writes its action log into home, and reads the master config, the database config and
        // the roster.
        fresh = write(home, "fresh.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21601\nSearchService = SearchService\n"
                + "UdpPort = 21602\nGuarderInterval = 1\nDiskIndexDir = " + new File(home, "index") + "\nFreshIndexActLogHome = " + home
                + "\nIndexManageServerConfig = " + master + "\nMySQLDBConfig = " + dbConfig + "\nDisableIndexShopList = " + roster + "\n");
        manager = write(home, "manager.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21603\nGuarderInterval = 1\n"
                + "RemoteSearcherNodes = " + write(home, "nodes.list", "FreshBook = " + fresh + "\n") + "\n");
        processes.add(startServer(IndexManageServer.class, master));
        freshServer = startServer(FreshServiceManager.class, fresh);
        processes.add(startServer(SearchServiceManager.class, manager));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        freshServer.destroy();
        for (Process process : processes) {
            process.destroy();
        }
        exec("book_item", "DROP TABLE IF EXISTS item_7", "DROP TABLE IF EXISTS itemDesc_7");
        exec("book_meta", "DELETE FROM tableMap WHERE tableId=7", "DELETE FROM userMap WHERE tableId=7");
        exec("book_shop", "DELETE FROM shopInfo WHERE shopId IN (5001, 5002)");
        TestSupport.delete(home);
    }

    /**
     * bizType "1" matches the bizType of the item_7 rows.
     */
    private static Map<String, Object> item(String userId, String itemId) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("bizType", "1");
        item.put("userId", userId);
        item.put("itemId", itemId);
        item.put("saleStatus", "0");
        return item;
    }

    /**
     * Puts item in a one-element list under itemInfoList, or under shopInfoList when it has no
     * itemId, beside one key and value; test d passes "x" with an empty value only to fill that
     * key.
     */
    private static Map<String, Object> request(String key, Object value, Map<String, Object> item) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put(key, value);
        List<Object> itemInfoList = new ArrayList<Object>();
        itemInfoList.add(item);
        request.put(item.containsKey("itemId") ? "itemInfoList" : "shopInfoList", itemInfoList);
        return request;
    }

    /**
     * Sends a task to the fresh server over RMI and returns its reply map.
     */
    private static Map<String, Object> work(String task, Map<String, Object> parameters) throws Exception {
        return RMIUtils.getRemoteServer(fresh, 3).work(task, parameters);
    }

    /**
     * The request carries the given method and names VerifyItem as its task.
     */
    private static Map<String, Object> verify(String method, Map<String, Object> item) {
        Map<String, Object> request = request("method", method, item);
        request.put("task", "VerifyItem");
        return request;
    }

    /** The hit count of an itemName search on the manager, waiting up to 15 seconds for want. */
    private static int found(String itemName, int want) throws Exception {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("itemName", itemName);
        query.put("readCache", "0");
        // Starting at -1 makes the loop run at least once even when want is 0; each pass sleeps
        // 500 ms first, so 30 passes cap the wait at 15 seconds, and the last count is returned
        // even if it never reached want.
        int hits = -1;
        for (int i = 0; i < 30 && hits != want; i++) {
            Thread.sleep(500);
            hits = StringUtils.intVal(RMIUtils.getRemoteServer(manager, 3).work("Search", query).get("hitsCount"));
        }
        return hits;
    }

    @Test
    public void a_builtBooksAreFoundAndCleanedOnesGone() throws Exception {
        // This request's itemInfoList is a bare string instead of a list; its reply is not
        // checked, and the well-formed BuildIndex after it must still answer status "0".
        Map<String, Object> broken = verify("BuildIndex", item("7001", "70011"));
        broken.put("itemInfoList", "70011");
        work("BuildIndex", broken);
        assertEquals("0", work("BuildIndex", verify("BuildIndex", item("7001", "70011"))).get("status"));
        assertEquals(1, found("红楼梦", 1));
        // The action log is act-<today as yyyyMMdd>.log in home, and its first line records 70011,
        // the first item built.
        assertTrue(FileUtils.getLines(new File(home, "act-" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".log").getPath())
                .get(0).contains("itemId:70011"));
        // Cleaning 70011 here lets test e build it again.
        work("CleanIndex", verify("CleanIndex", item("7001", "70011")));
        assertEquals(0, found("红楼梦", 0));
    }

    @Test
    public void b_freshItemIndexComesByUdpAndByRmi() throws Exception {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("task", "FreshItemIndex");
        message.put("arguments", request("act", "UpdateItem", item("7001", "70013")));
        // The datagram carries the same task and arguments an RMI call would, PHP-serialized and
        // encoded as UTF-8, sent to the fresh server's UdpPort on loopback.
        byte[] data = PHPSerialize.serialize(message).getBytes("UTF-8");
        DatagramSocket socket = new DatagramSocket();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 21602));
        socket.close();
        assertEquals(1, found("水浒传", 1));
        // The DeleteItem act goes over RMI, covering the second path.
        assertEquals("0", work("FreshItemIndex", request("act", "DeleteItem", item("7001", "70013"))).get("status"));
        assertEquals(0, found("水浒传", 0));
    }

    @Test
    public void c_disabledShopsAreLeftOutUntilTheRosterChanges() throws Exception {
        work("BuildIndex", verify("BuildIndex", item("7002", "70021")));
        // found returns as soon as it sees 0, so this pause first gives the build time to land; a
        // zero after it shows that shop 5002 was left out, not merely not yet indexed.
        Thread.sleep(3000);
        assertEquals(0, found("史记", 0));
        // The emptied roster takes effect through UpdateDisabledShop, after which the same item is
        // built again.
        FileUtils.putContents(roster, "");
        work("UpdateDisabledShop", null);
        work("BuildIndex", verify("BuildIndex", item("7002", "70021")));
        assertEquals(1, found("史记", 1));
    }

    @Test
    public void d_deletionsByKeyAndByShopStopMatching() throws Exception {
        work("BuildIndex", verify("BuildIndex", item("7001", "70012")));
        assertEquals(1, found("西游记", 1));
        // Deletes by the full key: bizType shop, shopId 5001 and itemId 70012.
        Map<String, Object> key = item("7001", "70012");
        key.put("bizType", "shop");
        key.put("shopId", "5001");
        assertEquals("0", work("DeleteBatchIndex", request("x", "", key)).get("status"));
        assertEquals(0, found("西游记", 0));

        Map<String, Object> shop = new HashMap<String, Object>();
        shop.put("bizType", "shop");
        shop.put("shopId", "5002");
        // The shop map has no itemId, so request files it under shopInfoList; deleting shop 5002
        // removes the 史记 built in test c.
        work("DeleteShopIndex", request("x", "", shop));
        assertEquals(0, found("史记", 0));
    }

    @Test
    public void e_statsCountsAndTheIndexIsKeptAcrossRestart() throws Exception {
        work("BuildIndex", verify("BuildIndex", item("7001", "70011")));
        assertEquals(1, found("红楼梦", 1));
        // 70011 is the only document left: test b deleted 70013, and test d deleted 70012 and shop
        // 5002's 70021.
        assertEquals(1, work("Stats", null).get("numDocs"));
        Map<String, Object> ping = new HashMap<String, Object>();
        ping.put("NodeName", "FreshBook");
        assertEquals("Pong", work("Ping", ping).get("Ping"));
        work("UpdateGlobalNumDocs", null);
        // The second call leaves the expected value unchanged, so a repeat does not add to the
        // stored count.
        work("UpdateGlobalNumDocs", null);
        assertEquals("101", db("book_shop").getOne("SELECT saleBookNum FROM statData WHERE id='1'"));

        // Shuts down over RMI and waits up to 10 seconds for the process to exit before starting
        // it again on the same ports and index directory.
        RMIUtils.getRemoteServer(fresh, 3).shutdown();
        freshServer.waitFor(10, TimeUnit.SECONDS);
        freshServer = startServer(FreshServiceManager.class, fresh);
        // The book rebuilt before the restart is still found afterwards.
        assertEquals(1, found("红楼梦", 1));
        // DestoryIndex replies with numDocs 0, and the book then stops matching.
        assertEquals(0, work("DestoryIndex", null).get("numDocs"));
        assertEquals(0, found("红楼梦", 0));
    }
}
