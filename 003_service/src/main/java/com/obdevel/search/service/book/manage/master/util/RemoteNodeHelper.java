/*
 * Maps index groups and shop ids to remote node names, and node names to the server config files
 * that reach them. At construction it reads the main config once: the RemoteSearcherNodes file
 * gives one disk searcher config per node, a numbered set of RamSearcherNodes files gives a list
 * of RAM server configs per node, and four sharding rule configs give one ShardingRuleHelper per
 * sale or sold group. Keys are upper-cased when stored and when looked up, so callers may pass
 * names in any case.
 */
package com.obdevel.search.service.book.manage.master.util;

import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.util.ShardingRuleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteNodeHelper {
	private String configFile;
	
	private Map<String, ShardingRuleHelper> shardingRuleHelperMap = new HashMap<String, ShardingRuleHelper>();
	private Map<String, String> remoteSearcherNodes = new HashMap<String, String>();
	private Map<String, List<String>> ramSearcherNodes = new HashMap<String, List<String>>();
	
	public RemoteNodeHelper(String configFile) {
		this.configFile = configFile;
		this.initialize();
	}
	private void initialize() {
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(configFile);
		
		String searcherNodesConfig = reader.get("RemoteSearcherNodes");
		
		remoteSearcherNodes.clear();
		remoteSearcherNodes.putAll(getRemoteNodesConfigFiles(searcherNodesConfig));
		
		ramSearcherNodes.clear();
		ramSearcherNodes.putAll(getRamNodesConfigFiles(configFile));
		
		String shopSaleShardingRuleConfig = reader.get("ShopSaleShardingRuleConfig");
		String shopSoldShardingRuleConfig = reader.get("ShopSoldShardingRuleConfig");
		String stallSaleShardingRuleConfig = reader.get("StallSaleShardingRuleConfig");
		String stallSoldShardingRuleConfig = reader.get("StallSoldShardingRuleConfig");
		
		shardingRuleHelperMap.clear();
		shardingRuleHelperMap.put("ShopSale".toUpperCase(), new ShardingRuleHelper(shopSaleShardingRuleConfig));
		shardingRuleHelperMap.put("ShopSold".toUpperCase(), new ShardingRuleHelper(shopSoldShardingRuleConfig));
		shardingRuleHelperMap.put("StallSale".toUpperCase(), new ShardingRuleHelper(stallSaleShardingRuleConfig));
		shardingRuleHelperMap.put("StallSold".toUpperCase(), new ShardingRuleHelper(stallSoldShardingRuleConfig));
	}
	
	public String getSearcherNodeServerConfig(String nodeName) {
		// A missing node gives an empty string, which callers treat as node not used; a null
		// nodeName throws.
		String configFile = remoteSearcherNodes.get(nodeName.toUpperCase());
		if (configFile == null) configFile = "";
		return configFile;
	}
	
	public List<String> getRamSearcherNodeServerConfig(String nodeName) {
		List<String> files = ramSearcherNodes.get(nodeName.toUpperCase());
		// Returns a new empty list for unknown nodes so callers can loop without a null check.
		if (files == null) files = new ArrayList<String>();
		return files;
	}
	
	/**
	 * Example: group shopSale and a shop whose sharding number is 2 gives ShopSale_2, returned as
	 * SHOPSALE_2; freshBook and verify need no shard, and any other group yields the empty string.
	 */
	public String getRemoteIndexNodeName(String indexGroup, String shopId) {
		String nodeName = "";
		if ("shopSale".equalsIgnoreCase(indexGroup)) {
			nodeName = getShardingNodeName("ShopSale_", indexGroup, shopId);
		}
		if ("shopSold".equalsIgnoreCase(indexGroup)) {
			nodeName = getShardingNodeName("ShopSold_", indexGroup, shopId);
		}
		if ("stallSale".equalsIgnoreCase(indexGroup)) {
			nodeName = getShardingNodeName("StallSale_", indexGroup, shopId);
		}
		if ("stallSold".equalsIgnoreCase(indexGroup)) {
			nodeName = getShardingNodeName("StallSold_", indexGroup, shopId);
		}
		if ("freshBook".equalsIgnoreCase(indexGroup)) {
			nodeName = "freshBook";
		}
		if ("verify".equalsIgnoreCase(indexGroup)) {
			nodeName = "verify";
		}
		return nodeName.toUpperCase();
	}
	
	private String getShardingNodeName(String prefix, String indexGroup, String shopId) {
		// Keys were stored upper-cased, so shopSale finds SHOPSALE; a group with no helper leaves
		// the name empty.
		ShardingRuleHelper shardingRuleHelper = shardingRuleHelperMap.get(indexGroup.toUpperCase());
		String nodeName = "";
		if (shardingRuleHelper != null) {
			int shardingNo = shardingRuleHelper.getShardingNo(StringUtils.intVal(shopId));
			nodeName = StringUtils.strVal(prefix + shardingNo);
		}
		return nodeName;
	}
	
	/**
	 * Parses a name=path file, skipping blank lines, # lines and lines without '='. Only the first
	 * two pieces of the split are used, so a=b=c stores name A with path b. A repeated name
	 * overwrites the earlier path, and a missing file gives an empty map.
	 */
	public static Map<String, String> getRemoteNodesConfigFiles(String configFile) {
		Map<String, String> configBag = new HashMap<String, String>();
		
		if (!FileUtils.isExists(configFile)) {
			return configBag;
		}
		
		List<String> lines = FileUtils.getLines(configFile);
		for (String line: lines) {
			String s = StringUtils.strVal(line).trim();
			if (s.length() == 0 || s.startsWith("#")) continue;
			
			String[] items = s.split("=");
			if (items == null || items.length < 2) continue;
			
			String name = items[0].trim();
			String path = items[1].trim();
			configBag.put(name.toUpperCase(), path);
		}
		
		return configBag;
	}
	
	/**
	 * Reads RamSearcherNodesCount, then RamSearcherNodes_1 through that count, each naming a
	 * name=path file; a node named in several files collects one path per file, in file order.
	 * Example: count 2 with NODE_A in both files gives NODE_A two paths, while a count of 0 gives
	 * an empty map.
	 */
	public static Map<String, List<String>> getRamNodesConfigFiles(String configFile) {
		Map<String, List<String>> ramNodesMap = new HashMap<String, List<String>>();
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		
		int count = StringUtils.intVal(reader.get("RamSearcherNodesCount"));
		for (int i = 1; i <= count; ++i) {
			String nodesConfig = reader.get("RamSearcherNodes_" + i);
			Map<String, String> nodeFiles = getRemoteNodesConfigFiles(nodesConfig);
			for (String keyName: nodeFiles.keySet()) {
				String nodeName = keyName.toUpperCase();
				// Keys from getRemoteNodesConfigFiles are already upper-case, so this lookup by
				// the upper-cased name finds them.
				String nodeFile = nodeFiles.get(nodeName);
				if (!ramNodesMap.containsKey(nodeName)) {
					ramNodesMap.put(nodeName, new ArrayList<String>());
				}
				List<String> fileList = ramNodesMap.get(nodeName);
				fileList.add(nodeFile);
			}
		}
		return ramNodesMap;
	}
}
