/*
 * Runs RejectBannedItemFilter, built from the whole config map, over the CrudeUnauditedBook index.
 * No destination index is given; the filter receives a new VerifyBookWorker, the worker that
 * accepts audit tasks and queues them on Global.verifyQueue. Its "RejectBookFilter" status entry
 * goes Working then Done, and a call made while it is Working returns at once.
 * BuildAndFilterBookDocWoker runs it as the first filter.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.filter.RejectBannedItemFilter;
import com.obdevel.search.service.manage.book.verify.workers.VerifyBookWorker;

import java.util.HashMap;
import java.util.Map;

public class CallRejectItemFilterWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String filterName = "RejectBookFilter";
        String filterStatus = Global.filterStatusBag.get(filterName);
        // When busy, the current status and an error are returned with status "0".
        if("Working".equalsIgnoreCase(filterStatus)) {
            Map<String, Object> resultSet = new HashMap<String, Object>();
            resultSet.put("error", "Filter has been working");
            resultSet.put("FilterStatus", filterStatus);
            resultSet.put("status", "0");
            return resultSet;
        }
        Global.filterStatusBag.put(filterName, "Working");

        IndexProvider srcProvider = Global.docBaseProviderBag.get("CrudeUnauditedBook");

        RejectBannedItemFilter filter = new RejectBannedItemFilter(Global.configBag);
        try {
            // An Exception is logged rather than thrown, so the status is still reset to "Done".
            filter.collect(srcProvider, new VerifyBookWorker());
        } catch (Exception ex) {
            Me.writeException(Global.exceptionLogFile, ex);
        }
        filter = null;
        Global.filterStatusBag.put(filterName, "Done");

        Map<String, Object> resultSet = new HashMap<String, Object>();
        resultSet.put("FilterStatus", "Done");
        resultSet.put("status", "0");
        return resultSet;
    }
}
