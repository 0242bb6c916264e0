/*
 * Moves documents that match any keyword of a keyword group, but no banned item, from a source
 * index into a destination index, tagging each with docBaseType DistrustKeyword and its groupId.
 * collect builds the banned-item query once from violative_book.dat, then walks the groups in
 * sorted id order. For each group it ORs the group's keyword queries, requires that result with
 * MUST, excludes the banned query with MUST_NOT, and hands the combined query to collectDoc.
 * collectDoc copies all hits to the destination keyed by primaryKey, deletes them from the source
 * and commits both. collect ends by optimizing the destination and reopening the source.
 */
package com.obdevel.search.service.manage.book.verify.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.CustomMultiFieldQueryParser;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.util.ItemQueryUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

/**
 * 根据关键词分组收集“涉嫌违规”商品数据
 */
public class DistrustKeywordItemFilter {

	private final static Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	/**
	 * 缓存所有的关键词数据，按groupId存放
	 */
	private Map<String, List<Object>> keywordListBag;
	
	private String examineDataHome;
	
	public DistrustKeywordItemFilter(String examineDataHome, Map<String, List<Object>> keywordListBag) {
		System.out.println("DistrustKeywordItemFilter working...");
		this.examineDataHome = examineDataHome;
		this.keywordListBag = keywordListBag;
	}
	
	/**
	 * @param srcProvider 源数据，负责提供查询，
	 * @param destProvider 目标数据，负责收集数据
	 */
	public void collect(IndexProvider srcProvider, IndexProvider destProvider) throws Exception {
		// A null or empty group map returns at once, before either provider is reopened, so
		// neither index is touched.
		if (this.keywordListBag == null || this.keywordListBag.size() == 0) {
			System.out.println("DistrustKeywordItemFilter Completed.");
			return;
		}
		srcProvider.reopen(true);
		destProvider.reopen(true);
		
		// 在“涉嫌”中需要去掉违规书籍
		Query violativeQuery = ItemQueryUtils.getViolativeItemQuery(
				this.examineDataHome + "/violative_book.dat");
		
		String[] groupIds = new String[this.keywordListBag.size()];
		this.keywordListBag.keySet().toArray(groupIds);
		// Group ids sort as strings, e.g. "10" before "9". This fixed order decides which group a
		// document is attributed to when several groups match it.
		Arrays.sort(groupIds);
		for (String groupId : groupIds) {
			List<Object> keywordList = this.keywordListBag.get(groupId);
			
			Query query = getQuery(keywordList);
		
			BooleanQuery allQuery = new BooleanQuery();
			allQuery.add(violativeQuery, BooleanClause.Occur.MUST_NOT);
			allQuery.add(query, BooleanClause.Occur.MUST);
			
			collectDoc(groupId, allQuery, srcProvider, destProvider);
		}

		destProvider.optimize();
		srcProvider.reopen(true);
		
		System.out.println("DistrustKeywordItemFilter Completed.");
	}

	/**
	 * 把各关键词的查询以SHOULD组合成一个Query
	 */
	private Query getQuery(List<Object> keywordList) {
		String[] fields = {"itemName", "author", "press", "itemDesc"};
		CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields, analyzer);
		// With AND as the default operator, every term of a single keyword must be found, each in
		// at least one of the four fields.
		parser.setDefaultOperator(QueryParser.AND_OPERATOR);
		
		BooleanQuery allQuery = new BooleanQuery();
		int length = keywordList.size();
		for (int i = 0; i < length; i++) {
			String keyword = StringUtils.strVal(keywordList.get(i));
			// Keywords that come out empty from strVal, or that fail to parse, add no clause. If
			// none remain, the BooleanQuery has no clauses and matches nothing, so that group
			// collects no documents.
			if (!"".equals(keyword)) {
				Query query;
				try {
					query = parser.parse(keyword);
				} catch (Exception e) {
					query = null;
				}
				if (query != null) {
					// 只要任意一项包含均可添加到“涉嫌”中
					allQuery.add(query, BooleanClause.Occur.SHOULD);
				}
			}
		}
		
		parser = null;
		
		return allQuery;
	}
	
	private void collectDoc(String groupId, Query query, IndexProvider srcProvider, 
			IndexProvider destProvider) throws Exception {
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		IndexSearcher searcher = new IndexSearcher(srcProvider.getRAMDirectory());
		TopDocs docs = null;
		try {
			docs = searcher.search(query, 1);
		} catch (Exception e) {
			throw e;
		}
		if (docs.totalHits == 0) {
			return ;
		}
		try {
			docs = searcher.search(query, docs.totalHits);
		} catch (Exception e) {
			throw e;
		}
		
		Document doc = null;
		ScoreDoc[] scoreDocArray = docs.scoreDocs;
		Field docBaseTypeField = new Field("docBaseType", "DistrustKeyword", Field.Store.YES, Field.Index.NOT_ANALYZED);
		for (int i = 0; i < scoreDocArray.length; i++) {
			ScoreDoc scoreDoc = scoreDocArray[i];

			doc = searcher.doc(scoreDoc.doc);
			doc.add(docBaseTypeField);
			
			// groupId gets a fresh Field for each document because its value changes from group to
			// group, while the docBaseType field is one instance reused for every document.
			doc.add(new Field("groupId", groupId, Field.Store.YES, Field.Index.NOT_ANALYZED));
			
			Term termPrimaryKey = new Term("primaryKey", doc.get("primaryKey"));
			
			destProvider.updateDocument(termPrimaryKey, doc);
			
			srcProvider.deleteDocument(termPrimaryKey);
		}
		
		destProvider.commit();
		srcProvider.commit();
	}
}
