/*
 * Builds one parallel searcher over the remote search nodes listed in a config file.
 * getMultiSearcher reads name=path lines into an insertion-ordered map, turns each path into a
 * remote Searchable through RMIUtils, and wraps the ones that resolve in a
 * FreshParallelMultiSearcher. The class holds no state. getMultiSearcher returns null when no node
 * resolves or when building the searcher throws, so callers must check for null.
 */
package com.obdevel.search.service.manage.book;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.Searchable;

public class RemoteSearchUtils {

	private RemoteSearchUtils() {}

	/**
	 * 得到远程检索的多范围索引检索器。
	 * 
	 * @param nodesConfigFile 配置文件
	 * @return 远程检索的多范围索引检索器
	 */
	public static FreshParallelMultiSearcher getMultiSearcher(String nodesConfigFile) {
        // 得到远程服务器检索节点配置
        Map<String, String> remoteSearcherNodes = RemoteSearchUtils.getRemoteNodesConfigFiles(nodesConfigFile);
        
		// 得到远程检索范围对象
		Searchable[] elements = RemoteSearchUtils.getRemoteSearchable(remoteSearcherNodes);
		
		// 如果参数为空，则直接返回null。
		if (elements == null) return null;
		
		// 创建一个新的FreshParallelMultiSearcher对象
		FreshParallelMultiSearcher multiSearcher = null;
		try {
			// Any exception from the constructor is swallowed and leaves multiSearcher null, which
			// the caller sees the same as having no nodes.
			multiSearcher = new FreshParallelMultiSearcher(elements);
		} catch (Exception e) { }
		
		return multiSearcher;
	}

	/**
	 * 返回一个Map:键为远程检索服务的名称；值为远程检索服务绑定对的地址。
	 * 
	 * @param configFile 远程检索服务节点配置文件
	 * @return Map:键为远程检索服务的名称；值为远程检索服务绑定对的地址。
	 */
	public static Map<String, String> getRemoteNodesConfigFiles(String configFile) {
		// 创建一个新Map返回数据。
		Map<String, String> configBag = new LinkedHashMap<String, String>();
		
		// 从配置文件中读取配置行。
		List<String> lines = FileUtils.getLines(configFile);
		for (String line : lines) {
			line = StringUtils.strVal(line).trim();
			if (line.length() == 0) {
				continue;
			}
			// Blank lines and lines starting with # carry no node.
			if (line.startsWith("#")) {
				continue;
			}
			
			// Splitting on every '=' keeps only the text between the first and second '=' as the
			// path, e.g. a=b=c gives path b; a=, or a line without '=', yields one item and is
			// skipped.
			String[] items = line.split("=");
			if (items == null) {
				continue;
			}
			if (items.length < 2) {
				continue;
			}
			
			String name = items[0].trim();
			String path = items[1].trim();
			
			// Upper-casing makes names that differ only in case collide, and the later path wins
			// while the first position in the LinkedHashMap is kept; that order is the searcher
			// order.
			configBag.put(name.toUpperCase(), path);
		}
		return configBag;
	}

	/**
	 * 由参数提供的远程节点配置信息，按顺序创建远程范围检索器。
	 * 
	 * @param remoteSearcherNodes 远程节点配置信息
	 * @return 远程范围检索器对象
	 */
	public static Searchable[] getRemoteSearchable(Map<String, String> remoteSearcherNodes) {
		// 创建一个列表对象来保存远程检索对象
		List<Searchable> list = new LinkedList<Searchable>();;
		
		// 检索制定配置文件中的所有远程服务
		if (remoteSearcherNodes != null) {
			for (Iterator<String> iterator = remoteSearcherNodes.keySet().iterator(); iterator.hasNext(); ) {
				String key = iterator.next();
				String filename = remoteSearcherNodes.get(key);
				// A node whose lookup gives null is left out, so the array can be shorter than the
				// map.
				Searchable searcher = RMIUtils.getRemoteSearcher(filename);
				if (searcher != null) {
					list.add(searcher);
				}
			}
		}
		// A null or empty map, or no node that resolves, yields null rather than an empty array.
		if (list.size() <= 0) {
			return null;
		}
		
		// 创建范围对象数组。
		Searchable[] elements = new Searchable[list.size()];
		
		// 将列表对象的元素全部复制到范围对象数组中。
		list.toArray(elements);
		
		// 清除列表所保存的元素。
		list.clear();
		list = null;
		
		return elements;
	}

}
