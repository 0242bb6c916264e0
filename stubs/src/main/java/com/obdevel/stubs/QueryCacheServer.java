package com.obdevel.stubs;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.rmi.TaskRemoteServer;

/**
 * STAND-IN for the outside query cache server that the search manager reaches through
 * QueryCacheServerConfig. It keeps search results in memory by query key: StoreCache {queryMd5,
 * cache}, RetakeCache {queryMd5} gives {cache} when stored, ClearCache {queryMd5}.
 * Started like every task server: ServerLauncher com.obdevel.stubs.QueryCacheServer <config>.
 */
public class QueryCacheServer extends TaskRemoteServer {

    private static final long serialVersionUID = 1L;

    private final Map<String, Map<String, Object>> entries = new ConcurrentHashMap<String, Map<String, Object>>();

    public QueryCacheServer(String configFile) throws RemoteException, IllegalTaskException {
        ServerConfig config = new ServerConfig();
        config.setStartupWorker(new Nothing());
        config.setShutdownWorker(new Nothing());
        config.register("StoreCache", new TaskInterface() {
            @SuppressWarnings("unchecked")
            public Map<String, Object> work(Map<String, Object> parameters) {
                entries.put(String.valueOf(parameters.get("queryMd5")), (Map<String, Object>) parameters.get("cache"));
                return null;
            }
        });
        config.register("RetakeCache", new TaskInterface() {
            public Map<String, Object> work(Map<String, Object> parameters) {
                Map<String, Object> result = new HashMap<String, Object>();
                Map<String, Object> cache = entries.get(String.valueOf(parameters.get("queryMd5")));
                if (cache != null) {
                    result.put("cache", new HashMap<String, Object>(cache));
                }
                return result;
            }
        });
        config.register("ClearCache", new TaskInterface() {
            public Map<String, Object> work(Map<String, Object> parameters) {
                entries.remove(String.valueOf(parameters.get("queryMd5")));
                return null;
            }
        });
        this.initialize(config);
    }

    /** The startup and shutdown of a stand-in that keeps nothing on disk. */
    static class Nothing implements TaskInterface {
        public Map<String, Object> work(Map<String, Object> parameters) {
            return null;
        }
    }
}
