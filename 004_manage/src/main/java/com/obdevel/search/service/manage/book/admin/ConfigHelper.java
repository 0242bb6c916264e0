/*
 * Reads admin service settings from a config file through ConfigReader. getAdminServiceConfig
 * copies a fixed list of named keys into a new HashMap, and getDocBaseIndexDirConfig maps six doc
 * base names to their BaseDir entries. Neither method keeps state; each call opens the file anew.
 */
package com.obdevel.search.service.manage.book.admin;

import com.obdevel.dev.util.config.ConfigReader;

import java.util.HashMap;
import java.util.Map;

public class ConfigHelper {
	/**
	 * Prints the admin config read from a fixed path, for checking by hand.
	 */
	public static void main(String[] args) {
		String configFile = "E:/search/src/trunk/kmanage/conf/admin_book_service_manager.conf";
		Map<String, Object> config = ConfigHelper.getAdminServiceConfig(configFile);
		System.out.println(config);
	}

	public static Map<String, Object> getAdminServiceConfig(String configFile) {
		Map<String, Object> config = new HashMap<String, Object>();
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		// Keys are copied one by one into the same map; its values are typed Object, so callers
		// must cast them.
		reader.getTo("GuarderInterval", config);
		reader.getTo("LoggerInterval", config);
		reader.getTo("ExceptionLog", config);
		reader.getTo("PageCountInCache", config);
		reader.getTo("LimitQueryPage", config);
		reader.getTo("EnableQueryCache", config);
		reader.getTo("EnableFuzzyQuery", config);
		reader.getTo("EnableQueryRewrite", config);
		reader.getTo("EnableChineseAnalyze", config);
		reader.getTo("EnableQueryHighlight", config);
		reader.getTo("BookPageServerConfig", config);
		reader.getTo("SmartVerifyServerConfig", config);
		reader.getTo("VerifyServerConfig", config);
		reader.getTo("AdminServerConfig", config);
		reader.getTo("VerifyLogServerConfig", config);
		reader.getTo("IndexManageServerConfig", config);
		reader.getTo("RemoteSearcherNodes", config);
		reader.getTo("MySQLDBConfig", config);
		reader.getTo("DeleteIndexLog", config);
		reader.getTo("ExamineDataHome", config);
		reader = null;
		return config;
	}
	
	public static Map<String, String> getDocBaseIndexDirConfig(String configFile) {
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		Map<String, String> docBaseDirMap = new HashMap<String, String>();
		// Each doc base name maps to the entry named with 'BaseDir' added, e.g. IgnoreBook to
		// IgnoreBookBaseDir; every name is put, whatever reader.get returns for it.
		docBaseDirMap.put("DistrustBannedBook", reader.get("DistrustBannedBookBaseDir"));
		docBaseDirMap.put("DistrustKeywordBook", reader.get("DistrustKeywordBookBaseDir"));
		docBaseDirMap.put("DistrustPressBook", reader.get("DistrustPressBookBaseDir"));
		docBaseDirMap.put("UnknowPressBook", reader.get("UnknowPressBookBaseDir"));
		docBaseDirMap.put("UnconfirmedBook", reader.get("UnconfirmedBookBaseDir"));
		docBaseDirMap.put("IgnoreBook", reader.get("IgnoreBookBaseDir"));
		return docBaseDirMap;
	}

}
