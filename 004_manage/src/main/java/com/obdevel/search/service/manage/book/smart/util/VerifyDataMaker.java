/*
 * Builds the book signature file used to approve books by checking them against a cache of
 * signatures. It loads the existing signatures into one shared set. It then runs two passes over
 * the remote book index, one per group of top-level categories. Each document found has its name,
 * author, press and ISBN filtered and turned into signatures, which are added to the set. The
 * whole set is then written back over the same file. The constructor must run first, because it
 * reads the index-node, data-directory and signature-file paths from the config file that make()
 * relies on.
 */
package com.obdevel.search.service.manage.book.smart.util;

import com.obdevel.search.service.book.core.util.MarksFilter;
import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.RemoteSearchUtils;
import com.obdevel.search.service.manage.book.verify.util.ItemQueryUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * 建立图书审核的数据
 */
public class VerifyDataMaker {
	/**
	 * Path passed to the constructor; it is read only once, in initialize().
	 */
	private String configFile;
	private String  indexNodesConfigFile;
	/**
	 * Directory that must hold untrusty_keyword.dat, violative_book.dat and within_press.dat,
	 * which are used to build the exclusion and press queries.
	 */
	private String  examineDataHome;
	/**
	 * Read at the start of make() and truncated and rewritten at its end, so the file becomes the
	 * loaded signatures plus the new ones.
	 */
	private String  bookSignatureFile;
	
	/**
	 * Opened only in make(), after both search passes have finished.
	 */
	private PrintWriter dataWriter;

	/**
	 * Does nothing without an argument; args[0] is the config path, and any failure is printed
	 * rather than ending the run with an error status.
	 */
	public static void main(String[] args) {		
		if (args.length > 0) {
			String configFile = args[0];
			try {
				VerifyDataMaker maker = new VerifyDataMaker(configFile);
				maker.make();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shared by both passes and the loaded file; being a set, a signature produced by several
	 * books or already on file is stored once.
	 */
	private HashSet<String> signatureSet = new HashSet<String>();
	/**
	 * Counts every signature produced, duplicates included, while bookTotal counts the hits
	 * returned; comparing either with the set size shows how many were new.
	 */
	private int itemCount = 0;
	private int bookTotal = 0;
	
	public VerifyDataMaker(String configFile) throws Exception {
		this.configFile = configFile;
		initialize();
	}
	
	private void initialize() throws Exception {
		System.out.println("Hello, " + VerifyDataMaker.class.getSimpleName() + ". " + new Date());
		ArtEcho.echo("Initializing...");
		
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(this.configFile);
		this.examineDataHome = reader.get("ExamineDataHome");
		this.bookSignatureFile = reader.get("BookSignatureFile");
		this.indexNodesConfigFile = reader.get("RemoteSearcherNodes");
		System.out.println("[ OK ]");	
	}
	
	public void make() throws Exception {
		// A failed load is only printed, and make() goes on with whatever the set holds, so the
		// file is then rewritten from that and the search results.
		try {
			SignatureUtils.loadBookSignatureData(this.signatureSet, this.bookSignatureFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(new Date() + ", " + "Completed loadBookSignatureData. " + "signatureSet: " + this.signatureSet.size());
		
		// 正常类目
		getTrustyCategoryBook();
		
		// 出版社内部搜索类目
		getWithinPressUntrustyCategoryBook();
		
		// 保存签名数据
		File file = new File(this.bookSignatureFile);
		// FileWriter truncates the file below, so it ends with one signature per line in the set's
		// iteration order, which carries no meaning.
		if (!file.isFile() || ! file.exists()) {
			file.createNewFile();
		}
		
		dataWriter = new PrintWriter(new FileWriter(file));
		
		// This timer covers only the writing of the set, not the searches.
		double beginTime = System.currentTimeMillis();
		for (String signature : this.signatureSet) {
			dataWriter.println(signature);
		}	
		
		dataWriter.flush();
		dataWriter.close();
		
		double totalTime = (System.currentTimeMillis() - beginTime) / 1000.0;
		System.out.println("time: " + totalTime + "\t bookTotal: " + bookTotal + "\t itemCount: " + itemCount + "\t signatureSet: " + this.signatureSet.size());
	}
	
	/**
	 * For each listed top-level category and its subcategories, finds the shop books that are in
	 * that category and match neither the untrusty-keyword query nor the violative-book query, and
	 * adds their signatures.
	 */
	private void getTrustyCategoryBook() {
		//////////////////////// 可信图书 ///////////////////////////
		
		// 一级类目
		final String catIdArray[] = new String[]{
				"8000000000000000", "9000000000000000", "21000000000000000", "6000000000000000",
				"4000000000000000", "27000000000000000", "28000000000000000", "13000000000000000",
				"17000000000000000", "31000000000000000", "32000000000000000", "35000000000000000",
				"36000000000000000", "37000000000000000", "10000000000000000", "5000000000000000",
				"25000000000000000", "26000000000000000", "7000000000000000", "11000000000000000",
				"15000000000000000", "16000000000000000", "14000000000000000", "44000000000000000"};
		
		// 类目ID列表
		List<String> trustCatIdList = new ArrayList<String>();
		// Each top-level id is searched on its own, followed by every subcategory id that
		// CategoryHelper returns for it.
		for (String topCatId : catIdArray) {
			trustCatIdList.add(topCatId);
			
			List<String> subCatId = CategoryHelper.getSubCatList(topCatId);
			trustCatIdList.addAll(subCatId);
		}
		
		// Lifts Lucene's global BooleanQuery clause limit for the whole JVM, so queries with many
		// clauses do not throw TooManyClauses.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		
		// 不受信关键词图书	
		Query untrustyKeywordQuery = ItemQueryUtils.getUntrustyKeywordItemQuery(this.examineDataHome + "/untrusty_keyword.dat");
		
		// 违禁(侵权)的图书
		Query violativeQuery = ItemQueryUtils.getViolativeItemQuery(this.examineDataHome + "/violative_book.dat");
		
		// 店铺图书
		Query shopBookQuery = ItemQueryUtils.getShopBookQuery();
		
		// The exclusion and shop queries are built once and reused as clauses in every category's
		// query.
		for (String catId : trustCatIdList) {				
			// No line break is printed here; the line ends only when generatingBookSignature
			// prints its timing, so categories with no hits run together on one line.
			System.out.print("catId: " + catId + "\t");
			
			Query categoryQuery = ItemQueryUtils.getTermQuery("catId", catId);
			
			BooleanQuery allQuery = new BooleanQuery();
			
			// 类目
			allQuery.add(categoryQuery, BooleanClause.Occur.MUST);
			
			// 不受信的关键词
			allQuery.add(untrustyKeywordQuery, BooleanClause.Occur.MUST_NOT);
			
			//  违禁(侵权)图书
			allQuery.add(violativeQuery, BooleanClause.Occur.MUST_NOT);
			
			// 店铺图书
			allQuery.add(shopBookQuery, BooleanClause.Occur.MUST);
			
			generatingBookSignature(allQuery);
		}
	}

	/**
	 * Same as the trusty pass, with one more MUST clause: only books that match the within-press
	 * list in within_press.dat are taken from these categories.
	 */
	private void getWithinPressUntrustyCategoryBook() {
		////////////////// 出版社内部搜索类目 //////////////////

		// 一级类目
		final String catIdArray[] = new String[]{"24000000000000000", "18000000000000000", "3000000000000000", 
				"19000000000000000", "12000000000000000", "1000000000000000", "29000000000000000",
				"23000000000000000", "20000000000000000", "45000000000000000"};
		
		// 类目ID列表
		List<String> trustCatIdList = new ArrayList<String>();
		for (String topCatId : catIdArray) {
			trustCatIdList.add(topCatId);
			
			List<String> subCatId = CategoryHelper.getSubCatList(topCatId);
			trustCatIdList.addAll(subCatId);
		}
		
		// Repeats the global clause-limit setting, so this pass does not depend on the trusty pass
		// having run first.
		BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
		
		// 不受信关键词图书	
		Query untrustyKeywordQuery = ItemQueryUtils.getUntrustyKeywordItemQuery(this.examineDataHome + "/untrusty_keyword.dat");
		
		// 违禁(侵权)的图书
		Query violativeQuery = ItemQueryUtils.getViolativeItemQuery(this.examineDataHome + "/violative_book.dat");
		
		// 出版社内部搜索图书	
		Query withinPressQuery = ItemQueryUtils.getWithinPressItemQuery(this.examineDataHome + "/within_press.dat");
		
		// 店铺图书
		Query shopBookQuery = ItemQueryUtils.getShopBookQuery();
		
		for (String catId : trustCatIdList) {
			System.out.print("catId: " + catId + "\t");
			
			Query categoryQuery = ItemQueryUtils.getTermQuery("catId", catId);
			
			BooleanQuery allQuery = new BooleanQuery();
			
			// 类目
			allQuery.add(categoryQuery, BooleanClause.Occur.MUST);
			
			// 不受信的关键词
			allQuery.add(untrustyKeywordQuery, BooleanClause.Occur.MUST_NOT);
			
			//  违禁(侵权)图书
			allQuery.add(violativeQuery, BooleanClause.Occur.MUST_NOT);
			
			// 出版社内部搜索图书	
			allQuery.add(withinPressQuery, BooleanClause.Occur.MUST);
			
			// 店铺图书
			allQuery.add(shopBookQuery, BooleanClause.Occur.MUST);
			
			generatingBookSignature(allQuery);
		}
	}
	
	/**
	 * Searches twice: once for one hit to learn the total, then for exactly that many hits. It
	 * returns quietly when there is no searcher, no hit or a failed search. For example, 3 books giving 2
	 * signatures each add 3 to bookTotal and 6 to itemCount, and the set grows by at most 6.
	 */
	private void generatingBookSignature(Query query) {
		double beginTime = System.currentTimeMillis();
		
		// The searcher is obtained again for each category query; if none can be had, that
		// category adds nothing.
		FreshParallelMultiSearcher multiSearcher = RemoteSearchUtils.getMultiSearcher(indexNodesConfigFile);
		if (multiSearcher == null) return;
		
		int totalHits = getHitsTotal(multiSearcher, query);
		
		if (totalHits == 0) {
			return;
		}
		
		// Resets the timer so the printed time leaves out the count search.
		beginTime = System.currentTimeMillis();
		ScoreDoc[] scoreDocArray = getScoreDoc(multiSearcher, query, totalHits);
		// A failed search adds nothing, like a search with no hit.
		if (scoreDocArray == null) {
			return;
		}
		// Counts every hit returned, including documents that later cannot be read.
		bookTotal += scoreDocArray.length;
		
		Document doc = null;
		for (int i = 0; i < scoreDocArray.length; i++) {
			doc = getDocument(multiSearcher, scoreDocArray[i]);
			// A document that cannot be read is left out.
			if (doc == null) {
				continue;
			}
			
			// These filters are the same ones the verify workers apply, so signatures built here
			// can match theirs. The book index stores the names under their *_store fields.
			String itemName = MarksFilter.filteBookName(doc.get("itemName_store"));
			String author = MarksFilter.filteText(doc.get("author_store"));
			String press = MarksFilter.filtePress(doc.get("press_store"));
			String isbn = StringUtils.strVal(doc.get("isbn")).trim();
			
			List<String> signatureList = SignatureUtils.getBookSignatureList(itemName, author, press, isbn);
			// For example, a book giving 2 signatures that are already in the set still adds 2
			// here, but leaves the set size unchanged.
			itemCount += signatureList.size();
			
			if (signatureList.size() > 0) {
				signatureSet.addAll(signatureList);
			}
		}
		
		double totalTime = (System.currentTimeMillis() - beginTime) / 1000.0;
		System.out.println("time: " + totalTime + "\t bookTotal: " + bookTotal + "\t itemCount: " + itemCount + "\t signatureSet: " + this.signatureSet.size());
	}
	
	/**
	 * Fetches the stored fields of one hit, returning null after printing the error when the fetch
	 * throws.
	 */
	private static Document getDocument(FreshParallelMultiSearcher multiSearcher, ScoreDoc scoreDoc) {
		try {
			Document doc = multiSearcher.doc(scoreDoc.doc);
			return doc;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks for exactly topHitsCount hits, the count from getHitsTotal. It returns null after
	 * printing the error when the search throws.
	 */
	private static ScoreDoc[] getScoreDoc(FreshParallelMultiSearcher multiSearcher, Query query, int topHitsCount) {
		TopDocs docs = null;
		try {
			docs = multiSearcher.search(query, topHitsCount);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return docs.scoreDocs;
	}
	
	/**
	 * Requests only one hit, since only the totalHits count is used; a failed search prints the
	 * error and reports 0, which the caller treats as no hits.
	 */
	private static int getHitsTotal(FreshParallelMultiSearcher multiSearcher, Query query) {
		TopDocs docs = null;
		try {
			docs = multiSearcher.search(query, 1);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		
		return docs.totalHits;
	}
}
