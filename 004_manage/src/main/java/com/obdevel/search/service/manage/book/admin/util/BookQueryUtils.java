/*
 * Builds Lucene queries that match books by banned titles, untrusted keywords, trusted or
 * untrusted category ids, listed presses, and simple flags such as old, on sale or shop. The list
 * builders read their entries from a file, parse each one into an AND query and join the results
 * with SHOULD, so a book matches when any one entry matches. Blank entries and entries that fail
 * to parse are skipped. Flag and category queries use exact, unanalyzed TermQuery, while parsed
 * queries share one StandardAnalyzer.
 */
package com.obdevel.search.service.manage.book.admin.util;

import com.obdevel.dev.lucene.search.CustomMultiFieldQueryParser;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

public class BookQueryUtils {
	
	/**
	 * Shared by every parser built here, so parsed terms come out tokenized and lowercased, unlike
	 * the raw values that getTermQuery uses.
	 */
	private static final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	private BookQueryUtils() {}
	
	/**
	 * 书名匹配违禁书名列表中任一书名的QUERY对象。<br />
	 * 每个书名在itemName字段上解析，词之间为AND关系。<br />
	 * @param filename
	 * @return
	 */
	public static Query getViolativeBookQuery(String filename) {
		List<String> bookList = DistrustDataUtils.getDistrustBannedBookList(filename);
		BooleanQuery allQuery = new BooleanQuery();
		int length = bookList.size();
		for (int i = 0; i < length; i++) {
			String bookName = StringUtils.strVal(bookList.get(i));
			if ("".equals(bookName)) {
				continue;
			}
			Query query = getParseQuery("itemName", bookName);
			if (query != null) {
				// Each entry adds one clause, so a list longer than BooleanQuery's clause limit
				// (1024 by default) makes add throw TooManyClauses. An empty list returns a query
				// with no clauses.
				allQuery.add(query, BooleanClause.Occur.SHOULD);
			}
		}
		return allQuery;
	}
	
	/**
	 * 不可信的关键字。<br />
	 * 关键字采用“多字段”搜索的方式，而不是仅仅搜索itemName字段。<br />
	 * @param filename
	 * @return
	 */
	public static Query getUntrustyKeywordBookQuery(String filename) {
		List<String> keywordList = FileUtils.getLines(filename);
		String[] fields = { "itemName", "author", "press", "itemDesc" };
		// One parser handles all four fields. With AND, every word must appear, each in any of the
		// fields: for "a b", a must match some field and b must match some field.
		CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields, analyzer);
		parser.setDefaultOperator(QueryParser.AND_OPERATOR);
		BooleanQuery allQuery = new BooleanQuery();
		int length = keywordList.size();
		for (int i = 0; i < length; i++) {
			String keyword = StringUtils.strVal(keywordList.get(i));
			if ("".equals(keyword)) {
				continue;
			}
			Query query = null;
			try {
				query = parser.parse(keyword);
			} catch (Exception e) {
				query = null;
			}
			if (query != null) {
				allQuery.add(query, BooleanClause.Occur.SHOULD);
			}
		}
		parser = null;
		return allQuery;
	}
	
	/**
	 * 可信的图书分类。
	 * @return
	 */
	public static Query getTrustyCategoryBookQuery() {
		String[] catIdArray = { "8", "9", "21", "6", "22", "4", "27", "28", "13", "17", "31", "32", "35", "36", "37", "38", "10", "5", "25", "26", "7", "2",
				"11", "15", "16", "14", "30" };
		BooleanQuery allQuery = new BooleanQuery();
		for (String catId : catIdArray) {
			// Each id becomes a SHOULD clause, so a book in any listed category matches.
			allQuery.add(getTermQuery("catId", catId), BooleanClause.Occur.SHOULD);
		}
		return allQuery;
	}
	
	/**
	 * 不可信的图书分类。
	 * @return
	 */
	public static Query getUntrustyCategoryBookQuery() {
		// Together with the trusted list, these ids cover 1 through 38 with no id in both lists.
		String[] catIdArray = { "24", "18", "34", "33", "3", "19", "12", "1", "29", "23", "20" };
		BooleanQuery allQuery = new BooleanQuery();
		for (String catId : catIdArray) {
			allQuery.add(getTermQuery("catId", catId), BooleanClause.Occur.SHOULD);
		}
		return allQuery;
	}
	
	/**
	 * 出版社匹配出版社列表中任一出版社的QUERY对象。<br />
	 * 每个出版社在press字段上解析，词之间为AND关系。<br />
	 * @param filename
	 * @return
	 */
	public static Query getWithinPressBookQuery(String filename) {
		List<String> pressList = DistrustDataUtils.getWithinPressList(filename);
		BooleanQuery allQuery = new BooleanQuery();
		int length = pressList.size();
		for (int i = 0; i < length; i++) {
			String press = StringUtils.strVal(pressList.get(i));
			if ("".equals(press)) {
				continue;
			}
			Query query = getParseQuery("press", press);
			if (query != null) {
				allQuery.add(query, BooleanClause.Occur.SHOULD);
			}
		}
		return allQuery;
	}
	
	/**
	 * 获取<strong>旧书</strong>QUERY对象。<br />
	 * <strong>不使用分词器。</strong><br />
	 * @return
	 */
	public static Query getOldBookQuery() {
		return BookQueryUtils.getTermQuery("isNewBook", "0");
	}
	
	/**
	 * 获取<strong>在售图书</strong>QUERY对象。<br />
	 * <strong>不使用分词器。</strong><br />
	 * @return
	 */
	public static Query getOnSaleBookQuery() {
		return BookQueryUtils.getTermQuery("saleStatus", "0");
	}
	
	/**
	 * 获取<strong>网上书店图书</strong>QUERY对象。<br />
	 * <strong>不使用分词器。</strong><br />
	 * @return
	 */
	public static Query getShopBookQuery() {
		return BookQueryUtils.getTermQuery("bizType", "shop");
	}
	
	/**
	 * 获取指定字段、指定字段值的QUERY对象。<br />
	 * <strong>不使用分词器。</strong><br />
	 * @param field
	 * @param value
	 * @return
	 */
	public static Query getTermQuery(String field, Object value) {
		// The term is not analyzed, so it must equal the indexed token exactly, case included.
		Term term = new Term(field, StringUtils.strVal(value));
		Query query = new TermQuery(term);
		return query;
	}
	
	/**
	 * 获取指定字段、指定字段值的QUERY对象。<br />
	 * <strong>使用分词器。</strong><br />
	 * @param field
	 * @param text
	 * @return
	 */
	public static Query getParseQuery(String field, String text) {
		// A new parser is built for each call. On ParseException it returns null, and callers
		// check for null before adding the query.
		CustomQueryParser parser = new CustomQueryParser(field, analyzer);
		parser.setDefaultOperator(QueryParser.AND_OPERATOR);
		Query query = null;
		try {
			query = parser.parse(text);
		} catch (ParseException e) {
			query = null;
		}
		return query;
	}
	
}
