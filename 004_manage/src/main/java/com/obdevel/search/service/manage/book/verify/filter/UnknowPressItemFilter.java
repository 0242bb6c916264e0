/*
 * Moves every source document whose press field matches any of a set of words meaning an unknown
 * or unnamed publisher into a destination index. collect reopens both providers, builds the press
 * query and passes it to collectDoc. collectDoc finds all hits, tags each document docBaseType
 * UnknowPress, upserts it into the destination by primaryKey and deletes it from the source.
 * Afterwards the destination is optimized and the source reopened, so later readers see the moves.
 */
package com.obdevel.search.service.manage.book.verify.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.dev.util.text.StringUtils;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

public class UnknowPressItemFilter {
	/**
	 * One analyzer is shared by all instances, and the query text is analyzed with it into tokens
	 * of the press field.
	 */
	private static final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	public UnknowPressItemFilter() {
		System.out.println("UnknowPressItemFilter working...");
	}
	
	private Query getQuery(String catId) {
		Term term = new Term("catId", StringUtils.strVal(catId));
		Query query = new TermQuery(term);
		return query;
	}
	
	private Query getUnkownPressQuery() {
		String field = "press";
		String text = "不详 未详 不知 未知 不懂 无名 没有 不祥";
		CustomQueryParser parser = new CustomQueryParser(field,analyzer);
		// With OR, a document matches if its press contains any one of the space-separated words,
		// not all of them.
		parser.setDefaultOperator(QueryParser.OR_OPERATOR);
		Query query = null;
		try {
			query = parser.parse(text);
		} catch (ParseException e) {
			// On a parse failure the method returns null instead of throwing.
			query = null;
		}
		return query;
	}
	
	public void collect(IndexProvider srcProvider,IndexProvider destProvider) throws Exception {
		srcProvider.reopen(true);
    	destProvider.reopen(true);
		Query unkownPressQuery = getUnkownPressQuery();
        collectDoc(unkownPressQuery,srcProvider,destProvider);
        destProvider.optimize();
        srcProvider.reopen(true);
		System.out.println("UnknowPressItemFilter Completed.");
	}
	
	private void collectDoc(Query query,IndexProvider srcProvider,IndexProvider destProvider) throws Exception {
		// Lifting the clause limit keeps a query that expands to many clauses from being rejected
		// with TooManyClauses. The setting is static, so it holds for all BooleanQuery use in the
		// JVM.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
	    IndexSearcher searcher = new IndexSearcher(srcProvider.getRAMDirectory());
    	TopDocs docs = null;
        
    	try {
    		// The first search asks for one hit only to learn totalHits, which then sizes a second
    		// search that returns every match.
    		docs = searcher.search(query,1);
    	} catch (Exception e) {
    		throw e;
    	}
    	
    	// With no hits nothing is moved and neither provider is committed.
    	if (docs.totalHits==0) return;
	    
    	try {
    		docs = searcher.search(query,docs.totalHits);
    	} catch (Exception e) {
    		throw e;
    	}
        ScoreDoc[] scoreDocArray = docs.scoreDocs;

        //新增自定义字段:docBaseType
        Field docBaseTypeField = new Field("docBaseType", "UnknowPress", Field.Store.YES, Field.Index.NOT_ANALYZED);
        
        // The hit array is fixed before the loop, so the deletes below do not change which
        // documents are moved.
        for (int i=0; i<scoreDocArray.length; i++) {
            ScoreDoc scoreDoc = scoreDocArray[i];
            Document doc = searcher.doc(scoreDoc.doc);

            doc.add(docBaseTypeField);
            
            Term termPrimaryKey = new Term("primaryKey",doc.get("primaryKey"));
            destProvider.updateDocument(termPrimaryKey, doc);
            srcProvider.deleteDocument(termPrimaryKey);
        }
        // The destination is committed before the source, so a failure between the two commits
        // leaves the items in both indexes rather than in neither.
        destProvider.commit();
        srcProvider.commit();
    }
}
