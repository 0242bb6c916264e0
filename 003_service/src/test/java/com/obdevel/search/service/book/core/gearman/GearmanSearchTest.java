package com.obdevel.search.service.book.core.gearman;

import static com.obdevel.search.service.book.TestSupport.run;
import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.node.IndexNodeServer;

/**
 * GearmanSearchWorker and GearmanSearchClient through the gearmand that scripts/services.sh
 * starts on 127.0.0.1:4730, over an index node started by the launcher.
 */
public class GearmanSearchTest {

    @Test
    public void searchesGoThroughGearmandToTheWorker() throws Exception {
        File home = Files.createTempDirectory("gearman").toFile();
        // true creates a new index, replacing any already in the folder.
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(home, "shard")), new StandardAnalyzer(Version.LUCENE_30),
                true, IndexWriter.MaxFieldLength.LIMITED);
        for (String itemId : new String[] {"1", "2"}) {
            Map<String, Object> record = new HashMap<String, Object>();
            record.put("bizType", "shop");
            record.put("saleStatus", "0");
            record.put("shopId", "3001");
            record.put("shopClass", "2");
            record.put("itemId", itemId);
            // Only item 1 carries the searched title, so the search below must return exactly one
            // document.
            record.put("itemName", "1".equals(itemId) ? "红楼梦" : "西游记");
            writer.addDocument(BookDocument.getDoc(record, 1.0f));
        }
        writer.close();
        String node = write(home, "node.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21401\nSearchService = SearchService\n"
                + "DiskIndexDir = " + new File(home, "shard") + "\n");
        // The nodes list maps the Shop kind to the node's config file; this line heads both worker
        // configs.
        String nodes = "RemoteSearcherNodes = " + write(home, "nodes.list", "Shop = " + node + "\n") + "\n";
        Process nodeServer = startServer(IndexNodeServer.class, node);
        Process worker = null;
        GearmanSearchClient client = new GearmanSearchClient();
        try {
            // Without a GearmanServers line, the worker process is expected to end with exit code
            // 1.
            assertEquals("no job server is refused", 1, run(GearmanSearchWorker.class, write(home, "none.conf", nodes)));

            client.addServer("127.0.0.1", 4730);
            System.setProperty("gearman.poll.timeout", "2");
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("keywords", "红楼梦");
            parameters.put("readCache", "0");
            // No worker has registered yet, so with the two-second poll setting the test expects
            // result code 4.
            assertEquals("nobody serves Search yet: timeout", "4", client.search(parameters).get("result"));

            // Started directly rather than through run, because run waits for the process to end,
            // while this worker must keep serving.
            worker = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), GearmanSearchWorker.class.getName(),
                    write(home, "worker.conf", nodes + "GearmanServers = 127.0.0.1:4730\n")).inheritIO().start();
            // A longer poll setting gives the new worker time to reach gearmand and answer.
            System.setProperty("gearman.poll.timeout", "30");
            Map<String, Object> result = client.search(parameters);
            List<?> documents = (List<?>) result.get("documents");
            assertEquals(1, documents.size());
            assertEquals("红楼梦", ((Map<?, ?>) documents.get(0)).get("itemName"));
            assertTrue(worker.isAlive());

            // Null parameters make the job fail; the test expects result code 6 rather than an
            // exception.
            assertEquals("a failing job", "6", client.search(null).get("result"));
        } finally {
            client.close();
            if (worker != null) {
                worker.destroy();
            }
            nodeServer.destroy();
            TestSupport.delete(home);
        }
    }
}
