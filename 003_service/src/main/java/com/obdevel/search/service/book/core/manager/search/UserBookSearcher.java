/*
 * Builds Lucene queries from a map of book-search parameters, runs them on a shared multi-searcher
 * with one of ten preset sorts, and returns one page of records. search drives the flow:
 * getBookQuery ANDs one clause per non-empty parameter, getBookSort picks the Sort, and the
 * inherited HitsPager paging cuts the page. Each hit then becomes a map that updateShopClass and
 * setHighlight adjust. The analyzer, similarity, highlighter and sort table are static and shared
 * by all instances. The operator, the default sort and the three switches belong to each instance
 * and apply from the next search call.
 */
package com.obdevel.search.service.book.core.manager.search;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.lucene.CustomHighlighter;
import com.obdevel.dev.lucene.QueryRewriter;
import com.obdevel.dev.lucene.search.CustomMultiFieldQueryParser;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.dev.lucene.search.HitsPager;
import com.obdevel.dev.lucene.search.QueryUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.score.BookSimilarity;
import com.obdevel.search.service.book.core.util.MarksFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.queryParser.QueryParser.Operator;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.util.Version;

public class UserBookSearcher extends HitsPager {
	/**
	 * Searcher supplied by the caller; search skips the query when it is null, and its similarity
	 * is set to BookSimilarity on every search call.
	 */
	private FreshParallelMultiSearcher multiSearcher;
	/**
	 * Operator used by every parser built here; AND also puts press into the full-text multi-field
	 * parse, while OR queries press as a separate clause.
	 */
	private Operator defaultOperator = QueryParser.OR_OPERATOR;
	/**
	 * Sort key used when the requested sortType is 0, negative or above 8; it is the only way to
	 * reach sortBag entry 9.
	 */
	private int defaultSort=0;
	/**
	 * When true, field and full-text queries OR the parse of the raw text with the parse of the
	 * rewritten text instead of using a single parse.
	 */
	private boolean enableQueryRewrite = true;
	/**
	 * When false, QueryRewriter is skipped everywhere and the "rewritten" text is simply the input
	 * itself.
	 */
	private boolean enableChineseAnalyze = true;
	private boolean enableQueryHighlight = true; 
	/**
	 * Keyed by the decimal string of the sort type. The boolean in each SortField is reverse, so
	 * true means descending. Keys 1-8 put one field first, then relevance score, then higher
	 * itemScore as tie breakers; keys 0 and 9 rank by score first.
	 */
	protected final static Map<String,Sort> sortBag;
	protected final static Analyzer analyzer;
	protected final static Similarity similarity;
	protected final static CustomHighlighter highlighter;
	static {
		sortBag = new HashMap<String,Sort>();
		// Default order: relevance, then higher itemScore, then addTime descending as a string
		// compare.
		sortBag.put( "0", new Sort( new SortField[] { 
				new SortField(null, SortField.SCORE), 
				new SortField("itemScore", SortField.INT, true),
				new SortField("addTime", SortField.STRING, true) } ) );
		sortBag.put( "1", new Sort( new SortField[] { 
				new SortField("realPrice", SortField.DOUBLE, false),
				new SortField(null, SortField.SCORE),
				new SortField("itemScore", SortField.INT, true) } ) );
		sortBag.put( "2", new Sort( new SortField[] { 
				new SortField("realPrice", SortField.DOUBLE, true),
				new SortField(null, SortField.SCORE),
				new SortField("itemScore", SortField.INT, true) } ) );
		sortBag.put( "3", new Sort( new SortField[] { 
				new SortField("pubDate", SortField.STRING, false),
				new SortField(null, SortField.SCORE),
				new SortField("itemScore", SortField.INT,true) } ) );
		sortBag.put( "4", new Sort( new SortField[] { 
				new SortField("pubDate", SortField.STRING, true),
				new SortField(null, SortField.SCORE),
				new SortField("itemScore", SortField.INT, true) } ) );
		sortBag.put( "5", new Sort( new SortField[] { 
				new SortField("addTime", SortField.STRING, false),
				new SortField(null, SortField.SCORE),
				new SortField("itemScore", SortField.INT, true) } ) );
		sortBag.put( "6", new Sort( new SortField[] { 
				new SortField("addTime", SortField.STRING, true),
				new SortField(null, SortField.SCORE),
				new SortField("itemScore", SortField.INT, true) } ) );
		sortBag.put( "7", new Sort( new SortField[] { 
				new SortField("discount", SortField.INT, true),
				new SortField(null, SortField.SCORE),
				new SortField("itemScore", SortField.INT,true) } ) );
		sortBag.put( "8", new Sort( new SortField[] { 
				new SortField("discount", SortField.INT, false),
				new SortField(null, SortField.SCORE),
				new SortField("itemScore", SortField.INT, true) } ) );
		// Key 9 lies outside the range getBookSort accepts from callers and is reached only
		// through defaultSort.
		sortBag.put( "9", new Sort( new SortField[] { 
				new SortField(null, SortField.SCORE), 
				new SortField("shopClass", SortField.INT, true),
				new SortField("addTime", SortField.STRING, true) } ) );
		
		analyzer = new StandardAnalyzer(Version.LUCENE_30);
		similarity = new BookSimilarity();
		// Uses its own StandardAnalyzer instance rather than the shared analyzer; matched spans
		// are wrapped in a red font tag.
		highlighter = new CustomHighlighter(new StandardAnalyzer(Version.LUCENE_30));
		highlighter.setHtmlFormatter("<font color=red>", "</font>");
	}
	
	public UserBookSearcher(FreshParallelMultiSearcher multiSearcher) {
		this.multiSearcher = multiSearcher;
		// Max clause count is a static Lucene setting, so constructing any instance raises it for
		// the whole JVM; category queries add one clause per subcategory and full-text queries
		// combine several parses.
		BooleanQuery.setMaxClauseCount(65536);
	}
	
	public void enableChineseAnalyze(boolean enable) {
		this.enableChineseAnalyze = enable;
	}
	
	public void enableQueryHighlight(boolean enable) {
		this.enableQueryHighlight = enable;
	}
	
	public void enableQueryRewrite(boolean enable) {
		this.enableQueryRewrite = enable;
	}
	
	/**
	 * Matches the category or any of its subcategories as SHOULD terms on catId; for example catId
	 * 12 with subcategories 121 and 122 gives three terms, and any one of them satisfies the
	 * query. Returns null for "" or "0", meaning no category filter; null entries in the
	 * subcategory list are skipped.
	 */
	private Query getCategoryQuery(String catId) {
		if("".equals(catId) || "0".equals(catId)) {
			return null;
		}
		List<String> subCatList = CategoryHelper.getSubCatList(catId);
		List<String> queryCatIdList = new ArrayList<String>();
		queryCatIdList.add(catId);
		if(subCatList != null && !subCatList.isEmpty()) {
			queryCatIdList.addAll(subCatList);
		}
		BooleanQuery allQuery = new BooleanQuery();
		for(String subCatId : queryCatIdList) {
			if(subCatId == null) {
				continue;
			}
			allQuery.add(QueryUtils.getTermQuery("catId", subCatId),Occur.SHOULD);
		}
		return allQuery;
	}
	
	/**
	 * Matches shopClass from the given start up to 9 inclusive; start 7 gives SHOULD terms 7, 8
	 * and 9. Returns null for 0 or anything above 9, and the caller calls it only for values above
	 * 0.
	 */
	private Query getShopClassQuery(int shopClassStart) {
		int maxShopClass = 9;
		if (shopClassStart == 0 || shopClassStart > maxShopClass) {
			return null;
		} else {
			BooleanQuery allQuery = new BooleanQuery();
			for (int shopClass=shopClassStart;shopClass<=maxShopClass;shopClass++) {
				allQuery.add(QueryUtils.getTermQuery("shopClass",shopClass), Occur.SHOULD);
			}
			return allQuery;
		}
	}
	
	/**
	 * Every non-empty parameter contributes one MUST clause, so all criteria must match together.
	 * Free-text values go through traditional-to-simplified conversion before parsing, while ids,
	 * isbn and flags are matched as exact terms. Returns null when no parameter produced a clause,
	 * which makes search skip the index entirely.
	 */
	private Query getBookQuery(Map<String,Object> parameters) {
		int saleStatus = StringUtils.intVal(parameters.get("saleStatus")); //0表示未上架的商品，1表示已上架的商品
		String keywords = StringUtils.strVal(parameters.get("keywords")).trim();
		String category = StringUtils.strVal(parameters.get("category")).trim();
		String itemName = StringUtils.strVal(parameters.get("itemName")).trim();
		String author = StringUtils.strVal(parameters.get("author")).trim();
		String press = StringUtils.strVal(parameters.get("press")).trim();
		String shopName = StringUtils.strVal(parameters.get("shopName")).trim();
		String state = StringUtils.strVal(parameters.get("state")).trim();
		String county = StringUtils.strVal(parameters.get("county")).trim();
		String pubDateStart = StringUtils.strVal(parameters.get("pubDateStart")).trim();
		String pubDateEnd = StringUtils.strVal(parameters.get("pubDateEnd")).trim();
		String addTimeStart = StringUtils.strVal(parameters.get("addTimeStart")).trim();
		String addTimeEnd = StringUtils.strVal(parameters.get("addTimeEnd")).trim();
		String isNewBook = StringUtils.strVal(parameters.get("isNewBook")); //0表示非新书，1表示新书
		String isbn = StringUtils.strVal(parameters.get("isbn"));
		int priceLevel = StringUtils.intVal(parameters.get("priceLevel")); //价格等级：0表示不限定
		String realPriceStart = StringUtils.strVal(parameters.get("priceStart"));
		String realPriceEnd = StringUtils.strVal(parameters.get("priceEnd"));
		String tag = StringUtils.strVal(parameters.get("tag"));
		String itemDesc = StringUtils.strVal(parameters.get("itemDesc"));
		String itemId = StringUtils.strVal(parameters.get("itemId"));
		String shopId = StringUtils.strVal(parameters.get("shopId"));
		String bizType = StringUtils.strVal(parameters.get("bizType"));
		String primaryKey = StringUtils.strVal(parameters.get("primaryKey"));
		int shopClassStart = StringUtils.intVal(parameters.get("shopClassStart")); //商家最低等级(0_不查询 >0_判断等级区间)
		int similarQuery = StringUtils.intVal(parameters.get("similarQuery"));
		
		// Entries may be null when a parser fails, so the assembly loop below skips nulls instead
		// of adding them.
		List<Query> queryList = new ArrayList<Query>();
		if(!"".equals(keywords)){
			queryList.add(getFullTextQuery(Global.tcc.toSimplifiedCharacter(keywords)));
		}
		if(!"0".equals(category) && !"".equals(category)){
			queryList.add(getCategoryQuery(category));
		}
		if(!"".equals(itemName)){
			// Similar-name mode strips marks from the title; if nothing is left, a cut of the
			// original name to length 5 is used so the clause is not built from empty text.
			if (1 == similarQuery) {
				String filteredName = MarksFilter.filteBookName(itemName);
				if ("".equals(filteredName)) filteredName = StringUtils.subStr(itemName, 5);
				itemName = filteredName;
			}
			queryList.add(getParseQuery("itemName",Global.tcc.toSimplifiedCharacter(itemName)));
		}
		if(!"".equals(author)){
			queryList.add(getParseQuery("author",Global.tcc.toSimplifiedCharacter(author)));
		}
		if(!"".equals(press)){
			queryList.add(getParseQuery("press",Global.tcc.toSimplifiedCharacter(press)));
		}
		if(!"".equals(shopName)){
			queryList.add(getParseQuery("shopName",Global.tcc.toSimplifiedCharacter(shopName)));
		}
		// County is used only together with state and is joined to it without a separator into the
		// area field.
		if(!"".equals(state)){
			queryList.add(getParseQuery("area",Global.tcc.toSimplifiedCharacter(state+county)));
		}
		// Any value other than exactly "0" or "1" leaves the new-book flag unfiltered.
		if("0".equals(isNewBook) || "1".equals(isNewBook)) {
			queryList.add(QueryUtils.getTermQuery("isNewBook",isNewBook));
		}
		if(!"".equals(isbn)){
			queryList.add(QueryUtils.getTermQuery("isbn",isbn));
		}
		// A date range needs both ends, and a single bound is ignored; unlike the price range,
		// reversed ends are not swapped.
		if(!"".equals(pubDateStart) && !"".equals(pubDateEnd)){ 
			queryList.add(QueryUtils.getDateRangeQuery("pubDate", pubDateStart, pubDateEnd));
		}
		if(priceLevel > 0) {
			queryList.add(QueryUtils.getTermQuery("priceLevel",priceLevel));
		}
		// Reversed ends are swapped, so priceStart 50 and priceEnd 20 become the inclusive range
		// 20 to 50.
		if(!"".equals(realPriceStart) && !"".equals(realPriceEnd)) {
			double realPriceS = StringUtils.doubleVal(realPriceStart);
			double realPriceE = StringUtils.doubleVal(realPriceEnd);
			if(realPriceS>realPriceE) {
				double tempRealPrice=realPriceS;
				realPriceS=realPriceE;
				realPriceE=tempRealPrice;
			}
			queryList.add(NumericRangeQuery.newDoubleRange("realPrice", realPriceS, realPriceE,true,true));
		}
		if(!"".equals(tag)){
			queryList.add(getParseQuery("tag",Global.tcc.toSimplifiedCharacter(tag)));
		}
		if(!"".equals(itemId)) {
			queryList.add(QueryUtils.getTermQuery("itemId",itemId));
		}
		if(!"".equals(shopId)) {
			queryList.add(QueryUtils.getTermQuery("shopId",shopId));
		}
		if (!"".equals(bizType)) {
			queryList.add(QueryUtils.getTermQuery("bizType", bizType));
		}
		if (!"".equals(primaryKey)) {
			queryList.add(QueryUtils.getTermQuery("primaryKey", primaryKey));
		}
		if(!"".equals(itemDesc)){
			queryList.add(getParseQuery("itemDesc",Global.tcc.toSimplifiedCharacter(itemDesc)));
		}
		if(!"".equals(addTimeStart) && !"".equals(addTimeEnd)) {
			// addTime bounds are converted with getDateNumeric, passing 8 as its second argument,
			// before the range is built.
			queryList.add(QueryUtils.getRangeQuery("addTime", QueryUtils.getDateNumeric(addTimeStart,8), QueryUtils.getDateNumeric(addTimeEnd,8)));
		}

		if(shopClassStart > 0) {
			queryList.add(getShopClassQuery(shopClassStart));
		}

		// The sale-status term is added only on top of other criteria, so on its own it never
		// yields a query; values other than 0 or 1 leave sale status unfiltered.
		if (queryList.size() > 0) {
			if(saleStatus==0 || saleStatus==1) { // 未上架的商品和已上架的商品
				queryList.add(QueryUtils.getTermQuery("saleStatus", saleStatus));
			}
		}
		int length = queryList.size();
		if(length > 0){
			BooleanQuery allQuery = new BooleanQuery();
			for(int i=0;i<length;i++){
				Query query = queryList.get(i);
				if(query != null) {
					allQuery.add(query,Occur.MUST);
				}
			}
			// Every result excludes documents that are both bizType shop and shopClass 0, even
			// when shopClassStart is not given. If every entry in the list was null, this
			// exclusion is the only clause.
			allQuery.add(getNostarShopQuery(),Occur.MUST_NOT);
			
			queryList.clear(); queryList = null;
			return allQuery;
		}
		queryList = null;
		return null;
	}
	
	/**
	 * The two MUST clauses make the exclusion hit only documents matching both terms; a shop with
	 * another class, or a non-shop with class 0, is kept.
	 */
	private static Query getNostarShopQuery() {
		BooleanQuery boolQuery = new BooleanQuery();
		Query query1 = QueryUtils.getTermQuery("shopClass","0");
		Query query2 = QueryUtils.getTermQuery("bizType","shop");
		boolQuery.add(query1,Occur.MUST);
		boolQuery.add(query2,Occur.MUST); 
		return boolQuery;
	}
	
	/**
	 * Out-of-range types fall back to 0, and 0 is then replaced by defaultSort; for example
	 * sortType 12 with defaultSort 9 returns key 9. A defaultSort that is not a key of sortBag
	 * yields null, and search then runs no query.
	 */
	private Sort getBookSort(int sortType){
		//纸书:0默认排序，1价格从低到高，2价格从高到低，3发行时间从早到晚，4发行时间从晚到早，5上架时间从早到晚，6上架时间从晚到早，7折扣从高到低，8折扣从低到高
		if(sortType < 0 || sortType>8) {
			sortType = 0;
		}
		if(sortType == 0) {
			sortType = defaultSort;
		}
		return sortBag.get(String.valueOf(sortType));
	}
	
	public Operator getDefaultOperator() {
		return defaultOperator;
	}

	public int getDefaultSort() {
		return defaultSort;
	}
	
	
	/**
	 * Without rewrite mode only the possibly rewritten text is parsed. Under AND all five fields
	 * go into one multi-field parse, and a parse failure returns null. Under OR press is left out
	 * of that parse and added as its own SHOULD clause with 出版社 and 出版 removed, so a publisher
	 * name matches with or without those words; a failed parse just drops its clause.
	 */
	private Query getFullTextQuery(String keywords) {
		if (enableQueryRewrite) {
			return getFullTextQueryByRewrite(keywords);
		}
		boolean andOperator = (defaultOperator == QueryParser.AND_OPERATOR) ? true : false;
		String keywordsRw = (enableChineseAnalyze) ? QueryRewriter.rewrite(keywords, !andOperator) : keywords;
		Query query = null;
		if (andOperator) {
			String[] fields = new  String[]{"itemName","author","press","shopName","area"};
			CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields,analyzer);
			parser.setDefaultOperator(defaultOperator);
			try {
				query = parser.parse(keywordsRw);
			} catch (Exception e) {query = null;}
			return query;
		} else {
			String[] fields = new  String[]{"itemName","author","shopName","area"};
			CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields,analyzer);
			parser.setDefaultOperator(defaultOperator);
			try {
				query = parser.parse(keywordsRw);
			} catch (Exception e) {query = null;}
			Query query2 = getParseQuery("press",keywordsRw.replace("出版社", "").replace("出版", ""));
			BooleanQuery allQuery = new BooleanQuery();
			if (query2 != null) { allQuery.add(query2, Occur.SHOULD);}
			if (query != null) { allQuery.add(query, Occur.SHOULD);}
			return allQuery;
		}
	}
	
	/**
	 * The raw keywords and the rewritten text are parsed with the same parser and joined as SHOULD
	 * clauses, so a document matching either form qualifies. Under OR the press clause is one
	 * exact term holding the whole remaining text rather than a parsed query. When every parse
	 * fails, the returned BooleanQuery is empty rather than null.
	 */
	private Query getFullTextQueryByRewrite(String keywords) {
		boolean andOperator = (defaultOperator == QueryParser.AND_OPERATOR) ? true : false;
		String keywordsRw = (enableChineseAnalyze) ? QueryRewriter.rewrite(keywords, !andOperator) : keywords;
		if (andOperator) {
			String[] fields = new  String[]{"itemName","author","press","shopName","area"};
			CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields,analyzer);
			parser.setDefaultOperator(defaultOperator);
			Query query1 = null;
			try {
				query1 = parser.parse(keywords);
			} catch (Exception e) {query1 = null;}
			Query query2 = null;
			try {
				query2 = parser.parse(keywordsRw);
			} catch (Exception e) {query2 = null;}
			
			BooleanQuery allQuery = new BooleanQuery();
			if (query1 != null) { allQuery.add(query1, Occur.SHOULD); }
			if (query2 != null) { allQuery.add(query2, Occur.SHOULD); }
			return allQuery;
		} else {
			String[] fields = new  String[]{"itemName","author","shopName","area"};
			CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields,analyzer);
			parser.setDefaultOperator(defaultOperator);
			Query query1 = null;
			try {
				query1 = parser.parse(keywords);
			} catch (Exception e) {query1 = null;}
			Query query2 = null;
			try {
				query2 = parser.parse(keywordsRw);
			} catch (Exception e) {query2 = null;}
			Query query3 = QueryUtils.getTermQuery("press",keywordsRw.replace("出版社", "").replace("出版", ""));
			
			BooleanQuery allQuery = new BooleanQuery();
			if (query1 != null) { allQuery.add(query1, Occur.SHOULD); }
			if (query2 != null) { allQuery.add(query2, Occur.SHOULD); }
			if (query3 != null) { allQuery.add(query3, Occur.SHOULD); }
			return allQuery;
		}
	}
	
	/**
	 * Outside rewrite mode the field query comes from the rewritten text alone and is null when
	 * parsing fails.
	 */
	private Query getParseQuery(String field, String text) {
		if (enableQueryRewrite) {
			return getParseQueryRewrite(field,text);
		}
		CustomQueryParser parser = new CustomQueryParser(field,analyzer);
		parser.setDefaultOperator(defaultOperator);
		String textRw = (enableChineseAnalyze) ? QueryRewriter.rewrite(text, false) : text;
		Query query = null;
		try {
			query = parser.parse(textRw);
		} catch (Exception e) {query = null;}
		return query;
	}
	
	/**
	 * Works like getParseQuery but ORs the parse of the original text with the parse of the
	 * rewritten text; when Chinese analysis is off, both parses are of the same text.
	 */
	private Query getParseQueryRewrite(String field, String text) {
		CustomQueryParser parser = new CustomQueryParser(field,analyzer);
		parser.setDefaultOperator(defaultOperator);
		Query query1 = null;
		try {
			query1 = parser.parse(text);
		} catch (Exception e) {query1 = null;}
		String textRw = (enableChineseAnalyze) ? QueryRewriter.rewrite(text, false) : text;
		Query query2 = null;
		try {
			query2 = parser.parse(textRw);
		} catch (Exception e) {query2 = null;}
		
		BooleanQuery allQuery = new BooleanQuery();
		if (query1 != null) { allQuery.add(query1, Occur.SHOULD); }
		if (query2 != null) { allQuery.add(query2, Occur.SHOULD); }
		return allQuery;
	}
	
	/**
	 * Keeps the first occurrence of each space-separated token, in order; "a b a" becomes "a b "
	 * with a trailing space. Consecutive spaces produce empty tokens, and one of them survives as
	 * an extra space.
	 */
	private String removeDuplicates(String content) {
		StringBuffer result = new StringBuffer();
		Set<String> set = new HashSet<String>();
		String[] parts = content.split(" ");
		for (String s : parts) {
			if (!set.contains(s)) {
				set.add(s);
				result.append(s + " ");
			}
		}
		set.clear(); set = null;
		return result.toString();
	}
	
	/**
	 * Builds the query and sort, searches for up to getMaxDocCount hits, lets HitsPager cut the
	 * current page, then turns each hit into a record map. The result carries status "0", elapsed
	 * seconds and the paging figures from HitsPager.
	 */
	public Map<String,Object> search(Map<String,Object> parameters) throws Exception {
		Map<String,Object> resultSet = new HashMap<String,Object>();
		Query query = getBookQuery(parameters);
		Sort sort = getBookSort(StringUtils.intVal(parameters.get("sortType")));
		String queryStr = getQueryWord(parameters);
		// Timing starts after the query is built, so searchTime covers the search, paging, record
		// building and highlighting; 250 ms is reported as "0.25".
		double beginTime = System.currentTimeMillis();
		TopFieldDocs docs = null;
		try {
			if(multiSearcher != null && query != null && sort != null) {
				// The similarity is set on the caller's searcher object each time, so it also
				// applies to any other code that searches through the same object.
				multiSearcher.setSimilarity(similarity);
				docs = multiSearcher.search(query, null, getMaxDocCount(), sort);
			}
		} catch (Exception e) {throw e;}
		List<Document> hitsList = null;
		try {
			hitsList = takePageHits(multiSearcher, docs);
		} catch (Exception e) {throw e;}
		List<Map<String,Object>> documents = new ArrayList<Map<String,Object>>();
		for(int i=0;i<hitsList.size();i++) {
			// Shop class is refreshed from the helpers before highlighting; only itemName gets a
			// highlighted copy, stored under itemName_hl.
			Map<String,Object> record = BookDocument.getRecord(hitsList.get(i));
			updateShopClass(record);
			setHighlight(record,"itemName",queryStr);
			documents.add(record);
		}
		double totalTime = (System.currentTimeMillis() - beginTime)/1000d;
		resultSet.put("status", "0");
		resultSet.put("searchTime", String.valueOf(totalTime));
		resultSet.put("documents", documents);
		resultSet.put("currentPage", getCurrentPage());
		resultSet.put("pageCount", getPageCount());
		resultSet.put("hitsCount", getHitsCount());
		
		query = null; sort = null; hitsList = null;
		return resultSet;
	}
	
	/**
	 * Highlight terms come from keywords, or from itemName when keywords is empty; the value is
	 * returned raw, before any similar-name filtering or character conversion.
	 */
	public static String getQueryWord(Map<String,Object> parameters) {
		String queryStr = "";
		if (parameters != null) {
			queryStr = StringUtils.strVal(parameters.get("keywords"));
			if ("".equals(queryStr)) {
				queryStr = StringUtils.strVal(parameters.get("itemName"));
			}
		}
		return queryStr;
	}
	
	public void setDefaultOperator(Operator operator) {
		this.defaultOperator = operator;
	}

	public void setDefaultSort(int defaultSort) {
		this.defaultSort = defaultSort;
	}
	
	/**
	 * Always writes fieldName_hl. It holds the plain content when highlighting is off or there is
	 * no query text. Otherwise it holds the highlighted text, falling back to the plain content
	 * when the highlighter returns null or empty.
	 */
	private void setHighlight(Map<String,Object> record, String fieldName, String queryStr) {
		String content = StringUtils.strVal(record.get(fieldName));
		
		if ((!enableQueryHighlight) || (queryStr == null) || ("".equals(queryStr))) {
			record.put(fieldName+"_hl", content);
			return;
		}
		
		// The query is tried in its given, simplified and traditional forms, and each is also
		// rewritten when Chinese analysis is on, so matches are marked whichever character set the
		// stored name uses. Repeated tokens across these forms are removed before highlighting.
		String queryStr1 = Global.tcc.toSimplifiedCharacter(queryStr);
		String queryStr2 = Global.scc.toTraditionalCharacter(queryStr);
		StringBuffer queryStrRw = new StringBuffer();
		if(enableChineseAnalyze) {
			queryStrRw.append(queryStr);
			queryStrRw.append(" ");
			queryStrRw.append(QueryRewriter.rewrite(queryStr,true));
			queryStrRw.append(" ");
			queryStrRw.append(queryStr1);
			queryStrRw.append(" ");
			queryStrRw.append(QueryRewriter.rewrite(queryStr1,true));
			queryStrRw.append(" ");
			queryStrRw.append(queryStr2);
			queryStrRw.append(" ");
			queryStrRw.append(QueryRewriter.rewrite(queryStr2,true));
		} else {
			queryStrRw.append(queryStr);
			queryStrRw.append(" ");
			queryStrRw.append(queryStr1);
			queryStrRw.append(" ");
			queryStrRw.append(queryStr2);
		}
		String lightStr = highlighter.highlightText(removeDuplicates(queryStrRw.toString()),content);
		if(lightStr != null && !"".equals(lightStr)) {
			record.put(fieldName+"_hl", lightStr);
		} else {
			record.put(fieldName+"_hl", content);
		}
	}
	
	/**
	 * Overwrites shopClass with the value from the shop or bookstall helper, chosen by bizType;
	 * "shop" matches case-insensitively but "bookstall" only exactly. Other types, or an empty
	 * helper value, keep the indexed shopClass.
	 */
	private static void updateShopClass(Map<String,Object> record) {
		String bizType = StringUtils.strVal(record.get("bizType"));
		String shopId = StringUtils.strVal(record.get("shopId"));
		String shopClass;
		if ("shop".equalsIgnoreCase(bizType)) {
			shopClass = StringUtils.strVal(Global.shopClassHelper.getShopClass(shopId));
		} else if ("bookstall".equals(bizType)) {
			shopClass = StringUtils.strVal(Global.stallClassHelper.getShopClass(shopId));
		} else {
			shopClass = "";
		}
		if (!"".equals(shopClass)) {
			record.put("shopClass", shopClass);
		}
	}
}
