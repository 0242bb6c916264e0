/*
 * Holds the log server's process-wide state as static fields: status text, config path and values,
 * a queue of log entry maps, index writers by name, and reject lists by key.
 */
package com.obdevel.search.service.manage.book.log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.lucene.index.IndexWriter;

public final class Global
{
	public static String managerStatus = "none";
	public static String startedTime = "";
	
	public static String configFile;
	public static String exceptionLogFile;
	
	public static Map<String, Object> configBag = new HashMap<String, Object>();
	
	/**
	 * logQueue and rejectBag are concurrent collections, so several threads can use them without
	 * extra locking. configBag and indexWriterMap are plain HashMaps.
	 */
	public static ConcurrentLinkedQueue<Map<String, Object>> logQueue = 
			new ConcurrentLinkedQueue<Map<String,Object>>();
	public static Boolean isProcessLogQueue = false;
	
	public static Map<String, IndexWriter> indexWriterMap = 
			new HashMap<String, IndexWriter>();
	
	public static Map<String, Object> tmp_request = null;
	public static List<Map<String, Object>> tmp_logList = null;
	
	public static ConcurrentHashMap<String, List<Map<String, Object>>> rejectBag =
			new ConcurrentHashMap<String, List<Map<String, Object>>>();
}
