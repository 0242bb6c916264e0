package com.obdevel.dev.rmi;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;

import org.apache.lucene.search.Searchable;

import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;

/**
 * Lookups of task servers and remote searchers. A server's config file names its registry with
 * ManagerHost and ManagerPort; the launcher binds the task server there under TASK_SERVER_NAME.
 */
public class RMIUtils {

    /** The name every task server is bound under in its registry. */
    public static final String TASK_SERVER_NAME = "TaskServer";

    static ConfigReader read(String configFile) {
        ConfigReader reader = new ConfigReader();
        reader.setCharacterEncoding("UTF-8");
        reader.open(configFile);
        return reader;
    }

    /**
     * The task server configured by the file, tried up to tries times; null when it is not running.
     */
    public static ServiceInterface getRemoteServer(String serverConfigFile, int tries) {
        if (!FileUtils.isExists(serverConfigFile)) {
            return null;
        }
        ConfigReader reader = read(serverConfigFile);
        String host = reader.get("ManagerHost");
        int port = StringUtils.intVal(reader.get("ManagerPort"));
        for (int i = 0; i < tries; i++) {
            try {
                return (ServiceInterface) LocateRegistry.getRegistry(host, port).lookup(TASK_SERVER_NAME);
            } catch (Exception e) {
                if (i + 1 < tries) {
                    TimeUtils.sleepMillis(500);
                }
            }
        }
        return null;
    }

    /**
     * The server at a full rmi://host:port/Name address, or null.
     */
    public static ServiceInterface lookupRemote(String rmiName) {
        try {
            return rmiName == null ? null : (ServiceInterface) Naming.lookup(rmiName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The searcher a node binds under SearchService in its registry, or null.
     */
    public static Searchable getRemoteSearcher(String nodeConfigFile) {
        ConfigReader reader = read(nodeConfigFile);
        try {
            return (Searchable) Naming.lookup("rmi://" + reader.get("ManagerHost") + ":"
                    + reader.get("ManagerPort") + "/" + reader.get("SearchService"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Records the server's status ("started" or "stoped") in the file beside its config.
     */
    public static String writeManagerStatus(String serverConfigFile, String status) {
        FileUtils.putContents(serverConfigFile + ".status", status);
        return status;
    }
}
