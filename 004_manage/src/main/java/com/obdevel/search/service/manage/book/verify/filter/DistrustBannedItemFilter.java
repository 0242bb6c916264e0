/*
 * Moves documents whose item name matches an entry of the banned item list out of a source index
 * and into a destination index. collect reopens both providers and reads the list from
 * violative_book.dat under the examine data home. For each name it builds an itemName query and
 * hands it to collectDoc. collectDoc copies every hit into the destination tagged with docBaseType
 * DistrustBanned, deletes it from the source and commits both. collect then optimizes the
 * destination and reopens the source.
 */
package com.obdevel.search.service.manage.book.verify.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.search.service.manage.book.verify.util.DistrustDataUtils;

import java.util.List;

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
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

public class DistrustBannedItemFilter {

	private final static Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	private String examineDataHome;
	
	public DistrustBannedItemFilter(String examineDataHome) {
		System.out.println("DistrustBannedItemFilter working...");
		this.examineDataHome = examineDataHome;
	}
	
	public void collect(IndexProvider srcProvider, IndexProvider destProvider) throws Exception {
		srcProvider.reopen(true);
		destProvider.reopen(true);
	
		List<String> bannedItemList = DistrustDataUtils.getDistrustBannedItemList(
				this.examineDataHome + "/violative_book.dat");

		Query query;
		for (String itemName : bannedItemList) {
			query = getQuery(itemName);
			collectDoc(itemName, query, srcProvider, destProvider);
		}

		destProvider.optimize();
		srcProvider.reopen(true);
		System.out.println("DistrustBannedItemFilter Completed.");
	}
	
	private Query getQuery(String bookName) {
		CustomQueryParser parser = new CustomQueryParser("itemName", analyzer);
		// With AND as the default operator, a name of several words matches only items whose
		// itemName holds all of them.
		parser.setDefaultOperator(QueryParser.AND_OPERATOR);
		Query query = null;
		try {
			query = parser.parse(bookName);
		} catch (ParseException e) {
			query = null;
		}
		return query;
	}
	
	private void collectDoc(String bookName, Query query, IndexProvider srcProvider, IndexProvider destProvider) throws Exception {
		// an unparsable item name yields no query; skip it
		if (query == null) {
			return;
		}
		// Lifts Lucene's limit on clause count so that large expanded queries do not throw
		// TooManyClauses.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		IndexSearcher searcher = new IndexSearcher(srcProvider.getRAMDirectory());
		TopDocs docs = null;
		try {
			// This first search asks for one hit only to learn totalHits; the second asks for
			// exactly that many, e.g. 37 hits means 37 score docs, so every match gets moved.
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
		Field docBaseTypeField = new Field("docBaseType", "DistrustBanned", Field.Store.YES, Field.Index.NOT_ANALYZED);
		for (int i = 0; i < scoreDocArray.length; i++) {
			ScoreDoc scoreDoc = scoreDocArray[i];

			doc = searcher.doc(scoreDoc.doc);
			doc.add(docBaseTypeField);
			
			Term termPrimaryKey = new Term("primaryKey", doc.get("primaryKey"));
			
			// updateDocument replaces any destination document with the same primaryKey, so an
			// item matched by two names is stored there once.
			destProvider.updateDocument(termPrimaryKey, doc);
			srcProvider.deleteDocument(termPrimaryKey);
		}
		
		destProvider.commit();
		srcProvider.commit();
	}
	
}
