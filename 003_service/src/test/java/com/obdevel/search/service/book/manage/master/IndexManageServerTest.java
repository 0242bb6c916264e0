/*
 * Starts two RAM index nodes over shard indexes written here, plus the index-manage master, then
 * sends clean and delete tasks to the master and checks node document counts, the disk shards, the
 * item_8 table and the clean queue. By the rules file, shop 4001 (range 4000-4499) belongs to
 * shard 1 and shop 4600 to shard 2; shard1 holds 80011-80014 and shard2 holds 80021. Disk copies
 * are removed later than RAM copies, so the disk checks poll. Tests run a to e in name order, node
 * 1's count falling from four documents, and e restarts the master with a long guarder interval.
 */
package com.obdevel.search.service.book.manage.master;

import static com.obdevel.search.service.book.TestSupport.DB_CONFIG;
import static com.obdevel.search.service.book.TestSupport.db;
import static com.obdevel.search.service.book.TestSupport.exec;
import static com.obdevel.search.service.book.TestSupport.find;
import static com.obdevel.search.service.book.TestSupport.numDocs;
import static com.obdevel.search.service.book.TestSupport.run;
import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.work;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
import com.obdevel.dev.rmi.ServerLauncher;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.index.builder.ItemsIndexCleaner;
import com.obdevel.search.service.book.core.node.IndexNodeServer;
import com.obdevel.search.service.book.manage.slave.clean.IndexCleanSlaveServer;

/**
 * The index-manage master over two RAM index nodes (shards 1 and 2 of the rule 4000-4499,
 * 4500-4999), the clean slave it starts by script, and rows of user 8001 (shop 4001, item table 8).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexManageServerTest {

    private static File home;
    private static String masterConfig, node1, node2;
    /**
     * Held one by one so stopServers can destroy them; test e replaces master after each restart.
     */
    private static Process master, nodeServer1, nodeServer2;

    /**
     * Create is always true, so each call starts a new index at dir holding one 红楼梦 document per
     * itemId for the given shop.
     */
    private static void index(File dir, String shopId, String... itemIds) throws Exception {
        IndexWriter writer = new IndexWriter(FSDirectory.open(dir), new StandardAnalyzer(Version.LUCENE_30), true,
                IndexWriter.MaxFieldLength.LIMITED);
        for (String itemId : itemIds) {
            Map<String, Object> record = new HashMap<String, Object>();
            record.put("bizType", "shop");
            record.put("saleStatus", "0");
            record.put("indexGroup", "shopSale");
            record.put("shopId", shopId);
            record.put("itemId", itemId);
            record.put("itemName", "红楼梦");
            writer.addDocument(BookDocument.getDoc(record, 1.0f));
        }
        writer.close();
    }

    /**
     * The file is named after guarderInterval, so master1.conf and master600.conf can coexist, and
     * rules.conf points at master1.conf. Both searcher-node settings read the same nodes.list. The
     * slave startup script runs ServerLauncher with IndexCleanSlaveServer and slave.conf on this
     * JVM's own classpath.
     */
    private static String masterConfig(int guarderInterval) {
        return write(home, "master" + guarderInterval + ".conf", "ManagerHost = 127.0.0.1\nManagerPort = 21500\n"
                + "GuarderInterval = " + guarderInterval + "\nCleanQueueSerializeData = " + new File(home, "queue.dat")
                + "\nMySQLDBConfig = " + new File(home, "mysql_db.conf") + "\nRemoteSearcherNodes = " + new File(home, "nodes.list")
                + "\nRamSearcherNodesCount = 1\nRamSearcherNodes_1 = " + new File(home, "nodes.list")
                + "\nShopSaleShardingRuleConfig = " + new File(home, "rules.conf")
                + "\nIndexCleanSlaveServerConfig = " + new File(home, "slave.conf")
                + "\nCleanSlaveServerStartupScript = java -cp " + System.getProperty("java.class.path") + " "
                + ServerLauncher.class.getName() + " " + IndexCleanSlaveServer.class.getName() + " " + new File(home, "slave.conf") + "\n");
    }

    @BeforeClass
    public static void startServers() throws Exception {
        home = Files.createTempDirectory("index-manage").toFile();
        write(home, "mysql_db.conf", DB_CONFIG);
        // Shard 1 takes shopIds 4000-4499 and shard 2 takes 4500-4999, under IndexHome with prefix
        // shard, which is where index writes home/shard1 and home/shard2.
        write(home, "rules.conf", "IndexShardingCount = 2\nIndex_1 = 1,4000,4499\nIndex_2 = 2,4500,4999\n"
                + "IndexingNodeList = 1\nIndexHome = " + home + "\nIndexDirPrefix = shard\nMySQLDBConfig = " + new File(home, "mysql_db.conf")
                + "\nIsRebuildIndex = 0\nIndexManageServerConfig = " + new File(home, "master1.conf") + "\n");
        index(new File(home, "shard1"), "4001", "80011", "80012", "80013", "80014");
        index(new File(home, "shard2"), "4600", "80021");
        node1 = write(home, "node1.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21501\nSearchService = SearchService\n"
                + "IsUseRamIndex = 1\nDiskIndexDir = " + new File(home, "shard1") + "\n");
        node2 = write(home, "node2.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21502\nSearchService = SearchService\n"
                + "IsUseRamIndex = 1\nDiskIndexDir = " + new File(home, "shard2") + "\n");
        write(home, "nodes.list", "ShopSale_1 = " + node1 + "\nShopSale_2 = " + node2 + "\n");
        write(home, "slave.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21503\n");
        // Only 80011-80013 get rows, each with isBuildIndex 1; 80014 exists only in the index.
        // saledItem_8 is created with the layout of item_1.
        exec("book_item", "DROP TABLE IF EXISTS item_8", "CREATE TABLE item_8 LIKE item_1",
                "DROP TABLE IF EXISTS saledItem_8", "CREATE TABLE saledItem_8 LIKE item_1",
                "INSERT INTO item_8 (itemId, userId, itemName, beginSaleTime, isBuildIndex) VALUES "
                + "(80011, 8001, '红楼梦', 1, 1), (80012, 8001, '红楼梦', 1, 1), (80013, 8001, '红楼梦', 1, 1)");
        exec("book_meta", "REPLACE INTO tableMap VALUES (8, '127.0.0.1', '127.0.0.1', 'book_item')", "REPLACE INTO userMap VALUES (8001, 8)");
        // The deletedItem row for 80012 is what ItemsIndexCleaner sends in test c.
        exec("book_shop", "REPLACE INTO shopInfo VALUES (4001, 8001, '古籍书店', 3, '', 'onSale')",
                "INSERT INTO deletedItem (itemId, userId, number, bizType, delTime) VALUES (80012, 8001, 1, 1, UNIX_TIMESTAMP())");
        nodeServer1 = startServer(IndexNodeServer.class, node1);
        nodeServer2 = startServer(IndexNodeServer.class, node2);
        // The one-second guarder interval lets the disk cleans in tests a, c and d finish within
        // the polling windows.
        masterConfig = masterConfig(1);
        master = startServer(IndexManageServer.class, masterConfig);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        for (Process process : new Process[] {master, nodeServer1, nodeServer2}) {
            process.destroy();
        }
        exec("book_item", "DROP TABLE IF EXISTS item_8", "DROP TABLE IF EXISTS saledItem_8");
        exec("book_meta", "DELETE FROM tableMap WHERE tableId=8", "DELETE FROM userMap WHERE tableId=8");
        exec("book_shop", "DELETE FROM shopInfo WHERE shopId=4001", "DELETE FROM deletedItem WHERE userId=8001");
        TestSupport.delete(home);
    }

    private static List<Object> items(String shopId, String... itemIds) {
        List<Object> items = new ArrayList<Object>();
        for (String itemId : itemIds) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("bizType", "shop");
            item.put("saleStatus", "0");
            item.put("shopId", shopId);
            item.put("itemId", itemId);
            items.add(item);
        }
        return items;
    }

    /**
     * Reads NumDocs from a node's Stats reply over RMI.
     */
    private static int ramDocs(String node) throws Exception {
        return (Integer) RMIUtils.getRemoteServer(node, 3).work("Stats", null).get("NumDocs");
    }

    /** Waits up to 20 seconds for the guarder's disk clean. */
    private static boolean onDisk(String shard, String itemId) throws Exception {
        // Polls every 500 ms, up to 40 times, while the item is still found in the shard
        // directory; the final check returns true only if it never disappeared.
        for (int i = 0; i < 40 && find(new File(home, shard), "itemId", itemId) != null; i++) {
            Thread.sleep(500);
        }
        return find(new File(home, shard), "itemId", itemId) != null;
    }

    @Test
    public void a_cleanRequestsReachTheRamNodeTheDiskIndexAndTheItemRow() throws Exception {
        // The clean takes 80011 off node 1 at once, from four documents to three.
        assertEquals("0", work(masterConfig, "CleanIndex4Violative", "itemInfoList", items("4001", "80011")).get("status"));
        assertEquals(3, ramDocs(node1));
        assertEquals(false, onDisk("shard1", "80011"));
        Object flag = null;
        // Polls up to 20 times, 500 ms apart, for the row's isBuildIndex to turn 0; only an
        // Integer 0 ends the loop early.
        for (int i = 0; i < 20 && !Integer.valueOf(0).equals(flag); i++) {
            Thread.sleep(500);
            flag = db("book_item").getOne("SELECT isBuildIndex FROM item_8 WHERE itemId=80011");
        }
        assertEquals(0, flag);

        // CleanIndex4Fresh drops 80013 from node 1 as well, leaving 80012 and 80014.
        assertEquals("0", work(masterConfig, "CleanIndex4Fresh", "itemInfoList", items("4001", "80013")).get("status"));
        assertEquals(2, ramDocs(node1));
    }

    @Test
    public void b_whileIndexingCleansAreRefused() throws Exception {
        ServiceInterface server = RMIUtils.getRemoteServer(masterConfig, 3);
        // Marks the master as indexing; GetBuildStatus and Stats both report the flag.
        server.work("Indexing", null);
        assertEquals(true, server.work("GetBuildStatus", null).get("IsIndexing"));
        // While the master is indexing, the clean of 80014 answers status "8" and node 1 keeps its
        // two documents, so 80014 is still indexed for test e.
        assertEquals("8", work(masterConfig, "CleanIndex4Violative", "itemInfoList", items("4001", "80014")).get("status"));
        assertEquals(2, ramDocs(node1));
        // Indexed clears the flag, so the cleans in later tests are accepted.
        server.work("Indexed", null);
        assertEquals(false, server.work("Stats", null).get("IsIndexing"));
    }

    @Test
    public void c_itemsIndexCleanerSendsTheDeletedItems() throws Exception {
        // Runs ItemsIndexCleaner in its own process on rules.conf with "sale" and expects exit
        // code 0; it sends the deletedItem row's 80012, leaving 80014 as node 1's only document.
        assertEquals(0, run(ItemsIndexCleaner.class, new File(home, "rules.conf").getPath(), "sale"));
        assertEquals(1, ramDocs(node1));
        assertEquals(false, onDisk("shard1", "80012"));
    }

    @Test
    public void d_aDeletedShopLeavesEveryNodeAndDiskThroughTheSlave() throws Exception {
        // DeleteShopIndex returns no reply map; shop 4600 belongs to shard 2 by the rules.
        assertNull(work(masterConfig, "DeleteShopIndex", "shopInfoList", items("4600", "")));
        assertEquals(0, ramDocs(node2));
        // Shard2 is also emptied on disk, and afterwards nothing answers at slave.conf.
        assertEquals(0, numDocs(new File(home, "shard2")));
        assertEquals("the slave has ended", null, RMIUtils.getRemoteServer(new File(home, "slave.conf").getPath(), 1));
    }

    @Test
    public void e_theCleanQueueSurvivesARestart() throws Exception {
        RMIUtils.getRemoteServer(masterConfig, 3).shutdown();
        master.waitFor(10, TimeUnit.SECONDS);
        // A 600-second guarder interval keeps the queued disk clean from running while this test
        // checks the queue.
        String slowMaster = masterConfig(600);
        master = startServer(IndexManageServer.class, slowMaster);
        // 80014 is still on node 1 and in shard1, so its clean goes into the queue; the reply is
        // not checked.
        work(slowMaster, "CleanIndex4Violative", "itemInfoList", items("4001", "80014"));
        assertEquals(1, RMIUtils.getRemoteServer(slowMaster, 3).work("Stats", null).get("CleanQueueCount"));
        RMIUtils.getRemoteServer(slowMaster, 3).shutdown();
        master.waitFor(10, TimeUnit.SECONDS);
        // After this second restart the queue still counts one clean, since
        // CleanQueueSerializeData names queue.dat, and 80014 remains on disk.
        master = startServer(IndexManageServer.class, slowMaster);
        assertEquals(1, RMIUtils.getRemoteServer(slowMaster, 3).work("Stats", null).get("CleanQueueCount"));
        assertNotNull("its disk clean is still to come", find(new File(home, "shard1"), "itemId", "80014"));
    }
}
