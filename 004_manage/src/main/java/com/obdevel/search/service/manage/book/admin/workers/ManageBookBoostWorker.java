/*
 * Dispatches book boost requests, chosen by the "task" parameter, to the shared bookBoostManager,
 * and returns a status map.
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.admin.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理图书推广工作者
 *
 */
public class ManageBookBoostWorker implements TaskInterface {

    /**
     * 任务状态：0表示成功，非0表示失败 searchBoostRecord表示搜索出附带推广的图书列表 addBoostRecord表示增加图书推广记录
     * modifyRecordMemo表示修改推广记录备注 deleteBoostRecord表示删除图书推广记录
     */
    @Override
    public Map<String, Object> work(Map<String, Object> parameters)
            throws TaskException {
        String task = StringUtils.strVal(parameters.get("task"));
        Map<String, Object> resultSet = new HashMap<String, Object>();
        // Task names are compared ignoring case; search and add return the manager's own result
        // map unchanged.
        if ("searchBoostRecord".equalsIgnoreCase(task)) {
            resultSet = Global.bookBoostManager.searchBoostRecord(parameters);
        } else if ("addBoostRecord".equalsIgnoreCase(task)) {
            resultSet = Global.bookBoostManager.addBoostRecord(parameters);
        } else if ("modifyBoostRecord".equalsIgnoreCase(task)) {
            // Modify, memo and delete report "0" once the manager call returns, whatever it did.
            Global.bookBoostManager.modifyBoostRecord(parameters);
            resultSet.put("status", "0");
        } else if ("modifyRecordMemo".equalsIgnoreCase(task)) {
            Global.bookBoostManager.modifyRecordMemo(parameters);
            resultSet.put("status", "0");
        } else if ("deleteBoostRecord".equalsIgnoreCase(task)) {
            Global.bookBoostManager.deleteBoostRecord(parameters);
            resultSet.put("status", "0");
        } else if ("resetBuildStatus".equalsIgnoreCase(task)) {
            resultSet.put("status", "0");
        } else {
            // An unknown or missing task gives status "9".
            resultSet.put("status", "9");
        }
        return resultSet;
    }

}
