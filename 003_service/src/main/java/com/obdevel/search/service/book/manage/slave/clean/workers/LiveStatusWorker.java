/*
 * Answers a liveness probe with IsLive true and status 0; it ignores its parameters and reads no
 * shared state, so any reply shows the server is reachable.
 */
package com.obdevel.search.service.book.manage.slave.clean.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;

import java.util.HashMap;
import java.util.Map;

public class LiveStatusWorker implements TaskInterface {
    public LiveStatusWorker() {
        super();
    }

    @Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        Map<String, Object> resultSet = new HashMap<String, Object>();
        
        resultSet.put("IsLive",   true);
        resultSet.put("status",     "0");
        
        return resultSet;
    }
}
