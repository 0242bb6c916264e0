/*
 * Keeps an in-memory set of book primaryKeys. The set is seeded from every non-deleted document in
 * a provider's RAM directory and then adjusted by add and remove calls. containsIgnoreBook checks
 * whether a key is in the set. Keys given directly are used as they are; keys for item maps are
 * built by BookDocument.getPrimaryKey from bizType, saleStatus, shopId and itemId. Null keys are
 * never added or removed through these methods.
 */
package com.obdevel.search.service.manage.book.admin.util;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

public class IgnoreBookHelper
{
	/**
	 * 图书索引引擎中包含的图书的集合。
	 */
	private HashSet<String> ignoreBookSet = new HashSet<String>();

	/**
	 * 构造函数。
	 * @param provider
	 */
	public IgnoreBookHelper(IndexProvider provider)
	{
		try
		{
			// A failed load is only printed. The helper is still created, holding whatever keys
			// were added before the failure.
			this.initIgnoreBookSet(provider);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化ignoreBookSet属性。其中包含了索引引擎中全部的图书。
	 * @param provider
	 * @throws Exception
	 */
	private void initIgnoreBookSet(IndexProvider provider) throws Exception
	{
		// Opens a separate IndexReader over the provider's RAMDirectory and closes it after the
		// scan.
		IndexReader reader = IndexReader.open(provider.getRAMDirectory());
		int length = reader.maxDoc();
		// Every slot up to maxDoc() is read, skipping deleted documents, and each document's
		// primaryKey is added to the set.
		for(int i=0; i<length; i++)
		{
			if(reader.isDeleted(i)) continue;
			Document doc = reader.document(i);
			// Document.get returns null when the field is absent. A HashSet accepts null, so such
			// a document adds a null entry.
			String primaryKey = doc.get("primaryKey");
			this.ignoreBookSet.add(primaryKey);
		}
		reader.close();
	}
	
	/**
	 * 添加单本图书。
	 * @param primaryKey
	 */
	public void addIgnoreBook(String primaryKey)
	{
		// A null key is ignored.
		if(primaryKey!=null)
		{			
			this.ignoreBookSet.add(primaryKey);
		}
	}
	
	/**
	 * 添加单本图书。
	 * @param itemInfo
	 */
	public void addIgnoreBook(Map<String, Object> itemInfo)
	{
		String bizType = StringUtils.strVal(itemInfo.get("bizType"));
		String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
		String shopId = StringUtils.strVal(itemInfo.get("shopId"));
		String itemId = StringUtils.strVal(itemInfo.get("itemId"));
		// If getPrimaryKey returns null for this item, nothing is added.
		String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
		if(primaryKey!=null)
		{
			this.ignoreBookSet.add(primaryKey);
		}
	}
	
	/**
	 * 添加图书列表。
	 * @param itemInfoList
	 */
	public void addIgnoreBookList(List<Map<String, Object>> itemInfoList)
	{
		for(Map<String, Object> itemInfo : itemInfoList)
		{
			addIgnoreBook(itemInfo);
		}
	}
	
	/**
	 * 删除单本图书。
	 * @param primaryKey
	 */
	public void removeIgnoreBook(String primaryKey)
	{
		if(primaryKey!=null)
		{			
			this.ignoreBookSet.remove(primaryKey);
		}
	}
	
	/**
	 * 删除图书列表。
	 * @param itemInfoList
	 */
	public void removeIgnoreBookList(List<Map<String, Object>> itemInfoList)
	{
		// Builds each key the same way addIgnoreBook does, so an item added through that method
		// can be removed here.
		for(Map<String, Object> itemInfo : itemInfoList)
		{
			String bizType = StringUtils.strVal(itemInfo.get("bizType"));
			String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
			String shopId = StringUtils.strVal(itemInfo.get("shopId"));
			String itemId = StringUtils.strVal(itemInfo.get("itemId"));
			String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
			if(primaryKey!=null)
			{
				removeIgnoreBook(primaryKey);
			}
		}
	}
	
	/**
	 * 检测忽略图书列表中是否包含指定的图书。
	 * @param primaryKey
	 * @return
	 */
	public boolean containsIgnoreBook(String primaryKey)
	{
		// A null argument returns true only if a null entry was stored during the initial scan.
		return this.ignoreBookSet.contains(primaryKey);
	}
}
