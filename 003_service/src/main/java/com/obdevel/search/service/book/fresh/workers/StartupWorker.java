/*
 * Boots the fresh-index search service. work copies settings from the config file into Global,
 * opens the on-disk index directory and builds the FreshIndexHelper, then returns null while a
 * background thread finishes startup. That thread loads the disabled-shop list and copies the disk
 * index into a RAMDirectory. It then opens a writer, reader and searcher on that RAM copy, binds
 * the searcher in the RMI registry and starts a UDP listener for fresh updates. Last, it records
 * the start time and the "started" manager status.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.net.SimpleUDPServer;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.index.FreshIndexHelper;

import java.io.File;
import java.io.IOException;
import java.rmi.registry.Registry;
import java.util.Date;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.FreshIndexSearcher;
import org.apache.lucene.search.RemoteSearchable;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

public class StartupWorker implements TaskInterface {
    private String configFile;
    private Registry registry;
    
    public StartupWorker(String configFile, Registry registry) {
        this.configFile = configFile;
        this.registry = registry;
    }
    
	@Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        
        // Set first because the delayed startup thread, the UDP thread and the other workers all
        // reopen the config through Global.configFile.
        Global.configFile = this.configFile;

        ConfigReader reader = new ConfigReader();
        reader.setCharacterEncoding("UTF-8");
        reader.open(Global.configFile);
        Global.guarderInterval = StringUtils.intVal(reader.get("GuarderInterval"));
        Global.exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));
        
        // A failed open is only logged and startup carries on.
        try {
            Global.diskIndexDir = FSDirectory.open(new File(reader.get("DiskIndexDir")));
        } catch (IOException e1) {
            Me.writeException(Global.exceptionLogFile, e1);
        }
        
        // A failure is only logged; VerifyQueueWorker tries this construction again whenever it
        // finds Global.freshIndexHelper null.
        try {
            Global.freshIndexHelper = new FreshIndexHelper(Global.configFile);
        } catch (Exception e1) {
            Me.writeException(Global.exceptionLogFile, e1);
        }
        
        Global.freshIndexActLogHome = StringUtils.strVal(reader.get("FreshIndexActLogHome"));
        Global.indexManagerConfigFile = StringUtils.strVal(reader.get("IndexManageServerConfig"));
        
        final String host = StringUtils.strVal(reader.get("ManagerHost"));
        final int port = StringUtils.intVal(reader.get("ManagerPort"));
        final String searchService = StringUtils.strVal(reader.get("SearchService"));
        
        // Searcher startup runs on its own thread, so work returns null before the index is loaded
        // or the RMI binding exists.
        delayStartupSearcher(host, port, searchService);
        
        return null;
    }
    
    private void delayStartupSearcher(final String host, final int port, final String searchService) {
        
        Thread _thread = new Thread(new Runnable() {
            public void run() {
                // After a half-second wait the steps run in a fixed order, because each reads what
                // the one before left in Global: loadDiskIndex sets ramIndexDir, and
                // startupRemoteSearcher opens its writer and reader on it.
                TimeUtils.sleepMillis(500L);
                
                Global.disabledShopHelper.load(Global.configFile);
                
                loadDiskIndex();
                startupRemoteSearcher(host, port, searchService);    
                startupFreshUpdateUDPServer();
                Global.startedTime = TimeUtils.getCurrentDate();
                Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "started");
            }
        });
        
        _thread.setName("DelayStartupSearcherThread");
        _thread.start();
    }
    
    /**
     * The listener runs on a daemon thread, so by itself it does not keep the JVM alive; port and
     * host are read again from the config file.
     */
    private void startupFreshUpdateUDPServer() {
        Thread _thread = new Thread(new Runnable() {
            public void run() {
                // read udp port from config file
                ConfigReader reader = new ConfigReader();
                reader.open(Global.configFile);
                String port = reader.get("UdpPort");
                String ip = reader.get("ManagerHost");
                
                try {
                    Me.println("Starting FreshUpdateUDPServer process...");
                    // The host appears only in this message; the server is built from the port
                    // string alone.
                    ArtEcho.echo("Listening udp://" + ip + ":" + port + "...");
                    Global.freshUpdateUDPServer = new SimpleUDPServer(port);
                    
                    Me.println("[ OK ]");
                    Me.println("Completed. " + new Date());
                } catch (Exception e) {
                    // Without a socket there is no listener to set up.
                    Me.writeException(Global.exceptionLogFile, e);
                    return;
                }
                
                Global.freshUpdateUDPServer.setExceptionLogFile(Global.exceptionLogFile);
                // The log file and handler are set before run is called, so received data is
                // passed to a FreshUpdateHandler.
                Global.freshUpdateUDPServer.setHandler(new FreshUpdateHandler());
                
                try {
                    Global.freshUpdateUDPServer.run();
                } catch (Exception e) {
                    Me.writeException(Global.exceptionLogFile, e);
                }
            }
        });
        _thread.setDaemon(true);
        _thread.setName("startupFreshUpdateUDPServer");
        _thread.start();
    }
    
    /**
     * Builds the serving chain on the RAM copy in order: writer, reader over the same directory,
     * local searcher over that reader, and a RemoteSearchable wrapping it. Needs
     * Global.ramIndexDir from loadDiskIndex.
     */
    private void startupRemoteSearcher(String host, int port, String searchService) {
        Me.println("Starting remote searcher...");
        try {
            // A writer failure is only logged and startup goes on, while failures in the later
            // steps print FAILURE and call Me.exit(0).
            Global.indexBuilder = new IndexWriter(Global.ramIndexDir, Global.analyzer, IndexWriter.MaxFieldLength.LIMITED);
        } catch (Exception e) {
            Me.writeException(Global.exceptionLogFile, e);
        }
        
        ArtEcho.echo("Create IndexReader...");
        try {
            Global.indexReader = IndexReader.open(Global.ramIndexDir, false);
        } catch (Exception e) {
            Me.writeException(Global.exceptionLogFile, e);
            Me.println("[ FAILURE ]");
            Me.exit(0);
        }
        Me.println("[ OK ] ");
        
        ArtEcho.echo("Create IndexSearcher...");
        try {
            Global.localSearcher = new FreshIndexSearcher(Global.indexReader);
            Global.remoteSearcher = new RemoteSearchable(Global.localSearcher);
        } catch (Exception e) {
            Me.writeException(Global.exceptionLogFile, e);
            Me.println("[ FAILURE ]");
            Me.exit(0);
        }
        // The count comes from the reader just opened; getRamIndexNumDocs gives 0 if it is null.
        Me.println("[ OK ] " + getRamIndexNumDocs() + " docs");
        
        ArtEcho.echo("Starting rmi://" + host + ":" + port + "/" + searchService);
        try {
            // rebind replaces any object already bound under this name instead of failing.
            registry.rebind(searchService, Global.remoteSearcher);
        } catch (Exception e) {
            Me.writeException(Global.exceptionLogFile, e);
            Me.println("[ FAILURE ]");
            Me.exit(0);
        }
        
        Me.println("[ OK ]");
        Me.println("Completed. " + new Date() + "\n");
    }
    
    /**
     * Copies the disk index into memory when one exists; otherwise, or when copying throws, falls
     * back to a new empty index, so Global.ramIndexDir is set on every path.
     */
    private void loadDiskIndex() {
        ArtEcho.echo("Loading Disk index file to RAMDirectory...");
        if (IndexUtils.indexExists(Global.diskIndexDir)) {
            try {
                Global.ramIndexDir = new RAMDirectory(Global.diskIndexDir);
                // A copy of at most 2048 bytes is swapped for a new empty index; a 1500-byte copy
                // is dropped, a 4096-byte one is kept.
                if (Global.ramIndexDir.sizeInBytes() <= 2048L) {
                    Global.ramIndexDir = newIndexDir();
                }
                Me.println("[ OK ] " + IndexUtils.getBytesLiteral(Global.ramIndexDir.sizeInBytes()));
                return;
            } catch (Exception e) {
                Me.writeException(Global.exceptionLogFile, e);
            }
        }   
        
        Global.ramIndexDir = newIndexDir();
        Me.println("[ OK ]");
    }
    
    /**
     * Opening with create true and closing at once leaves an empty but valid index that a reader
     * can later open; on failure the bare directory is still returned.
     */
    private RAMDirectory newIndexDir() {
        RAMDirectory _ramDir = new RAMDirectory();
        // 如果不存在则创建一个索引
        try {
            IndexWriter writer = new IndexWriter(_ramDir, Global.analyzer, true, IndexWriter.MaxFieldLength.LIMITED);
            writer.close();
            writer = null;
        } catch (Exception e) {
            Me.writeException(Global.exceptionLogFile, e);
        }
        return _ramDir;
    }
    
    /**
     * Returns 0 when no reader is open yet or when numDocs throws.
     */
    public static int getRamIndexNumDocs() {
        if (Global.indexReader == null) return 0;
        int cnt = 0;
        try {
            cnt = Global.indexReader.numDocs();
        } catch (Exception e) {
            Me.writeException(Global.exceptionLogFile, e);
        }
        return cnt;
    }
}
