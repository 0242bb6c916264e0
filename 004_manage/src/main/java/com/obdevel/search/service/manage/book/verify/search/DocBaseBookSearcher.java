/*
 * Builds a Lucene boolean query from a map of request parameters and runs it, sorted, against
 * either an in-memory index or a parallel multi-searcher. It returns one page of records with
 * highlighted fields, hit counts per top category, and optional counts per keyword group. Control
 * runs from search into getItemQuery and getBookSort, then the sorted search, then paging through
 * the inherited HitsPager. After that come the facet counts and finally record building with
 * setHighlight. The sort table, analyzer, similarity and highlighter are static and shared by
 * every instance. The operator, default sort, highlight switch and keyword groups are per-instance
 * settings, which must be set before search for them to take effect.
 */
package com.obdevel.search.service.manage.book.verify.search;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.lucene.CustomHighlighter;
import com.obdevel.dev.lucene.search.CustomMultiFieldQueryParser;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.dev.lucene.search.FacetQuery;
import com.obdevel.dev.lucene.search.HitsPager;
import com.obdevel.dev.lucene.search.QueryUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.score.BookSimilarity;
import com.obdevel.search.service.manage.book.verify.index.ItemDocument4Verify;
import com.obdevel.search.service.manage.book.verify.util.DistrustDataUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ParallelMultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * Paging comes from HitsPager: getMaxDocCount, takePageHits, getCurrentPage, getPageCount and
 * getHitsCount are all used by search.
 */
public class DocBaseBookSearcher extends HitsPager {
	/**
	 * Each constructor sets only one of these two fields, and search uses ramIndexDir whenever it
	 * is non-null.
	 */
	private ParallelMultiSearcher multiSearcher;
	private RAMDirectory ramIndexDir;

	/**
	 * Applied to every parser built here, so with OR a space-separated string matches documents
	 * containing any of its terms within a field.
	 */
	private QueryParser.Operator defaultOperator = QueryParser.OR_OPERATOR;

	private int defaultSort = 0;

	/**
	 * Keyed by the sort type as a string from "0" to "6", and each entry falls back to relevance
	 * and then descending itemScore. "1" and "2" sort by realPrice ascending and descending, "3"
	 * and "4" by pubDate, and "5" and "6" by addTime; a SCORE field with reverse false still puts
	 * the best match first.
	 */
	protected static final Map<String, Sort> sortBag = new HashMap<String, Sort>();

	private boolean enableQueryHighlight = true;

	static {
		sortBag.put("0", new Sort(new SortField[]{new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true),new SortField("addTime", SortField.STRING, true)}));
		sortBag.put("1", new Sort(new SortField[]{new SortField("realPrice", SortField.DOUBLE, false), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true)}));
		sortBag.put("2", new Sort(new SortField[]{new SortField("realPrice", SortField.DOUBLE, true), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true)}));
		sortBag.put("3", new Sort(new SortField[]{new SortField("pubDate", SortField.STRING, false), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true)}));
		sortBag.put("4", new Sort(new SortField[]{new SortField("pubDate", SortField.STRING, true), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true)}));
		sortBag.put("5", new Sort(new SortField[]{new SortField("addTime", SortField.STRING, false), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true)}));
		sortBag.put("6", new Sort(new SortField[]{new SortField("addTime", SortField.STRING, true), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true)}));
	}

	/**
	 * Used by every query parser here, while the similarity is installed on the searcher before
	 * the main search.
	 */
	protected static final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	protected static final Similarity similarity = new BookSimilarity();

	protected static final CustomHighlighter highlighter;

	static {
		// Wraps matched terms in red font tags for the *_hl fields.
		highlighter = new CustomHighlighter(new StandardAnalyzer(Version.LUCENE_30));
		highlighter.setHtmlFormatter("<font color=red>", "</font>");
	}

	/**
	 * Maps each keyword group id to its keywords, and is read for group facets and to extend the
	 * highlight text.
	 */
	private Map<String, List<Object>> distrustKeywordListBag;
	private String allKeywordContent;

	public DocBaseBookSearcher(RAMDirectory ramIndexDir) {
		this.ramIndexDir = ramIndexDir;
		// Raises the JVM-wide clause limit so large OR queries, such as a category with many
		// subcategories, stay within bounds; because the limit is static it affects every
		// BooleanQuery in the process.
		BooleanQuery.setMaxClauseCount(65536);
	}

	public DocBaseBookSearcher(ParallelMultiSearcher multiSearcher) {
		this.multiSearcher = multiSearcher;
	}

	/**
	 * Call before search so that group facets and group highlighting have data; a null bag turns
	 * both off.
	 */
	public void setKeywordGroupBag(Map<String, List<Object>> distrustKeywordListBag) {
		this.distrustKeywordListBag = distrustKeywordListBag;
		this.allKeywordContent = DistrustDataUtils.getAllKeywordContent(distrustKeywordListBag);
	}

	public void setDefaultOperator(QueryParser.Operator operator) {
		defaultOperator = operator;
	}

	public QueryParser.Operator getDefaultOperator() {
		return defaultOperator;
	}

	public int getDefaultSort() {
		return defaultSort;
	}

	public void setDefaultSort(int defaultSort) {
		this.defaultSort = defaultSort;
	}

	public void enableQueryHighlight(boolean enable) {
		this.enableQueryHighlight = enable;
	}

	/**
	 * Out-of-range values fall back to 0, and 0 then means defaultSort. For example, 9 becomes 0
	 * and then defaultSort; with the default of 0 that selects "0". A defaultSort outside 0 to 6
	 * makes the lookup return null, and search then runs no main query.
	 */
	private Sort getBookSort(int sortType) {
		if (sortType < 0 || sortType > 6) {
			sortType = 0;
		}

		if (sortType == 0) {
			sortType = this.defaultSort;
		}

		return sortBag.get(String.valueOf(sortType));
	}

	/**
	 * Searches five text fields at once; a syntax error yields null, which getItemQuery drops
	 * instead of failing the search.
	 */
	private Query getFullTextQuery(String keywords) {
		String[] fields = new String[]{"itemName", "author", "itemDesc", "press", "shopName"};
		CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields, analyzer);
		parser.setDefaultOperator(this.defaultOperator);
		Query query = null;
		try {
			query = parser.parse(keywords);
		} catch (ParseException e) {
			query = null;
		}
		return query;
	}
	
	/**
	 * Parses text against a single field with the same operator, and returns null on a syntax
	 * error.
	 */
	private Query getParseQuery(String field, String text) {
		CustomQueryParser parser = new CustomQueryParser(field, analyzer);
		parser.setDefaultOperator(this.defaultOperator);

		Query query = null;
		try {
			query = parser.parse(text);
		} catch (ParseException e) {
			query = null;
		}
		return query;
	}

	/**
	 * Each non-empty parameter adds one MUST clause, so every given condition must hold. Parse
	 * failures produce null and are skipped. saleStatus:0 is always required, so an empty
	 * parameter map matches every document whose saleStatus is 0.
	 */
	private Query getItemQuery(Map<String, Object> parameters) {
		String keywords = StringUtils.strVal(parameters.get("keywords"));

		String category = StringUtils.strVal(parameters.get("category"));
		//获取该分类下的所有子分类
		List<String> queryCategory = new ArrayList<String>();
		// Both "0" and "" mean no category filter; otherwise the category itself is included
		// together with its subcategories.
		if(!"0".equals(category) && !"".equals(category)){
			queryCategory.add(category);
			List<String> subCatList = CategoryHelper.getSubCatList(category);
			if(subCatList != null && subCatList.size() != 0){
				queryCategory.addAll(CategoryHelper.getSubCatList(category));
			}
		}

		String itemName = StringUtils.strVal(parameters.get("itemName"));
		String author = StringUtils.strVal(parameters.get("author"));
		String press = StringUtils.strVal(parameters.get("press"));
		String shopName = StringUtils.strVal(parameters.get("shopName"));
		String state = StringUtils.strVal(parameters.get("state"));
		String county = StringUtils.strVal(parameters.get("county"));
		String pubDateStart = StringUtils.strVal(parameters.get("pubDateStart")).trim();
		String pubDateEnd = StringUtils.strVal(parameters.get("pubDateEnd")).trim();
		
		String isNewBook = StringUtils.strVal(parameters.get("isNewBook")).trim();

		String isbn = StringUtils.strVal(parameters.get("isbn"));
		int priceLevel = StringUtils.intVal(parameters.get("priceLevel"));
		String tag = StringUtils.strVal(parameters.get("tag"));
		String itemDesc = StringUtils.strVal(parameters.get("itemDesc"));

		// 用于定向搜索
		String itemId = StringUtils.strVal(parameters.get("itemId"));
		String shopId = StringUtils.strVal(parameters.get("shopId"));
		String bizType = StringUtils.strVal(parameters.get("bizType"));
		String primaryKey = StringUtils.strVal(parameters.get("primaryKey"));

		String groupId = StringUtils.strVal(parameters.get("groupId"));
		String docBaseType = StringUtils.strVal(parameters.get("docBaseType"));
		String hasPic = StringUtils.strVal(parameters.get("hasPic")).trim();

		List<Query> queryList = new ArrayList<Query>();
		if (!"".equals(keywords)) {
			queryList.add(getFullTextQuery(keywords));
		}

		// The categories are SHOULD clauses inside one MUST clause, so a document only needs one
		// of them. For example, category "12" with subcategories "1201" and "1202" gives (catId:12
		// OR catId:1201 OR catId:1202).
		if(!"0".equals(category) && queryCategory.size() != 0){
			BooleanQuery allCatQuery = new BooleanQuery();
			for(String queryCatId : queryCategory){
				Query catQuery = QueryUtils.getTermQuery("catId", queryCatId);
				allCatQuery.add(catQuery, BooleanClause.Occur.SHOULD);
			}
			queryList.add(allCatQuery);
		}

		if (!"".equals(itemName)) {
			queryList.add(getParseQuery("itemName", itemName));
		}

		if (!"".equals(author)) {
			queryList.add(getParseQuery("author", author));
		}

		if (!"".equals(press)) {
			queryList.add(getParseQuery("press", press));
		}

		if (!"".equals(shopName)) {
			queryList.add(getParseQuery("shopName", shopName));
		}

		if (!"".equals(state)) {
			// State and county are joined with no separator into a single area query, and county
			// is ignored when state is empty.
			queryList.add(getParseQuery("area", state + county));
		}
		
		// Only "0" or "1" adds a filter; any other value leaves new and used books unfiltered.
		if(StringUtils.inArray(isNewBook,new String[]{"0", "1"})){
			queryList.add(QueryUtils.getTermQuery("isNewBook", isNewBook));
		}

		if(!"".equals(isbn)){
			queryList.add(QueryUtils.getTermQuery("isbn",isbn));
		}
		
		// A date range is applied only when both bounds are present; a single bound is ignored.
		if(!"".equals(pubDateStart) && !"".equals(pubDateEnd)){
			queryList.add(QueryUtils.getDateRangeQuery("pubDate",pubDateStart,pubDateEnd));
		}
		
		// Values of 0 or below mean no price filter.
		if(priceLevel>0){
			queryList.add(QueryUtils.getTermQuery("priceLevel",priceLevel));
		}
		
		if(!"".equals(tag)){
			queryList.add(getParseQuery("tag",tag));
		}
		
		if(!"".equals(itemId)){
			queryList.add(QueryUtils.getTermQuery("itemId",itemId));
		}
		
		if(!"".equals(shopId)){
			queryList.add(QueryUtils.getTermQuery("shopId",shopId));
		}
		
		if(!"".equals(bizType)){
			queryList.add(QueryUtils.getTermQuery("bizType",bizType));
		}
		
		if(!"".equals(primaryKey)){
			queryList.add(QueryUtils.getTermQuery("primaryKey",primaryKey));
		}

		if(!"".equals(itemDesc)){
			queryList.add(getParseQuery("itemDesc", itemDesc));
		}

		if (!"".equals(groupId)) {
			queryList.add(QueryUtils.getTermQuery("groupId", groupId));
		}

		if (!"".equals(docBaseType)) {
			queryList.add(QueryUtils.getTermQuery("docBaseType", docBaseType));
		}
		// The flag is indexed as a number, so the string is converted with intVal before building
		// the term.
		if(StringUtils.inArray(hasPic,new String[]{"0", "1"})){
			queryList.add(QueryUtils.getTermQuery("hasPic", StringUtils.intVal(hasPic)));
		}

		BooleanQuery allQuery = new BooleanQuery();

		int length = queryList.size();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				Query query = queryList.get(i);
				// Skipping nulls means an unparseable keyword string widens the result instead of
				// raising an error.
				if (query != null) {
					allQuery.add(query, BooleanClause.Occur.MUST);
				}
			}
		}

		//既定过滤保留条件
		allQuery.add(QueryUtils.getTermQuery("saleStatus", "0"), BooleanClause.Occur.MUST);
		queryList.clear();
		queryList = null;

		return allQuery;
	}

	/**
	 * Steps run in this order: build the query and sort, choose the searcher, run the sorted
	 * search, take one page, count category facets, count group facets, then turn the hits into
	 * records. Exceptions propagate to the caller.
	 */
	public Map<String, Object> search(Map<String, Object> parameters) throws Exception {
		Map<String, Object> resultSet = new HashMap<String, Object>();

		Query query = getItemQuery(parameters);
		Sort sort = getBookSort(StringUtils.intVal(parameters.get("sortType")));

		Searcher searcher = null;
		// The in-memory index gets a fresh IndexSearcher on every call.
		if (ramIndexDir != null) {
			searcher = new IndexSearcher(ramIndexDir);
		} else {
			searcher = multiSearcher;
		}

		if (searcher == null) {
			throw new Exception("Searcher object is null");
		}

		double beginTime = System.currentTimeMillis();

		TopFieldDocs docs = null;
		try {
			// When the query or the sort is null, docs stays null and that null is passed on to
			// takePageHits.
			if (searcher != null && query != null && sort != null) {
				searcher.setSimilarity(similarity);
				// No filter is used here, and getMaxDocCount caps how many top documents are
				// collected for paging.
				docs = searcher.search(query, null, getMaxDocCount(), sort);
			}
		} catch (Exception e) {
			throw e;
		}

		List<Document> hitsList = null;
		try {
			hitsList = takePageHits(searcher, docs);
		} catch (Exception e) {
			throw e;
		}

		// Each top category counts documents in itself or in any subcategory, limited through the
		// filter to the main query's hits. These counts ignore both sorting and paging.
		Map<String, Integer> facetCounts = new HashMap<String, Integer>();
		List<String> topCatIdList = CategoryHelper.getTopCatIdList();
		// 分类统计只计入主查询命中的文档
		QueryWrapperFilter filter = new QueryWrapperFilter(query);

		for(String catId : topCatIdList){
			List<String> subCatIdList = CategoryHelper.getSubCatList(catId);
			int count = 0;
			if(subCatIdList == null || subCatIdList.size() == 0){
				subCatIdList = new ArrayList<String>();
			}
			// The top id is appended so that a category without subcategories still counts its own
			// documents.
			subCatIdList.add(catId);
			BooleanQuery allCatQuery = new BooleanQuery();
			for(String queryCatId : subCatIdList){
				Query catQuery = QueryUtils.getTermQuery("catId", queryCatId);
				allCatQuery.add(catQuery, BooleanClause.Occur.SHOULD);
			}
			// A new counter is used for each category, so each count starts from zero.
			CountCollector counter = new CountCollector();
			searcher.search(allCatQuery, filter, counter);
			count += counter.totalHits;

			facetCounts.put(catId, count);
		}

		// 关键词可疑度分组结果
		FacetQuery facetQuery = new FacetQuery(searcher, query);
		Map<String, Integer> distrustKeywordFacetCounts = null;
		String docBaseType = StringUtils.strVal(parameters.get("docBaseType"));
		String groupId = StringUtils.strVal(parameters.get("groupId"));
		// Group counts are computed only for DistrustKeyword documents (case-insensitive), when no
		// single group is chosen and groups are loaded; otherwise the result holds null.
		if ("DistrustKeyword".equalsIgnoreCase(docBaseType) && "".equals(groupId) && this.distrustKeywordListBag != null) {
			String[] distrustKeywordArray = new String[this.distrustKeywordListBag.size()];
			this.distrustKeywordListBag.keySet().toArray(distrustKeywordArray);
			distrustKeywordFacetCounts = facetQuery.facetQuery("groupId", distrustKeywordArray);
		}

		// Measures query, paging and both facet steps, expressed in seconds.
		double totalTime = (System.currentTimeMillis() - beginTime) / (double) 1000;

		// When a group is selected, its keywords are appended so that they are highlighted
		// alongside the user's own terms.
		String queryStr = getQueryWord(parameters);
		if (!"".equals(groupId) && this.distrustKeywordListBag != null) {
			String keywordGroupContent = StringUtils.join(" ", this.distrustKeywordListBag.get(groupId));
			if (keywordGroupContent != null) {
				queryStr = queryStr + " " + keywordGroupContent;
			}
		}

		Document doc = null;
		List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
		Map<String, Object> record = null;
		// Each hit becomes a record with four highlighted copies plus the build time and the full
		// category name.
		for (int i = 0; i < hitsList.size(); i++) {
			doc = hitsList.get(i);
			record = ItemDocument4Verify.getRecord(doc);

			// 附加高亮文本
			setHighlight(record, "itemName", queryStr);
			setHighlight(record, "author", queryStr);
			setHighlight(record, "press", queryStr);
			setHighlight(record, "itemDesc", queryStr);

			record.put("buildTime", doc.get("buildTime"));

			record.put("categoryName", CategoryHelper.getCategoryFullName(doc.get("catId")));

			documents.add(record);
		}

		// Status is always "0" here, because failures leave the method as exceptions before this
		// point.
		resultSet.put("status", "0");
		resultSet.put("searchTime", String.valueOf(totalTime));
		resultSet.put("documents", documents);
		resultSet.put("currentPage", getCurrentPage());
		resultSet.put("pageCount", getPageCount());
		resultSet.put("hitsCount", getHitsCount());
		resultSet.put("facetCounts", facetCounts);
		resultSet.put("distrustKeywordFacetCounts", distrustKeywordFacetCounts);

		query = null;
		sort = null;
		hitsList = null;

		return resultSet;
	}

	/**
	 * Always writes fieldName_hl. It falls back to the plain content when highlighting is off, the
	 * query text is empty, or the highlighter returns null or an empty string.
	 */
	private void setHighlight(Map<String, Object> record, String fieldName, String queryStr) {
		String content = StringUtils.strVal(record.get(fieldName));
		if (this.enableQueryHighlight && !"".equals(queryStr)) {
			String lightStr = highlighter.highlightText(queryStr, content);
			if (lightStr != null && !"".equals(lightStr)) {
				record.put(fieldName + "_hl", lightStr);
			} else {
				record.put(fieldName + "_hl", content);
			}
		} else {
			record.put(fieldName + "_hl", content);
		}
	}

	/**
	 * Returns the first non-blank value, trimmed, in the order keywords, itemName, author,
	 * itemDesc, press, or "" when none is set. For example, with empty keywords and author " Smith
	 * ", it returns "Smith". Other fields such as shopName or tag are never used for highlighting.
	 */
	public static String getQueryWord(Map<String, Object> parameters) {
		if (parameters == null) {
			return "";
		}

		String queryStr = StringUtils.strVal(parameters.get("keywords")).trim();
		if (!"".equals(queryStr)) {
			return queryStr;
		}

		queryStr = StringUtils.strVal(parameters.get("itemName")).trim();
		if (!"".equals(queryStr)) {
			return queryStr;
		}

		queryStr = StringUtils.strVal(parameters.get("author")).trim();
		if (!"".equals(queryStr)) {
			return queryStr;
		}

		queryStr = StringUtils.strVal(parameters.get("itemDesc")).trim();
		if (!"".equals(queryStr)) {
			return queryStr;
		}

		queryStr = StringUtils.strVal(parameters.get("press")).trim();
		if (!"".equals(queryStr)) {
			return queryStr;
		}

		return queryStr;
	}
	
	/**
	 * Counts matching documents without scoring or keeping them, which is all the category facets
	 * need. setNextReader does not reset the count, so it adds up across index segments.
	 */
	private class CountCollector extends Collector {
		public int totalHits = 0;
		
		public CountCollector() {
		}
		
		@Override
		public void collect(int id) throws IOException {
			totalHits = totalHits + 1;
		}
		
		@Override
		public boolean acceptsDocsOutOfOrder() {
			// Asks for in-order delivery, although the order does not matter for a plain count.
			return false;
		}
		
		@Override
		public void setScorer(Scorer scorer) {
		}
		
		@Override
		public void setNextReader(IndexReader reader, int docBase) {
		}
	}
}
