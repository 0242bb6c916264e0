/*
 * Holds process-wide static state: the loaded configuration, index providers per document base,
 * cached keyword groups, busy flags and work queues. Nothing here is final or private, so any
 * class can read or replace these fields. The two ConcurrentLinkedQueue fields can be offered to
 * and polled from several threads, while the maps, the list and the flags do no locking of their
 * own.
 */
package com.obdevel.search.service.manage.book.verify;

import com.obdevel.dev.lucene.index.IndexProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Global {

	/**
	 * Starts as "none", and startedTime as an empty string, until other code assigns them.
	 */
	public static String managerStatus = "none";
	
	public static String startedTime = "";
	
	public static String configFile;
	
	public static String exceptionLogFile;
	
	public static Map<String, Object> configBag = new HashMap<String, Object>();
	
	/**
	 * <DocBase, IndexProvider>
	 */
	public static Map<String, IndexProvider> docBaseProviderBag = new HashMap<String, IndexProvider>();
	
	public static Map<String, String> filterStatusBag = new HashMap<String, String>();

	public static Map<String, String> distrustKeywordGroupInfo = new HashMap<String, String>();
	
	/**
	 * 缓存关键词列表，按groupId存放
	 */
	public static Map<String, List<Object>> distrustKeywordListBag = new HashMap<String, List<Object>>();
	
	public static boolean isFiltering = false;
	
	/**
	 * 是否正在读取过滤好的基础数据
	 */
	public static boolean isReadingFilteredDoc = false;
	
	/**
	 * Each queued entry is a map of named values, taken out first in, first out.
	 */
	public static ConcurrentLinkedQueue<Map<String, Object>> verifyQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	
	/**
	 * 是否正在处理verifyQueue
	 */
	public static Boolean isProcessVerifyQueue = false;

	/**
	 * <br>true 已经存在一个BuildWaitApprovedBook任务了，正在等待处理中...
	 * <br>false 还没有BuildWaitApprovedBook任务
	 */
	public static boolean isBuildWaitApprovedBook = false;
	
	/**
	 * 表示是否正在冻结书籍数据
	 */
	public static boolean isBuildFrozenBook = false;

	/**
	 * 這裏存放了已經阅读过的book doc
	 */
	public static List<String> verifyHistoryList = new ArrayList<String>();
	
	/**
	 * 存放了待处理的未审核书籍原始文档的primary key
	 */
	public static ConcurrentLinkedQueue<String> indexBuilderQueue = new ConcurrentLinkedQueue<String>();
	
	
	public static Map<String, Map<String, Map<String, Object>>> userShopInfoMap = new HashMap<String, Map<String, Map<String, Object>>>();
	
	public static String smartCompletedTime = "";

}
