/*
 * Runs DistrustCategoryBookFilter from the CrudeUnauditedBook index into FilteredUnauditedBook,
 * configured with the ExamineDataHome directory. Its "DistrustCategoryBookFilter" status entry in
 * Global.filterStatusBag goes Working then Done, and a call during a run returns early. It is the
 * fifth filter that BuildAndFilterBookDocWoker calls, after the press filter, so the destination
 * index already holds whatever the earlier filters wrote.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.filter.DistrustCategoryBookFilter;

import java.util.HashMap;
import java.util.Map;

public class CallDistrustCategoryBookFilter implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String filterName = "DistrustCategoryBookFilter";
        String filterStatus = Global.filterStatusBag.get(filterName);
        // While another run is marked Working, it returns that status and an error message with
        // status "0".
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

        DistrustCategoryBookFilter filter = new DistrustCategoryBookFilter(examineDataHome);
        // An Exception from collect is only logged. The entry still becomes "Done", so a failed
        // run looks finished to the next caller.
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
