package com.obdevel.dev.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The remote face of every task server: run a registered task by name, or stop the server.
 */
public interface ServiceInterface extends Remote {

    Map<String, Object> work(String taskName, Map<String, Object> parameters) throws RemoteException;

    void shutdown() throws RemoteException;
}
