/*
 * Accepts an audit request for a batch of books. It checks the task name, removes the listed books
 * from the doc bases through DocBaseUtils, and appends the whole parameter map to
 * Global.verifyQueue. CallRejectItemFilterWorker hands an instance of this worker to its filter,
 * so requests can come from there as well as from remote callers.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.util.DocBaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerifyBookWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String task = StringUtils.strVal(parameters.get("task"));
        // An unknown task still returns status "0". Callers must check the error key to tell a
        // rejected request from an accepted one.
        if(!StringUtils.inArray(task, new String[]{"Approve","Reject","Delete","Frozen"})) {
            Map<String, Object> resultSet = new HashMap<String, Object>();
            resultSet.put("error", "Audit operation does not exist");
            resultSet.put("status", "0");
            return resultSet;
        }
        List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>)parameters.get("itemInfoList");
        // A null or empty itemInfoList cleans nothing and queues nothing, yet still reports status
        // "0". The cleanup runs before the request is queued.
        if(itemInfoList != null && itemInfoList.size() > 0) {
            DocBaseUtils.cleanAllDocBaseBook(itemInfoList);
            // The add is done inside a synchronized block on the queue object, so it coordinates
            // with any other code that synchronizes on Global.verifyQueue.
            synchronized (Global.verifyQueue) {
                Global.verifyQueue.add(parameters);
            }
        }

        Map<String, Object> resultSet = new HashMap<String, Object>();
        resultSet.put("status", "0");
        return resultSet;
    }
}
