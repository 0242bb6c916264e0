/*
 * Reads the log server's settings from a config file into a map with a fixed set of keys, and can
 * be run alone to print that map.
 */
package com.obdevel.search.service.manage.book.log;

import com.obdevel.dev.util.config.ConfigReader;

import java.util.HashMap;
import java.util.Map;

public class ConfigHelper
{
	public static void main(String[] args)
	{
		String configFile = "E:/search/src/trunk/kmanage/conf/verify_log_server.conf";
		Map<String, Object> config = getServerConfig(configFile);
		System.out.println(config);
	}
	
	public static Map<String, Object> getServerConfig(String configFile)
    {
        Map<String, Object> config = new HashMap<String, Object>();
        
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        
        // Only these seven keys are requested from the reader, so other settings in the file do
        // not reach the returned map.
        reader.getTo("GuarderInterval", config);
        reader.getTo("ExceptionLog", config);
        
        reader.getTo("DiskIndexDir", config);
        reader.getTo("MySQLDBConfig", config);
        reader.getTo("RecordStart", config);
        reader.getTo("RecordEnd", config);
        reader.getTo("RecordStep", config);
        
        return config;
    }
}
