/*
 * Moves every document filed under a listed category, or under any of its subcategories, from a
 * source index into a destination index and tags it with docBaseType NonSuspicious. collect
 * reopens both providers and reads category ids line by line from distruct_category.dat under the
 * examine data home, skipping blank lines. Each remaining id goes to collectDoc, which searches
 * the source with the category query. It copies each hit to the destination keyed by primaryKey,
 * deletes it from the source and commits both. Afterwards the destination is optimized and the
 * source reopened.
 */
package com.obdevel.search.service.manage.book.verify.filter;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.lucene.search.QueryUtils;
import com.obdevel.dev.util.io.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class DistrustCategoryBookFilter {

	private String examineDataHome;
	
	public DistrustCategoryBookFilter(String examineDataHome) {
		System.out.println("DistrustCategoryBookFilter working...");
		this.examineDataHome = examineDataHome;
	}
	
	public void collect(IndexProvider srcProvider, IndexProvider destProvider) throws Exception {
		srcProvider.reopen(true);
		destProvider.reopen(true);
	
		List<String> distrustCatList = FileUtils.getLines(this.examineDataHome + "/distruct_category.dat");

		for (String catId : distrustCatList) {
			if (catId != null && !"".equals(catId)) {
				collectDoc(catId, srcProvider, destProvider);
			}
		}
		
		destProvider.optimize();
		srcProvider.reopen(true);
		System.out.println("DistrustCategoryBookFilter Completed.");
	}
	
	private void collectDoc(String catId, IndexProvider srcProvider , IndexProvider destProvider) throws Exception {
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		IndexSearcher searcher = new IndexSearcher(srcProvider.getRAMDirectory());
		Query query = getCategoryQuery(catId);
		// the root category "0" has no query; skip it
		if (query == null) {
			return;
		}
		
		TopDocs docs = null;
		try {
			docs = searcher.search(query, 1);
		} catch (Exception e) {
			throw e;
		}
		if (docs.totalHits == 0) {
			return ;
		}
		// The first search only counted hits; this one fetches all of them, e.g. a totalHits of 5
		// returns 5 score docs.
		try {
			docs = searcher.search(query, docs.totalHits);
		} catch (Exception e) {
			throw e;
		}
		
		Document doc = null;
		ScoreDoc[] scoreDocArray = docs.scoreDocs;
		Field docBaseTypeField = new Field("docBaseType", "NonSuspicious", Field.Store.YES, Field.Index.NOT_ANALYZED);
		for (int i = 0; i < scoreDocArray.length; i++) {
			ScoreDoc scoreDoc = scoreDocArray[i];

			doc = searcher.doc(scoreDoc.doc);
			doc.add(docBaseTypeField);
			
			Term termPrimaryKey = new Term("primaryKey", doc.get("primaryKey"));
			
			// A destination document with the same primaryKey is replaced, not duplicated.
			destProvider.updateDocument(termPrimaryKey, doc);
			
			srcProvider.deleteDocument(termPrimaryKey);
		}
		
		destProvider.commit();
		srcProvider.commit();
	}
	
	private Query getCategoryQuery(String catId) {
		if ("".equals(catId) || "0".equals(catId)) {
			return null;
		}
		// Example: catId 12 with subcategories 1201 and 1202 gives catId:12 OR catId:1201 OR
		// catId:1202. A null or empty sublist leaves only catId:12.
		List<String> subCatList = CategoryHelper.getSubCatList(catId);
		List<String> queryCatIdList = new ArrayList<String>();
		queryCatIdList.add(catId);
		if (subCatList != null && !subCatList.isEmpty()) {
			queryCatIdList.addAll(subCatList);
		}

		BooleanQuery allQuery = new BooleanQuery();
		for (String subCatId : queryCatIdList) {
			// SHOULD clauses mean one matching catId is enough; null ids from the helper are left
			// out.
			if (subCatId != null) {
				allQuery.add(QueryUtils.getTermQuery("catId", subCatId),
						BooleanClause.Occur.SHOULD);
			}
		}

		return allQuery;
	}
	
}
