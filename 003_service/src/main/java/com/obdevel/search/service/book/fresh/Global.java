/*
 * Holds process-wide state for the fresh-index server as static fields that any worker can read or
 * reassign. It groups configuration paths, the Lucene index directories with their reader, writer
 * and searchers, three work queues each paired with a Boolean processing flag, the disabled-shop
 * data, a UDP server, and the similarity, analyzer and index helper. FreshIndexHelper, for
 * example, deletes through indexBuilder, logs failures to exceptionLogFile and checks shops
 * against disabledShopHelper. Volatile on each field makes a reassigned reference visible to other
 * threads at once, but it does not make a read-then-write of a field atomic.
 */
package com.obdevel.search.service.book.fresh;

import com.obdevel.dev.util.net.SimpleUDPServer;
import com.obdevel.search.service.book.core.score.BookSimilarity;
import com.obdevel.search.service.book.fresh.index.FreshIndexHelper;
import com.obdevel.search.service.book.fresh.util.DisabledShopHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.FreshIndexSearcher;
import org.apache.lucene.search.RemoteSearchable;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * FreshServer 全局状态变量
 *
 */

public final class Global {
	
	/**
	 * Initial status, held until some worker assigns another one.
	 */
	public static volatile String managerStatus = "none";
	public static volatile String startedTime = "";
	
	//====================
	// 基本配置
	//====================
	// configuration file
	public static volatile String configFile;
	// exception log file
	public static volatile String exceptionLogFile;
	
	//====================
	// 索引文件
	//====================
	public static volatile Directory diskIndexDir;
	public static volatile RAMDirectory ramIndexDir;

	/**
	 * Null until assigned. FreshIndexHelper.deleteDocuments calls indexBuilder inside a catch-all,
	 * so a missing writer is written to the exception log rather than thrown.
	 */
	public static volatile IndexReader indexReader;
	public static volatile IndexWriter indexBuilder;
	public static volatile FreshIndexSearcher localSearcher;
	public static volatile RemoteSearchable remoteSearcher;
	
	//====================
	// 校验 queue
	//====================
	public static volatile ConcurrentLinkedQueue<Map<String, Object>> verifyQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	/**
	 * Flag paired with verifyQueue; the fresh and retry queues follow the same queue-plus-flag
	 * pattern.
	 */
	public static volatile Boolean isVerifyProcessing = false;

	//====================
	// 实时更新 queue
	//====================
	public static volatile ConcurrentLinkedQueue<Map<String, Object>> freshQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static volatile Boolean isFreshProcessing = false;
	
	//====================
	// 停用商铺 id 集合
	//====================
	public static volatile String indexManagerConfigFile;
	/**
	 * Plain HashMap keyed by string with Boolean values; volatile covers only the field's
	 * reference, not changes made inside the map.
	 */
	public static volatile Map<String, Boolean> disableIndexShopSet = new HashMap<String, Boolean>();
	
	public static volatile Boolean isIndexMerging = false;	
	
	//====================
	// 实时索引服务日志文件
	//====================
	public static volatile String freshIndexActLogHome;
	
	//====================
	// 索引更新失败重试队列 queue
	//====================
	public static volatile ConcurrentLinkedQueue<Map<String, Object>> retryQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	public static volatile Boolean isRetryProcessing = false;

	//====================
	// 索引更新 UDP server
	//====================
	public static volatile SimpleUDPServer freshUpdateUDPServer;

	//====================
	// 评分算子
	//====================
	public static volatile Similarity similarity = new BookSimilarity();
	
	//====================
	// 分词器
	//====================
	public static final StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	//====================
	// 停用商铺
	//====================
	public static final DisabledShopHelper disabledShopHelper = new DisabledShopHelper();
	
	//====================
	// IndexHelper
	//====================
	public static volatile FreshIndexHelper freshIndexHelper = null;
	
	//====================
	// GuardProcess interval 控制
	//====================
	public static volatile int guarderInterval = 0;
}
