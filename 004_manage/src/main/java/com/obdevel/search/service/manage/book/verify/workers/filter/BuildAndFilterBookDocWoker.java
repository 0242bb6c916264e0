/*
 * Runs the full unaudited-book pipeline once. It rebuilds the CrudeUnauditedBook index, then calls
 * six filter workers in a fixed order that read that index, most of them writing into
 * FilteredUnauditedBook, and finally returns the server stats. The Global.isFiltering and
 * Global.isReadingFilteredDoc flags keep this run and ReadUnauditedBookWorker, which reads the
 * filtered index, from overlapping.
 */
package com.obdevel.search.service.manage.book.verify.workers.filter;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.workers.ServerStatsWorker;

import java.util.HashMap;
import java.util.Map;

public class BuildAndFilterBookDocWoker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        // If either phase is active, it returns both flags with status "0" and does no work, so
        // callers must inspect the flags to see that nothing ran.
        if(Global.isFiltering || Global.isReadingFilteredDoc) {
            Map<String, Object> resultSet = new HashMap<String, Object>();
            resultSet.put("isFiltering", Global.isFiltering);
            resultSet.put("isReadingFilteredDoc", Global.isReadingFilteredDoc);
            resultSet.put("status", "0");
            return resultSet;
        }

        System.out.println("Build and filter...");
        Global.isFiltering = true;
        TaskInterface worker = null;
        Map<String, Object> resultSet = null;

        // The build must come first because every filter reads CrudeUnauditedBook. Each
        // sub-worker's result map is overwritten and never checked.
        worker = new BuildUnauditedBookDocWorker();
        resultSet = worker.work(null);

        worker = new CallRejectItemFilterWorker();    // 驳回拦截
        resultSet = worker.work(null);

        worker = new CallBannedItemFilterWorker();    // 违禁推送
        resultSet = worker.work(null);

        worker = new CallDistrustKeywordFilterWorker();    // 敏感词匹配
        resultSet = worker.work(null);

        worker = new CallUnknowPressFilterWorker();    // 出版社匹配
        resultSet = worker.work(null);

        worker = new CallDistrustCategoryBookFilter();    // 受限类目匹配
        resultSet = worker.work(null);

        worker = new CallNonSuspiciousFilterWorker();    // 智能审核
        resultSet = worker.work(null);

        // The flag is cleared only after the last filter, so ReadUnauditedBookWorker turns
        // requests away until the filtered index is complete. smartCompletedTime records when this
        // happened.
        Global.isFiltering = false;
        Global.smartCompletedTime = TimeUtils.getCurrentDate();
        System.out.println("Completed.");

        worker = new ServerStatsWorker();
        resultSet = worker.work(null);
        return resultSet;
    }
}
