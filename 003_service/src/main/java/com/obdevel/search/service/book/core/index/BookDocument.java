/*
 * Turns a book listing record, held as a map of field values, into a Lucene Document for indexing,
 * and turns stored documents back into maps. getDoc checks the composite primary key and derives
 * values: HTML stripping, real price, price level, padded dates, picture flag and a BookScore
 * score. It adds each text value twice, once stored but unindexed under a "_store" name, and once
 * analyzed, boosted and passed through the shared converter under the plain name. getRecord reads
 * the stored copies back under the plain keys, and fetchDoc rebuilds a Document from such a string
 * map without recomputing derived values.
 */
package com.obdevel.search.service.book.core.index;

import static com.obdevel.dev.util.text.StringUtils.doubleVal;
import static com.obdevel.dev.util.text.StringUtils.floatVal;
import static com.obdevel.dev.util.text.StringUtils.intVal;
import static com.obdevel.dev.util.text.StringUtils.strVal;

import com.obdevel.dev.util.text.chinese.TraditionalChineseConverter;
import com.obdevel.search.service.book.core.score.BookScore;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.Term;

public class BookDocument
{
	/**
	 * Shared by both getField overloads, so only the analyzed search copies go through it; the
	 * stored "_store" copies keep the text as read.
	 */
	private static TraditionalChineseConverter tcc;
	static
	{
		// Built once when the class loads; if the constructor throws, the trace is only printed
		// and tcc stays null.
		try {
			tcc = new TraditionalChineseConverter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inclusive on both ends, so between(5, 5, 9.9999) is true.
	 */
	public static boolean between(double value, double start, double end)
	{
		if(start <= value && value <= end) {
			return true;
		}
		return false;
	}
	
	// 获取价格筛选水平
	public static int getPriceLevel(double price)
	{
		// Exactly zero gets level 0, as when getDoc's record has discount 0 and getRealPrice
		// returns 0.
		if (price == 0) {
			return 0;
		}
		else if (price < 1) {
			// Any nonzero price below 1, negatives included, lands here.
			return 1;
		}
		else if (between(price , 1 , 4.9999)) {
			// Band tops end at .9999 below the next band's start. getRealPrice rounds to two
			// decimals, so each value from getDoc from 1 up to 999999.99 fits exactly one band.
			// Example: realPrice 37.5 fails the earlier tests, matches 20..49.9999 and gives 5.
			return 2;
		}
		else if (between(price , 5 , 9.9999)) {
			return 3;
		}
		else if (between(price , 10 , 19.9999)) {
			return 4;
		}
		else if (between(price , 20 , 49.9999)) {
			return 5;
		}
		else if (between(price , 50 , 99.9999)) {
			return 6;
		}
		else if (between(price , 100 , 199.9999)) {
			return 7;
		}
		else if (between(price , 200 , 499.9999)) {
			return 8;
		}
		else if (between(price , 500 , 999.9999)) {
			return 9;
		}
		else if (between(price , 1000 , 1999.9999)) {
			return 10;
		}
		else if (between(price , 2000 , 4999.9999)) {
			return 11;
		}
		else if (between(price , 5000 , 9999.9999)) {
			return 12;
		}
		else if (between(price , 10000 , 99999.9999)) {
			return 13;
		}
		else if (between(price , 100000 , 999999.9999)) {
			return 14;
		}
		else if (price >= 1000000) {
			// From one million up there is no upper limit.
			return 15;
		}
		// Reached only when no test above matches, such as for NaN, where every comparison is
		// false.
		return 0;
	}
	
	/**
	 * 组合，生成主键
	 * @return 任一要素为空时返回null
	 */
	public static String getPrimaryKey(String bizType, String saleStatus, String shopId, String itemId) {
		// Only the empty string counts as a missing part. Example: bizType "1", saleStatus "2",
		// shopId "30" and itemId "400" give "1_2_30_400".
		if("".equals(bizType) || "".equals(saleStatus) || "".equals(shopId) || "".equals(itemId)) {
			return null;
		}
		return bizType + "_" + saleStatus + "_" + shopId + "_" + itemId;
	}
	
	/**
	 * Reads the same four keys as getDoc and returns null in the same case, so its term carries
	 * the primaryKey value getDoc would index for that record.
	 */
	public static Term getPrimaryKeyTerm(Map<String, Object> record) {
		String bizType = strVal(record.get("bizType"));
		String saleStatus = strVal(record.get("saleStatus"));
		String shopId = strVal(record.get("shopId"));
		String itemId = strVal(record.get("itemId"));
		String primaryKey = getPrimaryKey(bizType, saleStatus, shopId, itemId);
		if(primaryKey == null) {
			return null;
		}
		// primaryKey is indexed NOT_ANALYZED in getDoc, fetchDoc and getUselessDocument, so this
		// whole-value term matches it exactly.
		Term term = new Term("primaryKey", primaryKey);
		return term;
	}
	
	/**
	 * Used for the analyzed search copies: the value goes through tcc before indexing, and the
	 * boost scales the field's weight in scoring. getDoc gives itemName 5.0, author 1.5, itemDesc
	 * 0.15, and 0.0 to press, shopName and area.
	 */
	private static Field getField(String name, String value, Field.Store stored, Field.Index indexed, float boost) {
		value = tcc.toSimplifiedCharacter(value);
		Field field = new Field(name, value, stored, indexed);
		field.setBoost(boost);
		return field;
	}
	
	/**
	 * Same as the boosted overload but leaves the field boost at Lucene's default of 1; getDoc and
	 * fetchDoc use it only for tag.
	 */
	private static Field getField(String name, String value, Field.Store stored, Field.Index indexed) {
		value = tcc.toSimplifiedCharacter(value);
		Field field = new Field(name, value, stored, indexed);
		return field;
	}
	
	/**
	 * 生成Document文档
	 * @param record 记录存放处
	 * @return 返回空表示主键不完整，不能建索引
	 */
	public static Document getDoc(Map<String, Object> record, float shopBoost) {
		
		String bizType = strVal(record.get("bizType"));
		String saleStatus = strVal(record.get("saleStatus"));
		String shopId = strVal(record.get("shopId"));
		String userId = strVal(record.get("userId"));
		String itemId = strVal(record.get("itemId"));
		
		// The key is checked before any other work, so an incomplete record is rejected without
		// HTML filtering or scoring.
		String primaryKey = getPrimaryKey(bizType, saleStatus, shopId, itemId);
		if(primaryKey == null) {
			return null;	// 主键不完整
		}
		String indexGroup = strVal(record.get("indexGroup"));
		
		// HTML is stripped from itemName, author, press and itemDesc only; shopName and tag are
		// just trimmed, and area is taken as is.
		String itemName = filterHtml(strVal(record.get("itemName"))).trim();
		String author = filterHtml(strVal(record.get("author"))).trim();
		String press = filterHtml(strVal(record.get("press"))).trim();
		String shopName = strVal(record.get("shopName")).trim();
		String area = strVal(record.get("area"));
		String itemDesc = filterHtml(strVal(record.get("itemDesc"))).trim();
		String tag = strVal(record.get("tag")).trim();
		String catId = strVal(record.get("catId"));
		String quality = strVal(record.get("quality"));
		String isNewBook = strVal(record.get("isNewBook"));
		String isbn = strVal(record.get("isbn")).trim();
		
		String smallImg = strVal(record.get("imgUrl")).trim();	// 图片名
		// hasPic is derived after the trim, so a whitespace-only image name counts as no picture.
		String hasPic = getHasPicStatus(smallImg);
		
		// The score is computed from the raw record, not from the cleaned values above.
		String itemScore = String.valueOf(BookScore.getScore(record));
		double price = doubleVal(record.get("price"));
		int discount = intVal(record.get("discount"));
		// realPrice is price times the discount percent, rounded; price 25.0 with discount 80
		// gives 20.0, and priceLevel then becomes 5.
		double realPrice = getRealPrice(price, discount);
		String priceLevel = strVal(getPriceLevel(realPrice));	// 价格等级，用于方便筛选
		
		// pubDate keeps 6 digits and addTime 8; see getDate4Doc.
		String pubDate = getDate4Doc(strVal(record.get("pubDate")), 6);
		String addTime = getDate4Doc(strVal(record.get("addTime")), 8);
		String number = strVal(record.get("number"));	// 库存数量
		
		String shopClass = strVal(record.get("shopClass"));	// 店铺等级
	    
		Document doc = new Document();
		
		// S 主键，分组，查重
		doc.add(new Field("primaryKey", primaryKey, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 索引组标志，判断动作
		doc.add(new Field("indexGroup", indexGroup, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 业务类型，查重
		doc.add(new Field("bizType", bizType, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 店铺主键，查重
		doc.add(new Field("shopId", shopId, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 用户主键，查重
		doc.add(new Field("userId", userId, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 商品主键，查重
		doc.add(new Field("itemId", itemId, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 销售状态
		doc.add(new Field("saleStatus", saleStatus, Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 商品名，输出
		doc.add(new Field("itemName_store", itemName, Field.Store.YES, Field.Index.NO));
		// S 作者，输出
		doc.add(new Field("author_store", author, Field.Store.YES, Field.Index.NO));
		// S 出版社，输出
		doc.add(new Field("press_store", press, Field.Store.YES, Field.Index.NO));
		// S 店铺名，输出
		doc.add(new Field("shopName_store", shopName, Field.Store.YES, Field.Index.NO));
		// S 地区，输出
		doc.add(new Field("area_store", area, Field.Store.YES, Field.Index.NO));
		// S 商品描述，输出
		doc.add(new Field("itemDesc_store", itemDesc, Field.Store.YES, Field.Index.NO));
		// S Tag输出
		doc.add(new Field("tag_store", tag, Field.Store.YES, Field.Index.NO));
		
		// I 商品名，搜索
		doc.add(getField("itemName", itemName, Field.Store.NO, Field.Index.ANALYZED, 5.0f));
		// I 作者，搜索
		doc.add(getField("author", author, Field.Store.NO, Field.Index.ANALYZED, 1.5f));
		// I 出版社，搜索
		doc.add(getField("press", press, Field.Store.NO, Field.Index.ANALYZED, 0.0f));
		// I 店铺名，搜索
		doc.add(getField("shopName", shopName, Field.Store.NO, Field.Index.ANALYZED, 0.0f));
		// I 地区搜索
		doc.add(getField("area", area, Field.Store.NO, Field.Index.ANALYZED, 0.0f));
		// I 商品描述
		doc.add(getField("itemDesc", itemDesc, Field.Store.NO, Field.Index.ANALYZED, 0.15f));
		// I Tag搜索
		doc.add(getField("tag", tag, Field.Store.NO, Field.Index.ANALYZED));
		
		// S 商品分数，排序
		doc.add(new Field("itemScore", itemScore, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 书籍分类ID，排序，筛选
		doc.add(new Field("catId", catId, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 新旧等级
		doc.add(new Field("quality", quality, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 是否有图
		doc.add(new Field("hasPic", hasPic, Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 价格，排序，报价，输出
		doc.add(new NumericField("price", Field.Store.YES, true).setDoubleValue(price));
		// S 折扣，排序，报价，输出
		doc.add(new NumericField("discount", Field.Store.YES, true).setIntValue(discount));
		// S 实际售价，用于排序，筛选查询
		doc.add(new NumericField("realPrice", Field.Store.YES, true).setDoubleValue(realPrice));
		// S 价格等级
		doc.add(new Field("priceLevel", priceLevel, Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 出版日期
		doc.add(new Field("pubDate", pubDate, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 添加时间
		doc.add(new Field("addTime", addTime, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S ISBN
		doc.add(new Field("isbn", isbn, Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 是否新书
		doc.add(new Field("isNewBook", isNewBook, Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 店铺等级
		doc.add(new Field("shopClass", shopClass, Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 库存数量，输出，无索引
		doc.add(new Field("number", number, Field.Store.YES, Field.Index.NO));
	    // S 图片名，输出
		doc.add(new Field("smallImg", smallImg, Field.Store.YES, Field.Index.NO));
		
		// The document boost is folded into every indexed field's norm along with each field's own
		// boost.
		doc.setBoost(shopBoost);
		
		return doc;
	}
	
	/**
	 * 生成Document文档
	 * @param record 记录存放处
	 * @return 返回空表示主键不完整，不能建索引
	 */
	public static Document getDoc(Map<String, Object> record) {
		// Delegates with a boost of 1f, which leaves the document's weight neutral.
		return getDoc(record, 1f);
	}
	
	/**
	 * 通过Doc得到Record
	 * @param doc 文档
	 * @return 文档对应的记录
	 */
	public static Map<String, Object> getRecord(Document doc) {
		// Every value comes from doc.get, so it is a String, or null when the document lacks that
		// stored field. The analyzed search fields are Store.NO, which is why text is read from
		// the "_store" copies.
		Map<String, Object> record = new HashMap<String, Object>();
		
		// 主键：bizType_ saleStatus_ shopId_ itemId:
		record.put("primaryKey", doc.get("primaryKey"));
		// 分组标志
		record.put("indexGroup", doc.get("indexGroup"));
		// 主键构成要素
		record.put("bizType", doc.get("bizType"));
		record.put("saleStatus", doc.get("saleStatus"));
		record.put("shopId", doc.get("shopId"));
		record.put("userId", doc.get("userId"));
		record.put("itemId", doc.get("itemId"));
		
		// 商品分数
		record.put("itemScore", doc.get("itemScore"));
		
		// 输出字段
		record.put("itemName", doc.get("itemName_store"));
		record.put("author", doc.get("author_store"));
		record.put("press", doc.get("press_store"));
		record.put("shopName", doc.get("shopName_store"));
		record.put("area", doc.get("area_store"));
		record.put("itemDesc", doc.get("itemDesc_store"));
		record.put("tag", doc.get("tag_store"));
		
		// 搜索 过滤字段
		record.put("catId", doc.get("catId"));
		record.put("quality", doc.get("quality"));
		record.put("hasPic", doc.get("hasPic"));
		
		// 价格
		record.put("price", doc.get("price"));
		// Numeric fields such as price, discount and realPrice come back as their stored text, not
		// as numbers.
		record.put("discount", doc.get("discount"));
		record.put("realPrice", doc.get("realPrice"));
		record.put("priceLevel", doc.get("priceLevel"));
		
		// 日期
		record.put("pubDate", doc.get("pubDate"));
		record.put("addTime", doc.get("addTime"));
		record.put("isbn", doc.get("isbn"));
		
		// 图书其它信息
		record.put("isNewBook", doc.get("isNewBook"));
		record.put("shopClass", doc.get("shopClass"));
		record.put("number", doc.get("number"));
		record.put("smallImg", doc.get("smallImg"));
		
		// No shopBoost key is written, though fetchDoc reads one.
		return record;
	}

	/**
	 * Rebuilds a Document from a string map keyed like getRecord's output. Nothing is recomputed:
	 * HTML filtering, score, realPrice, priceLevel and hasPic are taken as given. Text fields get
	 * the same search copies and boosts as in getDoc.
	 */
	public static Document fetchDoc(Map<String, String> record) {

		double price = doubleVal(record.get("price"));
		int discount = intVal(record.get("discount"));
		// realPrice is read from the map rather than derived from price and discount as getDoc
		// does.
		double realPrice = doubleVal(record.get("realPrice"));
		
		Document newdoc = new Document();
		
		// S 主键，分组，查重
		newdoc.add(new Field("primaryKey", record.get("primaryKey"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 索引组标志，判断动作
		newdoc.add(new Field("indexGroup", record.get("indexGroup"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 业务类型，查重
		newdoc.add(new Field("bizType", record.get("bizType"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 店铺主键，查重
		newdoc.add(new Field("shopId", record.get("shopId"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 用户主键，查重
		newdoc.add(new Field("userId", record.get("userId"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 商品主键，查重
		newdoc.add(new Field("itemId", record.get("itemId"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 销售状态
		newdoc.add(new Field("saleStatus", record.get("saleStatus"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 商品名，输出
		newdoc.add(new Field("itemName_store", record.get("itemName"), Field.Store.YES, Field.Index.NO));
		// S 作者，输出
		newdoc.add(new Field("author_store", record.get("author"), Field.Store.YES, Field.Index.NO));
		// S 出版社，输出
		newdoc.add(new Field("press_store", record.get("press"), Field.Store.YES, Field.Index.NO));
		// S 店铺名，输出
		newdoc.add(new Field("shopName_store", record.get("shopName"), Field.Store.YES, Field.Index.NO));
		// S 地区，输出
		newdoc.add(new Field("area_store", record.get("area"), Field.Store.YES, Field.Index.NO));
		// S 商品描述，输出
		newdoc.add(new Field("itemDesc_store", record.get("itemDesc"), Field.Store.YES, Field.Index.NO));
		// S Tag输出
		newdoc.add(new Field("tag_store", record.get("tag"), Field.Store.YES, Field.Index.NO));
		
		// I 商品名，搜索
		newdoc.add(getField("itemName", record.get("itemName"), Field.Store.NO, Field.Index.ANALYZED, 5.0f));
		// I 作者，搜索
		newdoc.add(getField("author", record.get("author"), Field.Store.NO, Field.Index.ANALYZED, 1.5f));
		// I 出版社，搜索
		newdoc.add(getField("press", record.get("press"), Field.Store.NO, Field.Index.ANALYZED, 0.0f));
		// I 店铺名，搜索
		newdoc.add(getField("shopName", record.get("shopName"), Field.Store.NO, Field.Index.ANALYZED, 0.0f));
		// I 地区搜索
		newdoc.add(getField("area", record.get("area"), Field.Store.NO, Field.Index.ANALYZED, 0.0f));
		// I 商品描述
		newdoc.add(getField("itemDesc", record.get("itemDesc"), Field.Store.NO, Field.Index.ANALYZED, 0.15f));
		// I Tag搜索
		newdoc.add(getField("tag", record.get("tag"), Field.Store.NO, Field.Index.ANALYZED));
		
		// S 商品分数，排序
		newdoc.add(new Field("itemScore", record.get("itemScore"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 书籍分类ID，排序
		newdoc.add(new Field("catId", record.get("catId"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 新旧等级
		newdoc.add(new Field("quality", record.get("quality"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 是否有图
		newdoc.add(new Field("hasPic", record.get("hasPic"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 价格，排序，报价，输出
		newdoc.add(new NumericField("price", Field.Store.YES, true).setDoubleValue(price));
		// S 折扣，排序，报价，输出
		newdoc.add(new NumericField("discount", Field.Store.YES, true).setIntValue(discount));
		// S 实际售价，用于排序，筛选查询
		newdoc.add(new NumericField("realPrice", Field.Store.YES, true).setDoubleValue(realPrice));
		// S 价格等级
		newdoc.add(new Field("priceLevel", record.get("priceLevel"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 出版日期
		newdoc.add(new Field("pubDate", record.get("pubDate"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 添加时间
		newdoc.add(new Field("addTime", record.get("addTime"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S ISBN
		newdoc.add(new Field("isbn", record.get("isbn"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 是否新书
		newdoc.add(new Field("isNewBook", record.get("isNewBook"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// S 店铺等级
		newdoc.add(new Field("shopClass", record.get("shopClass"), Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// S 库存数量，输出，无索引
		newdoc.add(new Field("number", record.get("number"), Field.Store.YES, Field.Index.NO));
 	    // S 图片名，输出
		newdoc.add(new Field("smallImg", record.get("smallImg"), Field.Store.YES, Field.Index.NO));

		
		// The document boost comes from a shopBoost key, which getRecord does not provide.
		newdoc.setBoost(floatVal(record.get("shopBoost")));
		
		return newdoc;
	}

	/**
	 * Removes tag-like spans, and null gives "". Inside the character class, "#-:" is a range
	 * covering the characters from '#' to ':'. Example: "<b>Java</b> 入门" becomes "Java 入门".
	 */
	public static String filterHtml(String html)
	{
		String text = "";
		if(html != null) {
			text = html.replaceAll("</?[\\w\\s=#-:;\"/\\.\\?%&]+>|<[\\w]+.*/>", "");
		}
		return text;
	}

	public static String getCurrency4Doc(Object o)
	{
		// Pads to ten integer digits and two decimals, so 12.5 becomes "0000000012.50". Such
		// strings for non-negative amounts below 10^10 sort as text in numeric order.
		// DecimalFormat rounds half-even by default.
		return new DecimalFormat("0000000000.00").format(doubleVal(o));
	}

	public static double getRealPrice(Object price, Object discount) {
		// Discount is a percent: 25.0 * 80 / 100 = 20.0. The BigDecimal step rounds half-up to two
		// decimals. Because new BigDecimal(double) takes the exact binary value, a product written
		// as 1.005 may round down to 1.0.
		double realPrice = doubleVal(price) * intVal(discount) / 100;
		return new BigDecimal(realPrice).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	// 判断书籍是否有图
	public static String getHasPicStatus(String smallImg) {
		// Only the empty string counts as no picture, so any other value, null included, gives
		// "1".
		return "".equals(smallImg) ? "0" : "1";
	}
	
	/**
	 * 格式化时间日期，补零后截取前length位
	 */
	public static String getDate4Doc(String date, int length) {
		// Fourteen zeros are appended before separators are stripped, so any length up to 14 is
		// always available, even for an empty date. Example: "2010-05-06 12:30:00" becomes
		// "20100506" with length 8 and "201005" with 6, while "" with 6 becomes "000000".
		date = date.concat("00000000000000");
		date = date.replaceAll("-| |\\:", "");	// 去除日期中的-、空格和:
		return date.substring(0, length);
	}
	
	/**
	 * Builds a document with every plain field name getDoc uses, filled with fixed values and
	 * primaryKey "0_0_0_0". Unlike getDoc, text fields are stored and analyzed under their plain
	 * names, with no "_store" copies and no boosts. pubDate and addTime keep the 6 and 8 digit
	 * widths of getDate4Doc.
	 */
	public static Document getUselessDocument() {
		Document doc = new Document();
		
		// 主键：bizType_ saleStatus_ shopId_ itemId:
		doc.add(new Field("primaryKey", "0_0_0_0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		// 分组标志
		doc.add(new Field("indexGroup", "unkown", Field.Store.YES, Field.Index.NOT_ANALYZED));
		// 主键构成要素
		doc.add(new Field("bizType", "unkown", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("shopId", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("userId", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("itemId", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("saleStatus", "unkown", Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// 搜索字段
		doc.add(new Field("itemName", "unkown", Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("author", "unkown", Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("press", "unkown", Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("shopName", "unkown", Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("area", "unkown", Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("itemDesc", "unkown", Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("tag", "unkown", Field.Store.YES, Field.Index.ANALYZED));
		
		// 分数
		doc.add(new Field("itemScore", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		// 输出字段
		doc.add(new Field("catId", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("quality", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("hasPic", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// 价格
		doc.add(new NumericField("price", Field.Store.YES, true).setDoubleValue(0));
		doc.add(new NumericField("discount", Field.Store.YES, true).setIntValue(0));
		doc.add(new NumericField("realPrice", Field.Store.YES, true).setDoubleValue(0));
		doc.add(new Field("priceLevel", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// 日期
		doc.add(new Field("pubDate", "000000", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("addTime", "00000000", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("isbn", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		
		// 其它信息
		doc.add(new Field("isNewBook", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("shopClass", "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("number", "0", Field.Store.YES, Field.Index.NO));
		doc.add(new Field("smallImg", "0", Field.Store.YES, Field.Index.NO));
		
		return doc;
	}
}
