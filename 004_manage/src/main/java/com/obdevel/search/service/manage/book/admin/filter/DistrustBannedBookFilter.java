/*
 * Reads book titles from violative_book.dat under the data home, turns each into an AND query on
 * itemName, and re-indexes every matching book with a docBaseType of "BannedBook". collect loads
 * the list and drives the loop. getQuery parses one title into a query. collectDoc runs a sizing
 * search, then a full search, rebuilds each hit through BookDocument, tags it and upserts it by
 * primaryKey. setIgnoreBookHelper must be called before collect, because collectDoc calls the
 * helper for every hit.
 */
package com.obdevel.search.service.manage.book.admin.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.manage.book.admin.util.DistrustDataUtils;
import com.obdevel.search.service.manage.book.admin.util.IgnoreBookHelper;

import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

/**
 * 违规书
 * 
 */
public class DistrustBannedBookFilter {

	/**
	 * Static, so one StandardAnalyzer is shared by every instance and every parser built in
	 * getQuery.
	 */
	private static final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	/**
	 * Replaced on each collect call, so edits to the data file take effect on the next run.
	 */
	private List<String> bannedBookList;
	private IgnoreBookHelper ignoreHelper;
	/**
	 * Directory of the data files; file names are appended after a "/".
	 */
	private String examineDataHome;

	public DistrustBannedBookFilter(String examineDataHome) {
        this.examineDataHome = examineDataHome;
    }
	
	public void setIgnoreBookHelper(IgnoreBookHelper ignoreHelper) {
		this.ignoreHelper = ignoreHelper;
	}

	public void collect(FreshParallelMultiSearcher searcher, IndexProvider provider) throws Exception {
		this.bannedBookList = DistrustDataUtils.getDistrustBannedBookList(examineDataHome + "/violative_book.dat");

		Query query = null;
		for (String itemName : bannedBookList) {
			query = getQuery(itemName);
			collectDoc(itemName, query, searcher, provider);
		}
		System.out.println("Completed.");
	}
	
	/**
	 * With the AND operator every analyzed token of the title must occur in itemName. A title that
	 * analyzes to three tokens matches only books whose itemName holds all three. A parse failure
	 * returns null, and collectDoc then skips that title.
	 */
	private Query getQuery(String bookName) {
		CustomQueryParser parser = new CustomQueryParser("itemName", analyzer);
		parser.setDefaultOperator(QueryParser.AND_OPERATOR);
		Query query = null;
		try {
			query = parser.parse(bookName);
		} catch (ParseException e) {
			query = null;
		}
		return query;
	}

	private void collectDoc(String itemName,Query query, FreshParallelMultiSearcher searcher, IndexProvider provider)
			throws Exception {
		// an unparsable title yields no query; skip it
		if (query == null) {
			return;
		}
		// This limit is a JVM-wide static, so raising it to the maximum lets large parsed queries
		// run without TooManyClauses, and it applies to every other BooleanQuery in the process
		// too.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		TopDocs docs = null;
		try {
			// Asking for one hit is only a way to learn totalHits. That count then sizes the
			// second search, so 250 matches lead to a request for exactly 250 score docs.
			docs = searcher.search(query, 1);
		} catch (Exception e1) {
			throw e1;
		}
		System.out.print("itemName: "+itemName+"\t totalHits:" + docs.totalHits);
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
		// One Field instance is created per call and added to every document written in the loop
		// below.
		Field docBaseTypeField = new Field(
				"docBaseType", "BannedBook",
				Field.Store.YES, Field.Index.NOT_ANALYZED);

		String primaryKey = null;
		for (int i = 0; i < scoreDocArray.length; i++) {
			scoreDoc = scoreDocArray[i];
			doc = searcher.doc(scoreDoc.doc);
			// The stored hit is turned into a record map and back, so the document written is the
			// one BookDocument.getDoc builds from the stored values, not the raw hit.
			tmpRecord = BookDocument.getRecord(doc);
			doc = BookDocument.getDoc(tmpRecord);
			primaryKey = doc.get("primaryKey");
			// Books on the ignore list keep their current index entry unchanged.
			if (!ignoreHelper.containsIgnoreBook(primaryKey)) {
			    doc.add(docBaseTypeField);

			    Term termPrimaryKey = new Term("primaryKey", doc.get("primaryKey"));
                // updateDocument deletes any document with the same primaryKey term, then adds
                // this one, so a rerun replaces entries instead of duplicating them.
                provider.updateDocument(termPrimaryKey, doc);
			}
		}

		// The provider is committed once per title that has hits, after all of its documents are
		// written.
		provider.commit();
	}
	
	/**
	 * This is a plain string comparison, inclusive at both ends, so it gives date order only for
	 * equal-length yyyyMMdd strings. A null argument throws NullPointerException.
	 */
	public static boolean isNeedDate(String date) {
        String startDate = "20100810";
        String endDate = "20100823";
        boolean isNeedDate = date.compareTo(startDate) >= 0
                && date.compareTo(endDate) <= 0;
        return isNeedDate;
    }
}
