package org.gearman;

/**
 * STAND-IN (stubs/) for the Gearman Java API: submits jobs to the job servers added.
 */
public interface GearmanClient {

    boolean addServer(GearmanServer server);

    GearmanJobReturn submitJob(String function, byte[] data);

    void shutdown();
}
