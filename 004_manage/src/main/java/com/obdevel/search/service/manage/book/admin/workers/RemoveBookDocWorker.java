/*
 * Removes the books of itemInfoList from one named doc base through DocBaseUtils, or from every
 * base in Global.docBaseProviderBag when docBaseType is empty. When the IgnoreBook base is among
 * those cleaned, it also takes the books off the ignore list held by Global.ignoreBookHelper. The
 * reply always carries status "0".
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.util.DocBaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 移除文档: removes the books from the doc base docBaseType names ("" for every doc base); books
 * leaving IgnoreBook also leave the ignore list.
 */
public class RemoveBookDocWorker implements TaskInterface {

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		String docBaseType = StringUtils.strVal(parameters.get("docBaseType"));
		List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) parameters.get("itemInfoList");
		if ("".equals(docBaseType)) {
			DocBaseUtils.cleanAllDocBaseBookIndex(Global.docBaseProviderBag, itemInfoList);
		} else {
			DocBaseUtils.cleanDocBaseBookIndex(Global.docBaseProviderBag.get(docBaseType), itemInfoList);
		}
		// The null check covers only the ignore-list step; the clean calls above receive
		// itemInfoList as given.
		if (("".equals(docBaseType) || "IgnoreBook".equals(docBaseType)) && itemInfoList != null) {
			Global.ignoreBookHelper.removeIgnoreBookList(itemInfoList);
		}
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");
		return resultSet;
	}
}
