/*
 * Builds a four-document Lucene index in a temporary directory, starts IndexCleanSlaveServer in
 * its own process and drives it over RMI. The one test cleans listed items and then a whole shop,
 * checking the disk index after each step by counting term hits per shopId. It then checks the
 * reply to a clean of a nonexistent directory and finally shuts the slave down, waiting for its
 * process to end. The temporary directory serves as both the config home and the index directory,
 * so setup writes the config and the index before the process starts.
 */
package com.obdevel.search.service.book.manage.slave.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.core.index.BookDocument;

/**
 * Starts the clean slave through the launcher in its own process, as the index-manage master does.
 */
public class IndexCleanSlaveServerTest {

    private File home;
    private String configFile;
    private Process process;
    private ServiceInterface server;

    @Before
    public void startServer() throws Exception {
        home = Files.createTempDirectory("clean-slave").toFile();
        configFile = new File(home, "index_clean_slave.conf").getPath();
        // The same config file goes to the launched process and to the RMI lookup below, so both
        // sides use its ManagerHost and ManagerPort.
        FileUtils.putContents(configFile, "ManagerHost = 127.0.0.1\nManagerPort = 21041\nDeleteBatchNumber = 2\n"
                + "ExceptionLog = " + new File(home, "exception.log") + "\n");
        // Passing true creates a new index in home, and the writer has to be closed before the
        // slave starts so that the documents are on disk when it opens the directory.
        IndexWriter writer = new IndexWriter(FSDirectory.open(home), new StandardAnalyzer(Version.LUCENE_30),
                true, IndexWriter.MaxFieldLength.LIMITED);
        // Each row is {bizType, shopId, itemId}. Shop 10 gets three documents across bizTypes 1
        // and 2, and shop 11 gets one document.
        for (String[] item : new String[][] {{"1", "10", "100"}, {"1", "10", "101"}, {"1", "11", "110"}, {"2", "10", "120"}}) {
            Document doc = new Document();
            // The primary key is built with saleStatus "0", the same value the item helper puts
            // into every request map.
            doc.add(new Field("primaryKey", BookDocument.getPrimaryKey(item[0], "0", item[1], item[2]), Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("bizType", item[0], Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field("shopId", item[1], Field.Store.YES, Field.Index.NOT_ANALYZED));
            writer.addDocument(doc);
        }
        writer.close();
        process = TestSupport.startServer(IndexCleanSlaveServer.class, configFile);
        // If the slave cannot be reached, the lookup result is null and the assertion below fails
        // setup.
        server = RMIUtils.getRemoteServer(configFile, 1);
        assertNotNull("the clean slave did not start", server);
    }

    @After
    public void stopServer() throws Exception {
        // Destroying the process here also covers a test that failed before it reached shutdown;
        // the directory is deleted only after the process is gone.
        process.destroy();
        TestSupport.delete(home);
    }

    private static Map<String, Object> item(String bizType, String shopId, String itemId) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("bizType", bizType);
        item.put("saleStatus", "0");
        item.put("shopId", shopId);
        item.put("itemId", itemId);
        return item;
    }

    /**
     * Opens a fresh read-only reader on each call, so the count reflects what the slave has
     * written by then. termDocs skips deleted documents, so the count drops as documents are
     * cleaned.
     */
    private int indexedDocs(String field, String value) throws Exception {
        IndexReader reader = IndexReader.open(FSDirectory.open(home), true);
        TermDocs docs = reader.termDocs(new Term(field, value));
        int count = 0;
        while (docs.next()) {
            count++;
        }
        reader.close();
        return count;
    }

    @Test
    public void cleansItemsAndShopsThenShutsDown() throws Exception {
        assertEquals(Boolean.TRUE, server.work("IsLive", null).get("IsLive"));

        List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
        itemList.add(item("1", "10", "100"));
        itemList.add(item("1", "10", "101"));
        itemList.add(item("2", "10", "120"));
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("diskIndexDir", home.getPath());
        request.put("itemList", itemList);
        // Status "0" is success. The three items cover every shop-10 document (101 and 100 in
        // bizType 1, 120 in bizType 2), so shop 10 goes to zero while item 110 of shop 11 remains.
        assertEquals("0", server.work("CleanDiskIndex", request).get("status"));
        assertEquals(Boolean.TRUE, server.work("IsCleanCompleted", null).get("IsCleanCompleted"));
        assertEquals(0, indexedDocs("shopId", "10"));
        assertEquals(1, indexedDocs("shopId", "11"));

        List<Map<String, Object>> shopInfoList = new ArrayList<Map<String, Object>>();
        // The shop entry has an empty itemId. After this clean, the last document of shop 11 is
        // gone as well.
        shopInfoList.add(item("1", "11", ""));
        request = new HashMap<String, Object>();
        request.put("diskIndexDir", home.getPath());
        request.put("shopInfoList", shopInfoList);
        assertEquals("0", server.work("CleanShopDiskIndex", request).get("status"));
        assertEquals(0, indexedDocs("shopId", "11"));

        // The same request is sent again with only diskIndexDir changed. The failure comes back in
        // the reply as status "7" with the exception object, rather than being thrown.
        request.put("diskIndexDir", new File(home, "missing").getPath());
        Map<String, Object> failed = server.work("CleanShopDiskIndex", request);
        assertEquals("7", failed.get("status"));
        assertTrue(failed.get("exception") instanceof Exception);

        server.shutdown();
        // waitFor returns false if the process is still running after ten seconds.
        assertTrue("shutdown must end the server process", process.waitFor(10, TimeUnit.SECONDS));
        assertFalse(process.isAlive());
    }
}
