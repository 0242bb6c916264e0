/*
 * Checks a batch of books against the signature cache. Each record's name, author and press are
 * filtered with the same MarksFilter calls VerifyDataMaker uses, so the signatures can match the
 * ones it stored. Each record gets verifyStatus "1" or "0" in an output list that keeps the input
 * order. Approved records are also queued for the verify server.
 */
package com.obdevel.search.service.manage.book.smart.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.smart.Global;
import com.obdevel.search.service.book.core.util.MarksFilter;
import com.obdevel.search.service.manage.book.smart.util.SignatureUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SmartVerifyBookWorker implements TaskInterface {

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		// 图书列表
		List<Map<String, Object>> recordList = (List<Map<String, Object>>)parameters.get("itemList");
		// A missing itemList returns status "0" with no itemList key at all, rather than an empty
		// list.
		if (null == recordList) {
			Map<String, Object> resultSet = new HashMap<String, Object>();
			resultSet.put("status", "0");
			return resultSet;
		}

		List<Map<String, String>> itemList = new LinkedList<Map<String, String>>();

		for (Map<String, Object> record : recordList) {
			// 主键
			String primaryKey = StringUtils.strVal(record.get("primaryKey"));

			String itemName = MarksFilter.filteBookName(StringUtils.strVal(record.get("itemName")));
			String author = MarksFilter.filteText(StringUtils.strVal(record.get("author")));
			String press = MarksFilter.filtePress(StringUtils.strVal(record.get("press")));
			String isbn = StringUtils.strVal(record.get("isbn"));
			List<String> signList = SignatureUtils.getBookSignatureList(itemName, author, press, isbn);

			String verifyStatus;
			// Only approved records are added to verifyQueue and counted in approveTotal, both
			// under the queue's lock. approveTotal is saved at shutdown.
			if (SignatureUtils.containValidBookSignature(signList, Global.cacheStorage)) {
				// 审核通过
				verifyStatus = "1";
				
				// 加入审核队列
				synchronized (Global.verifyQueue) {
					Global.approveTotal++;
					// The unfiltered input record is queued, primary key included, not the
					// filtered fields.
					Global.verifyQueue.add(record);
				}
			} else {
				verifyStatus = "0";
			}

			// For example, with records k1 matching the cache and k2 not, the result is
			// [{k1,"1"},{k2,"0"}], and approveTotal rises by 1.
			Map<String, String> item = new HashMap<String, String>();
			item.put("primaryKey", primaryKey);
			item.put("verifyStatus", verifyStatus);
			itemList.add(item);
		}

		// 结果
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("itemList", itemList);
		
		resultSet.put("status", "0");
		return resultSet;
	}

}
