/*
 * Runs the workers that a subclass collects in a ServerConfig behind the remote work and shutdown
 * calls; work and shutdown read the config that initialize stores. The volatile running flag is
 * shared between shutdown and the guarder threads. initialize sets it once startup has succeeded,
 * shutdown clears it, and each guarder loop checks it before every pass.
 */
package com.obdevel.dev.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;

/**
 * Base of every task server. initialize runs the startup worker, then starts one thread per
 * guarder; work runs the worker registered under the exact task name; shutdown runs the shutdown
 * worker and ends the process once the call has returned.
 */
public abstract class TaskRemoteServer extends UnicastRemoteObject implements ServiceInterface {

    private static final long serialVersionUID = 1L;

    private transient ServerConfig config;
    private transient volatile boolean running;

    protected TaskRemoteServer() throws RemoteException {
        super();
    }

    protected void initialize(ServerConfig config) throws RemoteException, IllegalTaskException {
        // Both workers are checked before anything runs, so a missing one fails construction
        // without calling the startup worker.
        if (config.startupWorker == null || config.shutdownWorker == null) {
            throw new IllegalTaskException("A server needs a startup and a shutdown worker");
        }
        this.config = config;
        try {
            config.startupWorker.work(null);
        } catch (TaskException e) {
            throw new RemoteException("Server startup failed", e);
        }
        // Set only after startup succeeds, so a failed startup leaves no guarder threads running.
        running = true;
        for (final TaskInterface guarder : config.guarders) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    while (running) {
                        // Each pass is timed so that the sleep below fills out one second: a
                        // guarder that takes 300 ms then waits 700 ms.
                        long begin = System.currentTimeMillis();
                        try {
                            guarder.work(null);
                        } catch (Exception e) {
                            Me.writeException(null, e);
                        }
                        // guarders sleep their own interval; this only keeps a zero interval from spinning
                        TimeUtils.sleepMillis(1000 - (System.currentTimeMillis() - begin));
                    }
                }
            }, "guarder-" + guarder.getClass().getName());
            // Daemon threads do not keep the JVM alive on their own.
            thread.setDaemon(true);
            thread.start();
        }
    }

    public Map<String, Object> work(String taskName, Map<String, Object> parameters) throws RemoteException {
        TaskInterface worker = config.tasks.get(taskName);
        if (worker == null) {
            throw new RemoteException("Unknown task: " + taskName);
        }
        // Any exception, unchecked ones included, reaches the caller as the cause of a
        // RemoteException.
        try {
            return worker.work(parameters);
        } catch (Exception e) {
            throw new RemoteException("Task " + taskName + " failed", e);
        }
    }

    public void shutdown() throws RemoteException {
        running = false;
        try {
            config.shutdownWorker.work(null);
        } catch (TaskException e) {
            Me.writeException(null, e);
        }
        // The exit runs on its own thread after a 500 ms pause so that this remote call can return
        // to its caller first; unexporting with force true drops calls still in progress.
        Thread exit = new Thread(new Runnable() {
            public void run() {
                TimeUtils.sleepMillis(500);
                try {
                    UnicastRemoteObject.unexportObject(TaskRemoteServer.this, true);
                } catch (Exception e) {
                    // already gone
                }
                Me.exit(0);
            }
        });
        exit.start();
    }
}
