/*
 * Tags every book whose press field matches any of a fixed list of terms, across the whole index
 * with no category or exclusion clause, by re-indexing it with a docBaseType of "UnknowPress".
 * collect builds the press query and hands it to collectDoc, which makes a sizing search, then a
 * full search, rebuilds each hit through BookDocument and upserts it by primaryKey. The provider
 * is committed once at the end. setIgnoreBookHelper must be called before collect, because every
 * hit is checked against the helper.
 */
package com.obdevel.search.service.manage.book.admin.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.manage.book.admin.util.IgnoreBookHelper;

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
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;

/**
 * 不详出版社
 * 
 */
public class UnknowPressBookFilter {

	private static final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	private IgnoreBookHelper ignoreHelper;
	
	public void setIgnoreBookHelper(IgnoreBookHelper ignoreHelper) {
		this.ignoreHelper = ignoreHelper;
	}
	
	/**
	 * Builds an exact, unanalyzed TermQuery, so the id must equal the indexed catId token.
	 */
	private Query getQuery( String catId ) {
        Term term = new Term("catId", StringUtils.strVal( catId ));
        Query query = new TermQuery(term);
        return query;
    }
	
	/**
	 * The OR operator means any one analyzed term in press is enough to match. A parse failure
	 * yields null.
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

	public void collect(FreshParallelMultiSearcher searcher, IndexProvider provider) throws Exception {
        Query unkownPressQuery = getUnkownPressQuery();
		collectDoc(unkownPressQuery, searcher, provider);
		System.out.println("Completed.");
	}

	private void collectDoc(Query query, FreshParallelMultiSearcher searcher, IndexProvider provider)
			throws Exception {
		// This is a JVM-wide static, raised to the maximum so that large queries avoid
		// TooManyClauses.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		TopDocs docs = null;
		try {
			// One hit is requested only to learn totalHits. If 40 books match, the next search
			// asks for 40 so that every match comes back.
			docs = searcher.search(query, 1);
		} catch (Exception e1) {
			throw e1;
		}
		System.out.print("\t totalHits:" + docs.totalHits);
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
		// One Field instance is added to every document written in this run.
		Field docBaseTypeField = new Field(
				"docBaseType", "UnknowPress",
				Field.Store.YES, Field.Index.NOT_ANALYZED);

		String primaryKey = null;
		for (int i = 0; i < scoreDocArray.length; i++) {
			scoreDoc = scoreDocArray[i];
			doc = searcher.doc(scoreDoc.doc);
			// The hit is converted to a record and back, so the written document is the one
			// BookDocument.getDoc builds from the stored values.
			tmpRecord = BookDocument.getRecord(doc);
			doc = BookDocument.getDoc(tmpRecord);
			primaryKey = doc.get("primaryKey");

			if (!ignoreHelper.containsIgnoreBook(primaryKey)) {
				doc.add(docBaseTypeField);
				
				Term termPrimaryKey = new Term("primaryKey", doc.get("primaryKey"));
                // updateDocument removes the entry with the same primaryKey before adding this
                // one, so reruns do not create duplicates.
                provider.updateDocument(termPrimaryKey, doc);
			}
		}

		// There is a single commit after all matching books are written.
		provider.commit();
	}
	
	/**
	 * Compares strings lexicographically, inclusive at both ends, which follows date order only
	 * for equal-length yyyyMMdd values. A null argument throws NullPointerException.
	 */
	public static boolean isNeedDate(String date) {
        String startDate = "20100810";
        String endDate = "20100823";
        boolean isNeedDate = date.compareTo(startDate) >= 0
                && date.compareTo(endDate) <= 0;
        return isNeedDate;
    }
}
