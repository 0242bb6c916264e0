package org.gearman;

/**
 * STAND-IN (stubs/) for the Gearman Java API: the events of a submitted job. poll() blocks for the
 * next one and gives null when none comes in time; isEOF() turns true once the last was taken.
 */
public interface GearmanJobReturn {

    GearmanJobEvent poll() throws InterruptedException;

    boolean isEOF();
}
