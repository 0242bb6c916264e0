/*
 * Untyped callback: RecordBatchReader calls it with offset and step and reads a row count back.
 */
package com.obdevel.dev.util.lang;

public interface WorkerInterface {

    Object work(Object... args) throws Exception;
}
