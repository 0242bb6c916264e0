package org.gearman;

/**
 * STAND-IN (stubs/) for the Gearman Java API: one event of a submitted job, with its data.
 */
public interface GearmanJobEvent {

    GearmanJobEventType getEventType();

    byte[] getData();
}
