package com.obdevel.dev.rmi;

import java.util.Map;

/**
 * A worker: a registered task, or a server's startup, shutdown or guarder step.
 */
public interface TaskInterface {

    Map<String, Object> work(Map<String, Object> parameters) throws TaskException;
}
