/*
 * Builds Lucene queries for picking out items to verify. Three methods read lines from a file,
 * parse each non-empty line and OR the results together as SHOULD clauses, so a document matches
 * if it matches any single line. Other methods OR fixed catId terms, or return one exact term
 * query on an index field. Parsing uses a shared StandardAnalyzer with AND as the default
 * operator, so all words of a line must match, and lines that fail to parse are skipped.
 */
package com.obdevel.search.service.manage.book.verify.util;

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

/**
 * 商品查询工具类
 */
public class ItemQueryUtils {
	
	/**
	 * 词法分析器
	 */
	private final static Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	/**
	 * 私有构造函数
	 */
	private ItemQueryUtils() {
		
	}
	
	/**
	 * 获取可疑书籍查询对象
	 * @param filename 文件名称
	 * @return 查询对象
	 */
	public static Query getViolativeItemQuery(String filename) {
		// Each non-empty name becomes an itemName query; an empty file list yields a BooleanQuery
		// with no clauses.
		List<String> itemList = DistrustDataUtils.getDistrustBannedItemList(filename);
		BooleanQuery allQuery = new BooleanQuery();
		for(int i = 0, length = itemList.size(); i < length; i++) {
			String itemName = StringUtils.strVal(itemList.get(i));
			if("".equals(itemName)) {
				continue;
			}
			Query query = getParseQuery("itemName", itemName);
			if(query == null) {
			    continue;
			}
			allQuery.add(query, BooleanClause.Occur.SHOULD);
		}
		return allQuery;
	}
	
	/**
	 * 获取不可信的关键词对应商品查询对象 
	 * @param filename 文件名称
	 * @return 查询对象
	 */
	public static Query getUntrustyKeywordItemQuery(String filename) {
		List<String> keywordList = FileUtils.getLines(filename);
		// Keyword lines are parsed against these four fields with AND between words, and one
		// parser instance is reused for every line.
		String[] fields = new String[]{"itemName", "author", "press", "itemDesc"};
		CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields, analyzer);
	    parser.setDefaultOperator(QueryParser.AND_OPERATOR);
	    BooleanQuery allQuery = new BooleanQuery();
	    for(int i = 0, length = keywordList.size(); i < length; i++) {
	    	String keyword = StringUtils.strVal(keywordList.get(i));
	    	if("".equals(keyword)) {
	    		continue;
	    	}
	    	Query query;
	    	try {
				query = parser.parse(keyword);
			} catch (Exception e) {
				query = null;
			}
	    	if(query == null) {
	    	    continue;
	    	}
	    	allQuery.add(query, BooleanClause.Occur.SHOULD);
	    }
	    parser = null;
	    return allQuery;
	}
	
	/**
	 * 获取可信的分类商品查询对象
	 * @return 查询对象
	 */
	public static Query getTrustyCategoryItemQuery() {
		// Together with getUntrustyCategoryItemQuery, these lists cover the ids 1 to 38 with no id
		// in both, and each id is matched as an exact catId term.
		String[] catIdArray = new String[]{"8", "9", "21", "6", "22", "4", "27", "28", "13", "17", 
										   "31", "32", "35", "36", "37", "38", "10", "5", "25", "26",
										   "7", "2", "11", "15", "16", "14", "30"};
		BooleanQuery allQuery = new BooleanQuery();
		for(String catId: catIdArray) {
			allQuery.add(getTermQuery("catId", catId), BooleanClause.Occur.SHOULD);
		}
		return allQuery;
	}
	
	/**
	 * 获取不可信的分类商品查询对象
	 * @return 查询对象
	 */
	public static Query getUntrustyCategoryItemQuery() {
		String[] catIdArray = new String[]{"24", "18", "34", "33", "3", "19", "12", "1", "29", "23", 
				                           "20"};
		BooleanQuery allQuery = new BooleanQuery();
		for(String catId: catIdArray) {
			allQuery.add(getTermQuery("catId", catId), BooleanClause.Occur.SHOULD);
		}
		return allQuery;
	}
	
	/**
	 * 获取出版社内关键词商品查询对象 
	 * @param filename 文件名称
	 * @return 查询对象
	 */
	public static Query getWithinPressItemQuery(String filename) {
		List<String> pressList = DistrustDataUtils.getWithinPressList(filename);
		BooleanQuery allQuery = new BooleanQuery();
	    for(int i = 0, length = pressList.size(); i < length; i++) {
	    	String press = StringUtils.strVal(pressList.get(i));
	    	if("".equals(press)) {
	    		continue;
	    	}
	    	Query query = getParseQuery("press", press);
	    	if(query == null) {
	    	    continue;
	    	}
	    	allQuery.add(query, BooleanClause.Occur.SHOULD);
	    }
	    return allQuery;
	}
	
	/**
	 * 获取旧书查询对象
	 * @return 查询对象
	 */
	public static Query getOldBookQuery() {
		// Like the other single-term queries below, this matches the stored token exactly, here
		// "0".
		return getTermQuery("isNewBook", "0");
	}
	
	/**
	 * 获取在售状态查询对象
	 * @return 查询对象 
	 */
	public static Query getOnSaleBookQuery() {
		return getTermQuery("saleStatus", "0");
	}
	
	/**
	 * 获取书店商品查询对象: on the book index that VerifyDataMaker searches, whose documents carry
	 * bizType "shop"
	 * @return 查询对象 
	 */
	public static Query getShopBookQuery() {
		return getTermQuery("bizType", "shop");
	}
	
	/**
	 * 获取关键词查询对象
	 * @param field 字段
	 * @param value 值
	 * @return 查询对象
	 */
	public static Query getTermQuery(String field, Object value) {
		Query query;
    	// The value is turned into text with strVal and is not analysed, so it must equal the
    	// indexed token exactly, including case.
    	Term term = new Term(field, StringUtils.strVal(value));
    	query = new TermQuery(term);
    	return query;
	}
	
	/**
	 * 获取查询语句查询对象
	 * @param field 字段名
	 * @param text 查询语句
	 * @return 查询结果
	 */
	public static Query getParseQuery(String field, String text) {
		// A new parser is made on each call but shares the static analyzer; with AND as the
		// default, "war peace" matches only documents whose field holds both words, and a
		// ParseException returns null, which the callers skip.
		CustomQueryParser parser = new CustomQueryParser(field, analyzer);
	    parser.setDefaultOperator(QueryParser.AND_OPERATOR);
	    Query query;
		try {
			query = parser.parse(text);
		} catch (ParseException e) {
			query = null;
		}
		return query;
	}
}
