/*
 * Sends the unaudited books through NonSuspiciousItemFilter, which is built around a remote
 * service looked up from the file named by SmartVerifyServerConfig. It reads CrudeUnauditedBook
 * and writes into FilteredUnauditedBook. The "NonSuspiciousFilter" entry in Global.filterStatusBag
 * is Working during a run, and a call made then returns early. This is the last filter
 * BuildAndFilterBookDocWoker calls.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.filter.NonSuspiciousItemFilter;

import java.util.HashMap;
import java.util.Map;

public class CallNonSuspiciousFilterWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String filterName = "NonSuspiciousFilter";
        String filterStatus = Global.filterStatusBag.get(filterName);
        // A concurrent call gets the current status and an error, still with status "0".
        if("Working".equalsIgnoreCase(filterStatus)) {
            Map<String, Object> resultSet = new HashMap<String, Object>();
            resultSet.put("error", "Filter has been working");
            resultSet.put("FilterStatus", filterStatus);
            resultSet.put("status", "0");
            return resultSet;
        }
        Global.filterStatusBag.put(filterName, "Working");

        String smartConfigFile = StringUtils.strVal(Global.configBag.get("SmartVerifyServerConfig"));
        // The remote service is looked up anew on every run, before the index providers are
        // fetched. The lookup sits outside the try block below.
        ServiceInterface smartServer = RMIUtils.getRemoteServer(smartConfigFile, 3);

        IndexProvider srcProvider = Global.docBaseProviderBag.get("CrudeUnauditedBook");
        IndexProvider destProvider = Global.docBaseProviderBag.get("FilteredUnauditedBook");

        NonSuspiciousItemFilter filter = new NonSuspiciousItemFilter(smartServer);
        // An Exception during collect is logged, and the entry is still set to "Done" afterwards.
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
