/*
 * Runs UnknowPressItemFilter from CrudeUnauditedBook into FilteredUnauditedBook. Unlike the other
 * filter workers, it gives the filter no config or data directory. The "UnknowPressFilter" entry
 * in Global.filterStatusBag is Working during a run and Done after it, and a call made while it is
 * Working returns early. BuildAndFilterBookDocWoker runs it as the fourth filter.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.filter.UnknowPressItemFilter;

import java.util.HashMap;
import java.util.Map;

public class CallUnknowPressFilterWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String filterName = "UnknowPressFilter";
        String filterStatus = Global.filterStatusBag.get(filterName);
        // An overlapping call gets the current status and an error, but status "0".
        if("Working".equalsIgnoreCase(filterStatus)) {
            Map<String, Object> resultSet = new HashMap<String, Object>();
            resultSet.put("error", "Filter has been working");
            resultSet.put("FilterStatus", filterStatus);
            resultSet.put("status", "0");
            return resultSet;
        }
        Global.filterStatusBag.put(filterName, "Working");

        IndexProvider srcProvider = Global.docBaseProviderBag.get("CrudeUnauditedBook");
        IndexProvider destProvider = Global.docBaseProviderBag.get("FilteredUnauditedBook");

        UnknowPressItemFilter filter = new UnknowPressItemFilter();
        // Failures inside collect are only logged. The status still ends as "Done", and the caller
        // cannot tell that the run failed.
        try {
            filter.collect(srcProvider, destProvider);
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
