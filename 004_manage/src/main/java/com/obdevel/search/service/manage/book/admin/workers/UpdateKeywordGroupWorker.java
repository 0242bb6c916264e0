/*
 * Replaces Global.distrustKeywordGroupInfo and Global.distrustKeywordListBag with fresh reads from
 * the keyword tables. The database is named by MySQLDBConfig in Global.configBag, so configBag
 * must be set first, by StartupWorker or ServerGuarder. The reply is status "0" whatever the reads
 * returned.
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.verify.util.DistrustDataUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 更新敏感词分组: reloads the keyword groups and their keywords from the keyword tables.
 */
public class UpdateKeywordGroupWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		String mysqlDBConfig = StringUtils.strVal(Global.configBag.get("MySQLDBConfig"));
		// The two reads go through the verify DistrustDataUtils, and each one opens and closes its
		// own connection.
		Global.distrustKeywordGroupInfo = DistrustDataUtils.getKeywordGroupInfo(mysqlDBConfig);
		Global.distrustKeywordListBag = DistrustDataUtils.getDistrustKeywordBag(mysqlDBConfig);
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");
		return resultSet;
	}
}
