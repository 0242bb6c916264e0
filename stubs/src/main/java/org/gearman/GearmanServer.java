package org.gearman;

/**
 * STAND-IN (stubs/) for the Gearman Java API: a job server's address.
 */
public interface GearmanServer {

    void shutdown();
}
