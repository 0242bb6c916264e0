/*
 * Computes a static quality score for a book record and a shop-level boost factor for ranking; the
 * boost first checks the fixed lists in LowBoostUtils and then the table data loaded into
 * BookBoostHelper.
 */
package com.obdevel.search.service.book.core.score;

import com.obdevel.dev.util.text.StringUtils;

import java.util.Map;

public class BookScore {

	/**
	 * Example: shop class 3 with complete details, an image, price 120 and isNewBook 0 scores
	 * 6+2+2+2+2 = 14; at a price of exactly 100 that criterion does not count.
	 */
	public static int getScore(Map<String, Object> record) {
		int bookScore = 0;

		int shopClass = StringUtils.intVal(record.get("shopClass"));
		String author = StringUtils.strVal(record.get("author")).trim();
		String press = StringUtils.strVal(record.get("press")).trim();
		String pageSize = StringUtils.strVal(record.get("pageSize")).trim();
		int binding = StringUtils.intVal(record.get("binding"));
		String usedPaper = StringUtils.strVal(record.get("usedPaper")).trim();
		int pageNum = StringUtils.intVal(record.get("pageNum"));
		double price = StringUtils.doubleVal(record.get("price"));
		int isNewBook = StringUtils.intVal(record.get("isNewBook"));

		// 1.所属书店级别 (级别x2分)
		bookScore = shopClass * 2;

		// 2.有完整的图书信息 (2分)
		if (!"".equals(author) && !"".equals(press) && !"".equals(pageSize)
				&& binding > 0 && (!"".equals(usedPaper) || pageNum > 0)) {
			// Author, press and page size must be non-blank after trimming, binding must be
			// positive, and either the paper field or a positive page count is enough.
			bookScore += 2;
		}

		// 3.有图书图片 (2分)
		String smallImg = StringUtils.strVal(record.get("imgUrl")).trim();
		if (!"".equals(smallImg)) {
			bookScore += 2;
		}

		// 4.价格高于100元 (2分)
		if (price > 100) {
			bookScore += 2;
		}

		// 5.非新书 (2分)
		if (isNewBook == 0) {
			bookScore += 2;
		}

		return bookScore;

	}
	
	public static float getShopBoost(BookBoostHelper bookBoostHelper, Map<String, Object> record) {
		String bizType = StringUtils.strVal(record.get("bizType"));
		String shopId = StringUtils.strVal(record.get("shopId"));
		String itemName = StringUtils.strVal(record.get("itemName"));
		
		float shopBoost = 1.00f;
		// The first match wins: a stop-listed shop or a book title with a stop word gives 0;
		// otherwise the loaded table supplies the factor; with a null helper the factor is 1.0.
		if (LowBoostUtils.isLowBoostShop(bizType, shopId)) {
			shopBoost = 0.00f;
		} else if (LowBoostUtils.isLowBoostBook(itemName)) {
			shopBoost = 0.00f;
		} else if (bookBoostHelper != null && bookBoostHelper.isLowBoostShop(bizType, shopId)) {
			shopBoost = bookBoostHelper.getBaseBoost(bizType, shopId);
		} else {
			shopBoost = 1.00f;
		}
		
		return shopBoost;
	}

}
