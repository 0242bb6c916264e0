/*
 * Remote task that moves given book documents from one named document collection into the
 * IgnoreBook collection and adds the items to the in-memory ignore list.
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.util.DocBaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加图书索引到忽略图书文档集合里面
 */
public class AddIgnoreBookDocWorker implements TaskInterface {

    @Override
    public Map<String, Object> work(Map<String, Object> parameters)
            throws TaskException {
        Map<String, Object> resultSet = new HashMap<String, Object>();
        String docBaseType = StringUtils.strVal(parameters.get("docBaseType"));
        // Empty or already IgnoreBook: nothing is moved or added, and success is reported.
        if ("IgnoreBook".equalsIgnoreCase(docBaseType) || "".equals(docBaseType)) {
        	resultSet.put("status", "0");
        	return resultSet;
        }
        @SuppressWarnings("unchecked")
		List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) parameters
                .get("itemInfoList");
        // A failed move is only logged, so the items below are still added to the ignore list.
        try {
            DocBaseUtils.moveDocBaseBookIndexDocuments(itemInfoList,
                    docBaseType, "IgnoreBook", Global.docBaseProviderBag);
        } catch (Exception e) {
            Me.writeException(Global.exceptionLogFile, e);
        }
        Global.ignoreBookHelper.addIgnoreBookList(itemInfoList);
        // The status is "0" on every path, including when the move failed.
        resultSet.put("status", "0");
        return resultSet;
    }

}
