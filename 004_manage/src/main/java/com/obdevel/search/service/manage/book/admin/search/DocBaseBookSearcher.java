/*
 * Runs filtered, sorted and paged searches over an in-memory Lucene index of book items and
 * returns the hits as record maps with highlighted copies of text fields. search builds one
 * boolean query from the parameter map through getBookQuery and picks a Sort through getBookSort.
 * It then opens a new IndexSearcher on the RAMDirectory and passes the TopFieldDocs to the
 * inherited takePageHits for paging. The analyzer, similarity, highlighter and sort table are
 * static and shared by every instance. The operator, default sort, highlight flag and keyword
 * groups belong to each instance and must be set before search to take effect.
 */
package com.obdevel.search.service.manage.book.admin.search;

import com.obdevel.dev.biz.util.CategoryHelper;
import com.obdevel.dev.lucene.CustomHighlighter;
import com.obdevel.dev.lucene.search.CustomMultiFieldQueryParser;
import com.obdevel.dev.lucene.search.CustomQueryParser;
import com.obdevel.dev.lucene.search.HitsPager;
import com.obdevel.dev.lucene.search.QueryUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.score.BookSimilarity;
import com.obdevel.search.service.manage.book.admin.util.DistrustDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class DocBaseBookSearcher extends HitsPager {

	// ram索引容器
	private RAMDirectory ramIndexDir;

	// 默认query操作符
	private QueryParser.Operator defaultOperator = QueryParser.OR_OPERATOR;

	// 默认排序
	private int defaultSort = 0;

	// 排序包
	protected static final Map<String, Sort> sortBag = new HashMap<String, Sort>();

	// 是否启用高亮
	private boolean enableQueryHighlight = true;

	// 词法分析器
	protected static final Analyzer analyzer;

	// 打分类
	protected static final Similarity similarity;

	// 高亮类
	protected static final CustomHighlighter highlighter;

	/**
	 * Maps a group id to its keyword list; search appends the chosen group's words to the
	 * highlight string. It stays null until setKeywordGroupBag is called, and while null, group
	 * highlighting is skipped.
	 */
	private Map<String, List<Object>> distrustKeywordListBag;

	/**
	 * Recomputed from the keyword bag each time setKeywordGroupBag runs, so it always matches the
	 * current bag.
	 */
	private String allKeywordContent;

	static {

		// Keys "0" to "6" are the accepted sortType values; a true flag means descending. "0"
		// sorts by relevance, then itemScore high to low, then newest addTime. "1"/"2" sort by
		// realPrice ascending/descending, "3"/"4" by pubDate and "5"/"6" by addTime, each with
		// score and itemScore as tie-breakers.
		sortBag.put("0", new Sort(new SortField[] { new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true), new SortField("addTime", SortField.STRING, true) }));
		sortBag.put("1", new Sort(new SortField[] { new SortField("realPrice", SortField.DOUBLE, false), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true) }));
		sortBag.put("2", new Sort(new SortField[] { new SortField("realPrice", SortField.DOUBLE, true), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true) }));
		sortBag.put("3", new Sort(new SortField[] { new SortField("pubDate", SortField.STRING, false), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true) }));
		sortBag.put("4", new Sort(new SortField[] { new SortField("pubDate", SortField.STRING, true), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true) }));
		sortBag.put("5", new Sort(new SortField[] { new SortField("addTime", SortField.STRING, false), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true) }));
		sortBag.put("6", new Sort(new SortField[] { new SortField("addTime", SortField.STRING, true), new SortField(null, SortField.SCORE, false), new SortField("itemScore", SortField.INT, true) }));

		// Shared by both query parsers; the highlighter gets its own StandardAnalyzer instance.
		analyzer = new StandardAnalyzer(Version.LUCENE_30);

		// 相似度(打分)
		similarity = new BookSimilarity();

		// 高亮类
		highlighter = new CustomHighlighter(new StandardAnalyzer(Version.LUCENE_30));
		// 高亮
		highlighter.setHtmlFormatter("<font color=red>", "</font>");
	}

	/**
	 * 构造方法
	 * 
	 * @param ramIndexDir
	 */
	public DocBaseBookSearcher(RAMDirectory ramIndexDir) {
		// A new IndexSearcher is opened on this directory for every search call. The max clause
		// count set below is a JVM-wide static, so raising it to 65536 affects every BooleanQuery
		// in the process. It keeps large category lists or expanded terms from throwing
		// TooManyClauses.
		this.ramIndexDir = ramIndexDir;

		// 设置最大bool子句总数
		BooleanQuery.setMaxClauseCount(65536);
	}

	public void setKeywordGroupBag(Map<String, List<Object>> distrustKeywordListBag) {
		this.distrustKeywordListBag = distrustKeywordListBag;
		// Must be called again whenever the bag changes, or allKeywordContent goes stale.
		allKeywordContent = DistrustDataUtils.getAllKeywordContent(this.distrustKeywordListBag);
	}

	/**
	 * 设置默认Query解析操作符
	 * 
	 * @param operator
	 *            操作符
	 */
	public void setDefaultOperator(QueryParser.Operator operator) {
		// Used by both getFullTextQuery and getParseQuery; with the default OR, multi-word input
		// matches documents containing any one of the words.
		this.defaultOperator = operator;
	}

	/**
	 * 获取默认query解析操作符
	 * 
	 * @return 操作符
	 */
	public QueryParser.Operator getDefaultOperator() {
		return this.defaultOperator;
	}

	/**
	 * 获取排序编号
	 * 
	 * @return
	 */
	public int getDefaultSort() {
		return defaultSort;
	}

	/**
	 * 设置排序编号
	 * 
	 * @param defaultSort
	 *            排序编号
	 */
	public void setDefaultSort(int defaultSort) {
		this.defaultSort = defaultSort;
	}

	/**
	 * 启用(设置)搜索关键字高亮
	 * 
	 * @param value
	 *            是否使用
	 */
	public void enableQueryHighlight(boolean value) {
		this.enableQueryHighlight = value;
	}

	/**
	 * 获取排序信息
	 * 
	 * @param sortType
	 *            排序编号
	 * @return 排序类
	 */
	private Sort getBookSort(int sortType) {
		// 构建排序项
		if (sortType < 0 || sortType > 6) {
			// Out-of-range values fall back to 0, which the next step turns into defaultSort; e.g.
			// sortType 9 becomes 0, then defaultSort.
			sortType = 0;
		}

		if (sortType == 0) {
			// If defaultSort itself lies outside 0–6, the lookup below returns null and search
			// runs no query.
			sortType = this.defaultSort;
		}

		return DocBaseBookSearcher.sortBag.get(String.valueOf(sortType));
	}

	/**
	 * 构建全文检索Query对象(封装了QueryParser)
	 * 
	 * @param keywords
	 *            搜索关键字
	 * @return 全文检索query对象
	 */
	private Query getFullTextQuery(String keywords) {
		// 构建全文索引字段
		String[] fields = { "itemName", "author", "itemDesc", "press", "shopName", "area" };

		// 多字段查询解析器
		CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(fields, analyzer);

		// 设置解析查询的默认操作符
		parser.setDefaultOperator(defaultOperator);

		// 解析query关键字
		Query query = null;

		// A parse error yields null, and getBookQuery skips null clauses, so malformed keywords
		// drop the keyword condition instead of failing the search.
		try {
			query = parser.parse(keywords);
		}
		catch (ParseException e) {
			query = null;
		}

		return query;
	}

	/**
	 * 构建词法分析Query对象
	 * 
	 * @param field
	 *            字段
	 * @param word
	 *            搜索关键字
	 * @return 解析query对象
	 */
	private Query getParseQuery(String field, String word) {
		// Parses against a single field, so syntax like quotes or operators in the input applies
		// within that field.
		CustomQueryParser parser = new CustomQueryParser(field, analyzer);

		// 设置解析查询的默认操作符
		parser.setDefaultOperator(defaultOperator);

		Query query = null;

		try {
			query = parser.parse(word);
		}
		catch (ParseException e) {
			query = null;
		}

		return query;
	}

	/**
	 * 获取查询Query对象
	 * 
	 * @param parameters
	 *            参数集
	 * @return 查询query
	 */
	private Query getBookQuery(Map<String, Object> parameters) {

		// 状态
		int saleStatus = StringUtils.intVal(parameters.get("saleStatus"));
		// 搜索关键字
		String keywords = StringUtils.strVal(parameters.get("keywords"));
		// 分类
		String category = StringUtils.strVal(parameters.get("category"));
		// "0" or none means no category filter. Any other value matches the category itself or any
		// of its subcategories.
		List<String> queryCategory = new ArrayList<String>();
		// An empty value or "0" means no category filter.
		if (!"0".equals(category) && !"".equals(category)) {
			queryCategory.add(category);
			List<String> subCatList = CategoryHelper.getSubCatList(category);
			if (subCatList != null && subCatList.size() != 0) {
				queryCategory.addAll(CategoryHelper.getSubCatList(category));
			}
		}
		// 书名
		String itemName = StringUtils.strVal(parameters.get("itemName"));
		// 作者
		String author = StringUtils.strVal(parameters.get("author"));
		// 出版社
		String press = StringUtils.strVal(parameters.get("press"));
		// 店铺名称
		String shopName = StringUtils.strVal(parameters.get("shopName"));
		// 区域(省)
		String state = StringUtils.strVal(parameters.get("state"));
		// 区域(市县)
		String county = StringUtils.strVal(parameters.get("county"));
		// 出版日期起始
		String pubDateStart = StringUtils.strVal(parameters.get("pubDateStart")).trim();
		// 出版日期结束
		String pubDateEnd = StringUtils.strVal(parameters.get("pubDateEnd")).trim();
		// 是否新书
		String isNewBook = StringUtils.strVal(parameters.get("isNewBook"));
		// isbn
		String isbn = StringUtils.strVal(parameters.get("isbn"));
		// 价格范围
		int priceLevel = StringUtils.intVal(parameters.get("priceLevel"));
		// 标签
		String tag = StringUtils.strVal(parameters.get("tag"));
		// 简介
		String itemDesc = StringUtils.strVal(parameters.get("itemDesc"));
		// 商品id
		String itemId = StringUtils.strVal(parameters.get("itemId"));
		// 店铺id
		String shopId = StringUtils.strVal(parameters.get("shopId"));
		// 所属业务
		String bizType = StringUtils.strVal(parameters.get("bizType"));
		// 系统id
		String primaryKey = StringUtils.strVal(parameters.get("primaryKey"));

		// 搜索分组id
		String groupId = StringUtils.strVal(parameters.get("groupId"));
		// 是否有图
		String hasPic = StringUtils.strVal(parameters.get("hasPic")).trim();
		// 添加起始时间
		String addTimeStart = StringUtils.strVal(parameters.get("addTimeStart")).trim();
		// 添加结束时间
		String addTimeEnd = StringUtils.strVal(parameters.get("addTimeEnd")).trim();

		// 查询对象数组
		List<Query> queryList = new ArrayList<Query>();

		// Reused as a scratch variable for each clause before it is added to queryList.
		Query query = null;

		// 搜索关键字
		if (!"".equals(keywords)) {
			// The keywords are matched across six text fields at once.
			query = this.getFullTextQuery(keywords);
			queryList.add(query);
		}

		// 编目id
		if (!"0".equals(category)) {

			// This list holds at least the category itself whenever a category is given.
			if (queryCategory.size() != 0) {
				// 多编目搜索
				BooleanQuery allCatQuery = new BooleanQuery();
				// The ids are grouped as SHOULD inside one clause that is later added as MUST, so
				// a hit needs any one of them. For example, category 12 with subcategories 1201
				// and 1202 becomes catId:12 OR catId:1201 OR catId:1202.
				for (String queryCatId : queryCategory) {
					// 设置查询编目id
					Query catQuery = QueryUtils.getTermQuery("catId", queryCatId);
					allCatQuery.add(catQuery, BooleanClause.Occur.SHOULD);
				}

				queryList.add(allCatQuery);
			}
		}

		// 书名
		if (!"".equals(itemName)) {
			// 解析查询
			query = this.getParseQuery("itemName", itemName);

			// 加入到bool列表
			queryList.add(query);
		}

		// 作者
		if (!"".equals(author)) {
			// 解析查询
			query = this.getParseQuery("author", author);

			// 加入到bool列表
			queryList.add(query);
		}

		// 出版社
		if (!"".equals(press)) {
			// 解析查询
			query = this.getParseQuery("press", press);

			// 加入到bool列表
			queryList.add(query);
		}

		// 店铺名称
		if (!"".equals(shopName)) {
			// 解析查询
			query = this.getParseQuery("shopName", shopName);

			// 加入到bool列表
			queryList.add(query);
		}

		// 区域(省)
		if (!"".equals(state)) {
			// 解析查询
			query = this.getParseQuery("area", state + county);

			// 加入到bool列表
			queryList.add(query);
		}

		// 是否新书
		if (StringUtils.inArray(isNewBook, new String[] { "0", "1" })) {
			// 设置查询书籍新旧
			query = QueryUtils.getTermQuery("isNewBook", isNewBook);
			// 添加到queryList中
			queryList.add(query);
		}

		// isbn
		if (!"".equals(isbn)) {
			// 设置查询isbn
			query = QueryUtils.getTermQuery("isbn", isbn);
			// 添加到queryList中
			queryList.add(query);
		}

		// 出版日期
		if (!"".equals(pubDateStart) && !"".equals(pubDateEnd)) {
			// 构建出版时间范围查询
			query = QueryUtils.getDateRangeQuery("pubDate", pubDateStart, pubDateEnd);
			// 将出版日期范围查询加入到query列表中
			queryList.add(query);
		}

		// 价格范围
		if (priceLevel > 0) {
			// 设置查询书籍价格
			query = QueryUtils.getTermQuery("priceLevel", priceLevel);
			// 加入到列表
			queryList.add(query);
		}

		// 标签
		if (!"".equals(tag)) {
			// Tags go through the analyzer, unlike the id fields below, which must match the
			// stored term exactly.
			query = this.getParseQuery("tag", tag);
			queryList.add(query);
		}

		// 商品id
		if (!"".equals(itemId)) {
			// itemId, shopId, bizType and primaryKey are exact, unanalyzed term matches.
			query = QueryUtils.getTermQuery("itemId", itemId);
			queryList.add(query);
		}

		// 店铺id
		if (!"".equals(shopId)) {
			query = QueryUtils.getTermQuery("shopId", shopId);
			queryList.add(query);
		}

		// 所属业务
		if (!"".equals(bizType)) {
			query = QueryUtils.getTermQuery("bizType", bizType);
			queryList.add(query);
		}

		// 系统id
		if (!"".equals(primaryKey)) {
			query = QueryUtils.getTermQuery("primaryKey", primaryKey);
			queryList.add(query);
		}

		// 简介
		if (!"".equals(itemDesc)) {
			// 解析查询
			query = this.getParseQuery("itemDesc", itemDesc);

			// 加入到bool列表
			queryList.add(query);
		}

		// 状态
		if (saleStatus == 0 || saleStatus == 1) {
			// 设置查询状态
			query = QueryUtils.getTermQuery("saleStatus", saleStatus);
			// 加入到列表
			queryList.add(query);
		}

		// 分组id
		if (!"".equals(groupId)) {
			// groupId filters the hits here and, in search, also selects extra highlight words.
			query = QueryUtils.getTermQuery("groupId", groupId);
			queryList.add(query);
		}

		// 是否有图
		if (StringUtils.inArray(hasPic, new String[] { "0", "1" })) {
			// Only "0" or "1" reach this line; the term is built from the int value, unlike the
			// string category ids.
			query = QueryUtils.getTermQuery("hasPic", StringUtils.intVal(hasPic));
			queryList.add(query);
		}

		// 添加数据起始时间范围查询
		if (!"".equals(addTimeStart) && !"".equals(addTimeEnd)) {
			// 转换日期格式化
			addTimeStart = BookDocument.getDate4Doc(addTimeStart, 8);
			// Both bounds are converted with BookDocument.getDate4Doc(..., 8) so they match the
			// indexed addTime form. When only one bound is given, the time filter is ignored.
			addTimeEnd = BookDocument.getDate4Doc(addTimeEnd, 8);
			query = QueryUtils.getRangeQuery("addTime", addTimeStart, addTimeEnd);
			queryList.add(query);
		}

		// Every collected clause becomes MUST, so all given conditions are ANDed.
		BooleanQuery allQuery = new BooleanQuery();
		// 统计子句数
		int length = queryList.size();
		// 子句过多会抛出too many clauses
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				// MUST关键字表示该子句必须，多个MUST表示and的关系
				query = queryList.get(i);

				// Null entries come from failed parses and are left out. If all entries were null,
				// allQuery stays empty, and an empty Lucene BooleanQuery matches no documents.
				if (query != null) {
					allQuery.add(query, BooleanClause.Occur.MUST);
				} // end if
			} // end for
			query = null;
		}
		else {
			// 无查询条件时匹配状态为0或1的记录
			allQuery.add(QueryUtils.getTermQuery("saleStatus", "0"), BooleanClause.Occur.SHOULD);
			// Reached only when no clause at all was collected; the query then lists every item
			// with saleStatus 0 or 1.
			allQuery.add(QueryUtils.getTermQuery("saleStatus", "1"), BooleanClause.Occur.SHOULD);
		}

		// 清空并释放资源
		queryList.clear();
		queryList = null;

		return allQuery;
	}

	/**
	 * Returns a map with status, searchTime, documents, currentPage, pageCount and hitsCount.
	 * Search and paging exceptions are rethrown to the caller.
	 */
	public Map<String, Object> search(Map<String, Object> parameters) throws Exception {
		// 结果集
		Map<String, Object> resultSet = new HashMap<String, Object>();

		// 获取图书查询对象
		Query query = this.getBookQuery(parameters);
		// 获取排序对象
		Sort sort = this.getBookSort(StringUtils.intVal(parameters.get("sortType")));

		// IndexSearcher是低层次api
		// 用法为IndexSearcher - Query - Term(由字段名称和字段值组成) - TopDocs(符合条件的文档数量及id)
		// IndexReader在IndexSearcher构建过程中会被读取
		IndexSearcher searcher = new IndexSearcher(ramIndexDir);

		// 开始查询时间
		double beginTime = System.currentTimeMillis();

		// 携带排序的结果集
		TopFieldDocs docs = null;

		try {

			// sort is null only when defaultSort lies outside 0–6. In that case no search runs and
			// docs stays null when passed to takePageHits.
			if (searcher != null && query != null && sort != null) {
				// 设置打分类
				searcher.setSimilarity(similarity);
				// 执行索引查询 - Query(查询条件),Filter(过滤)，limit(返回记录数限制),sort(排序)
				docs = searcher.search(query, null, getMaxDocCount(), sort);
			}
		} catch (Exception e) {
			throw e;
		}

		// 获取分页结果集
		List<Document> hitsList = null;

		try {
			// 获取分页文档记录
			hitsList = this.takePageHits(searcher, docs);
		} catch (Exception e) {
			throw e;
		}

		// 结束查询时间
		double totalTime = (System.currentTimeMillis() - beginTime) / 1000;

		// 返回标准结果集合
		List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
		// 获取查询关键字(用于高亮)
		String queryStr = getQueryWord(parameters);

		// 搜索分组id
		String groupId = StringUtils.strVal(parameters.get("groupId"));
		// The group's keywords widen only the highlight string; filtering by groupId already
		// happened in getBookQuery.
		if (!"".equals(groupId) && distrustKeywordListBag != null) {
			String keywordGroupContent = StringUtils.join(" ", distrustKeywordListBag.get(groupId));
			if (keywordGroupContent != null) {
				// 设置高亮关键字
				queryStr += " " + keywordGroupContent;
			}
		}

		// Each paged document becomes a record map with itemName_hl, author_hl, press_hl and
		// itemDesc_hl added, plus buildTime and the full category name.
		for (int i = 0; i < hitsList.size(); i++) {
			Document doc = hitsList.get(i);
			Map<String, Object> record = BookDocument.getRecord(doc);
			this.setHighlight(record, "itemName", queryStr);
			this.setHighlight(record, "author", queryStr);
			this.setHighlight(record, "press", queryStr);
			this.setHighlight(record, "itemDesc", queryStr);
			record.put("buildTime", doc.get("buildTime"));
			// 获取分类名称
			record.put("categoryName", CategoryHelper.getCategoryFullName(doc.get("catId")));
			documents.add(record);
		} // end for

		resultSet.put("status", "0");
		// Time is in seconds as a decimal string. Because beginTime is a double, the division is
		// not integer, so 250 ms gives "0.25".
		resultSet.put("searchTime", String.valueOf(totalTime));
		resultSet.put("documents", documents);
		// These paging values come from the inherited HitsPager state filled by takePageHits.
		resultSet.put("currentPage", this.getCurrentPage());
		resultSet.put("pageCount", this.getPageCount());
		resultSet.put("hitsCount", this.getHitsCount());

		query = null;
		sort = null;
		hitsList = null;

		return resultSet;
	}


	/**
	 * Always writes fieldName + "_hl". It falls back to the plain content when highlighting is
	 * off, queryStr is empty, or the highlighter returns null or an empty string.
	 */
	private void setHighlight(Map<String, Object> record, String fieldName, String queryStr) {
		// 获取字段值
		String content = StringUtils.strVal(record.get(fieldName));

		if (!enableQueryHighlight || "".equals(queryStr)) {
			record.put(fieldName + "_hl", content);
		}
		else {

			// 外部获取高亮结果
			String lightStr = highlighter.highlightText(queryStr, content);
			
			if (lightStr == null || "".equals(lightStr)) {
				record.put(fieldName + "_hl", content);
			}
			else {
				// 加入高亮名称
				record.put(fieldName + "_hl", lightStr);
			}
		}
	}

	/**
	 * 从参数Map中获取查询关键字用于高亮
	 * 
	 * @param parameters
	 *            参数列表
	 * @return 搜索关键字
	 */
	public static String getQueryWord(Map<String, Object> parameters) {
		// Returns the first non-empty trimmed value among keywords, itemName, author, itemDesc and
		// press. For example, blank keywords and itemName " Java " give "Java".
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

		// At this point queryStr is the trimmed press value, which is empty, so the result is "".
		return queryStr;
	}

}
