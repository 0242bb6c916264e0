/*
 * Holds a server's workers until TaskRemoteServer.initialize reads them. The fields are
 * package-private so that initialize and work read them directly. The setters replace the worker
 * they set, addServerGuarder appends, and register refuses a bad or repeated name.
 */
package com.obdevel.dev.rmi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a task server runs: its startup and shutdown workers, its guarders and its tasks by name.
 */
public class ServerConfig {

    TaskInterface startupWorker;
    TaskInterface shutdownWorker;
    final List<TaskInterface> guarders = new ArrayList<TaskInterface>();
    final Map<String, TaskInterface> tasks = new HashMap<String, TaskInterface>();

    public void setStartupWorker(TaskInterface worker) {
        this.startupWorker = worker;
    }

    public void setShutdownWorker(TaskInterface worker) {
        this.shutdownWorker = worker;
    }

    public void addServerGuarder(TaskInterface guarder) {
        guarders.add(guarder);
    }

    public void register(String taskName, TaskInterface worker) throws IllegalTaskException {
        if (taskName == null || "".equals(taskName) || worker == null) {
            throw new IllegalTaskException("A task needs a name and a worker: " + taskName);
        }
        // Names are matched exactly, so "Echo" and "echo" would be two different tasks; a second
        // registration under one name fails instead of replacing the first worker.
        if (tasks.containsKey(taskName)) {
            throw new IllegalTaskException("Task registered twice: " + taskName);
        }
        tasks.put(taskName, worker);
    }
}
