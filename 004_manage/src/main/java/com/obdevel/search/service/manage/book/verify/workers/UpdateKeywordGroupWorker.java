/*
 * Reloads the distrusted-keyword data from the MySQL database named by MySQLDBConfig in the shared
 * config and stores it in Global. CallDistrustKeywordFilterWorker passes
 * Global.distrustKeywordListBag to its filter when it builds one.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.util.DistrustDataUtils;

import java.util.HashMap;
import java.util.Map;

public class UpdateKeywordGroupWorker implements TaskInterface
{
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
    {
        String mysqlDBConfig = StringUtils.strVal(Global.configBag.get("MySQLDBConfig"));
        Global.distrustKeywordGroupInfo = DistrustDataUtils.getKeywordGroupInfo(mysqlDBConfig);
        // Both Global fields are reassigned, not edited, so the new data is what the next keyword
        // filter run picks up. The parameters map is ignored and the result is always status "0".
        Global.distrustKeywordListBag = DistrustDataUtils.getDistrustKeywordBag(mysqlDBConfig);

        Map<String, Object> resultSet = new HashMap<String, Object>();
        resultSet.put("status", "0");
        return resultSet;
    }
}
