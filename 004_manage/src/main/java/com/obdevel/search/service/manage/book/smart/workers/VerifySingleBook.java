package com.obdevel.search.service.manage.book.smart.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.smart.Global;
import com.obdevel.search.service.book.core.util.MarksFilter;
import com.obdevel.search.service.manage.book.smart.util.SignatureUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks one book against the signature cache and returns verifyStatus "1" if it matches, or "0"
 * if it does not. The fields are filtered as in the batch worker, but unlike that worker this
 * check neither queues the book nor changes approveTotal. The result map has no status key.
 */
public class VerifySingleBook implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		// 图书信息
		String itemName = StringUtils.strVal(parameters.get("itemName"));
		String author = StringUtils.strVal(parameters.get("author"));
		String press = StringUtils.strVal(parameters.get("press"));
		String isbn = StringUtils.strVal(parameters.get("isbn"));
		
		itemName = MarksFilter.filteBookName(itemName);
		author = MarksFilter.filteText(author);
		press = MarksFilter.filtePress(press);
		isbn = StringUtils.strVal(isbn);
		
		List<String> signList = SignatureUtils.getBookSignatureList(itemName, author, press, isbn);
		String verifyStatus;
		
		if (SignatureUtils.containValidBookSignature(signList, Global.cacheStorage)) {
			verifyStatus = "1";
		} else {
			verifyStatus = "0";
		}
		
		// 结果
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("verifyStatus", verifyStatus);
		
		return resultSet;
	}

}
