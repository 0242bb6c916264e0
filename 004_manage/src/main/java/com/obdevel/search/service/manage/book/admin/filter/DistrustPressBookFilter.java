/*
 * For a fixed set of top-level category ids and all of their subcategories, finds books in each
 * category that match none of four exclusion queries, and re-indexes them with a docBaseType of
 * "DistrustPress". The four exclusions cover banned books, untrusted keywords, presses listed in
 * within_press.dat and presses matching a fixed term list. collect builds the exclusion queries
 * once per call and reuses them in every per-category query. collectDoc searches, rebuilds each
 * hit through BookDocument and upserts it by primaryKey. setIgnoreBookHelper must be called before
 * collect.
 */
package com.obdevel.search.service.manage.book.admin.filter;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.manage.book.admin.util.BookQueryUtils;
import com.obdevel.search.service.manage.book.admin.util.IgnoreBookHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

/**
 * 不值钱出版社
 * 
 */
public class DistrustPressBookFilter {

	private static final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	private IgnoreBookHelper ignoreHelper;
	private String examineDataHome;

	public DistrustPressBookFilter(String examineDataHome) {
        this.examineDataHome = examineDataHome;
    }
	
	public void setIgnoreBookHelper(IgnoreBookHelper ignoreHelper) {
		this.ignoreHelper = ignoreHelper;
	}

	public void collect(FreshParallelMultiSearcher searcher, IndexProvider provider) throws Exception {
	    //顶级分类及其子分类
	    String[] catIdArray = new String[]{"24000000000000000","18000000000000000","3000000000000000","19000000000000000","12000000000000000","1000000000000000","29000000000000000","23000000000000000","20000000000000000"};
	    
	    // Each top-level id is added, followed by its subcategories from CategoryHelper. An id
	    // returned under two top-level ids would be listed, and processed, twice.
	    List<String> unTrustCatIdList = new ArrayList<String>();
	    List<String> subCatId = null;
	    for( String topCatId : catIdArray ){
	        unTrustCatIdList.add( topCatId );
	        subCatId = CategoryHelper.getSubCatList(topCatId);
	        unTrustCatIdList.addAll( subCatId );
	    }
	    
        //已上架出版社
        Query withinPressQuery = BookQueryUtils.getWithinPressBookQuery(examineDataHome + "/within_press.dat");
        //排除违规书
        Query violativeQuery = BookQueryUtils.getViolativeBookQuery(examineDataHome + "/violative_book.dat");
        //不可信关键字
        Query distrustyKeywordQuery = BookQueryUtils.getUntrustyKeywordBookQuery(examineDataHome + "/untrusty_keyword.dat");
        //不详出版社
        Query unkownPressQuery = getUnkownPressQuery();

		Query catQuery = null;
		
		BooleanQuery allQuery = null;
		// Each category gets its own query that combines four MUST_NOT clauses with one MUST
		// category clause. Without the MUST clause a BooleanQuery of only prohibitions would match
		// nothing.
		for (String catId : unTrustCatIdList) {
			catQuery = getQuery(catId);
			
			allQuery = new BooleanQuery();
			allQuery.add( violativeQuery, BooleanClause.Occur.MUST_NOT );
			allQuery.add( distrustyKeywordQuery, BooleanClause.Occur.MUST_NOT );
			allQuery.add( withinPressQuery, BooleanClause.Occur.MUST_NOT );
			allQuery.add( unkownPressQuery, BooleanClause.Occur.MUST_NOT );
			allQuery.add( catQuery, BooleanClause.Occur.MUST );
			
			collectDoc(catId, allQuery, searcher, provider);
		}
		System.out.println("Completed.");
	}
	
	/**
	 * With the OR operator a book matches if its press field contains any one of the listed terms.
	 * Each term goes through the StandardAnalyzer before matching.
	 */
	private Query getUnkownPressQuery(){
        String field = "press";
        String text = "不详 未详 不知 未知 不懂 无名 没有 不祥";
        CustomQueryParser parser = new CustomQueryParser(field, analyzer);
        parser.setDefaultOperator(QueryParser.OR_OPERATOR);
        Query query = null;
        try {
            query = parser.parse(text);
        } catch (ParseException e) {
            query = null;
        }
        return query;
   }

	/**
	 * A TermQuery skips analysis, so the id must equal the indexed catId token exactly.
	 */
	private Query getQuery( String catId ) {
        Term term = new Term("catId", StringUtils.strVal( catId ));
        Query query = new TermQuery(term);
        return query;
    }

	private void collectDoc(String catId, Query query, FreshParallelMultiSearcher searcher, IndexProvider provider)
			throws Exception {
		// This is a JVM-wide static; the maximum avoids TooManyClauses from the large exclusion
		// queries.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		TopDocs docs = null;
		try {
			// This search only reads totalHits, which then sizes the full search below.
			docs = searcher.search(query, 1);
		} catch (Exception e1) {
			throw e1;
		}
		System.out.print("catId: "+catId+"\t totalHits:" + docs.totalHits);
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
		// One docBaseType Field instance is shared by every document written for this category.
		Field docBaseTypeField = new Field(
				"docBaseType", "DistrustPress",
				Field.Store.YES, Field.Index.NOT_ANALYZED);

		String primaryKey = null;
		for (int i = 0; i < scoreDocArray.length; i++) {
			scoreDoc = scoreDocArray[i];
			doc = searcher.doc(scoreDoc.doc);
			tmpRecord = BookDocument.getRecord(doc);
			doc = BookDocument.getDoc(tmpRecord);
			primaryKey = doc.get("primaryKey");
			
			// Books on the ignore list keep their current entry.
			if (!ignoreHelper.containsIgnoreBook(primaryKey)) {
			    doc.add(docBaseTypeField);

			    Term termPrimaryKey = new Term("primaryKey", doc.get("primaryKey"));
                // The existing document with this primaryKey is replaced rather than duplicated.
                provider.updateDocument(termPrimaryKey, doc);
			}
		}

		// The provider is committed once per category that has hits.
		provider.commit();
	}
}
