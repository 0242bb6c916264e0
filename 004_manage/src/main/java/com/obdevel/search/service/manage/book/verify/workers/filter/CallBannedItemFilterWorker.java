/*
 * Runs DistrustBannedItemFilter over the CrudeUnauditedBook index, collecting into
 * FilteredUnauditedBook, and gives the filter the ExamineDataHome directory from the config. The
 * "DistrustBannedFilter" entry in Global.filterStatusBag is set to Working, then Done, and a call
 * made while it reads Working returns at once. BuildAndFilterBookDocWoker calls this as its second
 * filter, after the reject filter.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.filter.DistrustBannedItemFilter;

import java.util.HashMap;
import java.util.Map;

public class CallBannedItemFilterWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String filterName = "DistrustBannedFilter";
        String filterStatus = Global.filterStatusBag.get(filterName);
        // The busy case returns the current status plus an error, yet still with status "0".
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
        String examineDataHome = StringUtils.strVal(Global.configBag.get("ExamineDataHome"));

        DistrustBannedItemFilter filter = new DistrustBannedItemFilter(examineDataHome);
        // An Exception from collect is logged, not rethrown, so the status still moves to "Done"
        // and the caller sees the same result as a clean run.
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
