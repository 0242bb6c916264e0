/*
 * Fixed in-code lists that demote search results: shop ids by business type, and book titles that
 * contain certain words.
 */
package com.obdevel.search.service.book.core.score;

import java.util.Arrays;
import java.util.List;

public class LowBoostUtils {

	public static void main(String[] args) {
		System.out.println(isLowBoostBook("红楼梦－复印"));
		System.out.println(isLowBoostShop("bookstall", "13521"));
	}

	private LowBoostUtils() {
	}

	private static final String[] stopWords = { "复印", "复制", "复、印", "复/印",
			"pdf", "高仿", "胶装本", "装订成册", "打印", "影像影像", "txt格式", ".djvu",
			"dvd光盘", "电子文档", "电子版", "彩色稿", "黑白稿", "jpg图片格式", "电子" };

	private static final String[] allowWords = { "非复印", "非复制", "非电子" };

	private static final String[] stopShop = { "0" };
	/**
	 * Matching is exact string equality on the shopId, and bizType is compared without regard to
	 * case.
	 */
	private static List<String> stopShopList = Arrays.asList(stopShop);

	private static final String[] stopBookstall = { "0" };
	private static List<String> stopBookstallList = Arrays
			.asList(stopBookstall);

	public static boolean isLowBoostShop(String bizType, String shopId) {
		if ("shop".equalsIgnoreCase(bizType) && stopShopList.contains(shopId)) {
			return true;
		}
		if ("bookstall".equalsIgnoreCase(bizType)
				&& stopBookstallList.contains(shopId)) {
			return true;
		}
		return false;
	}

	public static boolean isLowBoostBook(String bookName) {
		// The title is lower-cased so ASCII words such as pdf also match upper case; a null title
		// throws here.
		bookName = bookName.toLowerCase();

		// Allow words are checked first, so a title containing one returns false even though each
		// allow word itself contains a stop word.
		for (String word : allowWords) {
			if (bookName.contains(word)) {
				return false;
			}
		}

		for (String word : stopWords) {
			if (bookName.contains(word)) {
				return true;
			}
		}

		return false;
	}

}
