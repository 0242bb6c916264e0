/*
 * Holds process-wide static state shared by the manager's workers and SmartUtils: the loaded
 * configuration, two request queues each paired with a flag marking that a drain thread is
 * running, scratch buffers those threads use, and the signature cache.
 */
package com.obdevel.search.service.manage.book.smart;

import com.obdevel.search.service.manage.book.smart.util.SimpleHashSetStorage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Global controller.
 */
final public class Global {
	static public String managerStatus = "none";
	static public String startedTime = "";
	static public String configFile;
	static public String exceptionLogFile;
	
	static public Map<String, Object> configBag = new HashMap<String, Object>();
	
	static public ConcurrentLinkedQueue<Map<String, Object>> verifyQueue = new ConcurrentLinkedQueue<Map<String,Object>>();
	static public Boolean isProcessVerifyQueue = false;
	
	static public ConcurrentLinkedQueue<Map<String, Object>> signQueue = new ConcurrentLinkedQueue<Map<String,Object>>();
	static public Boolean isProcessSignQueue = false;
	
	static public Map<String, Object> tmp_request;
	/**
	 * Batch buffer used by the verify drain thread; it is cleared when a drain starts and again
	 * after each batch is sent.
	 */
	static public List<Map<String, Object>> tmp_itemInfoList = new LinkedList<Map<String,Object>>();

	static public int approveTotal = 0;
	
	static public SimpleHashSetStorage cacheStorage;
	
}
