/*
 * Answers a status query with the current value of Global.isCleanCompleted and a status of 0; the
 * two delete workers set that flag to false when a run starts and to true when it ends.
 */
package com.obdevel.search.service.book.manage.slave.clean.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.manage.slave.clean.Global;

import java.util.HashMap;
import java.util.Map;

public class CleanCompletedStatusWorker implements TaskInterface {
    public CleanCompletedStatusWorker() {
        super();
    }

    @Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        Map<String, Object> resultSet = new HashMap<String, Object>();
        
        resultSet.put("IsCleanCompleted",   Global.isCleanCompleted);
        resultSet.put("status",     "0");
        
        return resultSet;
    }
}
