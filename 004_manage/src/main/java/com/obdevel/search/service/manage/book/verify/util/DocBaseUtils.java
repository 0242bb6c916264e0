/*
 * Static helpers manage a set of named index stores, each wrapped in an IndexProvider and held in
 * a name-to-provider map. They open the stores from a name-to-directory map, report their sizes,
 * move, copy or delete item documents by a primary key built from four item fields, and build
 * Lucene searchers over the stores' in-memory directories. Callers pass in the map filled by
 * initDocBaseProviders, and cleanAllDocBaseBook reads Global.docBaseProviderBag instead. So every
 * write here reaches the same shared providers, and each write path commits after changing a
 * store.
 */
package com.obdevel.search.service.manage.book.verify.util;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.ConfigHelper;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.index.ItemDocument4Verify;
import com.obdevel.search.service.manage.book.verify.search.DocBaseBookSearcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ParallelMultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;

public class DocBaseUtils {

	/**
	 * Reads the store directories from a fixed config path and opens a provider for each one; the
	 * filled map is then dropped.
	 */
	public static void main(String[] args) throws Exception {
		String configFile = "E:/search/src/trunk/kmanage/conf/verify_service_manager.conf";
		//获得各个索引库的信息
        Map<String, String> docBaseDirMap = ConfigHelper.getDocBaseIndexDirConfig(configFile);
        //索引库
        Map<String, IndexProvider> docBaseProviderBag = new HashMap<String, IndexProvider>();
        initDocBaseProviders(docBaseProviderBag, docBaseDirMap);
	}

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private DocBaseUtils() {
    	
    }

	/**
	 * 初始化，分库索引
	 * @param docBaseProviderBag
	 * @param docBaseDirMap
	 * @throws Exception 
	 */
    public static void initDocBaseProviders(Map<String, IndexProvider> docBaseProviderBag, Map<String, String> docBaseDirMap) throws Exception {
    	
    	// Walks a snapshot array of the config keys, so the loop does not depend on the map's
    	// iterator.
    	String[] keys = new String[docBaseDirMap.size()];
    	docBaseDirMap.keySet().toArray(keys);
    	for (String key : keys) {
    		String indexDir = docBaseDirMap.get(key);
    		IndexProvider provider = null;
    		try {
    			// Any failure is rethrown at once, so providers opened for earlier keys stay in
    			// the bag while later keys get none.
    			provider = new IndexProvider(indexDir, false);
    		} catch (Exception e) {
    			throw e;
    		}
    		// A provider already under the same key is replaced without being closed.
    		docBaseProviderBag.put(key, provider);
    	}
    	
    }
    
    /**
     * 动态库关闭 
     * @param docBaseProviderBag
     * @throws Exception 
     */
    @SuppressWarnings("unused")
	public static void closeDocBaseProviders(Map<String, IndexProvider> docBaseProviderBag) throws Exception {
    	
    	// Prints each store name, but only closes, with close(true), providers whose
    	// isModifyIndex() is true; the others are left open.
    	String[] keys = new String[docBaseProviderBag.size()];
    	docBaseProviderBag.keySet().toArray(keys);
    	for (String key : keys) {
    		System.out.println(key);
    		IndexProvider provider = docBaseProviderBag.get(key);
    		if (provider.isModifyIndex()) {
    			try {
    				provider.close(true);
    			} catch (Exception e) {
    				throw e;
    			}
    		}
    	}
    	
    }

    /**
     * 获得各个索引库信息
     * @param docBaseProviderBag
     * @return
     */
    public static Map<String, Object> getDocBaseInfo(Map<String, IndexProvider> docBaseProviderBag) {
    	
    	// Maps each store name to the provider's maxDoc() value; the result is a fresh map, so
    	// callers may change it.
    	Map<String, Object> info = new HashMap<String, Object>();
    	String[] keys = new String[docBaseProviderBag.size()];
    	docBaseProviderBag.keySet().toArray(keys);
    	for (String key : keys) {
    		IndexProvider provider = docBaseProviderBag.get(key);
    		info.put(key, provider.maxDoc());
    	}
    	return info;
    	
    }

    /**
     * 移动或拷贝指定书到名称库-修改名称
     * @param itemInfo
     * @param srcDocBase
     * @param destDocBase
     * @param docBaseProviderBag
     * @throws Exception 
     */
    @SuppressWarnings("unused")
	public static void moveDocBaseBookIndexDocument(Map<String, Object> itemInfo, String srcDocBase, String destDocBase, Map<String, IndexProvider> docBaseProviderBag) throws Exception {
    	
    	// The names are compared ignoring case, so "FrozenBook" and "frozenbook" count as the same
    	// store and nothing is moved.
    	if (srcDocBase.equalsIgnoreCase(destDocBase)) {
    		return;
    	}
    	IndexProvider srcDocBaseProvider = docBaseProviderBag.get(srcDocBase);
    	IndexProvider destDocBaseProvider = docBaseProviderBag.get(destDocBase);
    	
    	String bizType = StringUtils.strVal(itemInfo.get("bizType"));
    	String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
    	String shopId = StringUtils.strVal(itemInfo.get("shopId"));
    	String itemId = StringUtils.strVal(itemInfo.get("itemId"));
    	// The key comes from bizType, saleStatus, shopId and itemId; a null key means the item
    	// cannot be located, so nothing changes.
    	String primaryKey = ItemDocument4Verify.getPrimaryKey(bizType, saleStatus, shopId, itemId);
    	
    	if (primaryKey == null) {
    		return;
    	}
    	Term termPrimaryKey = new Term("primaryKey", primaryKey);
    	// Reads the document from the source store, found by the same primary-key term that is
    	// later used to replace and delete it.
    	Document doc = srcDocBaseProvider.queryDocument(termPrimaryKey);
    	
    	try {
    		// 在目标库中添加文档
    		destDocBaseProvider.updateDocument(termPrimaryKey, doc);
    		// The destination is committed before any delete, so if a later delete fails, the
    		// document still exists in the destination.
    		destDocBaseProvider.commit();
    		
    		// 在目标库以外的各库中删除指定文档
			String[] keys = new String[docBaseProviderBag.size()];
			docBaseProviderBag.keySet().toArray(keys);
			// Deletes the key from every store except the destination, source included. Example:
			// with stores A, B and C, source A and destination B, the document ends up only in B.
			for (String key : keys) {
				if (! key.equalsIgnoreCase(destDocBase)) {
					IndexProvider provider = docBaseProviderBag.get(key);
					provider.deleteDocument(termPrimaryKey);
					provider.commit();
				}
			}
    	} catch (Exception e) {
    		throw e;
    	}
    	
    }

    /**
     * 移动或拷贝指定书到名称库-修改名称
     * @param itemInfoList
     * @param srcDocBase
     * @param destDocBase
     * @param docBaseProviderBag
     * @throws Exception 
     */
    public static void moveDocBaseBookIndexDocuments(List<Map<String, Object>> itemInfoList, String srcDocBase, String destDocBase, Map<String, IndexProvider> docBaseProviderBag) throws Exception {
    	
    	// Items are moved one at a time, and the first exception stops the rest; items already
    	// moved stay moved.
    	for (Map<String, Object> itemInfo : itemInfoList) {
    		moveDocBaseBookIndexDocument(itemInfo, srcDocBase, destDocBase, docBaseProviderBag);
    	}
    	
    }
    
    /**
     * 获得所有书的主键
     * @param indexProvider
     * @return
     */
	public static HashSet<String> getAllBookPrimaryKey(IndexProvider indexProvider) {
		
		// Scans the provider's RAM directory with its own reader; if the reader cannot be opened,
		// an empty set is returned.
		HashSet<String> primaryKeySet = new HashSet<String>();
		
		IndexReader reader = null;
		
		try {
			reader = IndexReader.open(indexProvider.getRAMDirectory());
		} catch (Exception e) { }

		if (reader == null) {
			return primaryKeySet;
		}
		
    	int docCount = reader.maxDoc();
    	Document doc = null;
    	// Visits every document slot from 0 to maxDoc-1; documents without a primaryKey field are
    	// skipped, and duplicate keys collapse in the set.
    	for (int i = 0; i < docCount; ++i) {
    		try {
				doc = reader.document(i);
			} catch (Exception e) { }
			if (doc != null) {
				String primaryKey = doc.get("primaryKey");
				if (primaryKey != null) {
					primaryKeySet.add(primaryKey);
				}
			}
    	}
    	
		return primaryKeySet;
	}
    
    /**
     * 在全部ku中删除指定文档
     * @param itemInfoList
     */
    public static void cleanAllDocBaseBook(List<Map<String, Object>> itemInfoList) {
    	
		// Six fixed store names are looked up in the global bag; a name with no provider gives
		// null, which cleanDocBaseBookIndex ignores.
		String[] docBaseNames = {
				"CrudeUnauditedBook",
				"UnconfirmedBook",
				"UseUnauditedBook",
				"FilteredUnauditedBook",
				"WaitApprovedBook",
				"FrozenBook"
		};
		
		String docBaseName;
		IndexProvider provider;
		
		for (String tmp : docBaseNames) {
			docBaseName = tmp;
			provider = Global.docBaseProviderBag.get(docBaseName);
			cleanDocBaseBookIndex(provider, itemInfoList);
		}
    	
    }

    /**
     * 在全部ku中删除指定文档
     * @param docBaseProviderBag
     * @param itemInfoList
     */
    public static void cleanAllDocBaseBookIndex(Map<String, IndexProvider> docBaseProviderBag, List<Map<String, Object>> itemInfoList) {
    	
    	String[] keys = new String[docBaseProviderBag.size()];
    	docBaseProviderBag.keySet().toArray(keys);
    	for (String key : keys) {
    		IndexProvider provider = docBaseProviderBag.get(key);
    		cleanDocBaseBookIndex(provider, itemInfoList);
    	}
    	
    }
    
	/**
	 * 在指定的ku中删除指定文档
	 * @param provider
	 * @param itemInfoList
	 */
	public static void cleanDocBaseBookIndex(IndexProvider provider, List<Map<String, Object>> itemInfoList) {
		
		// Null inputs are a no-op, which lets callers pass a lookup result straight through.
		if (provider == null || itemInfoList == null) {
			return;
		}
		
		// Collects one primary-key term per item whose key can be built, so all of them are
		// deleted in one call.
		List<Term> termList = new LinkedList<Term>();
		for (Map<String, Object> itemInfo : itemInfoList) {
	    	
	    	String bizType = StringUtils.strVal(itemInfo.get("bizType"));
	    	String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
	    	String shopId = StringUtils.strVal(itemInfo.get("shopId"));
	    	String itemId = StringUtils.strVal(itemInfo.get("itemId"));
	    	
	    	String primaryKey = ItemDocument4Verify.getPrimaryKey(bizType, saleStatus, shopId, itemId);
	    	
	    	if (primaryKey != null) {
	    		Term termPrimaryKey = new Term("primaryKey", primaryKey);
	    		termList.add(termPrimaryKey);
	    	}
		}
		
		// With no usable keys, the method returns before touching the store, so nothing is
		// committed.
		if (termList.size() == 0) {
			return;
		}
		
		Term[] terms = new Term[termList.size()];
		termList.toArray(terms);
		
		// Delete and commit are tried separately and only print their errors, so this method never
		// throws from them, and the commit is tried even if the delete failed.
		try {
			provider.deleteDocuments(terms);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			provider.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
    /**
     * 获得远程索引库中的文档
     * @param searcher
     * @param term
     * @return
     * @throws Exception 
     */
    @SuppressWarnings("unused")
	public static Document getRemoteIndexDocument(ParallelMultiSearcher searcher, Term term) throws Exception {
    	
    	// A null term short-circuits to null instead of building a query.
    	if (term == null) {
    		return null;
    	}
    	
    	Query query = new TermQuery(term);
    	// Asks for only the top hit; when several searchers hold the key, just the best-scoring
    	// document is returned, and null is returned when nothing matches.
    	TopDocs topDocs = searcher.search(query, 1);
    	int docId;
    	Document doc = null;
    	if (topDocs.totalHits > 0) {
    		docId = topDocs.scoreDocs[0].doc;
    		doc = searcher.doc(docId);
    	}
    	
    	return doc;
    	
    }
    
    /**
     * 从远程库中查询到指定文档，并复制到分库
     * @param itemInfoList
     * @param searcher
     * @param provider
     * @throws Exception
     */
    @SuppressWarnings("unused")
	public static void copyRemoteIndexDocuments(List<Map<String, Object>> itemInfoList, ParallelMultiSearcher searcher, IndexProvider provider) throws Exception {
    	
		// Items with no buildable key or no remote match are skipped. The rest are written by key
		// into the one target store.
		for (Map<String, Object> intemInfo : itemInfoList) {
			
			String bizType = StringUtils.strVal(intemInfo.get("bizType"));
			String saleStatus = StringUtils.strVal(intemInfo.get("saleStatus"));
			String shopId = StringUtils.strVal(intemInfo.get("shopId"));
			String itemId = StringUtils.strVal(intemInfo.get("itemId"));
			
			String primaryKey = ItemDocument4Verify.getPrimaryKey(bizType, saleStatus, shopId, itemId);
			if (primaryKey == null) {
				continue;
			}
			Term termPrimaryKey = new Term("primaryKey", primaryKey);
			
			Document doc = getRemoteIndexDocument(searcher, termPrimaryKey);
			if (doc == null) {
				continue;
			}
			
			provider.updateDocument(termPrimaryKey, doc);
			
		}
		// A single commit after the loop covers all the copied items, so an exception inside the
		// loop skips the commit.
		provider.commit();
    	
    }
    
    /**
     * 合并分索引库
     * @param docBaseProviderBag
     * @return
     * @throws Exception 
     */
    public static ParallelMultiSearcher getMultiSearcher(Map<String, IndexProvider> docBaseProviderBag) throws Exception {

    	// Builds one IndexSearcher per provider over its RAM directory and joins them into a
    	// parallel searcher.
    	List<IndexSearcher> list = new LinkedList<IndexSearcher>();
    	
    	for (String key : docBaseProviderBag.keySet()) {
    		IndexProvider provider = docBaseProviderBag.get(key);
    		list.add(new IndexSearcher(provider.getRAMDirectory()));
    	}
		// An empty bag returns null rather than a searcher, so callers must check for it.
		if (list.size() == 0) {
			return null;
		} else {
			IndexSearcher[] searchers = new IndexSearcher[list.size()];
			list.toArray(searchers);
			return new ParallelMultiSearcher(searchers);
		}
    	
    }
    
    /**
     * 获得不同内存库的查询句柄
     * @param docBaseType
     * @param docBaseProviderBag
     * @return
     * @throws Exception 
     */
    public static DocBaseBookSearcher
    getDocBaseSearcher(String docBaseType, Map<String, IndexProvider> docBaseProviderBag) throws Exception {
    	
    	DocBaseBookSearcher searcher = null;
    	
    	String docBaseName = "";
    	
		// Maps the type to a store name. Example: "Unconfirmed" gives UnconfirmedBook, while "" or
		// "DistrustKeyword" gives UseUnauditedBook. Any other type leaves the name empty and ends
		// in the exception below.
		if ("Unconfirmed".equalsIgnoreCase(docBaseType)) {
			docBaseName = "UnconfirmedBook";
		} else if (StringUtils.inArray(docBaseType,
				 new String[]{"", "DistrustBanned", "DistrustKeyword", "UnknowPress", "NonSuspicious"})) {
			docBaseName = "UseUnauditedBook";
		} else if ("WaitApproved".equalsIgnoreCase(docBaseType)) {
			docBaseName = "WaitApprovedBook";
		} else if ("FrozenBook".equalsIgnoreCase(docBaseType)) {
			docBaseName = "FrozenBook";
		} else if ("Filtered".equalsIgnoreCase(docBaseType)) {
			docBaseName = "FilteredUnauditedBook";
		}
		
		if (! "".equals(docBaseName)) {
			IndexProvider provider = docBaseProviderBag.get(docBaseName);
			RAMDirectory ramIndexDir = null;
			try {
				ramIndexDir = provider.getRAMDirectory();
			} catch (Exception e) {
				throw e;
			}
			// A null RAM directory leaves the searcher null, which is reported by the same
			// exception as an unknown type.
			if (ramIndexDir != null) {
				searcher = new DocBaseBookSearcher(ramIndexDir);
			}
		}
    	
		if (searcher == null) {
			throw new Exception("Can not create a searcher object");
		}
		
		return searcher;
    	
    }

    /**
     * Builds a fresh failure result each call: result "0", an error text saying the index query
     * failed, and zero search time, page and hit counts, all held as strings.
     */
    public static Map<String, Object>
    getFailureSearchBag() {

    	Map<String, Object> searchBag = new HashMap<String, Object>();
    	searchBag.put("result", "0");
		searchBag.put("error", "查询索引失败");
		searchBag.put("searchTime", "0");
		searchBag.put("currentPage", "0");
		searchBag.put("pageCount", "0");
		searchBag.put("hitsCount", "0");

		return searchBag;
    	
    }
    
}
