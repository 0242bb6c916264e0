/*
 * Keeps only items that may be indexed in a "hide" run. filter returns null to drop a record and
 * the record itself to keep it. Records with bizType 2 are always dropped. The others are kept
 * only if their shop, looked up from userId, is on the stop-index roster. With no roster set,
 * every record that is not bizType 2 is kept. The debug and index-node rosters are ignored.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemFilterHandler;
import com.obdevel.search.service.book.util.ShopInfoHelper;

import java.util.List;
import java.util.Map;

public class HideItemFilterHandler implements IItemFilterHandler {
	// 店铺信息辅助类
	private ShopInfoHelper shopInfoHelper;

	// 不需要新建索引店铺列表
	private List<String> stopIndexRoster;

	public HideItemFilterHandler(ShopInfoHelper shopInfoHelper) {
		this.shopInfoHelper = shopInfoHelper;
	}

	@Override
	public Map<String, Object> filter(Map<String, Object> record) {
		// bizType is parsed as an int, so the value "2" drops the record before any shop lookup is
		// made.
		if (2 == StringUtils.intVal(record.get("bizType"))) { // 排除不可交易商品
			return null;
		}

		// 查找对应的店铺ID
		String shopId = this.shopInfoHelper.getShopId(StringUtils
				.strVal(record.get("userId")));

		// 只保留不需要建索引名单中的店铺
		if (this.stopIndexRoster != null
				&& !this.stopIndexRoster.contains(shopId)) {
			return null;
		}

		return record;
	}

	@Override
	public void setStopIndexRoster(List<String> roster) {
		this.stopIndexRoster = roster;
	}

	@Override
	public void setDebugShopRoster(List<String> roster) {
	}

	public void setIndexNodeRoster(List<String> roster) {
	}

}
