/*
 * Holds process-wide mutable state as public static fields that any class may read or write:
 * manager status and start time, config and log file paths, two concurrent queues of item maps
 * each paired with a processing flag, the batch size taken from a queue per pass, a shared clean
 * helper and an indexing flag.
 */
package com.obdevel.search.service.book.manage.master;

import com.obdevel.search.service.book.manage.master.util.IndexCleanHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Global {
	public static String managerStatus = "none";
	public static String startedTime = "";
	
	public static String configFile;
	public static String exceptionLogFile;
	public static String cleanQueueSerializeDataFile;
	
	//需要清理的索引Item队列
	public static ConcurrentLinkedQueue<Map<String, Object>> cleanQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	//检测cleanQueue是否正在处理
	public static Boolean isCleanProcessing = false;
	//实时需要Update的Item队列
	public static ConcurrentLinkedQueue<Map<String, Object>> updateQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	//检测updateQueue是否正在处理
	public static volatile Boolean isUpdateProcessing = false;
	//每次处理时从队列中获取的数量,单位：个
	public static int queueProcessNumber = 10;
	
	public static IndexCleanHelper indexCleanHelper;
	
	public static boolean isIndexing = false;
}
