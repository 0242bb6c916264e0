/*
 * Copies documents from the FilteredUnauditedBook index into UseUnauditedBook through
 * UseUnauditedBookReader, which is given the primary keys currently in the UnconfirmedBook index.
 * It shares the isFiltering and isReadingFilteredDoc flags with BuildAndFilterBookDocWoker, so it
 * does not read the filtered index while that index is being rebuilt or read by another call. On
 * success it returns the ServerStatsWorker result.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.index.UseUnauditedBookReader;
import com.obdevel.search.service.manage.book.verify.util.DocBaseUtils;
import com.obdevel.search.service.manage.book.verify.workers.ServerStatsWorker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ReadUnauditedBookWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        // If either phase is active, the two flags are returned with status "9", which differs
        // from the "0" that BuildAndFilterBookDocWoker returns in the same case.
        if(Global.isFiltering || Global.isReadingFilteredDoc) {
            Map<String, Object> resultSet = new HashMap<String, Object>();
            resultSet.put("isFiltering", Global.isFiltering);
            resultSet.put("isReadingFilteredDoc", Global.isReadingFilteredDoc);
            resultSet.put("status", "9");
            return resultSet;
        }
        // Setting this before reading makes BuildAndFilterBookDocWoker return early instead of
        // refiltering while FilteredUnauditedBook is read.
        Global.isReadingFilteredDoc = true;

        IndexProvider unconfirmedProvider = Global.docBaseProviderBag.get("UnconfirmedBook");
        try {
            // UnconfirmedBook is reopened first so the key set reflects its latest committed
            // state. If the reopen fails, it is logged and the keys come from the provider's
            // existing view.
            unconfirmedProvider.reopen(true);
        } catch (Exception ex) {
            Me.writeException(Global.exceptionLogFile, ex);
        }
        HashSet<String> primaryKeySet = DocBaseUtils.getAllBookPrimaryKey(unconfirmedProvider);
        IndexProvider srcProvider = Global.docBaseProviderBag.get("FilteredUnauditedBook");
        IndexProvider destProvider = Global.docBaseProviderBag.get("UseUnauditedBook");

        UseUnauditedBookReader reader = new UseUnauditedBookReader(primaryKeySet);
        try {
            reader.collect(srcProvider, destProvider);
        } catch (Exception ex) {
            Me.writeException(Global.exceptionLogFile, ex);
        }
        // The flag is cleared even when collect failed, because that exception is caught above. A
        // later build or read can then start.
        Global.isReadingFilteredDoc = false;

        TaskInterface worker = new ServerStatsWorker();
        Map<String, Object> resultSet = worker.work(null);
        return resultSet;
    }
}
