/*
 * Remote task that runs an admin book search across the remote search nodes, with pagination, AND
 * as the default query operator and optional highlighting. It retries when the connection drops,
 * and returns a result map that always carries the top categories, even on failure. Each query is
 * logged under "AdminSearch".
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.RemoteSearchUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.search.AdminBookSearcher;
import com.obdevel.search.service.manage.book.admin.search.SearchUtils;

import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * 远程调用搜索服务
 *
 */
public class AdminSearchWorker implements TaskInterface {

    @Override
    public Map<String, Object> work(Map<String, Object> parameters)
            throws TaskException {
        Map<String, Object> searchBag = null;
        // Up to three attempts; only a ConnectException or AlreadyClosedException from adminSearch
        // leaves searchBag null and causes a retry. The sleep also runs after the third failed
        // attempt.
        for (int i = 0; i < 3; i++) {
            try {
                searchBag = adminSearch(parameters);
            } catch (ConnectException e) {
                Me.writeException(Global.exceptionLogFile, e);
                searchBag = null;
            } catch (AlreadyClosedException e) {
                Me.writeException(Global.exceptionLogFile, e);
                searchBag = null;
            }
            if (searchBag == null) {
                TimeUtils.sleep(1);
            } else {
                break;
            }
        }
        // All three attempts threw, so a failure map is returned.
        if (searchBag == null) {
            searchBag = SearchUtils.getFailureSearchBag();
        }
        return searchBag;
    }

    /**
     * Builds a searcher over the remote nodes for each call and returns a map in all cases except
     * the two rethrown exceptions. Any other search error is logged, and a null or non-zero status
     * becomes the failure map.
     */
    private Map<String, Object> adminSearch(Map<String, Object> parameters)
            throws ConnectException, AlreadyClosedException {
        int currentPage = StringUtils.intVal(parameters.get("currentPage"));
        // Highlighting is on only when EnableQueryHighlight parses to exactly 1.
        boolean enableQueryHighlight = 1 == StringUtils.intVal(Global.configBag
                .get("EnableQueryHighlight"));
        int paginationSize = StringUtils.intVal(parameters
                .get("paginationSize"));
        Map<String, Object> searchBag = null;
        double beginTime = System.currentTimeMillis();
        String remoteSearcherNodes = StringUtils.strVal(Global.configBag
                .get("RemoteSearcherNodes"));
        FreshParallelMultiSearcher multiSearcher = RemoteSearchUtils
                .getMultiSearcher(remoteSearcherNodes);
        // If no multi-searcher can be built, searchBag stays null and the failure map is used.
        if (multiSearcher != null) {
            AdminBookSearcher searcher = new AdminBookSearcher(multiSearcher);
            searcher.setPaginationParam(paginationSize, currentPage);
            searcher.setDefaultOperator(QueryParser.AND_OPERATOR);
            searcher.enableQueryHighlight(enableQueryHighlight);
            try {
                searchBag = searcher.search(parameters);
            } catch (ConnectException e) {
                throw e;
            } catch (AlreadyClosedException e) {
                throw e;
            } catch (Exception e) {
                Me.writeException(Global.exceptionLogFile, e);
            }
            searcher = null;
        }
        multiSearcher = null;
        // Elapsed milliseconds turned into seconds, e.g. 1500 ms gives "1.5".
        double totalTime = (System.currentTimeMillis() - beginTime) / 1000.00;
        if (searchBag == null
                || StringUtils.intVal(searchBag.get("status")) != 0) {
            searchBag = SearchUtils.getFailureSearchBag();
        } else {
            // On success, "result" is set to "0" and the elapsed time is added.
            searchBag.put("result", "0");
            searchBag.put("searchTime", String.valueOf(totalTime));
        }
        // The category id to name map is added to success and failure results alike.
        List<String> tempTopCatIdList = CategoryHelper.getTopCatIdList();
        Map<String, String> tempTopCatMap = new HashMap<String, String>();
        for (String catId : tempTopCatIdList) {
            tempTopCatMap
                    .put(catId, CategoryHelper.getCategoryName(catId));
        }
        searchBag.put("itemTopCategories", tempTopCatMap);
        SearchUtils.outputQueryLog("AdminSearch", parameters, searchBag);
        return searchBag;
    }

}
