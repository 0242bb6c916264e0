/*
 * Runs admin book searches against a Lucene multi-searcher and returns a result map. search()
 * builds one conjunctive BooleanQuery from the request parameters with getBookQuery, picks a Sort
 * from the static sortBag with getBookSort, runs the search, and pages the hits through the
 * inherited HitsPager methods. Each hit on the page becomes a record map, with highlighted "_hl"
 * copies of four text fields and a resolved category name. The analyzer, similarity, highlighter
 * and sort table are static and shared by every instance, while the operator, default sort and
 * highlight switch are per instance and are read during each search.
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
import org.apache.lucene.search.FreshParallelMultiSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.util.Version;

/**
 * 书籍搜索组件
 * 
 */
public class AdminBookSearcher extends HitsPager {

    /** MultiSearcher */
    private FreshParallelMultiSearcher multiSearcher;

    /** 默认的运算方式 */
    private QueryParser.Operator defaultOperator = QueryParser.OR_OPERATOR;

    /** 默认的排序方式 */
    private int defaultSort = 0;

    /** 是否允许高亮 */
    private boolean enableQueryHighlight = true;

    /** 排序集 */
    protected static final Map<String, Sort> sortBag = new HashMap<String, Sort>();

    /** 分词器 */
    protected static final Analyzer analyzer;

    /** 相似度算法对象 */
    protected static final Similarity similarity;

    /** 关键词高亮对象 */
    protected static final CustomHighlighter highlighter;

    static {
        // 默认：相关度、商品分值、上架时间
        sortBag.put("0", new Sort(
                new SortField[] { new SortField(null, SortField.SCORE, false),
                        new SortField("itemScore", SortField.INT, true),
                        new SortField("addTime", SortField.STRING, true) }));

        // 价格从低到高
        sortBag.put("1", new Sort(new SortField[] {
                new SortField("realPrice", SortField.DOUBLE, false),
                new SortField(null, SortField.SCORE, false),
                new SortField("itemScore", SortField.INT, true) }));

        // 价格从高到低
        sortBag.put("2", new Sort(new SortField[] {
                new SortField("realPrice", SortField.DOUBLE, true),
                new SortField(null, SortField.SCORE, false),
                new SortField("itemScore", SortField.INT, true) }));

        // 出版时间从早到晚
        sortBag.put("3", new Sort(new SortField[] {
                new SortField("pubDate", SortField.STRING, false),
                new SortField(null, SortField.SCORE, false),
                new SortField("itemScore", SortField.INT, true) }));

        // 出版时间从晚到早
        sortBag.put("4", new Sort(new SortField[] {
                new SortField("pubDate", SortField.STRING, true),
                new SortField(null, SortField.SCORE, false),
                new SortField("itemScore", SortField.INT, true) }));

        // 上架时间从早到晚
        sortBag.put("5", new Sort(new SortField[] {
                new SortField("addTime", SortField.STRING, false),
                new SortField(null, SortField.SCORE, false),
                new SortField("itemScore", SortField.INT, true) }));

        // 上架时间从晚到早
        sortBag.put("6", new Sort(new SortField[] {
                new SortField("addTime", SortField.STRING, true),
                new SortField(null, SortField.SCORE, false),
                new SortField("itemScore", SortField.INT, true) }));

        // This one analyzer is shared by the full-text parser and every single-field parser, so
        // query terms are tokenized the same way for all fields.
        analyzer = new StandardAnalyzer(Version.LUCENE_30);
        similarity = new BookSimilarity();
        // The highlighter gets its own StandardAnalyzer instance rather than the shared one.
        highlighter = new CustomHighlighter(new StandardAnalyzer(
                Version.LUCENE_30));
        // Matched terms are wrapped in these HTML font tags, so every "_hl" value put into a
        // record may contain markup.
        highlighter.setHtmlFormatter("<font color=red>", "</font>");

    }

    /**
     * 类构造函数
     * 
     * @param multiSearcher MultiSearcher对象
     */
    public AdminBookSearcher(FreshParallelMultiSearcher multiSearcher) {
        this.multiSearcher = multiSearcher;
        // BooleanQuery's clause limit is a static Lucene setting, so this raises it for every
        // query in the JVM, not just this searcher's; queries that exceed it throw TooManyClauses.
        BooleanQuery.setMaxClauseCount(65536);
    }

    /**
     * 设置默认的运算操作方式
     * 
     * @param operator 运算操作方式
     */
    public void setDefaultOperator(QueryParser.Operator operator) {
        // The operator is read each time a parser is created in getFullTextQuery or getParseQuery,
        // so a change applies from the next search on.
        this.defaultOperator = operator;
    }

    /**
     * 获取默认的运算操作方式
     * 
     * @return operator 运算操作方式
     */
    public QueryParser.Operator getDefaultOperator() {
        return this.defaultOperator;
    }

    /**
     * 获取默认的排序方式
     * 
     * @return 默认排序方式枚举
     */
    public int getDefaultSort() {
        return this.defaultSort;
    }

    /**
     * 设置默认的排序方式
     * 
     * @param sort 默认排序方式枚举
     */
    public void setDefaultSort(int sort) {
        // Used by getBookSort only when the requested type is 0 or out of range. A value outside
        // 0..6 finds no entry in sortBag, and search then runs no query.
        this.defaultSort = sort;
    }

    /**
     * 设置是否允许调用关键词高亮方法
     * 
     * @param enable 是否开启关键词高亮功能
     */
    public void enableQueryHighlight(boolean enable) {
        // Only setHighlight reads this; when it is off, each "_hl" field holds the plain field
        // text.
        this.enableQueryHighlight = enable;
    }

    /**
     * 获取全文搜索的关键词
     * 
     * @param keywords 关键词
     * @return
     */
    private Query getFullTextQuery(String keywords) {
        // The keywords are parsed once against all six fields, so a term may match in any of them.
        String[] fields = { "itemName", "author", "itemDesc", "press",
                "shopName", "area" };
        CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(
                fields, analyzer);
        parser.setDefaultOperator(this.defaultOperator);
        Query query = null;
        try {
            query = parser.parse(keywords);
        } catch (ParseException e) {
            // A parse error gives null. getBookQuery skips null entries when it combines clauses,
            // so bad syntax drops this criterion instead of failing the search.
            query = null;
        }
        return query;
    }

    /**
     * 获取特定字段的搜索关键词
     * 
     * @param field 字段名称
     * @param text 关键词
     * @return
     */
    private Query getParseQuery(String field, String text) {
        // Same contract as getFullTextQuery, but for one field: the parsed query, or null when the
        // text cannot be parsed.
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
     * 获取书籍搜索Query对象
     * 
     * @param parameters 输入词语
     * @return
     */
    private Query getBookQuery(Map<String, Object> parameters) {

        // Acts as a filter only when it equals 0 or 1, and only if another criterion already
        // exists (see the saleStatus check further down).
        int saleStatus = StringUtils.intVal(parameters.get("saleStatus"));
        // 关键词
        String keywords = StringUtils.strVal(parameters.get("keywords"));

        // 检查分类
        String category = StringUtils.strVal(parameters.get("category"));
        // 兼容二级分类搜索
        // 先把所要搜索的分类放入列表，进行OR搜索
        List<String> queryCategory = new ArrayList<String>();
        // "0" or none means no category filter. Otherwise the category and its sub-categories are
        // ORed (SHOULD) inside one clause, and that clause as a whole is required.
        if (!"0".equals(category) && !"".equals(category)) {
            // The requested category goes in first, then its sub-categories, so the OR clause
            // built later covers the whole subtree that CategoryHelper returns.
            queryCategory.add(category);
            // 判断是否是二级分类
            List<String> subCatList = CategoryHelper.getSubCatList(category);
            // A null or empty sub-category list leaves the category alone in the list.
            if (subCatList != null && subCatList.size() != 0) {
                queryCategory.addAll(CategoryHelper.getSubCatList(category));
            }
        }

        // 检查书名
        String itemName = StringUtils.strVal(parameters.get("itemName"));
        // 检查作者
        String author = StringUtils.strVal(parameters.get("author"));
        // 检查出版社
        String press = StringUtils.strVal(parameters.get("press"));

        // 检查店铺
        String shopName = StringUtils.strVal(parameters.get("shopName"));

        // 检查省
        String state = StringUtils.strVal(parameters.get("state"));
        // 检查市
        String county = StringUtils.strVal(parameters.get("county"));

        // 检查出版日期
        String pubDateStart = StringUtils.strVal(parameters.get("pubDateStart"))
                .trim();
        // Publication dates are trimmed and used only when both ends are non-empty; a single bound
        // is ignored.
        String pubDateEnd = StringUtils.strVal(parameters.get("pubDateEnd"))
                .trim();

        // 检查是否全新书
        String isNewBook = StringUtils.strVal(parameters.get("isNewBook"))
                .trim();

        // ISBN
        String isbn = StringUtils.strVal(parameters.get("isbn"));

        // 价格分级
        int priceLevel = StringUtils.intVal(parameters.get("priceLevel"));

        // 关键词tag
        String tag = StringUtils.strVal(parameters.get("tag"));

        // 检查书籍简介
        String itemDesc = StringUtils.strVal(parameters.get("itemDesc"));

        // 检查书籍ID
        String itemId = StringUtils.strVal(parameters.get("itemId"));

        // 检查店铺ID
        String shopId = StringUtils.strVal(parameters.get("shopId"));

        // 检查业务分类
        String bizType = StringUtils.strVal(parameters.get("bizType"));

        // 检查主键
        String primaryKey = StringUtils.strVal(parameters.get("primaryKey"));

        // 检查是否含有图片
        String hasPic = StringUtils.strVal(parameters.get("hasPic")).trim();

        // 上架时间
        String addTimeStart = StringUtils.strVal(parameters.get("addTimeStart"))
                .trim();
        // Like the publication dates, addTime filters only when both bounds are non-empty.
        String addTimeEnd = StringUtils.strVal(parameters.get("addTimeEnd"))
                .trim();

        // Each present criterion appends one clause here; all of them are later combined as MUST,
        // so every given criterion must match.
        List<Query> queryList = new ArrayList<Query>();
        // 关键词有值时，进行全文搜索
        if (!"".equals(keywords)) {
            // May append null when the keywords fail to parse; the combine loop skips it.
            queryList.add(this.getFullTextQuery(keywords));
        }

        // 所搜的队列有分类或者含有子分类的分类名称，
        if (!"0".equals(category) && queryCategory.size() != 0) {
            // For example, category "A" with sub-categories "B" and "C" becomes catId:A OR catId:B
            // OR catId:C, added as a single required clause.
            BooleanQuery allCatQuery = new BooleanQuery();
            for (String queryCatId : queryCategory) {
                // 处理三级分类的搜索
                Query catQuery = QueryUtils.getTermQuery("catId",
                        queryCatId);
                allCatQuery.add(catQuery, BooleanClause.Occur.SHOULD);
            }
            queryList.add(allCatQuery);
        }

        // 书名
        if (!"".equals(itemName)) {
            queryList.add(this.getParseQuery("itemName", itemName));
        }

        // 作者
        if (!"".equals(author)) {
            queryList.add(this.getParseQuery("author", author));
        }

        // 出版社
        if (!"".equals(press)) {
            queryList.add(this.getParseQuery("press", press));
        }

        // 店铺名称
        if (!"".equals(shopName)) {
            queryList.add(this.getParseQuery("shopName", shopName));
        }

        // 地区
        if (!"".equals(state)) {
            // State and county are joined with no separator and parsed against the area field;
            // county on its own is ignored because the check is on state.
            queryList.add(this.getParseQuery("area", state + county));
        }

        // 全新书
        if (StringUtils.inArray(isNewBook, new String[] { "0", "1" })) {
            // Only the exact strings "0" or "1" filter; any other value leaves new-book status
            // unrestricted.
            queryList.add(QueryUtils.getTermQuery("isNewBook", isNewBook));
        }

        // ISBN
        if (!"".equals(isbn)) {
            queryList.add(QueryUtils.getTermQuery("isbn", isbn));
        }

        // 出版时间
        if (!"".equals(pubDateStart) && !"".equals(pubDateEnd)) {
            // Uses QueryUtils' date range on pubDate with the trimmed strings as given.
            queryList.add(QueryUtils.getDateRangeQuery("pubDate", pubDateStart,
                    pubDateEnd));
        }

        // 价格分级
        if (priceLevel > 0) {
            // A priceLevel of zero or less applies no price filter.
            queryList.add(QueryUtils.getTermQuery("priceLevel", priceLevel));
        }

        // tag
        if (!"".equals(tag)) {
            queryList.add(this.getParseQuery("tag", tag));
        }

        // 书籍ID
        if (!"".equals(itemId)) {
            queryList.add(QueryUtils.getTermQuery("itemId", itemId));
        }

        // 店铺ID
        if (!"".equals(shopId)) {
            queryList.add(QueryUtils.getTermQuery("shopId", shopId));
        }

        // 业务分类
        if (!"".equals(bizType)) {
            queryList.add(QueryUtils.getTermQuery("bizType", bizType));
        }

        // 主键
        if (!"".equals(primaryKey)) {
            queryList.add(QueryUtils.getTermQuery("primaryKey", primaryKey));
        }

        // 书籍简介
        if (!"".equals(itemDesc)) {
            queryList.add(this.getParseQuery("itemDesc", itemDesc));
        }

        // hasPic and saleStatus are added only when queryList already has an entry, so they never
        // make a query by themselves. For example, {hasPic:"1"} alone returns null and search runs
        // nothing. An entry that is null after a failed parse still counts toward this size, and
        // the addTime range is added after these checks, so hasPic plus addTime alone drops
        // hasPic.
        if (queryList.size() > 0 && StringUtils.inArray(hasPic, new String[] {
                "0", "1" })) {
            queryList.add(QueryUtils.getTermQuery("hasPic",
                    StringUtils.intVal(hasPic)));
        }
        // saleStatus filters on the values 0 and 1; other values leave sale status unrestricted.
        if (queryList.size() > 0 && (saleStatus == 0 || saleStatus == 1)) {
            queryList.add(QueryUtils.getTermQuery("saleStatus",
                    saleStatus));
        }

        if (!"".equals(addTimeStart) && !"".equals(addTimeEnd)) {
            // Both bounds are converted by BookDocument.getDate4Doc with argument 8, so they take
            // the same form as the indexed addTime. A plain range query is then used, not the
            // date-range helper used for pubDate.
            addTimeStart = BookDocument.getDate4Doc(addTimeStart, 8);
            addTimeEnd = BookDocument.getDate4Doc(addTimeEnd, 8);
            queryList.add(QueryUtils
                    .getRangeQuery("addTime", addTimeStart, addTimeEnd));
        }

        int length = queryList.size();
        // If every entry is null because all parses failed, this still returns an empty
        // BooleanQuery rather than null, and Lucene matches no documents for it.
        if (length > 0) {
            BooleanQuery allQuery = new BooleanQuery();
            for (int i = 0; i < length; i++) {
                Query query = queryList.get(i);
                if (query != null) {
                    allQuery.add(query, BooleanClause.Occur.MUST);
                }
            }
            queryList.clear();
            queryList = null;
            return allQuery;
        } else {
            queryList = null;
            // Null means no criteria at all; search then skips the Lucene call.
            return null;
        }

    }

    /**
     * 获取搜索结果排序方式Sort对象
     * 
     * @param sortType 排序方式枚举
     * @return
     */
    private Sort getBookSort(int sortType) {
        // Out-of-range types fall back to 0, which the next step maps to defaultSort. For example,
        // sortType 9 becomes 0, then defaultSort (0 unless changed), which gives the relevance,
        // itemScore, addTime ordering.
        if (sortType < 0 || sortType > 6) {
            sortType = 0;
        }

        // An explicit 0 also means "use the default", so once defaultSort is changed, callers
        // cannot ask for pure relevance order with 0.
        if (sortType == 0) {
            sortType = this.defaultSort;
        }

        // sortBag keys are the strings "0" to "6", so the int is converted before lookup.
        return sortBag.get(String.valueOf(sortType));
    }

    /**
     * 搜索书籍
     * 
     * @param parameters 请求参数
     * @return 搜索结果集
     * @throws Exception
     */
    public Map<String, Object> search(Map<String, Object> parameters)
            throws Exception {
        Map<String, Object> resultSet = new HashMap<String, Object>();

        Query query = this.getBookQuery(parameters);
        Sort sort = getBookSort(StringUtils.intVal(parameters.get("sortType")));

        // The timer covers the Lucene search and page extraction only, not the record building
        // below.
        double beginTime = System.currentTimeMillis();

        TopFieldDocs docs = null;
        try {
            // If the query, sort or searcher is null, docs stays null and is still passed to
            // takePageHits.
            if (this.multiSearcher != null && query != null && sort != null) {
                // The shared searcher's similarity is set before every search so BookSimilarity
                // scores these hits.
                this.multiSearcher.setSimilarity(similarity);
                // No filter is applied; getMaxDocCount from HitsPager caps how many top hits are
                // collected.
                docs = this.multiSearcher.search(query, null,
                        this.getMaxDocCount(), sort);
            }
        } catch (Exception e) {
            throw e;
        }

        List<Document> hitsList = null;
        try {
            // The page of documents comes from HitsPager; the currentPage, pageCount and hitsCount
            // written at the end are read from the same pager.
            hitsList = this.takePageHits(this.multiSearcher, docs);
        } catch (Exception e) {
            throw e;
        }

        // Milliseconds are turned into seconds, for example 1250 ms becomes 1.25.
        double totalTime = (System.currentTimeMillis() - beginTime) / 1000D;

        List<Map<String, Object>> documents = new ArrayList<Map<String, Object>>();
        // The highlight term comes from getQueryWord, the first non-blank of several text
        // parameters, not from the full parsed query.
        String queryStr = getQueryWord(parameters);
        for (int i = 0; i < hitsList.size(); i++) {
            Document doc = hitsList.get(i);
            Map<String, Object> record = BookDocument.getRecord(doc);
            // 设置高亮词
            this.setHighlight(record, "itemName", queryStr);
            this.setHighlight(record, "author", queryStr);
            this.setHighlight(record, "press", queryStr);
            this.setHighlight(record, "itemDesc", queryStr);

            // buildTime is copied straight from the stored document, and categoryName is resolved
            // from the stored catId through CategoryHelper.
            record.put("buildTime", doc.get("buildTime"));
            record.put("categoryName",
                    CategoryHelper.getCategoryFullName(doc.get("catId")));
            documents.add(record);
        }

        // Status "0" is set on every normal return; failures propagate as exceptions instead of a
        // different status.
        resultSet.put("status", "0");
        resultSet.put("searchTime", String.valueOf(totalTime));
        resultSet.put("documents", documents);
        resultSet.put("currentPage", this.getCurrentPage());
        resultSet.put("pageCount", this.getPageCount());
        resultSet.put("hitsCount", this.getHitsCount());

        query = null;
        sort = null;
        hitsList = null;

        return resultSet;
    }

    /**
     * 设置高亮词
     * 
     * @param record 数据记录
     * @param fieldName 字段名称
     * @param queryStr 关键词
     */
    private void setHighlight(Map<String, Object> record, String fieldName,
            String queryStr) {

        // A missing field gives the text that StringUtils.strVal returns for it, and the "_hl" key
        // is still written, so all four highlight keys are always present.
        String content = StringUtils.strVal(record.get(fieldName));

        if (this.enableQueryHighlight && !"".equals(queryStr)) {
            // When the highlighter returns null or an empty string, for example when no term
            // matches, the plain content is stored so "_hl" is never blank for a non-blank field.
            String lightStr = highlighter.highlightText(queryStr, content);
            if (lightStr == null || "".equals(lightStr)) {
                record.put(fieldName + "_hl", content);
            } else {
                record.put(fieldName + "_hl", lightStr);
            }
        } else {
            record.put(fieldName + "_hl", content);
        }
    }

    /**
     * 获取搜索关键词
     * 
     * @param parameters 搜索参数
     * @return
     */
    public static String getQueryWord(Map<String, Object> parameters) {
        // The first non-blank trimmed value wins, in the order keywords, itemName, author,
        // itemDesc, press. For example, {keywords:" ", itemName:"", author:"abc"} returns "abc".
        // If all are blank, "" is returned, and setHighlight then skips highlighting.
        if (parameters == null) {
            return "";
        } else {
            String queryStr = StringUtils.strVal(parameters.get("keywords"))
                    .trim();
            if (!"".equals(queryStr)) {
                return queryStr;
            } else {
                queryStr = StringUtils.strVal(parameters.get("itemName"))
                        .trim();
                if (!"".equals(queryStr)) {
                    return queryStr;
                } else {
                    queryStr = StringUtils.strVal(parameters.get("author"))
                            .trim();
                    if (!"".equals(queryStr)) {
                        return queryStr;
                    } else {
                        queryStr = StringUtils.strVal(
                                parameters.get("itemDesc")).trim();
                        if (!"".equals(queryStr)) {
                            return queryStr;
                        } else {
                            queryStr = StringUtils.strVal(
                                    parameters.get("press")).trim();
                            if (!"".equals(queryStr)) {
                                return queryStr;
                            }
                        }
                    }
                }
            }
        }
        return "";
    }
}
