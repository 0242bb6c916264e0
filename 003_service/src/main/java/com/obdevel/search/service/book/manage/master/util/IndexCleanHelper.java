/*
 * Removes items from remote search indexes, both in-memory indexes on RAM searcher servers and
 * on-disk Lucene indexes. Each request carries an itemInfoList of item maps; groupByRequest sorts
 * them by target node name, which getIndexNodeName works out from the index group and shop id
 * through RemoteNodeHelper. RAM nodes are cleaned by sending a DeleteBatchIndex task over RMI to
 * every server file configured for the node, while disk nodes have their DiskIndexDir opened
 * locally and matching documents deleted by primaryKey term. Config is read once in the
 * constructor, so the exception log path and node maps stay fixed for the helper's lifetime.
 */
package com.obdevel.search.service.book.manage.master.util;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.lang.BatchLinkedList;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.manage.slave.clean.Global;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class IndexCleanHelper {
	/**
	 * Shared by every IndexWriter the inner callable opens; deletes by Term do not pass through
	 * it.
	 */
	private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	private String configFile;
	private String exceptionLogFile;
	private RemoteNodeHelper remoteNodeHelper;
	
	public IndexCleanHelper(String configFile) {
		this.configFile = configFile;
		this.initialize();
	}
	
	/**
	 * Reads the ExceptionLog path used for every logged failure and builds the node map helper
	 * from the same config file.
	 */
	private void initialize() {
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);

		this.exceptionLogFile = reader.get("ExceptionLog");
		this.remoteNodeHelper = new RemoteNodeHelper(configFile);
	}
	
	/**
	 * The isSync flag is ignored; the clean always runs on the calling thread.
	 */
	public void cleanRemoteRamIndex(Map<String, Object> parameters, boolean isSync) {
		cleanRemoteRamIndexDocs(parameters);
	}
	
	public void cleanRemoteRamIndexDocs(Map<String, Object> parameters) {
		if (parameters == null) return;
		Map<String, List<Map<String, Object>>> moreItemInfoList = new HashMap<String, List<Map<String, Object>>>();
		groupByRequest(moreItemInfoList, parameters);
		// Nothing to send when no item resolved to a node.
		if (moreItemInfoList.size() == 0) {
			return;
		}
		
		List<Map<String, Object>> itemInfoList = null;
		for (String nodeName : moreItemInfoList.keySet()) {
			itemInfoList = moreItemInfoList.get(nodeName);
			if (itemInfoList == null || itemInfoList.isEmpty()) continue;
			
			Map<String, Object> itemData = new HashMap<String, Object>();
			itemData.put("itemInfoList", itemInfoList);
			
			// A node with no RAM server files yields an empty list, so nothing is sent for it.
			List<String> nodeFiles = remoteNodeHelper.getRamSearcherNodeServerConfig(nodeName);
			ServiceInterface server = null;
			for(String filename : nodeFiles) {
				if ("".equals(filename)) {
					Me.println("Notices: Do not clean-up the RAM index, node [" + nodeName + "] is not used. " + new Date());
					continue;
				}
				server = RMIUtils.getRemoteServer(filename, 3);
				if (server == null) {
					Me.println("Notices: Do not clean-up the RAM index, server [" + filename + "] does not start. " + new Date());
					// An unreachable server ends the whole call, so later files of this node and
					// any nodes not yet visited receive no delete task.
					return;
				}
				try {
					// The same itemData map, holding this node's item list under itemInfoList, is
					// sent to every server of the node.
					server.work("DeleteBatchIndex", itemData);
				} catch (RemoteException e) {
					// A failed remote call is logged and the loop moves on to the next server.
					Me.writeException(exceptionLogFile, e);
				}
			}
		}
	}
	
	/***
	 * 根据目标Index分组
	 * @param moreItemInfoList
	 * @param request {itemInfoList:[{bizType:xxx, saleStatus:0, itemId:xx, shopId:xx, indexGroup:xxx},...]}
	 */
	private void groupByRequest(Map<String, List<Map<String, Object>>> moreItemInfoList, Map<String, Object> request) {
		// Unchecked cast; a request without itemInfoList leaves the target map unchanged.
		List<Map<String, Object>> itemInfoList = (List<Map<String, Object>>) request.get("itemInfoList");
		if (moreItemInfoList == null || itemInfoList == null) return;
		
		String nodeName = null;
		List<Map<String, Object>> list = null;
		for (Map<String, Object> item: itemInfoList) {
			nodeName = getIndexNodeName(item);
			// Items with no resolvable node, such as a missing shopId or an unknown index group,
			// are dropped; the rest keep request order within their node's list.
			if ("".equals(nodeName)) continue;
			list = moreItemInfoList.get(nodeName);
			if (list == null) {
				list = new ArrayList<Map<String, Object>>();
				moreItemInfoList.put(nodeName, list);
			}
			list.add(item);
		}
	}
	
	private String getIndexNodeName(Map<String, Object> itemInfo) {
		// An explicit indexGroup wins; only when it is empty is the group derived from bizType and
		// saleStatus.
		String indexGroup = StringUtils.strVal(itemInfo.get("indexGroup"));
		if ("".equals(indexGroup)) {
			String bizType = StringUtils.strVal(itemInfo.get("bizType"));
			String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
			indexGroup = getIndexGroupName(bizType, saleStatus);
		}
		
		String shopId = StringUtils.strVal(itemInfo.get("shopId"));
		if (shopId == null || "".equals(shopId)) {
			return "";
		}
		String nodeName = remoteNodeHelper.getRemoteIndexNodeName(indexGroup, shopId);
		return nodeName;	
	}
	
	//获取索引组名称
	private static String getIndexGroupName(String bizType, String saleStatus) {
		// Example: bizType SHOP with saleStatus 0 gives shopSale, any other saleStatus gives
		// shopSold; a bizType other than bookstall or shop leaves the empty string, which
		// RemoteNodeHelper maps to an empty node name.
		String indexGroup = "";
		if ("bookstall".equalsIgnoreCase(bizType)) {
			if (StringUtils.intVal(saleStatus) == 0) {
				indexGroup = "stallSale";
			} else {
				indexGroup = "stallSold";
			}
		}
		if ("shop".equalsIgnoreCase(bizType)) {
			if (StringUtils.intVal(saleStatus) == 0) {
				indexGroup = "shopSale";
			} else {
				indexGroup = "shopSold";
			}
		}
		return indexGroup;
	}
	
	/**
	 * Disk clean: skips fresh book nodes and nodes with no searcher config, then for each
	 * remaining node reads DiskIndexDir from that node's own config file and deletes its items
	 * there.
	 */
	public void cleanRemoteDiskIndex(Map<String, Object> request) {
		if (request == null || request.isEmpty()) {
			return;
		}
		Map<String, List<Map<String, Object>>> moreItemInfoList = new HashMap<String, List<Map<String, Object>>>();
		groupByRequest(moreItemInfoList, request);
		if (moreItemInfoList == null || moreItemInfoList.isEmpty()) {
			return;
		}
		
		
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		// A single-thread pool runs each node's clean one after another, and the caller waits on
		// each result before moving to the next node.
		ExecutorService executePool = Executors.newSingleThreadExecutor();
		for (String nodeName: moreItemInfoList.keySet()) {
			// Node names arrive upper-cased from RemoteNodeHelper, so a freshBook group always
			// matches this check.
			if ("FRESHBOOK".equalsIgnoreCase(nodeName)) {
				Me.println("Notices: Do not clean-up the disk index file of fresh book. " + new Date());
				continue;
			}
			String filename = remoteNodeHelper.getSearcherNodeServerConfig(nodeName);
			if ("".equals(filename)) {
				Me.println("Notices: Do not clean-up the disk index，server node ["
					+ nodeName + "] is not used. " + new Date());
				continue;
			}
			
			// The same reader is reopened for each node's config file.
			reader.open(filename);
			String diskIndexDir = StringUtils.strVal(reader.get("DiskIndexDir"));
			
			List<Map<String, Object>> itemInfoList = moreItemInfoList.get(nodeName);
			cleanIndexGroupDocuments(diskIndexDir, itemInfoList, executePool);
		}
		executePool.shutdown();
		reader = null;
		moreItemInfoList.clear();
		moreItemInfoList = null;
	}
	
	/**
	 * Submits the delete up to three times, stopping at the first true result; a false return and
	 * a thrown exception both count as a failed attempt. Example: if the directory is locked on
	 * every try, the callable throws three times, the counter reaches 3 and the method returns
	 * false.
	 */
	private boolean cleanIndexGroupDocuments(String indexDir, List<Map<String, Object>> itemList, ExecutorService executePool) {
		long beginTime = TimeUtils.getCurrentTime();
		ArtEcho.echo("Cleaning the index..." + itemList.size());

		boolean isOK = false;
		AtomicInteger counter = new AtomicInteger();
		while(!isOK && counter.get() < 3) {
			try {
				Future<Boolean> cleanFuture = executePool.submit(new CleanDiskIndexCallable(indexDir, itemList));
				// get blocks until the pool's single thread finishes the attempt, so attempts
				// never overlap.
				isOK = cleanFuture.get();
			} catch (Exception e) {
				Me.writeException(exceptionLogFile, e);
			} finally {
				if (!isOK) counter.getAndIncrement();
			}
		}
		if (!isOK) {
			Me.println("indexDir:[" + indexDir + "]; clean failure!!!");
		}
		
		Me.println("[ OK ]");
		long totalTime = TimeUtils.getCurrentTime() - beginTime;
		Me.println("Clean-up completed. Use " + totalTime + " seconds.");
		Me.println("Mission completed. " + new Date() + "\n");
		
		return isOK;
	}

	private class CleanDiskIndexCallable implements Callable<Boolean> {
		private String indexDir;
		private List<Map<String, Object>> itemList;
		public CleanDiskIndexCallable(String indexDir, List<Map<String, Object>> itemList){
			this.indexDir = indexDir;
			this.itemList = itemList;
		}

		@Override
		public Boolean call() throws Exception {
			// Invalid input returns false without touching disk, which the caller counts as a
			// failed attempt and retries.
			if (indexDir == null || itemList == null || itemList.isEmpty()) return false;
			
			Directory diskIndexDir = FSDirectory.open(new File(indexDir));
			// Both checks throw so the caller logs the reason instead of trying to open a writer
			// on a missing or locked index.
			if (!IndexUtils.indexExists(diskIndexDir)) {
				throw new Exception("Disk index file does not exist");
			}
			if (IndexUtils.isLocked(diskIndexDir)) {
				throw new Exception("Disk Index directory has been locked");
			}
			
			IndexWriter indexWriter = null;
			try {
				// create is false, so the existing index is opened for changes rather than
				// replaced.
				indexWriter = new IndexWriter(diskIndexDir, analyzer, false, IndexWriter.MaxFieldLength.LIMITED);
				// Batch size comes from the slave clean Global, not the master Global; a value of
				// zero falls back to 100.
				int step = Global.deleteBatchNumber;
				step = step == 0 ? 100 : step;
				
				Map<String, Object> item = null;
				String bizType, saleStatus, shopId, itemId;
				String primaryKey;
				List<Map<String, Object>> tempList = null;
				BatchLinkedList<Map<String, Object>> batchList = new BatchLinkedList<Map<String, Object>>(itemList);
				// Ends when the list is empty or a batch comes back empty.
				while (!batchList.isEmpty()) {
					tempList = batchList.getBatch(step);
					if (tempList == null || tempList.size() == 0) {
						break;
					}
					
					// Each batch becomes one deleteDocuments call with one primaryKey term per
					// item, built by BookDocument from bizType, saleStatus, shopId and itemId.
					Term[] terms = new Term[tempList.size()];
					for(int i = 0; i < tempList.size(); ++i) {
						item = tempList.get(i);
						bizType = StringUtils.strVal(item.get("bizType"));
						saleStatus = StringUtils.strVal(item.get("saleStatus"));
						shopId = StringUtils.strVal(item.get("shopId"));
						itemId = StringUtils.strVal(item.get("itemId"));
						primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
						terms[i] = new Term("primaryKey", primaryKey);
					}
					indexWriter.deleteDocuments(terms);
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// Runs even when a batch throws, so deletes already issued are committed before
				// the exception reaches the caller. A writer that failed to open has nothing to commit.
				if (indexWriter != null) {
					indexWriter.commit();
					indexWriter.close();
				}
			}
			indexWriter = null;
			return true;
		}
	}
}
