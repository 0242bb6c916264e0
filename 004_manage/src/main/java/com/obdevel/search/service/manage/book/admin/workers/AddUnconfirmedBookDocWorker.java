/*
 * Remote task that puts book documents into the UnconfirmedBook collection. An empty docBaseType
 * copies the items from the remote search nodes listed under RemoteSearcherNodes. One of four
 * Distrust/UnknowPress collection names moves the items out of that collection instead.
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.RemoteSearchUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.util.DocBaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.FreshParallelMultiSearcher;

/**
 * 添加图书索引到未审核图书文档集合里面
 * 两种情况：一种是从远程图书索引中复制图书索引，一种是从其他文档集合中移动图书索引
 *
 */
public class AddUnconfirmedBookDocWorker implements TaskInterface {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> work(Map<String, Object> parameters)
            throws TaskException {
        Map<String, Object> resultSet = new HashMap<String, Object>();
        String docBaseType = StringUtils.strVal(parameters.get("docBaseType"));
        // Items already in UnconfirmedBook or IgnoreBook are left where they are.
        if (StringUtils.inArray(docBaseType, new String[] { "UnconfirmedBook",
            "IgnoreBook" })) {
            resultSet.put("status", "0");
            return resultSet;
        }
        List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) parameters.get("itemInfoList");
        // An empty type means the items are not in any local collection yet, so they are copied
        // from the remote searcher rather than moved.
        if ("".equals(docBaseType)) {
            String remoteSearcherNodes = StringUtils.strVal(Global.configBag
                    .get("RemoteSearcherNodes"));
            FreshParallelMultiSearcher multiSearcher = RemoteSearchUtils
                    .getMultiSearcher(remoteSearcherNodes);
            IndexProvider provider = Global.docBaseProviderBag
                    .get("UnconfirmedBook");
            try {
                DocBaseUtils.copyRemoteIndexDocuments(itemInfoList,
                        multiSearcher, provider);
            } catch (Exception e) {
                // Copy failures are logged only; the task still reports success.
                Me.writeException(Global.exceptionLogFile, e);
            }
        }
        // Any type not in this list and not empty falls through both branches, so nothing happens
        // and status is still "0".
        if (StringUtils.inArray(docBaseType, new String[] {
                "DistrustBannedBook", "DistrustKeywordBook",
                "DistrustPressBook", "UnknowPressBook" })) {
            try {
                DocBaseUtils.moveDocBaseBookIndexDocuments(itemInfoList,
                        docBaseType, "UnconfirmedBook", Global.docBaseProviderBag);
            } catch (Exception e) {
                Me.writeException(Global.exceptionLogFile, e);
            }
        }
        resultSet.put("status", "0");
        return resultSet;
    }

}
