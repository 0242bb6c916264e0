package org.gearman;

/**
 * STAND-IN (stubs/) for the Gearman Java API: handed to a function with its job; nothing calls it.
 */
public interface GearmanFunctionCallback {
}
