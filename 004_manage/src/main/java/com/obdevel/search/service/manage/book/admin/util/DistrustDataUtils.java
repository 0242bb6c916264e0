/*
 * Loads sensitive-content reference data from two sources. From the database it reads the keyword
 * groups in keywordsGroup, plus the keyword column of distrustKeywords for each group. The
 * flattening method turns that group-to-keywords map into one space-separated string. From plain
 * text files it reads book-name and press lists, with duplicate lines removed.
 */
package com.obdevel.search.service.manage.book.admin.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 敏感数据工具函数。
 */
public class DistrustDataUtils
{
	/**
	 * 获取所有的分组的所有关键词，将这些关键词拼接在一起，中间使用空格隔开，返回一个字符串。
	 * @param distrustKeywordListBag
	 * @return
	 */
	public static String getAllKeywordContent(Map<String, List<Object>> distrustKeywordListBag)
	{
		// The keys are copied to an array before the loop. Group order in the output follows the
		// map's key-set order, which is unspecified for a HashMap. A space is appended after each
		// group, so the result ends with a space. For example, {1:[a,b], 2:[c]} gives "a b c " in
		// some group order. An empty map gives an empty string.
		String[] keys = new String[distrustKeywordListBag.size()];
		distrustKeywordListBag.keySet().toArray(keys);
		StringBuffer buffer = new StringBuffer();
		for(String key : keys)
		{
			List<Object> keywordList = distrustKeywordListBag.get(key);
			buffer.append(StringUtils.join(" ", keywordList));
			buffer.append(" ");
		}
		return buffer.toString();
	}
	
	/**
	 * 获取敏感关键词数据。
	 * @param dbo
	 */
	public static Map<String, List<Object>> getDistrustKeywordBag(DBOperator dbo)
	{
		Map<String, List<Object>> groupInfo = new HashMap<String, List<Object>>();
		String querySql = "SELECT groupId,groupName FROM keywordsGroup WHERE 1";
		List<Map<String, Object>> groupList = dbo.getAll(querySql);
		for(Map<String, Object> groupInfoMap : groupList)
		{
			String groupId = StringUtils.strVal(groupInfoMap.get("groupId"));
			// The groupId value is joined straight into the SQL text. Each group costs one extra
			// query, and its keyword list is stored under the groupId string.
			querySql = "SELECT keywords FROM distrustKeywords WHERE groupId = " + groupId;
			List<Object> keywordList = dbo.getCol(querySql);
			groupInfo.put(groupId, keywordList);
		}
		return groupInfo;
	}
	
	/**
	 * 获取敏感关键词的分组信息。key是分组Id，value是分组名称。
	 * @param dbo
	 * @return
	 */
	public static Map<String, String> getKeywordGroupInfo(DBOperator dbo)
	{
		Map<String, String> groupBag = new HashMap<String, String>();
		// A null dbo yields an empty map and no query is run.
		if(dbo==null)
		{
			return groupBag;
		}
		String querySql = "SELECT groupId,groupName FROM keywordsGroup WHERE 1";
		List<Map<String, Object>> list = dbo.getAll(querySql);
		for(Map<String, Object> tmpRecord : list)
		{
			String groupId = StringUtils.strVal(tmpRecord.get("groupId"));
			String groupName = StringUtils.strVal(tmpRecord.get("groupName"));
			// If groupId repeats, the later row's groupName overwrites the earlier one.
			groupBag.put(groupId, groupName);
		}
		return groupBag;
	}
	
	/**
	 * 获取疑似违禁书数据。
	 * @param filename
	 * @return
	 */
	public static List<String> getDistrustBannedBookList(String filename)
	{
		List<String> list = FileUtils.getLines(filename);
		// Passing the lines through a HashSet drops duplicates, so [A, B, A] becomes two entries.
		// The resulting order follows the set, not the file.
		HashSet<String> bookNameSet = new HashSet<String>(list);
		List<String> bookNameList = new LinkedList<String>(bookNameSet);
		return bookNameList;
	}
	
	/**
	 * 获取疑似短线数据。
	 * @param filename
	 * @return
	 */
	public static List<String> getWithinPressList(String filename)
	{
		List<String> list = FileUtils.getLines(filename);
		HashSet<String> pressSet = new HashSet<String>(list);
		// Deduplicates exactly as getDistrustBannedBookList does, so the original line order is
		// lost.
		List<String> pressList = new LinkedList<String>(pressSet);
		return pressList;
	}
}
