/*
 * Loads keyword groups from the database when the object is built. For each group, in sorted id
 * order, it matches books against any of the group's keywords, excludes books matched by the
 * banned-book file, and re-indexes each hit with a docBaseType of "DistrustKeyword" and a groupId
 * field. getQuery ORs the per-keyword queries, collect wraps the result with the exclusion, and
 * collectDoc searches, rebuilds and upserts the hits by primaryKey. The keyword bag is read only
 * in the constructor, while the banned-book query is rebuilt on every collect. setIgnoreBookHelper
 * must be called before collect.
 */
package com.obdevel.search.service.manage.book.admin.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.CustomMultiFieldQueryParser;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.manage.book.admin.util.BookQueryUtils;
import com.obdevel.search.service.manage.book.admin.util.DistrustDataUtils;
import com.obdevel.search.service.manage.book.admin.util.IgnoreBookHelper;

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
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

/**
 * 不值钱关键字
 * 
 */
public class DistrustKeywordBookFilter {

	private static final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	/**
	 * Maps a group id to its keywords. It is filled once by the constructor, so database changes
	 * need a new instance.
	 */
	private Map<String, List<Object>> keywordListBag;
	private IgnoreBookHelper ignoreHelper;
	private String examineDataHome;

	public DistrustKeywordBookFilter(String examineDataHome, DBOperator dbo ) {
        this.examineDataHome = examineDataHome;
        this.keywordListBag = DistrustDataUtils.getDistrustKeywordBag(dbo);
    }
	
	public void setIgnoreBookHelper(IgnoreBookHelper ignoreHelper) {
		this.ignoreHelper = ignoreHelper;
	}

	public void collect(FreshParallelMultiSearcher searcher, IndexProvider provider) throws Exception {
        //排除违规书
        Query violativeQuery = BookQueryUtils.getViolativeBookQuery(examineDataHome + "/violative_book.dat");

		Query query = null;
		List<Object> keywordList;
		// Ids are sorted as strings, so "10" comes before "9". A book matched by several groups is
		// rewritten once per group, and because each write replaces the entry by primaryKey, its
		// stored groupId is the one from the last matching group in this order.
		String[] groupIdArr = new String[keywordListBag.size()];
		keywordListBag.keySet().toArray( groupIdArr );
		Arrays.sort( groupIdArr );
		
		BooleanQuery allQuery = null;
		for (String groupId : groupIdArr) {
			keywordList = keywordListBag.get(groupId);
			query = getQuery(keywordList);
			
			// A fresh query is built for each group. The MUST clause is needed because a
			// BooleanQuery made only of MUST_NOT clauses matches nothing.
			allQuery = new BooleanQuery();
			allQuery.add( violativeQuery, BooleanClause.Occur.MUST_NOT );
			allQuery.add( query, BooleanClause.Occur.MUST );
			
			collectDoc(groupId, allQuery, searcher, provider);
		}
		System.out.println("Completed.");
	}

	/**
	 * Each keyword is parsed with AND across the four fields and added as a SHOULD clause, so a
	 * book matches if any one keyword matches. Empty or unparsable keywords are skipped. If all of
	 * them are skipped, the returned BooleanQuery is empty and matches nothing, so the group
	 * reports zero hits.
	 */
	private Query getQuery( List<Object> keywordList ) {
	    String[] fields = { "itemName", "author", "press", "itemDesc" };
        CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields, analyzer);
        parser.setDefaultOperator(QueryParser.AND_OPERATOR);
        
        String keyword = null;
        Query query = null;
        BooleanQuery allQuery = new BooleanQuery();
        for( int i = 0, len = keywordList.size(); i < len; i++ ){
        	keyword = StringUtils.strVal( keywordList.get( i ) );
        	if( "".equals( keyword ) ){
        	    continue;
        	}
        	
        	try {
        		query = parser.parse(keyword);
        	} catch (Exception e) {
        		query = null;
        	}
        	if( query != null ){
        		allQuery.add( query, BooleanClause.Occur.SHOULD );
        	}
        }
        parser = null;
        return allQuery;
    }
	private void collectDoc(String groupId, Query query, FreshParallelMultiSearcher searcher, IndexProvider provider)
			throws Exception {
		// This is a JVM-wide static; the maximum avoids TooManyClauses for groups that hold many
		// keywords.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		TopDocs docs = null;
		try {
			// This search only finds totalHits, which then sizes the second search so that all
			// matches are returned.
			docs = searcher.search(query, 1);
		} catch (Exception e1) {
			throw e1;
		}
		System.out.print("groupId: "+groupId+"\t totalHits:" + docs.totalHits);
		if (docs.totalHits == 0) {
			System.out.println();
			return;
		}
		try {
			docs = searcher.search(query, docs.totalHits);
		} catch (Exception e1) {
			throw e1;
		}
		Document doc = null;
		ScoreDoc scoreDoc;
		Map<String, Object> tmpRecord;
		ScoreDoc[] scoreDocArray = docs.scoreDocs;
		System.out.println("\t length:"+scoreDocArray.length);
		// One docBaseType Field instance is shared by every document written for this group.
		Field docBaseTypeField = new Field(
				"docBaseType", "DistrustKeyword",
				Field.Store.YES, Field.Index.NOT_ANALYZED);

		String primaryKey = null;
		for (int i = 0; i < scoreDocArray.length; i++) {
			scoreDoc = scoreDocArray[i];
			doc = searcher.doc(scoreDoc.doc);
			tmpRecord = BookDocument.getRecord(doc);
			doc = BookDocument.getDoc(tmpRecord);
			primaryKey = doc.get("primaryKey");
			
			if (!ignoreHelper.containsIgnoreBook(primaryKey)) {
			    doc.add(docBaseTypeField);
			    // The groupId field records which keyword group matched this book.
			    Field groupIdField = new Field(
			            "groupId", groupId,
			            Field.Store.YES, Field.Index.NOT_ANALYZED);
			    doc.add(groupIdField);

			    Term termPrimaryKey = new Term("primaryKey", primaryKey);
                // This deletes the document with the same primaryKey, then adds this one.
                provider.updateDocument(termPrimaryKey, doc);
			}
		}

		// The provider is committed once per group that has hits.
		provider.commit();
	}
	
	/**
	 * This is an inclusive lexicographic check, meaningful only for equal-length yyyyMMdd strings;
	 * a null argument throws NullPointerException.
	 */
	public static boolean isNeedDate(String date) {
        String startDate = "20100810";
        String endDate = "20100823";
        boolean isNeedDate = date.compareTo(startDate) >= 0
                && date.compareTo(endDate) <= 0;
        return isNeedDate;
    }
}
