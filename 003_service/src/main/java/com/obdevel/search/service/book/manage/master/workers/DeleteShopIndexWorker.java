/*
 * Pushes a shop-index deletion to every remote searcher node listed by RemoteSearcherNodes. For
 * each node it reads that node's disk and backup index directories and sends "DeleteShopIndex"
 * over RMI. For any node not named FRESHBOOK (case ignored) it then starts a separate clean slave
 * by shell script, waits for its heartbeat, has it run "CleanShopDiskIndex" on the same data, and
 * shuts it down. The three config fields are refilled on each work call and read by the private
 * helpers, so work must set them before those helpers run.
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.manage.master.Global;
import com.obdevel.search.service.book.manage.master.util.RemoteNodeHelper;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeleteShopIndexWorker implements TaskInterface {

	private String exceptionLogFile;
	private String cleanSlaveServerConfigFile;
	private String cleanSlaveServerStartupScript;
	
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(Global.configFile);
		
		exceptionLogFile = reader.get("ExceptionLog");
		cleanSlaveServerConfigFile = reader.get("IndexCleanSlaveServerConfig");
		cleanSlaveServerStartupScript = reader.get("CleanSlaveServerStartupScript");

		// 索引节点(searcher)配置文件地址参数
		String remoteSearcherNodesConfig = reader.get("RemoteSearcherNodes");
		
		reader = null;
		
		List<Map<String, Object>> shopInfoList = (List<Map<String, Object>>) parameters.get("shopInfoList");
		
		Map<String, String> nodesConfig = RemoteNodeHelper
				.getRemoteNodesConfigFiles(remoteSearcherNodesConfig);
		
		for (String nodeName : nodesConfig.keySet()) {
			
			String filename = nodesConfig.get(nodeName);
			
			reader = new ConfigReader();
			reader.open(filename);
			
			String diskIndexDir = StringUtils.strVal(reader.get("DiskIndexDir"));
			String backupIndexDir = StringUtils.strVal(reader.get("BackupIndexDir"));
			
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("diskIndexDir", diskIndexDir);
			data.put("backupIndexDir", backupIndexDir);
			// Each node gets its own copy of the list, so no two remote calls or slave runs share
			// one list object.
			data.put("shopInfoList", new LinkedList<Map<String, Object>>(shopInfoList));
			
			ServiceInterface nodeServer = RMIUtils.getRemoteServer(filename, 3);
			
			if (nodeServer != null) {
				try {
					// A RemoteException is logged and the loop moves on, so one unreachable node
					// does not stop the others; a node whose server lookup returns null is skipped
					// without a log entry.
					nodeServer.work("DeleteShopIndex", data);
				} catch (RemoteException e) {
					Me.writeException(exceptionLogFile, e);
				}
			}
			
			nodeServer = null;
			
			// 清理group选座
			if (!"FRESHBOOK".equalsIgnoreCase(nodeName)) {
				// The slave is started and stopped once per such node, so every node pays the
				// fixed sleeps in cleanIndexGroupDocuments, 3 before the heartbeat check and 10
				// after shutdown.
				cleanIndexGroupDocuments(data);
			}
		}
		
		return null;
	}
	
	/**
	 * 根据业务类型过滤节点名称
	 * 
	 * @param bizType
	 * @param nodesConfig
	 * @return
	 */
	private List<String> filterNodesConfig(String bizType,
			Map<String, String> nodesConfig) {
		
		// Example: bizType "shop" with nodes bookstall, freshBook and main gives freshBook and
		// main in the map's key order; "bookstall" gives the fixed pair whatever nodesConfig
		// holds; any other bizType, or null, gives an empty list.
		List<String> nodesNameList = new LinkedList<String>();
		
		// 如果业务类型为“店铺”,则节点包含除“bookstall”以外的所有节点
		if ("shop".equalsIgnoreCase(bizType)) {
			
			for (String key : nodesConfig.keySet()) {
				if (!"bookstall".equalsIgnoreCase(key)) {
					nodesNameList.add(key);
				}
			}
		}
		
		// 如果业务类型为“摊位”,则节点包含"bookstall"与"freshBook"
		if ("bookstall".equalsIgnoreCase(bizType)) {
			nodesNameList.add("bookstall");
			nodesNameList.add("freshBook");
		}
		
		return nodesNameList;
	}
	
	/**
	 * 检查清理从服务是否正常运行
	 * 
	 * @param configFile
	 * @return
	 */
	private boolean checkSlaveServerIsLive(String configFile) {
		
		// Makes up to 10 attempts, each looking up the slave and asking "IsLive"; the first reply
		// whose IsLive value parses as true returns true. A missing server, a RemoteException, or
		// a null or false reply counts as a failed attempt followed by a one-unit sleep, so a dead
		// slave costs 10 sleeps before false.
		boolean isLive = false;
		
		int num = 0;
		
		// 最多检测10次,每次间隔1秒
		while (num < 10) {
			
			// 获取不到服务,则表明从服务没有启动
			ServiceInterface server = RMIUtils.getRemoteServer(configFile, 3);
			
			if (server != null) {
				Map<String, Object> resultSet = null;
				try {
					resultSet = server.work("IsLive", null);
				} catch (RemoteException e) {
					Me.writeException(exceptionLogFile, e);
				}

				if (resultSet != null) {
					if (Boolean.parseBoolean(StringUtils.strVal(resultSet
							.get("IsLive")))) {
						isLive = true;
						
						return isLive;
					}
				}
			}
			
			TimeUtils.sleep(1);
			
			num++;
		}
		
		return isLive;
	}
	
	/**
	 * 清理磁盘group选座 
	 * 
	 * @param parameters
	 * @return
	 */
	private boolean cleanIndexGroupDocuments(Map<String, Object> parameters) {
		// Returns false without a shutdown call when the heartbeat check or the server lookup
		// fails; once CleanShopDiskIndex has been called, the slave is shut down on every path.
		// Status 7 in the reply marks failure and its "exception" entry is logged; any other
		// status counts as success.
		Me.println("Startup clean slave server... " + new Date());
		
		// 启动清理选座索引的从服务
		Me.execShell(cleanSlaveServerStartupScript);

		// 等待三秒钟
		TimeUtils.sleep(3);

		// 检查清理从服务是否正常运行
		ArtEcho.echo("Check clean slave server heartbeat...");

		boolean isLive = checkSlaveServerIsLive(cleanSlaveServerConfigFile);

		if (!isLive) {
			Me.println("[ Failure ]");
			Me.println("Clean break. " + new Date() + "\n");
			
			return false;
		}

		Me.println("[ OK ]");

		// 获取当前时间
		long beginTime = TimeUtils.getCurrentTime();

		ArtEcho.echo("Cleaning the index...");

		boolean isOK = true;
		
		// 获取从服务
		ServiceInterface server = RMIUtils.getRemoteServer(cleanSlaveServerConfigFile, 3);
		
		if (server == null) {
			Me.println("[ Failure ]");
			Me.println("Clean break. " + new Date() + "\n");
			
			return false;
		}
		

		Map<String, Object> resultSet = null;

		try {
			// A thrown call leaves resultSet null, so the method shuts the slave down and returns
			// false just below.
			resultSet = server.work("CleanShopDiskIndex", parameters);
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
			
			isOK = false;
		}

		if (resultSet == null) {
			Me.println("[ Failure ]");
			Me.println("Clean break. " + new Date() + "\n");
			
			try {
				server.shutdown();
			} catch (Exception e) {
				Me.writeException(exceptionLogFile, e);
			}
			return false;
		}
		
		Me.println("[ OK ]");

		// 计算所用时间
		long totalTime = TimeUtils.getCurrentTime() - beginTime;

		// 打印所用时间
		Me.println("Clean-up completed. Use " + totalTime + " seconds.");
		
		// 获取状态码
		int status = StringUtils.intVal(resultSet.get("status"));

		if (7 == status) {
			isOK = false;
		
			Exception e = (Exception) resultSet.get("exception");
			Me.writeException(exceptionLogFile, e);
		}

		// 停止清理从服务
		ArtEcho.echo("Shutdown clean slave server...");

		try {
			server.shutdown();
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
		}

		// 清理内存对象
		server = null;

		Me.println("[ OK ]");

		TimeUtils.sleep(10);

		Me.println("Mission completed. " + new Date() + "\n");
		
		return isOK;
	}
}
