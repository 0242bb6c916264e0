/*
 * Starts two index node processes over Lucene shards written here, plus query cache, query log and
 * search manager processes, then checks the manager's merged results over RMI. startServers writes
 * each shard with index and each config with write, feeding the returned paths into later configs,
 * so the manager reaches both nodes through nodes.list. Tests run in name order and share the
 * running servers. Only the last one deletes documents, so earlier counts assume all twelve 红楼梦
 * and the one 史记 are still indexed. stopServers destroys every process and removes the temporary
 * home.
 */
package com.obdevel.search.service.book.core.manager;

import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.node.IndexNodeServer;
import com.obdevel.stubs.QueryCacheServer;
import com.obdevel.stubs.QueryLogServer;

/**
 * Two index nodes over shard indexes of BookDocuments, the query cache and query log stand-ins
 * and the search manager, each started by the launcher in a process of its own.
 * Node 1: shop 3001, seven 红楼梦 volumes in category 1001001. Node 2: shop 3600, five 红楼梦 in
 * category 1002 and one 史记 in category 2001. The test that deletes runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchServersTest {

    /**
     * Temporary directory holding the shards, configs and query.log; stopServers deletes it.
     */
    private static File home;
    /**
     * Every launched process in start order, so stopServers can destroy each one.
     */
    private static final List<Process> processes = new ArrayList<Process>();
    /**
     * Config file paths, which the RMI lookups and search use to find each server.
     */
    private static String manager, node1, node2;

    /**
     * Writes count documents with consecutive itemIds starting at firstId, all sharing shop,
     * title, author and category. The create flag is true only while dir does not exist yet, so a
     * second call on the same dir appends: shard2 receives itemIds 8-12 and then 13, ending with
     * six documents.
     */
    private static void index(File dir, String shopId, int firstId, int count, String itemName, String author, String catId) throws Exception {
        IndexWriter writer = new IndexWriter(FSDirectory.open(dir), new StandardAnalyzer(Version.LUCENE_30),
                !dir.exists(), IndexWriter.MaxFieldLength.LIMITED);
        for (int itemId = firstId; itemId < firstId + count; itemId++) {
            // Every field is given as a string; only shopId, itemId, itemName, author and catId
            // vary between calls.
            Map<String, Object> record = new HashMap<String, Object>();
            record.put("bizType", "shop");
            record.put("saleStatus", "0");
            record.put("indexGroup", "shopSale");
            record.put("shopId", shopId);
            record.put("shopClass", "3");
            record.put("itemId", String.valueOf(itemId));
            record.put("itemName", itemName);
            record.put("author", author);
            record.put("catId", catId);
            record.put("price", "30");
            record.put("discount", "100");
            record.put("pubDate", "1982-03-01");
            record.put("addTime", "2010-01-01 00:00:00");
            writer.addDocument(BookDocument.getDoc(record, 1.0f));
        }
        // Closing the writer commits the documents, so the node processes started later can read
        // them.
        writer.close();
    }

    /**
     * The port is "2120" followed by n, so node 1 listens on 21201 and node 2 on 21202, each with
     * IsUseRamIndex set over its own shard.
     */
    private static String node(int n, String indexDir) {
        return write(home, "node" + n + ".conf", "ManagerHost = 127.0.0.1\nManagerPort = 2120" + n
                + "\nSearchService = SearchService\nIsUseRamIndex = 1\nDiskIndexDir = " + indexDir + "\n");
    }

    @BeforeClass
    public static void startServers() throws Exception {
        home = Files.createTempDirectory("search-servers").toFile();
        // Shop 3001 gets itemIds 1-7 in shard1, and shop 3600 gets 8-12 and then 13 in shard2, so
        // no itemId repeats across shards.
        index(new File(home, "shard1"), "3001", 1, 7, "红楼梦", "曹雪芹", "1001001000000000");
        index(new File(home, "shard2"), "3600", 8, 5, "红楼梦", "曹雪芹", "1002000000000000");
        index(new File(home, "shard2"), "3600", 13, 1, "史记", "司马迁", "8001000000000000");
        node1 = node(1, new File(home, "shard1").getPath());
        node2 = node(2, new File(home, "shard2").getPath());
        String cache = write(home, "cache.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21210\n");
        String log = write(home, "log.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21211\nQueryLogFile = " + new File(home, "query.log") + "\n");
        // Switches on the query cache, fuzzy fallback, rewrite, Chinese analysis and highlighting,
        // and writes the cache, log and node-list paths inline; nodes.list maps Shop1 and Shop2 to
        // the two node configs.
        manager = write(home, "manager.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21200\nGuarderInterval = 30\n"
                + "LoggerInterval = 1\nLimitQueryPage = 100\nEnableQueryCache = 1\nEnableFuzzyQuery = 1\nEnableQueryRewrite = 1\n"
                + "EnableChineseAnalyze = 1\nEnableQueryHighlight = 1\nQueryCacheServerConfig = " + cache
                + "\nQueryLogServerConfig = " + log + "\nRemoteSearcherNodes = "
                + write(home, "nodes.list", "Shop1 = " + node1 + "\nShop2 = " + node2 + "\n") + "\n");
        // The nodes, cache and log are started before the manager, whose config points at all of
        // them.
        processes.add(startServer(IndexNodeServer.class, node1));
        processes.add(startServer(IndexNodeServer.class, node2));
        processes.add(startServer(QueryCacheServer.class, cache));
        processes.add(startServer(QueryLogServer.class, log));
        processes.add(startServer(SearchServiceManager.class, manager));
    }

    @AfterClass
    public static void stopServers() {
        for (Process process : processes) {
            process.destroy();
        }
        TestSupport.delete(home);
    }

    /**
     * The arguments after task are passed on as alternating keys and values.
     */
    private static Map<String, Object> search(String task, Object... keyValues) throws Exception {
        return TestSupport.work(manager, task, keyValues);
    }

    /**
     * One item key as the delete tasks take it; the shop-wide delete passes an empty itemId.
     */
    private static Map<String, Object> item(String shopId, String itemId) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("bizType", "shop");
        item.put("saleStatus", "0");
        item.put("shopId", shopId);
        item.put("itemId", itemId);
        return item;
    }

    @Test
    public void keywordSearchPagesThroughBothNodes() throws Exception {
        // readCache "0" sends the search to the nodes instead of reusing a cached result; the
        // cache test depends on the difference.
        Map<String, Object> bag = search("Search", "keywords", "红楼梦", "paginationSize", "5", "currentPage", "3", "readCache", "0");
        // Twelve matches at five per page give pageCount 3, and page 3 holds the remaining 12 - 10
        // = 2.
        assertEquals(12, bag.get("hitsCount"));
        assertEquals(3, bag.get("pageCount"));
        List<?> documents = (List<?>) bag.get("documents");
        assertEquals(2, documents.size());
        Map<?, ?> first = (Map<?, ?>) documents.get(0);
        assertEquals("红楼梦", first.get("itemName"));
        // itemName_hl carries the matched title wrapped in the highlight tag.
        assertTrue(String.valueOf(first.get("itemName_hl")).contains("<font color=red>"));
        assertEquals("precise", bag.get("searchMode"));
        // An author-only PreciseSearch matches the same twelve documents.
        assertEquals(12, search("PreciseSearch", "author", "曹雪芹", "readCache", "0").get("hitsCount"));
    }

    @Test
    public void nothingFoundPreciselyFallsBackToFuzzy() throws Exception {
        // No document holds both titles, so the precise search finds nothing and the manager
        // reports searchMode "fuzzy" with the single 史记 match.
        Map<String, Object> bag = search("Search", "keywords", "史记 水浒", "readCache", "0");
        assertEquals("fuzzy", bag.get("searchMode"));
        assertEquals(1, bag.get("hitsCount"));
        assertEquals(1, search("FuzzySearch", "keywords", "史记 水浒", "readCache", "0").get("hitsCount"));
    }

    @Test
    public void categorySearchTakesInItsSubCategories() throws Exception {
        // 1000000000000000 takes in the seven 1001001… and five 1002… documents for 12, and the 史记
        // document under 8001… stays out; 1001000000000000 keeps only shard1's seven.
        assertEquals(12, search("Search", "category", "1000000000000000", "readCache", "0").get("hitsCount"));
        assertEquals(7, search("Search", "category", "1001000000000000", "readCache", "0").get("hitsCount"));
    }

    @Test
    public void whileTheCacheServesRepeatsDeletionsReachTheNodes() throws Exception {
        // This search omits readCache, so its result can be cached; the pause lets it settle
        // before anything is deleted.
        assertEquals(1, search("Search", "itemName", "史记").get("hitsCount"));
        Thread.sleep(1000);

        ServiceInterface shard2 = RMIUtils.getRemoteServer(node2, 3);
        Map<String, Object> delete = new HashMap<String, Object>();
        // Removes itemId 13, the only 史记, from shard2.
        delete.put("itemInfoList", new ArrayList<Object>(Arrays.asList(item("3600", "13"))));
        assertEquals("0", shard2.work("DeleteBatchIndex", delete).get("status"));
        // The repeat without readCache still returns 1, while the readCache "0" search below
        // already sees the deletion.
        assertEquals("served from the cache", 1, search("Search", "itemName", "史记").get("hitsCount"));
        assertEquals(0, search("Search", "itemName", "史记", "readCache", "0").get("hitsCount"));

        ServiceInterface shard1 = RMIUtils.getRemoteServer(node1, 3);
        Map<String, Object> deleteShop = new HashMap<String, Object>();
        // Shop 3001 with an empty itemId clears the whole shop from shard1, leaving only shard2's
        // five 红楼梦.
        deleteShop.put("shopInfoList", new ArrayList<Object>(Arrays.asList(item("3001", ""))));
        assertEquals("0", shard1.work("DeleteShopIndex", deleteShop).get("status"));
        assertEquals(5, search("Search", "keywords", "红楼梦", "readCache", "0").get("hitsCount"));
        assertEquals(0, shard1.work("Stats", null).get("NumDocs"));
        // Shard2 went from six documents to five after the single delete.
        assertEquals(5, shard2.work("Stats", null).get("NumDocs"));
        Map<String, Object> ping = new HashMap<String, Object>();
        ping.put("NodeName", "Shop2");
        assertEquals("Pong", shard2.work("Ping", ping).get("Ping"));

        Map<String, Object> stats = RMIUtils.getRemoteServer(manager, 3).work("Stats", null);
        // This test alone made four searches (150, 157, 158, 164), on top of those from earlier
        // tests; queryOkCount equal to queryAppCount means none failed.
        assertTrue((Integer) stats.get("queryAppCount") >= 4);
        assertEquals(stats.get("queryAppCount"), stats.get("queryOkCount"));
        // The pause gives the query log server time to write the searches to query.log.
        Thread.sleep(3000);
        assertTrue("searches reach the query log", FileUtils.getLines(new File(home, "query.log").getPath()).size() >= 4);
    }
}
