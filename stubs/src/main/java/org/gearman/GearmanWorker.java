package org.gearman;

import java.util.concurrent.TimeUnit;

/**
 * STAND-IN (stubs/) for the Gearman Java API: runs the jobs of its functions that the job servers
 * added hand it, at most the maximum concurrency at once.
 */
public interface GearmanWorker {

    void setMaximumConcurrency(int maxConcurrentJobs);

    void setReconnectPeriod(long time, TimeUnit unit);

    GearmanFunction addFunction(String name, GearmanFunction function);

    boolean addServer(GearmanServer server);
}
