/*
 * Builds the service's configuration map from one config file; main runs it on a fixed path and
 * prints the result.
 */
package com.obdevel.search.service.manage.book.smart;

import com.obdevel.dev.util.config.ConfigReader;

import java.util.HashMap;
import java.util.Map;

public class ConfigHelper {

	public static void main(String[] args) {
		String configFile = "E:/search/src/trunk/kmanage/conf/smart_verify_service_manager.conf";
		
		Map<String, Object> config = getSmartVerifyServiceConfig(configFile);
		
		System.out.println(config);

	}
	
	public static Map<String, Object> getSmartVerifyServiceConfig(String configFile){
		Map<String, Object> config = new HashMap<String, Object>();
		
		ConfigReader reader = new ConfigReader();
		// The reader must be opened on the file before any getTo call, and the same map is passed
		// to all nine calls, so the returned map holds whatever those calls put into it.
		reader.open(configFile);
		
		reader.getTo("GuarderInterval", config);
		reader.getTo("ExceptionLog", config);
		reader.getTo("VerifyServiceManagerConfig", config);
		reader.getTo("RemoteSearcherNodes", config);
		reader.getTo("ExamineDataHome", config);
		reader.getTo("BookSignCacheHome", config);
		reader.getTo("BookSignatureFile", config);
		reader.getTo("MergeToMainCache", config);
		reader.getTo("ApproveTotal", config);
		
		reader = null;
		return config;
	}

}
