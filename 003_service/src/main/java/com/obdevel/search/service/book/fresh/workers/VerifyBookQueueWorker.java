/*
 * Puts the whole request map on Global.verifyQueue for VerifyQueueWorker to handle later and at
 * once returns a map with status "0".
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.fresh.Global;

import java.util.HashMap;
import java.util.Map;

public class VerifyBookQueueWorker implements TaskInterface {
    @Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        
        Global.verifyQueue.add(parameters);
        Map<String, Object> resultSet = new HashMap<String, Object>();
        // This status is returned before the request has been processed.
        resultSet.put("status", "0");
        return resultSet;
    }
}
