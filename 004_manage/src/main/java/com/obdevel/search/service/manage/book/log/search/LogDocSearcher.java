/*
 * Runs searches over the operation-log index. search turns a map of criteria into one Lucene query
 * through getLogQuery, sorts the matches by verifyTime descending, and hands the hits to the
 * inherited pager, which cuts out the current page. LogDocument.getRecord converts each document
 * on that page back into a map. The result map carries the records, the elapsed time and the
 * paging counts. The reader is fixed at construction, and the operator set through
 * setDefaultOperator applies to every free-text criterion parsed after that.
 */
package com.obdevel.search.service.manage.book.log.search;

import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.dev.lucene.search.HitsPager;
import com.obdevel.dev.lucene.search.QueryUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.log.index.LogDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.util.Version;

public class LogDocSearcher extends HitsPager{
	/**
	 * 操作日志文档检索.
	 */
	private IndexReader indexReader;
	
	/**
	 * 操作日志查询解析默认操作符.
	 */
	private QueryParser.Operator defaultOperator = QueryParser.OR_OPERATOR;
	
	/**
	 * 排序方式.
	 */
	private int defaultSort = 0;
	
	
	/**
	 * One StandardAnalyzer is shared by every instance; only the criteria that go through the
	 * query parser are tokenized by it, not the term criteria.
	 */
	protected static final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);

	
	/**
	 * Fails fast on a null reader, for example when LogUtils.getReader found no writer for the
	 * requested months and returned null.
	 */
	public LogDocSearcher(IndexReader indexReader) throws Exception {
		if(indexReader == null)
			throw new Exception("IndexReader object is null");
		
		this.indexReader = indexReader;		
	}

	/**
	 * 设置查询解析默认逻辑操作符.
	 * @param defaultOperator
	 */
	public void setDefaultOperator(QueryParser.Operator defaultOperator){
		this.defaultOperator = defaultOperator;
	}
	
	/**
	 * 获取查询解析默认逻辑操作符.
	 * @return Operator
	 */
	public QueryParser.Operator getDefaultOperator() {
		return this.defaultOperator;
	}
	
	/**
	 * 获取排序方式.
	 * @return int
	 */
	public int getDefaultSort() {
		return defaultSort;
	}

	/**
	 * 设置排序方式.
	 * @param defaultSort
	 */
	public void setDefaultSort(int defaultSort) {
		this.defaultSort = defaultSort;
	}

	/**
	 * 构建Luence查询语句.
	 * @param fieldName
	 * @param keyword
	 * @return Query
	 */
	private Query getParseQuery(final String fieldName, final String keyword) {
		// A new parser is built on each call, so it uses the operator in force at call time.
		CustomQueryParser parse = new CustomQueryParser(fieldName, analyzer);
		parse.setDefaultOperator(defaultOperator);
		
		Query query = null;
		// A keyword the parser cannot handle yields null rather than an exception, and getLogQuery
		// then drops that criterion.
		try {
			query = parse.parse(keyword);
		} catch (ParseException e) {
			query = null;
		}		
		
		return query;
	}

	/**
	 * 构建Luence查询语句.
	 * @param fieldMap
	 * @return Query
	 */
	private Query getLogQuery(Map<String, Object> fieldMap) {
		// Each criterion is optional; a value that strVal turns into the empty string adds no
		// clause.
		String adminRealName = StringUtils.strVal(fieldMap.get("adminRealName"));
		// Term queries skip the analyzer, so their values must equal the indexed terms exactly;
		// verifyMode and verifyAct are lowercased for this, while the other term fields are
		// matched as given.
		String verifyMode = StringUtils.strVal(fieldMap.get("verifyMode")).toLowerCase();
		String verifyTime = StringUtils.strVal(fieldMap.get("verifyTime"));
		String verifyAct = StringUtils.strVal(fieldMap.get("verifyAct")).toLowerCase();
		String primaryKey = StringUtils.strVal(fieldMap.get("primaryKey"));
		String bizType = StringUtils.strVal(fieldMap.get("bizType"));
		String shopId = StringUtils.strVal(fieldMap.get("shopId"));
		String itemId = StringUtils.strVal(fieldMap.get("itemId"));
		String itemName = StringUtils.strVal(fieldMap.get("itemName"));
		String shopName = StringUtils.strVal(fieldMap.get("shopName"));
		
		List<Query> queryList = new ArrayList<Query>();
		// The admin name, itemName and shopName go through the parser so they are tokenized; the
		// other fields are exact term matches.
		if(!"".equals(adminRealName)) 
			queryList.add(getParseQuery("adminRealName", adminRealName));
		
		if(!"".equals(verifyMode)) 
			queryList.add(QueryUtils.getTermQuery("verifyMode", verifyMode));
		
		if(!"".equals(verifyTime)) 
			queryList.add(QueryUtils.getTermQuery("verifyTime", verifyTime));
		
		if(!"".equals(verifyAct)) 
			queryList.add(QueryUtils.getTermQuery("verifyAct", verifyAct));
		
		if(!"".equals(primaryKey)) 
			queryList.add(QueryUtils.getTermQuery("primaryKey", primaryKey));
		
		if(!"".equals(bizType)) 
			queryList.add(QueryUtils.getTermQuery("bizType", bizType));
		
		if(!"".equals(shopId)) 
			queryList.add(QueryUtils.getTermQuery("shopId", shopId));
		
		if(!"".equals(itemId)) 
			queryList.add(QueryUtils.getTermQuery("itemId", itemId));
		
		if(!"".equals(itemName)) 
			queryList.add(getParseQuery("itemName", itemName));
		
		if(!"".equals(shopName)) 
			queryList.add(getParseQuery("shopName", shopName));
		
		// Every clause is MUST, so a document has to meet all the given criteria. Null clauses
		// from failed parses are skipped, so if every parse fails the result is an empty
		// BooleanQuery, not null.
		if(queryList.size() > 0) {	
			BooleanQuery allQuery = new BooleanQuery();
			for(Query query : queryList) {
				if(query != null) 
					allQuery.add(query, BooleanClause.Occur.MUST);
			}
			
			queryList.clear();
			
			return allQuery;
		}
		
		// With no criteria at all the result is null, and search then runs no query.
		return null;
	}

	/**
	 * 操作日志索引检索.
	 * @param fieldMap
	 * @return Map
	 * @throws Exception
	 */
	public Map<String, Object> search(Map<String, Object> fieldMap) throws Exception {
		Map<String, Object> resultSet = new HashMap<String, Object>();
		
		Query query = getLogQuery(fieldMap);
		// Sorts on verifyTime as a string in reverse order, so larger verifyTime strings come
		// first.
		Sort sort = new Sort(new SortField[]{ new SortField("verifyTime", SortField.STRING, true) });
		
		// A new searcher is built over the shared reader on each call.
		Searcher searcher = new IndexSearcher(indexReader);
		
		// The timing covers searching and paging but not the conversion of records below.
		double beginTime = System.currentTimeMillis();
		
		TopFieldDocs docs = null; 
		try{
			// With a null query, docs stays null and is still passed to takePageHits.
			if (searcher != null && query != null && sort != null)
			   docs = searcher.search(query, null, getMaxDocCount(), sort);
		}catch(Exception ex) {
			throw ex;
		}
		
		List<Document> hitsList = null;
		try{
		    // The inherited pager picks the documents of the current page out of docs.
		    hitsList = takePageHits(searcher, docs);
		}catch(Exception ex) {
			throw ex;
		}
		
		// The division is done in double arithmetic, so 250 ms gives 0.25 and is stored as the
		// string "0.25".
		double totalTime = (System.currentTimeMillis() - beginTime) / 1000;
		
		List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
		for(int i=0; i<hitsList.size(); i++) {
			Map<String, Object> record = LogDocument.getRecord(hitsList.get(i));
			
			documents.add(record);
		}
		
		// Status is "0" here; LogUtils.getFailureSearchBag uses the same keys, adds error and
		// leaves out documents.
		resultSet.put("status", "0");
		resultSet.put("searchTime", String.valueOf(totalTime));
		resultSet.put("documents", documents);
		//分页用数据
		resultSet.put("currentPage", getCurrentPage());
		resultSet.put("pageCount", getPageCount());
		resultSet.put("hitsCount", getHitsCount());
		
		//Clear the Garbage			
		query = null;
		sort = null;
		hitsList = null;
		
		return resultSet;
	}
}
