package org.gearman;

/**
 * STAND-IN (stubs/) for the Gearman Java API: the work a worker does for a job of its function;
 * the bytes returned are the job's result.
 */
public interface GearmanFunction {

    byte[] work(String function, byte[] data, GearmanFunctionCallback callback) throws Exception;
}
