/*
 * Manages a map of local Lucene index providers keyed by doc-base name. initDocBaseProviders fills
 * that map, and every other provider method reads it. The methods report per-base document counts,
 * move a book's document from one base to another, delete books from bases, and copy documents
 * from a remote searcher into a local provider. A book is identified by a primaryKey term built by
 * BookDocument.getPrimaryKey from bizType, saleStatus, shopId and itemId. Whenever that key is
 * null, the record is skipped.
 */
package com.obdevel.search.service.manage.book.admin.util;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.manage.book.admin.ConfigHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class DocBaseUtils
{

	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception
	{
		//测试initDocBaseProviders functions。
		String configFile = "E:/search/src/trunk/kmanage/conf/admin_book_service_manager.conf";
		// Manual check of initDocBaseProviders. It reads the name-to-directory map from a fixed
		// config path and opens providers into a fresh map.
		Map<String, String> docBaseDirMap = ConfigHelper.getDocBaseIndexDirConfig(configFile);
		Map<String, IndexProvider> docBaseProviderBag = new HashMap<String, IndexProvider>();
		initDocBaseProviders(docBaseProviderBag, docBaseDirMap);
	}

	/**
	 * 构造函数。
	 */
	private DocBaseUtils()
	{
		
	}
	
	/**
	 * 初始化包库引擎的IndexProvider对象。
	 * @param docBaseProviderBag
	 * @param docBaseDirMap
	 * @throws Exception 
	 */
	public static void initDocBaseProviders(Map<String, IndexProvider> docBaseProviderBag, Map<String, String> docBaseDirMap) throws Exception
	{
		// The keys are snapshotted into an array, so the loop reads docBaseDirMap and writes only
		// to docBaseProviderBag.
		String[] keys = new String[docBaseDirMap.size()];
		docBaseDirMap.keySet().toArray(keys);
		for(String key : keys)
		{
			String indexDir = docBaseDirMap.get(key);
			IndexProvider provider = null;
			try
			{
				// Any failure is rethrown. Providers already put into the bag remain there, and
				// the remaining directories are not opened.
				provider = new IndexProvider(indexDir, false);
			}
			catch(Exception e)
			{
				throw e;
			}
			docBaseProviderBag.put(key, provider);
		}
	}
	
	/**
	 * 关闭包库引擎的IndexProvider对象。
	 * @param docBaseProviderBag
	 * @throws Exception 
	 */
	public static void closeDocBaseProviders(Map<String, IndexProvider> docBaseProviderBag) throws Exception
	{
		String[] keys = new String[docBaseProviderBag.size()];
		docBaseProviderBag.keySet().toArray(keys);
		for(String key : keys)
		{
			IndexProvider provider = docBaseProviderBag.get(key);
			// Only providers whose isModifyIndex returns true are closed, with close(true). The
			// first exception stops the remaining closes.
			if(provider.isModifyIndex())
			{
				try
				{
					provider.close(true);
				}
				catch(Exception e)
				{
					throw e;
				}
			}
		}
	}
	
	/**
	 * 获取包库引擎的信息。
	 * @param docBaseProviderBag
	 * @return
	 */
	public static Map<String, Object> getDocBaseInfo(Map<String, IndexProvider> docBaseProviderBag)
	{
		Map<String, Object> info = new HashMap<String, Object>();
		String[] keys = new String[docBaseProviderBag.size()];
		docBaseProviderBag.keySet().toArray(keys);
		for(String key : keys)
		{
			IndexProvider provider = docBaseProviderBag.get(key);
			// Maps each base name to the boxed value of its provider's maxDoc().
			info.put(key, provider.maxDoc());
		}
		return info;
	}
	
	/**
	 * 将srcDocBase中的指定的书，移动到destDocBase中去。
	 * @param bookInfo
	 * @param srcDocBase
	 * @param destDocBase
	 * @param docBaseProviderBag
	 * @throws Exception 
	 */
	public static void moveDocBaseBookIndexDocument(Map<String, Object> bookInfo, String srcDocBase, String destDocBase, Map<String, IndexProvider> docBaseProviderBag) throws Exception
	{
		// The names are compared without regard to case, so "A" and "a" count as the same base and
		// nothing is moved.
		if(srcDocBase.equalsIgnoreCase(destDocBase))
		{
			return;
		}
		IndexProvider srcDocBaseProvider = docBaseProviderBag.get(srcDocBase);
		IndexProvider destDocBaseProvider = docBaseProviderBag.get(destDocBase);
		String bizType = StringUtils.strVal(bookInfo.get("bizType"));
		String saleStatus = StringUtils.strVal(bookInfo.get("saleStatus"));
		String shopId = StringUtils.strVal(bookInfo.get("shopId"));
		String itemId = StringUtils.strVal(bookInfo.get("itemId"));
		// A null key means the record cannot be located, so the method returns without touching
		// any index.
		String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
		if(primaryKey==null)
		{
			return;
		}
		Term termPrimaryKey = new Term("primaryKey", primaryKey);
		// Reads the stored document from the source base. It is turned into a record and rebuilt
		// by BookDocument, instead of the retrieved instance being written back.
		Document doc = srcDocBaseProvider.queryDocument(termPrimaryKey);
		Map<String, Object> tmpRecord = BookDocument.getRecord(doc);
		doc = BookDocument.getDoc(tmpRecord);
		// Replaces any document with the same primaryKey in the destination and commits before the
		// deletions below. The book is therefore present in the destination before it is removed
		// elsewhere.
		destDocBaseProvider.updateDocument(termPrimaryKey, doc);
		destDocBaseProvider.commit();
		
		//删除其他包库中保存的索引文档。
		String[] keys = new String[docBaseProviderBag.size()];
		docBaseProviderBag.keySet().toArray(keys);
		// Deletes the key from every other base, including the source, and commits each one
		// separately. The skip check ignores case, like the check at the top of the method.
		for(String key : keys)
		{
			if(key.equalsIgnoreCase(destDocBase))
			{
				continue;
			}
			IndexProvider provider = docBaseProviderBag.get(key);
			provider.deleteDocument(termPrimaryKey);
			provider.commit();
		}
	}

	/**
	 * 将srcDocBase中的图书批量迁移到destDocBase包库。
	 * @param itemInfoList
	 * @param srcDocBase
	 * @param destDocBase
	 * @param docBaseProviderBag
	 * @throws Exception 
	 */
	public static void moveDocBaseBookIndexDocuments(List<Map<String, Object>> itemInfoList, String srcDocBase, String destDocBase, Map<String, IndexProvider> docBaseProviderBag) throws Exception
	{
		// Each book is moved and committed on its own. An exception stops the loop, and the moves
		// already committed stay in place.
		for(Map<String, Object> itemInfo : itemInfoList)
		{
			moveDocBaseBookIndexDocument(itemInfo, srcDocBase, destDocBase, docBaseProviderBag);
		}
	}
	
	/**
	 * 清理所有包库中的指定的书的全部索引文档。
	 * @param docBaseProviderBag
	 * @param itemInfoList
	 */
	public static void cleanAllDocBaseBookIndex(Map<String, IndexProvider> docBaseProviderBag, List<Map<String, Object>> itemInfoList)
	{
		// Applies cleanDocBaseBookIndex to every provider in the bag, so the listed books are
		// deleted from all bases.
		String[] keys = new String[docBaseProviderBag.size()];
		docBaseProviderBag.keySet().toArray(keys);
		for(String key : keys)
		{
			IndexProvider provider = docBaseProviderBag.get(key);
			cleanDocBaseBookIndex(provider, itemInfoList);
		}
	}
	
	/**
	 * 清理provider包库中的指定的书，将书的索引删除。
	 * @param provider
	 * @param itemInfoList
	 */
	public static void cleanDocBaseBookIndex(IndexProvider provider, List<Map<String, Object>> itemInfoList)
	{
		// A null provider or list returns quietly, with no delete and no commit.
		if((provider==null)||(itemInfoList==null))
		{
			return;
		}
		List<Term> termList = new LinkedList<Term>();
		for(Map<String, Object> itemInfo : itemInfoList)
		{
			String bizType = StringUtils.strVal(itemInfo.get("bizType"));
			String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
			String shopId = StringUtils.strVal(itemInfo.get("shopId"));
			String itemId = StringUtils.strVal(itemInfo.get("itemId"));
			String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
			if(primaryKey==null)
			{
				continue;
			}
			termList.add(new Term("primaryKey", primaryKey));
		}
		// If every record gave a null key, nothing is deleted and nothing is committed.
		if(termList.size()==0)
		{
			return;
		}
		Term[] terms = new Term[termList.size()];
		termList.toArray(terms);
		try
		{
			// All terms are deleted in one call. An error is printed and the commit is still
			// attempted. A commit error is also only printed, so neither step throws to the
			// caller.
			provider.deleteDocuments(terms);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			provider.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 检索远程图书索引引擎，获取指定的图书索引文档。
	 * @param searcher
	 * @param term
	 * @return
	 * @throws Exception 
	 */
	public static Document getRemoteIndexDocument(FreshParallelMultiSearcher searcher, Term term) throws Exception
	{
		// A null term returns null without searching.
		if(term==null)
		{
			return null;
		}
		Query query = new TermQuery(term);
		// Asks for a single hit. If several documents share the key, only the top-scored one is
		// returned. Zero hits give null.
		TopDocs topDocs = searcher.search(query, 1);
		Document doc = null;
		if(topDocs.totalHits>0)
		{
			doc = searcher.doc(topDocs.scoreDocs[0].doc);
		}
		return doc;
	}
	
	/**
	 * 从远程图书索引引擎中将图书信息同步到本地图书引擎。
	 * @param itemInfoList
	 * @param searcher
	 * @param provider
	 * @throws Exception 
	 */
	public static void copyRemoteIndexDocuments(List<Map<String, Object>> itemInfoList, FreshParallelMultiSearcher searcher, IndexProvider provider) throws Exception
	{
		// Books with a null key, and books the remote searcher does not find, are skipped. Each
		// found document is rebuilt through BookDocument and replaces the local one with the same
		// key.
		for(Map<String, Object> itemInfo : itemInfoList)
		{
			String bizType = StringUtils.strVal(itemInfo.get("bizType"));
			String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
			String shopId = StringUtils.strVal(itemInfo.get("shopId"));
			String itemId = StringUtils.strVal(itemInfo.get("itemId"));
			String primaryKey = BookDocument.getPrimaryKey(bizType, saleStatus, shopId, itemId);
			if(primaryKey==null)
			{
				continue;
			}
			Term termPrimaryKey = new Term("primaryKey", primaryKey);
			Document doc = getRemoteIndexDocument(searcher, termPrimaryKey);
			if(doc==null)
			{
				continue;
			}
			Map<String, Object> tmpRecord = BookDocument.getRecord(doc);
			doc = BookDocument.getDoc(tmpRecord);
			provider.updateDocument(termPrimaryKey, doc);
		}
		// One commit covers every update in the loop. An exception mid-loop means this commit is
		// never reached.
		provider.commit();
	}
}
