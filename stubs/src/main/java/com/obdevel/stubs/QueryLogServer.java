package com.obdevel.stubs;

import java.rmi.RemoteException;
import java.util.Map;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.io.FileUtils;

/**
 * STAND-IN for the outside query log server that the search manager reaches through
 * QueryLogServerConfig. RecordLog {queryTime, queryParams, searchBag} appends one line to the
 * file named by QueryLogFile in its config: query time, hit count and the query parameters.
 * Started like every task server: ServerLauncher com.obdevel.stubs.QueryLogServer <config>.
 */
public class QueryLogServer extends TaskRemoteServer {

    private static final long serialVersionUID = 1L;

    public QueryLogServer(String configFile) throws RemoteException, IllegalTaskException {
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        final String logFile = reader.get("QueryLogFile");
        ServerConfig config = new ServerConfig();
        config.setStartupWorker(new QueryCacheServer.Nothing());
        config.setShutdownWorker(new QueryCacheServer.Nothing());
        config.register("RecordLog", new TaskInterface() {
            public Map<String, Object> work(Map<String, Object> parameters) {
                Map<?, ?> searchBag = (Map<?, ?>) parameters.get("searchBag");
                FileUtils.appendContent(logFile, parameters.get("queryTime") + "\t"
                        + (searchBag == null ? "" : searchBag.get("hitsCount")) + "\t" + parameters.get("queryParams"), true);
                return null;
            }
        });
        this.initialize(config);
    }
}
