/*
 * Applies one audit verdict (Reject, Delete or Frozen) to the books of itemInfoList in three
 * steps. First the books are removed from every doc base, then BookAssessor applies the verdict to
 * their rows, and finally the index-manage server is asked to clean them from the book index. Only
 * the task check can cut this short; a failure or an unreachable index server in the last step
 * still leaves the reply at status "0".
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.util.BookAssessor;
import com.obdevel.search.service.manage.book.admin.util.DocBaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 审核图书: Reject, Delete or Frozen the books of itemInfoList at once. They leave every doc base,
 * BookAssessor changes (or backs up and deletes) their rows, and the index-manage master cleans
 * them out of the book index.
 */
public class VerifyBookWorker implements TaskInterface {

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");
		String task = StringUtils.strVal(parameters.get("task"));
		// For any other task, the reply keeps status "0" with an error message added, and nothing
		// is cleaned or changed.
		if (!StringUtils.inArray(task, new String[] {"Reject", "Delete", "Frozen"})) {
			resultSet.put("error", "Audit operation does not exist");
			return resultSet;
		}
		List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) parameters.get("itemInfoList");
		DocBaseUtils.cleanAllDocBaseBookIndex(Global.docBaseProviderBag, itemInfoList);
		// BookAssessor receives the whole parameters map, which includes task and itemInfoList.
		new BookAssessor(Global.configFile).verifyBook(task, parameters);

		// The index-manage server is found through the file named by IndexManageServerConfig. A
		// null result skips the index clean without any log entry.
		ServiceInterface cleaner = RMIUtils.getRemoteServer(StringUtils.strVal(Global.configBag.get("IndexManageServerConfig")), 3);
		if (cleaner != null) {
			Map<String, Object> cleanParameters = new HashMap<String, Object>();
			cleanParameters.put("itemInfoList", itemInfoList);
			try {
				cleaner.work("CleanIndex4Violative", cleanParameters);
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
		}
		return resultSet;
	}
}
