/*
 * Runs DistrustKeywordItemFilter over CrudeUnauditedBook into FilteredUnauditedBook. The filter is
 * given the ExamineDataHome directory and the keyword list held in Global. The
 * "DistrustKeywordFilter" entry in Global.filterStatusBag moves from Working to Done, and a call
 * while it is Working returns without filtering. BuildAndFilterBookDocWoker calls this as its
 * third filter.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.filter.DistrustKeywordItemFilter;

import java.util.HashMap;
import java.util.Map;

public class CallDistrustKeywordFilterWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String filterName = "DistrustKeywordFilter";
        String filterStatus = Global.filterStatusBag.get(filterName);
        // In the busy case, the error and current status come back with status "0", not an error
        // code.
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

        // The keyword list is read from Global at the moment the filter is built. A reload by
        // UpdateKeywordGroupWorker therefore shows up on the next call to this worker.
        DistrustKeywordItemFilter filter = new DistrustKeywordItemFilter(examineDataHome, Global.distrustKeywordListBag);
        try {
            // An Exception from collect is logged and swallowed, and the status is then marked
            // "Done" as usual.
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
