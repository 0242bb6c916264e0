/*
 * Converts flat key/value records describing a shop or bookstall item into Lucene Documents for a
 * verify index, and converts stored Documents back into maps. getDoc reads a record, strips tag
 * markup from some text fields, and builds the primary key. It also derives the picture flag,
 * score, discounted price, price level and fixed-width date strings. It then writes each value as
 * an untokenized key, as analyzed text (converted to simplified characters and boosted per field),
 * as a numeric field, or as a stored-only field. getRecord and fetchRecord read stored values back
 * out, and fetchDoc rebuilds a Document from a string map such as fetchRecord returns, reusing the
 * stored derived values instead of recomputing them. One converter instance is built in the static
 * block and shared by every getField call.
 */
package com.obdevel.search.service.manage.book.verify.index;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.dev.util.text.chinese.TraditionalChineseConverter;
import com.obdevel.search.service.book.core.score.BookScore;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.Term;

public class ItemDocument4Verify {
	/**
	 * Shared by both getField overloads to turn analyzed text into simplified characters before
	 * indexing.
	 */
	private static TraditionalChineseConverter tcc;
	static {
		// A failure while constructing the converter is printed and swallowed, so class loading
		// goes on and tcc keeps its default null.
		try {
			tcc = new TraditionalChineseConverter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints the level for 0.1, which passes the zero check and takes the "price < 1" branch,
	 * giving 1; then prints the sample title through StringUtils.filteHtmlMark and through
	 * filterHtml for comparison.
	 */
	public static void main(String[] args) {
		System.out.println(getPriceLevel(0.1));
		
		String bookName = "<<资治通鉴>> (全1-20册) 大32开.平装. 繁体竖排 (宋) 司马光 编著.(元)胡三省 音注.中华书局.定价:￥332.00元";
		System.out.println(StringUtils.filteHtmlMark(bookName));
		
		System.out.println(filterHtml(bookName));
	}
	
	/**
	 * Both ends are inclusive, so a value equal to start or to end counts as inside.
	 */
	public static boolean between(final double value, final double start, final double end) {
		if (start <= value && value <= end) return true;
		return false;
	}
	
	/**
	 * Ranges are tested in ascending order and the first match wins. Exactly zero is 0, and
	 * anything else below 1 (negatives included) is 1. For example, 35.5 fails every range up to
	 * 19.9999 and falls in 20–49.9999, giving 5. getDoc feeds it the discounted price, not the
	 * listed one.
	 */
	public static int getPriceLevel(double price) {
		if (price == 0) return 0;
		if (price < 1) return 1;
		if (between(price, 1, 4.9999 )) return 2;
		if (between(price, 5, 9.9999 )) return 3;
		if (between(price, 10, 19.9999 )) return 4;
		if (between(price, 20, 49.9999 )) return 5;
		if (between(price, 50, 99.9999 )) return 6;
		if (between(price, 100, 199.9999 )) return 7;
		if (between(price, 200, 499.9999 )) return 8;
		if (between(price, 500, 999.9999 )) return 9;
		if (between(price, 1000, 1999.9999 )) return 10;
		if (between(price, 2000, 4999.9999 )) return 11;
		if (between(price, 5000, 9999.9999 )) return 12;
		// Level 13 spans a full power of ten, wider than the steps below it.
		if (between(price, 10000, 99999.9999 )) return 13;
		if (between(price, 100000, 999999.9999 )) return 14;
		if (price >= 1000000) return 15;
		// Reached by NaN, since every comparison with NaN is false, and by any value that matches
		// none of the ranges above.
		return 0;
	}
	
	/**
	 * Parts are joined with underscores, so "SHOP", "0", "1", "1000" becomes "SHOP_0_1_1000". Any
	 * part equal to the empty string yields null. A null part passes this test, and string
	 * concatenation renders it as "null".
	 */
	public static String getPrimaryKey(String bizType, String saleStatus, String shopId, String itemId) {
		if (
			"".equals(bizType) ||
			"".equals(saleStatus) ||
			"".equals(shopId) ||
			"".equals(itemId)
		) return null;
		
		return bizType + "_" + saleStatus + "_" + shopId + "_" + itemId;
	}

	/**
	 * Uses the same key rule as getDoc, which stores primaryKey untokenized, so this term matches
	 * that field exactly. Returns null whenever getPrimaryKey rejects the parts.
	 */
	public static Term getPrimaryKeyTerm(Map<String, Object> record) {
		String bizType = StringUtils.strVal(record.get("bizType"));
		String saleStatus = StringUtils.strVal(record.get("saleStatus"));
		String shopId = StringUtils.strVal(record.get("shopId"));
		String itemId = StringUtils.strVal(record.get("itemId"));

		String primaryKey = getPrimaryKey(bizType, saleStatus, shopId, itemId); 
		if (primaryKey == null) return null;
		
		Term term = new Term("primaryKey", primaryKey);
		return term;
	}
	
	/**
	 * The value is converted before the Field is built, so both the stored and the indexed text
	 * are in simplified form. The boost scales this field's weight at index time; getDoc passes
	 * 0.0 for press, shopName and area.
	 */
	private static Field getField(String name, String value, Store store, Index index, float boost) {
		value = tcc.toSimplifiedCharacter(value);
		
		Field field = new Field(name, value, store, index);
		field.setBoost(boost);
		return field;
	}
	
	/**
	 * Same conversion with no boost set, so the field keeps Lucene's default boost of 1.0.
	 */
	private static Field getField(String name, String value, Store store, Index index) {
		value = tcc.toSimplifiedCharacter(value);
		
		Field field = new Field(name, value, store, index);
		return field;
	}


	/**
	 * Builds one indexable item. It returns null before reading anything else when any of bizType,
	 * saleStatus, shopId or itemId gives an empty key part. The shopBoost argument becomes the
	 * whole-document boost.
	 */
	public static Document getDoc(Map<String, Object> record, float shopBoost) {

		// 当前part列
		String bizType = StringUtils.strVal(record.get("bizType"));
		String saleStatus = StringUtils.strVal(record.get("saleStatus"));
		String shopId = StringUtils.strVal(record.get("shopId"));
		String itemId = StringUtils.strVal(record.get("itemId"));
		String itemType = StringUtils.strVal(record.get("itemType"));
		
		String primaryKey = getPrimaryKey(bizType, saleStatus, shopId, itemId);
		if (primaryKey == null) return null;
		
		// indexGroup
		String indexGroup = StringUtils.strVal(record.get("indexGroup"));

		String userId = StringUtils.strVal(record.get("userId"));
		// itemName, author, press and itemDesc pass through filterHtml and trim; shopName is only
		// trimmed.
		String itemName = filterHtml(StringUtils.strVal(record.get("itemName"))).trim();
		String author = filterHtml(StringUtils.strVal(record.get("author"))).trim();
		String press = filterHtml(StringUtils.strVal(record.get("press"))).trim();
		String shopName = StringUtils.strVal(record.get("shopName")).trim();
		String area = StringUtils.strVal(record.get("area"));
		String itemDesc = filterHtml(StringUtils.strVal(record.get("itemDesc"))).trim();
		String catId = StringUtils.strVal(record.get("catId"));
		String quality = StringUtils.strVal(record.get("quality"));
		String isNewBook = StringUtils.strVal(record.get("isNewBook"));
		String isbn = StringUtils.strVal(record.get("isbn")).trim();
		// The record's imgUrl value is what ends up in the smallImg field and drives hasPic.
		String smallImg = StringUtils.strVal(record.get("imgUrl")).trim();
		
		// 从图片中提供列
		String hasPic = getHasPicStatus(smallImg);
		
		// 计算分数
		String itemScore = String.valueOf(BookScore.getScore(record));
		
		// 处理价格相关
		double price = StringUtils.doubleVal(record.get("price"));
		int discount = StringUtils.intVal(record.get("discount"));
		// discount is a percentage, so priceLevel reflects the price after discount.
		double realPrice = getRealPrice(price, discount);
		String priceLevel = StringUtils.strVal(getPriceLevel(realPrice));
		
		// 处理时间相关
		String pubDate = getDate4Doc(StringUtils.strVal(record.get("pubDate")), 6);
		// pubDate keeps 6 digits and addTime 8. A value shaped like yyyy-MM-dd gives yyyyMM for
		// pubDate and yyyyMMdd for addTime.
		String addTime = getDate4Doc(StringUtils.strVal(record.get("addTime")), 8);

		// 存值列
		String number = StringUtils.strVal(record.get("number"));  // 该条目商品数量
		String shopClass = StringUtils.strVal(record.get("shopClass"));
		
		// 初始化doc
		Document doc = new Document();
		
		// not_analyzed
		doc.add(new Field("primaryKey", primaryKey, Store.YES, Index.NOT_ANALYZED)); // value: "SHOP_0_1_1000"
		doc.add(new Field("indexGroup", indexGroup, Store.YES, Index.NOT_ANALYZED)); // shopSale or shopSold or bookstall
		doc.add(new Field("bizType", bizType, Store.YES, Index.NOT_ANALYZED)); // SHOP or BOOKSTALL
		doc.add(new Field("shopId", shopId, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("itemId", itemId, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("itemType",itemType,Store.YES,Index.NOT_ANALYZED));
		doc.add(new Field("userId", userId, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("saleStatus", saleStatus, Store.YES, Index.NOT_ANALYZED));
		
		// analyzed
		doc.add(getField("itemName", itemName, Store.YES, Index.ANALYZED, 5.0f));
		doc.add(getField("author", author, Store.YES, Index.ANALYZED, 1.5f));
		doc.add(getField("press", press, Store.YES, Index.ANALYZED, 0.0f));
		doc.add(getField("shopName", shopName, Store.YES, Index.ANALYZED, 0.0f));
		doc.add(getField("area", area, Store.YES, Index.ANALYZED, 0.0f));
		doc.add(getField("itemDesc", itemDesc, Store.YES, Index.ANALYZED, 0.15f));
		
		// index and store
		doc.add(new Field("itemScore", itemScore, Store.YES, Index.NOT_ANALYZED)); // 自动算出来的分数
		doc.add(new Field("catId", catId, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("quality", quality, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("hasPic", hasPic, Store.YES, Index.NOT_ANALYZED));
		// NumericField with indexing on supports numeric range queries on price, discount and
		// realPrice, and the value is also stored.
		doc.add(new NumericField("price", Store.YES, true).setDoubleValue(price));
		doc.add(new NumericField("discount", Store.YES, true).setIntValue(discount));
		doc.add(new NumericField("realPrice", Store.YES, true).setDoubleValue(realPrice));
		doc.add(new Field("priceLevel", priceLevel, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("pubDate", pubDate, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("addTime", addTime, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("isbn", isbn, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("isNewBook", isNewBook, Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("shopClass", shopClass, Store.YES, Index.NOT_ANALYZED));

		// store only
		doc.add(new Field("number", number, Store.YES, Index.NO));
		doc.add(new Field("smallImg", smallImg, Store.YES, Index.NO));
		
		// 全局权重
		doc.setBoost(shopBoost);
		
		return doc;
	}
	
	/**
	 * Uses a neutral document boost of 1.0.
	 */
	public static Document getDoc(Map<String, Object> record) {
		float shopBoost = 1.00f;
		
		return getDoc(record, shopBoost);
	}
	
	/**
	 * Every value is read with doc.get, so numeric fields come back as their stored text and
	 * absent fields as null. itemName, shopName and itemDesc must be present, because replaceAll
	 * is called on their results to neutralise angle brackets.
	 */
	public static Map<String, Object> getRecord(final Document doc) {
		Map<String, Object> record = new HashMap<String, Object>();

		record.put("primaryKey", doc.get("primaryKey"));
		record.put("indexGroup", doc.get("indexGroup"));
		record.put("bizType", doc.get("bizType"));
		record.put("saleStatus", doc.get("saleStatus"));
		record.put("shopId", doc.get("shopId"));
		record.put("itemId", doc.get("itemId"));
		record.put("itemType", doc.get("itemType"));
		record.put("userId", doc.get("userId"));
		record.put("itemScore", doc.get("itemScore"));
		record.put("itemName", doc.get("itemName").replaceAll("<", "&lt").replaceAll(">", "&gt"));
		record.put("author", doc.get("author"));
		record.put("press", doc.get("press"));
		record.put("shopName", doc.get("shopName").replaceAll("<", "&lt").replaceAll(">", "&gt"));
		record.put("area", doc.get("area"));
		record.put("itemDesc", doc.get("itemDesc").replaceAll("<", "&lt").replaceAll(">", "&gt"));
		record.put("catId", doc.get("catId"));
		record.put("quality", doc.get("quality"));
		record.put("hasPic", doc.get("hasPic"));
		record.put("price", doc.get("price"));
		record.put("discount", doc.get("discount"));
		record.put("realPrice", doc.get("realPrice"));
		record.put("priceLevel", doc.get("priceLevel"));
		record.put("pubDate", doc.get("pubDate"));
		record.put("addTime", doc.get("addTime"));
		record.put("isbn", doc.get("isbn"));
		record.put("isNewBook", doc.get("isNewBook"));
		record.put("shopClass", doc.get("shopClass"));
		record.put("number", doc.get("number"));
		record.put("smallImg", doc.get("smallImg"));
		
		return record;
	}
	
	/**
	 * Rebuilds a Document from string values, for example the output of fetchRecord. Text for
	 * analyzed fields is converted and boosted again through getField. price, discount and
	 * realPrice are parsed back into numbers.
	 */
	public static Document fetchDoc(final Map<String, String> record) {

		Document newdoc = new Document();
		
		double price = StringUtils.doubleVal(record.get("price"));
		int discount = StringUtils.intVal(record.get("discount"));
		// realPrice is taken as stored, not recomputed from price and discount as getDoc does.
		double realPrice = StringUtils.doubleVal(record.get("realPrice"));

		// not_analyzed
		newdoc.add(new Field("primaryKey", record.get("primaryKey"), Store.YES, Index.NOT_ANALYZED)); // value: "SHOP_0_1_1000"
		newdoc.add(new Field("indexGroup", record.get("indexGroup"), Store.YES, Index.NOT_ANALYZED)); // shopSale or shopSold or bookstall
		newdoc.add(new Field("bizType", record.get("bizType"), Store.YES, Index.NOT_ANALYZED));  // SHOP or BOOKSTALL
		newdoc.add(new Field("shopId", record.get("shopId"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new Field("itemId", record.get("itemId"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new Field("userId", record.get("userId"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new Field("saleStatus", record.get("saleStatus"), Store.YES, Index.NOT_ANALYZED));

		// analyzed
		newdoc.add(getField("itemName", record.get("itemName"), Store.YES, Index.ANALYZED, 5.0f));
		newdoc.add(getField("author", record.get("author"), Store.YES, Index.ANALYZED, 1.5f));
		newdoc.add(getField("press", record.get("press"), Store.YES, Index.ANALYZED, 0.0f));
		newdoc.add(getField("shopName", record.get("shopName"), Store.YES, Index.ANALYZED, 0.0f));
		newdoc.add(getField("area", record.get("area"), Store.YES, Index.ANALYZED, 0.0f));
		newdoc.add(getField("itemDesc", record.get("itemDesc"), Store.YES, Index.ANALYZED, 0.15f));

		// index and store
		newdoc.add(new Field("itemScore", record.get("itemScore"), Store.YES, Index.NOT_ANALYZED)); // 自动算出来的分数
		newdoc.add(new Field("catId", record.get("catId"), Store.YES, Index.NOT_ANALYZED)); 
		newdoc.add(new Field("quality", record.get("quality"), Store.YES, Index.NOT_ANALYZED)); 
		newdoc.add(new Field("hasPic", record.get("hasPic"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new NumericField("price", Store.YES, true).setDoubleValue(price));
		newdoc.add(new NumericField("discount", Store.YES, true).setIntValue(discount));
		newdoc.add(new NumericField("realPrice", Store.YES, true).setDoubleValue(realPrice));
		newdoc.add(new Field("priceLevel", record.get("priceLevel"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new Field("pubDate", record.get("pubDate"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new Field("addTime", record.get("addTime"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new Field("isbn", record.get("isbn"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new Field("isNewBook", record.get("isNewBook"), Store.YES, Index.NOT_ANALYZED));
		newdoc.add(new Field("shopClass", record.get("shopClass"), Store.YES, Index.NOT_ANALYZED));

		// store only
		newdoc.add(new Field("number", record.get("number"), Store.YES, Index.NO));
		newdoc.add(new Field("smallImg", record.get("smallImg"), Store.YES, Index.NO));
		
		// 全局权重
		newdoc.setBoost(StringUtils.floatVal(record.get("shopBoost")));
		return newdoc;
	}
	
	public static Map<String, String> fetchRecord(final Document doc) {

		Map<String, String> record = new HashMap<String, String>();

		record.put("primaryKey", doc.get("primaryKey"));
		
		String saleStatus = doc.get("saleStatus");
		String bizType = doc.get("bizType");
		String indexGroup = ""; // shopSale or shopSold or bookstall
		// indexGroup is derived rather than read, ignoring case in bizType. For "shop", saleStatus
		// "0" gives shopSale and any other status gives shopSold; "bookstall" gives bookstall; any
		// other bizType leaves the empty string.
		if ("shop".equalsIgnoreCase(bizType)) {
			indexGroup = "0".equals(saleStatus) ? "shopSale" : "shopSold";
		} else if ("bookstall".equalsIgnoreCase(bizType)) {
			indexGroup = "bookstall";
		}
		record.put("indexGroup", indexGroup);
		
		record.put("bizType", doc.get("bizType"));
		record.put("shopId", doc.get("shopId"));
		record.put("itemId", doc.get("itemId"));
		record.put("userId", doc.get("userId"));
		record.put("saleStatus", doc.get("saleStatus"));
		record.put("itemName", doc.get("itemName"));
		record.put("author", doc.get("author"));
		record.put("press", doc.get("press"));
		record.put("shopName", doc.get("shopName"));
		record.put("area", doc.get("area"));
		record.put("itemDesc", doc.get("itemDesc"));
		record.put("itemScore", doc.get("itemScore"));
		record.put("catId", doc.get("catId"));
		record.put("quality", doc.get("quality"));
		record.put("hasPic", doc.get("hasPic"));
		record.put("price", doc.get("price"));
		record.put("discount", doc.get("discount"));
		record.put("realPrice", doc.get("realPrice"));
		record.put("priceLevel", doc.get("priceLevel"));
		record.put("pubDate", doc.get("pubDate"));
		record.put("addTime", doc.get("addTime"));
		record.put("isbn", doc.get("isbn"));
		record.put("isNewBook", doc.get("isNewBook"));
		record.put("shopClass", doc.get("shopClass"));
		record.put("number", doc.get("number"));
		record.put("smallImg", doc.get("smallImg"));
		record.put("shopBoost",
				String
				.valueOf(doc.getBoost())
		);
		return record;
	}
	
	/**
	 * Removes two tag shapes. The first is opening or closing tags whose body holds only word
	 * characters, whitespace and the listed punctuation; inside the character class, "#-:" is the
	 * range from '#' to ':'. The second is a self-closing tag starting with a word. So
	 * "<b>Title</b>" becomes "Title". Null input gives the empty string.
	 */
	private static String filterHtml(String html) {
		String text = "";
		if (html != null) {
			text = html.replaceAll("</?[\\w\\s=#-:;\"/\\.\\?%&]+>|<[\\w]+.*/>", "");
		}
		return text;
	}


	/**
	 * Zero-pads to ten integer digits and two decimals, so 12.5 becomes "0000000012.50".
	 * Non-negative values below 10^10 then sort the same as strings and as numbers.
	 */
	public static String getCurrency4Doc(Object o) {
		return new DecimalFormat("0000000000.00").format(StringUtils.doubleVal(o));
	}
	
	/**
	 * Multiplies before dividing by 100, in double arithmetic. For price 35.5 and discount 80:
	 * 35.5 × 80 = 2840, and 2840 / 100 = 28.4.
	 */
	public static double getRealPrice(Object price, Object discount) {
		double realPrice = StringUtils.doubleVal(price) * StringUtils.intVal(discount) / 100;
		// new BigDecimal(double) takes the exact binary value, which is then rounded half-up to
		// two decimal places.
		return new BigDecimal(realPrice).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Only the exact empty string counts as having no picture. getDoc trims the URL first, so a
	 * blank one also gives "0".
	 */
	public static String getHasPicStatus(String smallImg){
		return "".equals(smallImg) ? "0": "1";
	}

	/**
	 * Fourteen zeros are appended before stripping dashes, spaces and colons, so substring has
	 * enough characters even for short or empty input. An empty date with length 6 gives "000000".
	 */
	public static String getDate4Doc(String date, int length) {
		date = date.concat("00000000000000");
		date = date.replaceAll("-| |\\:", "");
		return date.substring(0, length);
	}
	
	/**
	 * Fills the same field names getDoc uses with fixed placeholder values and zeros under the key
	 * "0_0_0_0". Its text fields are built directly, so they get no character conversion and no
	 * boost.
	 */
	public static Document getUselessDocument() {
		Document doc = new Document();
		
		doc.add(new Field("primaryKey", "0_0_0_0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("indexGroup", "unkown", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("bizType", "unkown", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("shopId", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("itemId", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("userId", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("saleStatus", "unkown", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("itemName", "unkown", Store.YES, Index.ANALYZED));
		doc.add(new Field("author", "unkown", Store.YES, Index.ANALYZED));
		doc.add(new Field("press", "unkown", Store.YES, Index.ANALYZED));
		doc.add(new Field("shopName", "unkown", Store.YES, Index.ANALYZED));
		doc.add(new Field("area", "unkown", Store.YES, Index.ANALYZED));
		doc.add(new Field("itemDesc", "unkown", Store.YES, Index.ANALYZED));
		doc.add(new Field("itemScore", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("catId", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("quality", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("hasPic", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new NumericField("price", Store.YES, true).setDoubleValue(0.0));
		doc.add(new NumericField("discount", Store.YES, true).setIntValue(0));
		doc.add(new NumericField("realPrice", Store.YES, true).setDoubleValue(0.0));
		doc.add(new Field("priceLevel", "0", Store.YES, Index.NOT_ANALYZED));
		// Placeholder widths match getDate4Doc output: 6 digits for pubDate and 8 for addTime.
		doc.add(new Field("pubDate", "000000", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("addTime", "00000000", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("isbn", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("isNewBook", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("shopClass", "0", Store.YES, Index.NOT_ANALYZED));
		doc.add(new Field("number", "0", Store.YES, Index.NO));
		doc.add(new Field("smallImg", "0", Store.YES, Index.NO));
		
		return doc;
	}
}
