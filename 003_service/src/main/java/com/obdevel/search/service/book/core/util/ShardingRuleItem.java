/*
 * Holds one rule: an index number and the first and last shop id it covers, printed as
 * {no,begin,end}.
 */
package com.obdevel.search.service.book.core.util;

public class ShardingRuleItem {
	/**
	 * 索引文件的编号
	 */
	public int shardingNo;

	/**
	 * 开始店铺编号
	 */
	public int beginShopId;

	/**
	 * 结束店铺编号
	 */
	public int endShopId;

	@Override
	public String toString() {
		return "{" + shardingNo + "," + beginShopId + "," + endShopId + "}";
	}
}
