package com.obdevel.dev.rmi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;

/**
 * Starts a task server: java com.obdevel.dev.rmi.ServerLauncher <server class> <config file>.
 * Creates the registry at the config's ManagerHost:ManagerPort, constructs the server with its
 * config file (and the registry where its constructor takes one) and binds it there.
 */
public class ServerLauncher {

    /** Kept so that the registry lives as long as the process. */
    private static Registry registry;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ServerLauncher <server class> <config file>");
            System.exit(1);
        }
        try {
            start(args[0], args[1]);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static TaskRemoteServer start(String className, String configFile) throws Exception {
        ConfigReader reader = RMIUtils.read(configFile);
        String host = reader.get("ManagerHost");
        int port = StringUtils.intVal(reader.get("ManagerPort"));
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", host);
        }
        registry = LocateRegistry.createRegistry(port, null, new FixedRMIServerSocketFactory(host, port));

        Class<?> serverClass = Class.forName(className);
        TaskRemoteServer server;
        try {
            try {
                Constructor<?> withRegistry = serverClass.getConstructor(String.class, Registry.class);
                server = (TaskRemoteServer) withRegistry.newInstance(configFile, registry);
            } catch (NoSuchMethodException e) {
                server = (TaskRemoteServer) serverClass.getConstructor(String.class).newInstance(configFile);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        registry.rebind(RMIUtils.TASK_SERVER_NAME, server);
        System.out.println(className + " bound at rmi://" + host + ":" + port + "/" + RMIUtils.TASK_SERVER_NAME);
        return server;
    }
}
