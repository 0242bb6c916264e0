package com.obdevel.search.service.manage.book.verify.util;

import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.serialize.PHPSerialize;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests to the book-page server, which makes and deletes the pages of books: one UDP datagram
 * each, a PHP-serialized {method, itemInfoList}.
 */
public class BookPageServerUtils {

	/**
	 * The request for "makeBookPage" or "deleteBookPage" of the items.
	 */
	public static String getPageRequestContent(String method, List<Map<String, Object>> itemInfoList) {
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("method", method);
		request.put("itemInfoList", itemInfoList);
		return PHPSerialize.serialize(request);
	}

	/**
	 * ServerHost and ServerPort of the book-page server config.
	 */
	public static Map<String, Object> getServerConfig(String configFile) {
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("ServerHost", StringUtils.strVal(reader.get("ServerHost")));
		config.put("ServerPort", StringUtils.intVal(reader.get("ServerPort")));
		return config;
	}
}
