/*
 * Reads the verify service's settings from a configuration file through ConfigReader. One method
 * gathers the general service settings into a single map. Another maps each document base name to
 * the base directory set for it, and a third splits a comma-separated id list. Each read method
 * opens its own ConfigReader on the given path, so they share no state and can be called in any
 * order. main runs both readers on a fixed path and prints what they return.
 */
package com.obdevel.search.service.manage.book.verify;

import com.obdevel.dev.util.config.ConfigReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigHelper {
	public static void main(String[] args) {
		String configFile = "E:/search/src/trunk/kmanage/conf/verify_service_manager.conf";
		
		Map<String, Object> config = ConfigHelper.getVerifyServiceConfig(configFile);
		System.out.println(config);

		Map<String, String> docBaseDirConfig = ConfigHelper.getDocBaseIndexDirConfig(configFile);
		System.out.println(docBaseDirConfig);
	}

	/**
	 * Every getTo call is handed the same map, so whatever each call stores ends up in the one map
	 * returned to the caller; adding a setting means adding one more getTo line here.
	 */
	public static Map<String, Object> getVerifyServiceConfig(String configFile) {
		Map<String, Object> config = new HashMap<String, Object>();
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		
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
		reader.getTo("EnableCleanIndex", config);
		reader.getTo("EnableRecordCleanBook", config);

		reader.getTo("BookPageServerConfig", config);
		reader.getTo("VerifyLogServerConfig", config);
		reader.getTo("SmartVerifyServerConfig", config);
		reader.getTo("FreshBookServerConfig", config);
		reader.getTo("DeleteIndexLog", config);
		
		reader.getTo("ExamineDataHome", config);
		
		reader.getTo("MySQLDBConfig", config);

		reader.getTo("RecordStart", config);
		reader.getTo("RecordEnd", config);
		reader.getTo("RecordStep", config);

		reader.getTo("IsDebug", config);
		reader.getTo("DebugShopList", config);
		
		reader.getTo("DebugStallList", config);

		reader.getTo("IndexBuilderThreadNum", config);
		
		reader.getTo("VerifyHistoryTimeSpan", config);
		
		reader = null;		
		return config;
	}
	
	/**
	 * 获得各个基础索引的存放位置
	 */
	public static Map<String, String> getDocBaseIndexDirConfig(String configFile) {
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);

		// Keys drop the BaseDir suffix of the setting name, e.g. the setting FrozenBookBaseDir is
		// stored under FrozenBook.
		Map<String, String> docBaseDirMap = new HashMap<String, String>();
		docBaseDirMap.put("CrudeUnauditedBook", reader.get("CrudeUnauditedBookBaseDir"));
		docBaseDirMap.put("FilteredUnauditedBook", reader.get("FilteredUnauditedBookBaseDir"));
		docBaseDirMap.put("UseUnauditedBook", reader.get("UseUnauditedBookBaseDir"));
		docBaseDirMap.put("UnconfirmedBook", reader.get("UnconfirmedBookBaseDir"));
		docBaseDirMap.put("WaitApprovedBook", reader.get("WaitApprovedBookBaseDir"));
		docBaseDirMap.put("FrozenBook", reader.get("FrozenBookBaseDir"));
		
		return docBaseDirMap;
	}
	
	/**
	 * 从配置内容中获得重点关注的shopid列表，功能测试用
	 */
	public static List<String> getDebugShopIdList(String content) {
		List<String> list = new ArrayList<String>();
		// Null or empty input yields an empty, modifiable list rather than null.
		if (content == null || "".equals(content)) {
			return list;
		}
		// shopIdArr为数组，存储了所有在重点关注名单中的shopid
		String[] shopIdArr = content.split(",");
		// Example: "101, 102 ,103" gives [101, 102, 103]. split drops trailing empty pieces, so
		// "101," gives [101], but "101,,102" keeps an empty entry between the two ids.
		for (String shopId : shopIdArr) {
			list.add(shopId.trim());
		}
		return list;
	}
}
