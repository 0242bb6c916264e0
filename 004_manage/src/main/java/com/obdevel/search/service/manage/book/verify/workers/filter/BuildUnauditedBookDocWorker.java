/*
 * Rebuilds the CrudeUnauditedBook index with ItemIndexDocBuilder, then commits, optimizes and
 * reopens it so the filters that follow read the new documents. Progress is published under
 * "UnauditedBookBuilder" in Global.filterStatusBag. That entry also stops a second call from
 * building while one is in progress.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.index.ItemIndexDocBuilder;

import java.util.HashMap;
import java.util.Map;

public class BuildUnauditedBookDocWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String filterName = "UnauditedBookBuilder";
        String filterStatus = Global.filterStatusBag.get(filterName);
        // A status of "Working", in any letter case, means a build is running. A null status or
        // "Done" lets the build start.
        if("Working".equalsIgnoreCase(filterStatus)) {
            Map<String, Object> resultSet = new HashMap<String, Object>();
            resultSet.put("error", "Maker has been working");
            resultSet.put("FilterStatus", filterStatus);
            resultSet.put("status", "0");
            return resultSet;
        }
        Global.filterStatusBag.put(filterName, "Working");

        IndexProvider provider = Global.docBaseProviderBag.get("CrudeUnauditedBook");
        ItemIndexDocBuilder builder = new ItemIndexDocBuilder(Global.configBag);
        // An Exception from the builder is only logged. The index is still committed and the
        // status still ends as "Done".
        try {
            builder.work(provider);
        } catch (Exception ex) {
            Me.writeException(Global.exceptionLogFile, ex);
        }
        // Both shared collections are cleared after the build, whether or not it succeeded.
        Global.indexBuilderQueue.clear();
        Global.userShopInfoMap.clear();
        try {
            // These run in this order so the reopened provider sees the committed documents. A
            // failure here is logged and the worker still reports "Done".
            provider.commit();
            provider.optimize();
            provider.reopen(true);
        } catch (Exception ex) {
            Me.writeException(Global.exceptionLogFile, ex);
        }

        builder = null;
        Global.filterStatusBag.put(filterName, "Done");

        Map<String, Object> resultSet = new HashMap<String, Object>();
        resultSet.put("FilterStatus", "Done");
        resultSet.put("status", "0");
        return resultSet;
    }
}
