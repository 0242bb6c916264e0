package com.obdevel.stubs;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.ServerLauncher;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.io.FileUtils;

/**
 * STAND-IN for the outside query suggest server that QuerySuggestService looks up at
 * rmi://127.0.0.1:30003/QuerySuggestService. QuerySuggest {keyword} gives {suggestList}: the words
 * of the file SuggestWordsFile (one a line) that start with the keyword, then those that hold it.
 *   java com.obdevel.stubs.QuerySuggestServer <config>   (ManagerHost/ManagerPort 127.0.0.1:30003)
 */
public class QuerySuggestServer extends TaskRemoteServer {

    private static final long serialVersionUID = 1L;

    public QuerySuggestServer(String configFile) throws RemoteException, IllegalTaskException {
        ConfigReader reader = new ConfigReader();
        reader.setCharacterEncoding("UTF-8");
        reader.open(configFile);
        final List<String> words = FileUtils.getLines(reader.get("SuggestWordsFile"));
        ServerConfig config = new ServerConfig();
        config.setStartupWorker(new QueryCacheServer.Nothing());
        config.setShutdownWorker(new QueryCacheServer.Nothing());
        config.register("QuerySuggest", new TaskInterface() {
            public Map<String, Object> work(Map<String, Object> parameters) {
                String keyword = String.valueOf(parameters.get("keyword")).trim();
                List<String> suggestList = new ArrayList<String>();
                for (String word : words) {
                    if (!keyword.isEmpty() && word.startsWith(keyword)) {
                        suggestList.add(word);
                    }
                }
                for (String word : words) {
                    if (!keyword.isEmpty() && word.contains(keyword) && !suggestList.contains(word)) {
                        suggestList.add(word);
                    }
                }
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("suggestList", suggestList);
                return result;
            }
        });
        this.initialize(config);
    }

    /** Starts it through the launcher, then binds it under the name the servlet looks up. */
    public static void main(String[] args) throws Exception {
        TaskRemoteServer server = ServerLauncher.start(QuerySuggestServer.class.getName(), args[0]);
        ConfigReader reader = new ConfigReader();
        reader.open(args[0]);
        LocateRegistry.getRegistry(reader.get("ManagerHost"), Integer.parseInt(reader.get("ManagerPort")))
                .rebind("QuerySuggestService", server);
    }
}
