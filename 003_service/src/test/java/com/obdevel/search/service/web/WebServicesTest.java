/*
 * Starts an index node, a search manager and a query suggest server as separate JVMs, then deploys
 * src/main/webapp in an embedded Jetty and talks to its servlets through phprpc calls and plain
 * HTTP GETs. Setup order matters: the shard index and every config file are written before the
 * processes start, and Jetty comes up last. All tests share the static state, which is torn down
 * once after the class. The tests check paging totals, batch results keyed by the MD5 of each
 * title, the suggestion script body, and refusal based on the User-Agent.
 */
package com.obdevel.search.service.web;

import static com.obdevel.search.service.book.TestSupport.startServer;
import static com.obdevel.search.service.book.TestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obdevel.dev.rpc.SimpleRpcClient;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.TestSupport;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.manager.SearchServiceManager;
import com.obdevel.search.service.book.core.node.IndexNodeServer;
import com.obdevel.stubs.QuerySuggestServer;

/**
 * The web application of src/main/webapp in Jetty, in front of an index node and a search manager
 * started by the launcher, and the query suggest stand-in at its fixed address.
 */
public class WebServicesTest {

    private static File home;
    /**
     * Every started process is kept here so that stop can destroy each one.
     */
    private static final List<Process> processes = new ArrayList<Process>();
    private static Server jetty;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("web-services").toFile();
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(home, "shard")), new StandardAnalyzer(Version.LUCENE_30),
                true, IndexWriter.MaxFieldLength.LIMITED);
        // Two records share the first title and one has the second, all in shop 3001. A search for
        // the first title therefore finds 2 hits and one for the second finds 1.
        String[] names = {"红楼梦", "红楼梦", "西游记"};
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> record = new HashMap<String, Object>();
            record.put("bizType", "shop");
            record.put("saleStatus", "0");
            record.put("shopId", "3001");
            record.put("shopClass", "2");
            record.put("itemId", String.valueOf(i + 1));
            record.put("itemName", names[i]);
            writer.addDocument(BookDocument.getDoc(record, 1.0f));
        }
        writer.close();
        // The node listens on port 21301. write's result is used as the file's path inside the
        // next config.
        String node = write(home, "node.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21301\nSearchService = SearchService\n"
                + "DiskIndexDir = " + new File(home, "shard") + "\n");
        // The manager listens on port 21300 and reaches the node through the node list file, which
        // maps Shop to the node config.
        String manager = write(home, "manager.conf", "ManagerHost = 127.0.0.1\nManagerPort = 21300\nGuarderInterval = 30\n"
                + "EnableFuzzyQuery = 1\nEnableQueryHighlight = 1\nRemoteSearcherNodes = " + write(home, "nodes.list", "Shop = " + node + "\n") + "\n");
        // The suggest server listens on port 30003 and reads its three suggestion words from
        // words.txt, in file order.
        String suggest = write(home, "suggest.conf", "ManagerHost = 127.0.0.1\nManagerPort = 30003\nSuggestWordsFile = "
                + write(home, "words.txt", "红楼梦\n红楼梦研究\n西游记\n") + "\n");
        processes.add(startServer(IndexNodeServer.class, node));
        processes.add(startServer(SearchServiceManager.class, manager));
        // This server is launched directly with ProcessBuilder on the test classpath; inheritIO
        // sends its output to the test's console.
        processes.add(new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                QuerySuggestServer.class.getName(), suggest).inheritIO().start());

        // All five BookServiceRMI entries point at the manager on port 21300.
        String rmiConfig = write(home, "rmi.conf", "BookServiceRMI_0 = rmi://127.0.0.1:21300/TaskServer\n"
                + "BookServiceRMI_1 = rmi://127.0.0.1:21300/TaskServer\nBookServiceRMI_2 = rmi://127.0.0.1:21300/TaskServer\n"
                + "BookServiceRMI_3 = rmi://127.0.0.1:21300/TaskServer\nBookServiceRMI_4 = rmi://127.0.0.1:21300/TaskServer\n");
        // The override descriptor gives each of the two servlets an RMIServerConfig init-param
        // pointing at rmiConfig, on top of the web app's own descriptor.
        String override = "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">";
        for (String servlet : new String[] {"SearchService4Page", "SearchService4SE"}) {
            override += "<servlet><servlet-name>" + servlet + "</servlet-name><init-param><param-name>RMIServerConfig</param-name>"
                    + "<param-value>" + rmiConfig + "</param-value></init-param></servlet>";
        }
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setOverrideDescriptor(write(home, "override-web.xml", override + "</web-app>"));
        // Parent loader priority makes the web app load classes from the test classpath first.
        webapp.setParentLoaderPriority(true);
        // Port 0 lets Jetty pick a free port; base is built from the port the connector actually
        // bound after start.
        jetty = new Server(0);
        jetty.setHandler(webapp);
        jetty.start();
        base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
        // There is no readiness check, so the three-second sleep is the only time the launched
        // processes get to bind their ports before the first test runs.
        Thread.sleep(3000);
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        for (Process process : processes) {
            process.destroy();
        }
        TestSupport.delete(home);
    }

    /**
     * The RPC reply wraps the answer under "result", and only that inner map is returned.
     */
    private static Map<?, ?> call(String servlet, String function, Map<String, Object> params) throws Exception {
        Map<String, Object> reply = new SimpleRpcClient(base + servlet).call(function, params);
        return (Map<?, ?>) reply.get("result");
    }

    @Test
    public void searchBookAnswersPhprpcCallsWithDocuments() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("keywords", "红楼梦");
        params.put("pageSize", "1");
        Map<?, ?> result = call("SearchService4Page", "searchBook", params);
        // Two hits at pageSize 1 give pageTotal 2. The totals come back as strings.
        assertEquals("2", result.get("bookTotal"));
        assertEquals("2", result.get("pageTotal"));
        assertEquals("红楼梦", ((Map<?, ?>) ((List<?>) result.get("documents")).get(0)).get("itemName"));

        // With only paginationSize set, the Page servlet reports the same total. The SE servlet
        // answers hitsCount as the integer 2, not as a string.
        params.remove("pageSize");
        params.put("paginationSize", "1");
        assertEquals("a new parameter name alone is kept", "2", call("SearchService4Page", "searchBook", params).get("bookTotal"));
        assertEquals(2, call("SearchService4SE", "searchBook", params).get("hitsCount"));
    }

    @Test
    public void searchBookBatchAnswersEachTitle() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // Each title in itemNameList gets its own result, keyed by its MD5: 2 documents for the
        // first title and 1 for the second, with requestCount 2.
        params.put("itemNameList", new ArrayList<Object>(Arrays.asList("红楼梦", "西游记")));
        params.put("paginationSize", "10");
        Map<?, ?> result = call("SearchService4Page", "searchBookBatch", params);
        assertEquals(2, result.get("requestCount"));
        assertEquals(2, ((List<?>) ((Map<?, ?>) result.get(StringUtils.Md5Encode("红楼梦"))).get("documents")).size());
        assertEquals(1, ((List<?>) ((Map<?, ?>) result.get(StringUtils.Md5Encode("西游记"))).get("documents")).size());
    }

    /**
     * The connection is only opened when the caller reads the input stream or the response code,
     * so the header set here is sent with the request.
     */
    private static HttpURLConnection get(String path, String agent) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestProperty("User-Agent", agent);
        return connection;
    }

    @Test
    public void suggestionsComeBackAsScript() throws Exception {
        InputStream input = get("QuerySuggestService?query=%E7%BA%A2%E6%A5%BC", "Mozilla/5.0").getInputStream();
        // The \A delimiter makes Scanner return the whole body as one token. The expected script
        // lists two of the three words from words.txt, in file order.
        assertEquals("var sugWords = [\"红楼梦\",\"红楼梦研究\"];", new Scanner(input, "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void spidersAreRefused() throws Exception {
        // The same query gets 404 for a crawler User-Agent and 200 for a browser one.
        assertEquals(404, get("QuerySuggestService?query=a", "Googlebot/2.1").getResponseCode());
        assertEquals(200, get("QuerySuggestService?query=a", "Mozilla/5.0").getResponseCode());
    }
}
