/*
 * Records every search twice. A tab-separated line is printed locally, and a copy goes on a queue
 * that a daemon thread sends to a remote log server over RMI. The constructor reads the exception
 * log path and starts that daemon. On each round the daemon rereads the config for its sleep
 * interval, then drains the queue unless a drain is already running. addQueryLog returns at once,
 * because both the print and the enqueue run on a new thread.
 */
package com.obdevel.search.service.book.core.manager;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 检索日志助手类
 *
 */
public class QueryLogHelper {

	private String configFile;
	
	private String exceptionLogFile;

	private ConcurrentLinkedQueue<Map<String, Object>> logQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
	
	/**
	 * Keeps one drain at a time and is checked both by the daemon loop and by processLogQueue
	 * itself.
	 */
	private Boolean isProcessingLog = false;
	
	private Map<String, Object> tmp_request = null;
	
	/**
	 * 初始化
	 * 
	 * @param configFile
	 */
	public QueryLogHelper(String configFile) {
		this.configFile = configFile;
		
		ConfigReader reader = new ConfigReader();
		
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));
		
		this.launchLogger();
	}
	
	/**
	 * 守候进程
	 */
	private void launchLogger() {
		Thread guarder = new Thread(new Runnable() {
			@Override
			public void run() {
				ConfigReader reader = new ConfigReader();
				while(true) {
					// The config is reopened every round, so a changed LoggerInterval takes effect
					// without a restart.
					reader.open(configFile);
					//轮询间隔
					TimeUtils.sleep(StringUtils.intVal(reader.get("LoggerInterval")));
					if(!isProcessingLog) {
						processLogQueue();
					}
				}
			}
		});
		
		guarder.setName("LoggerGuarder");
		guarder.setDaemon(true);
		guarder.start();
	}
	
	/**
	 * 统计日志队列的数量
	 * 
	 * @return int logQueue count
	 */
	public int getLogQueueCount() {
		return logQueue.size();
	}
	
	/**
	 * 生成本地检索日志
	 * 
	 * @param queryTime
	 * @param queryParams
	 * @param searchBag
	 */
	public void addQueryLog(
		final String queryTime, 
		final Map<String, Object> queryParams, 
		final Map<String, Object> searchBag
	) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				//本地输出
				outputQueryLog(queryTime, queryParams, searchBag);
				
				//加入队列
				Map<String, Object> logData = new HashMap<String, Object>();
				logData.put("queryTime", new String(queryTime));
				// The copies are made on the new thread after the local print, not at call time.
				logData.put("queryParams", new HashMap<String, Object>(queryParams));
				logData.put("searchBag", new HashMap<String, Object>(searchBag));
				
				synchronized(logQueue) {
					logQueue.add(logData);
				}
			}
		}).start();
	}
	
	/**
	 * 输出检索日志
	 * @param queryTime
	 * @param parameters
	 * @param searchBag
	 */
	private void outputQueryLog(
		String queryTime, 
		Map<String, Object> parameters, 
		Map<String, Object> searchBag
	) {
		StringBuffer log = new StringBuffer();
		
		// Columns in order: queryTime, searchTime, currentPage, hitsCount, searchMode, keywords,
		// itemName, tag.
		log.append(queryTime + "\t");
		
		log.append(searchBag.get("searchTime") + "\t");
		log.append(searchBag.get("currentPage") + "\t");
		log.append(searchBag.get("hitsCount") + "\t");
		log.append(StringUtils.strVal(searchBag.get("searchMode")) + "\t");
		log.append(StringUtils.strVal(parameters.get("keywords")) + "\t");
		log.append(StringUtils.strVal(parameters.get("itemName")) + "\t");
		log.append(StringUtils.strVal(parameters.get("tag")));
		
		Me.println(log);
	}
	
	/**
	 * 提交日志到远程服务器处理
	 */
	private void processLogQueue() {
		if(isProcessingLog) {
			return;
		}
		
		isProcessingLog = true;
		
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		String serverConfig = StringUtils.strVal(reader.get("QueryLogServerConfig"));
		ServiceInterface queryLogServer = RMIUtils.getRemoteServer(serverConfig, 3);
		// With no server, the queue is kept whole for the next round.
		if(null == queryLogServer) {
			isProcessingLog = false;
			return;
		}
		
		// The loop runs until the queue is empty, so entries added during a drain are also sent. A
		// RemoteException is logged and that entry is dropped, since poll has already removed it.
		while(false == logQueue.isEmpty()) {
			synchronized(logQueue) {
				tmp_request = logQueue.poll();
			}
			
			if(null == tmp_request) {
				continue;
			}
			
			try {
				queryLogServer.work("RecordLog", tmp_request);
			} catch (RemoteException e) {
				Me.writeException(exceptionLogFile, e);
			}
		}
		
		isProcessingLog = false;
	}
}
