package com.obdevel.search.service.book;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.FSDirectory;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServerLauncher;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.io.FileUtils;

/**
 * What the 003 tests share: the databases that scripts/services.sh loads, config files in a
 * test folder, and programs run through their main in a process of their own.
 */
public class TestSupport {

    public static final String DB_CONFIG = "MetaHost = 127.0.0.1\nMetaDatabase = book_meta\n"
            + "ShopHost = 127.0.0.1\nShopDatabase = book_shop\nStallHost = 127.0.0.1\nStallDatabase = book_stall\n"
            + "SearchHost = 127.0.0.1\nSearchDatabase = book_search\nTagHost = 127.0.0.1\nTagDatabase = book_tag\n"
            + "MemberHost = 127.0.0.1\nMemberDatabase = book_auction\nAuctionHost = 127.0.0.1\nAuctionDatabase = book_auction\n"
            + "MetaUsername = booksearch\nMetaPassword = booksearch\nShopUsername = booksearch\nShopPassword = booksearch\n"
            + "StallUsername = booksearch\nStallPassword = booksearch\nSearchUsername = booksearch\nSearchPassword = booksearch\n"
            + "TagUsername = booksearch\nTagPassword = booksearch\nMemberUsername = booksearch\nMemberPassword = booksearch\n"
            + "AuctionUsername = booksearch\nAuctionPassword = booksearch\nShopHistoryHost = 127.0.0.1\nShopHistoryDatabase = book_shop\n"
            + "ShopHistoryUsername = booksearch\nShopHistoryPassword = booksearch\n"
            + "ShardingUsername = booksearch\nShardingPassword = booksearch\n";

    public static DBOperator db(String database) throws Exception {
        return new DBOperator("127.0.0.1", database, "booksearch", "booksearch");
    }

    public static void exec(String database, String... sqls) throws Exception {
        DBOperator dbo = db(database);
        for (String sql : sqls) {
            dbo.executeUpdate(sql);
        }
        dbo.close();
    }

    public static String write(File dir, String name, String text) {
        File file = new File(dir, name);
        FileUtils.putContents(file.getPath(), text);
        return file.getPath();
    }

    /** Runs the class's main in a JVM of its own, as a user runs the tool, and gives its exit code. */
    public static int run(Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroy();
            throw new AssertionError(main.getSimpleName() + " did not end");
        }
        return process.exitValue();
    }

    /**
     * Starts a task server through the launcher in a JVM of its own and waits until its registry
     * answers.
     */
    public static Process startServer(Class<?> server, String configFile) throws Exception {
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                ServerLauncher.class.getName(), server.getName(), configFile).inheritIO().start();
        for (int i = 0; i < 60 && RMIUtils.getRemoteServer(configFile, 1) == null; i++) {
            Thread.sleep(500);
        }
        return process;
    }

    /** The "<name>BaseDir = <home>/<prefix><name>" config lines of the doc bases named. */
    public static String docBaseDirs(File home, String prefix, String... names) {
        StringBuilder lines = new StringBuilder();
        for (String name : names) {
            lines.append(name).append("BaseDir = ").append(new File(home, prefix + name)).append('\n');
        }
        return lines.toString();
    }

    /** Runs the task on the server of the config file, with the parameters given as key, value, ... */
    public static Map<String, Object> work(String config, String task, Object... keyValues) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.put((String) keyValues[i], keyValues[i + 1]);
        }
        return RMIUtils.getRemoteServer(config, 3).work(task, parameters);
    }

    public static List<Object> list(Object... items) {
        return new ArrayList<Object>(Arrays.asList(items));
    }

    /** The stored document holding the term in the index folder, or null. */
    public static Document find(File indexDir, String field, String value) throws Exception {
        IndexReader reader = IndexReader.open(FSDirectory.open(indexDir), true);
        TermDocs docs = reader.termDocs(new Term(field, value));
        Document doc = docs.next() ? reader.document(docs.doc()) : null;
        reader.close();
        return doc;
    }

    public static int numDocs(File indexDir) throws Exception {
        IndexReader reader = IndexReader.open(FSDirectory.open(indexDir), true);
        int numDocs = reader.numDocs();
        reader.close();
        return numDocs;
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
