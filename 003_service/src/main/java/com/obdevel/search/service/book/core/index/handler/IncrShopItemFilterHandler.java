/*
 * Keeps only items for an incremental run. filter returns null to drop a record. Records with
 * bizType 2 are always dropped. The others are kept only if their shop, looked up from userId, is
 * on the index-node roster set through setIndexNodeRoster. With no roster set, every record that
 * is not bizType 2 is kept. The stop-index and debug rosters are ignored.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemFilterHandler;
import com.obdevel.search.service.book.util.ShopInfoHelper;

import java.util.List;
import java.util.Map;

public class IncrShopItemFilterHandler implements IItemFilterHandler {
	// 店铺信息辅助类
	private ShopInfoHelper shopInfoHelper;

	// 需要新建索引店铺列表
	private List<String> indexNodeRoster;

	public IncrShopItemFilterHandler(ShopInfoHelper shopInfoHelper) {
		this.shopInfoHelper = shopInfoHelper;
	}

	@Override
	public Map<String, Object> filter(Map<String, Object> record) {
		// 排除不可交易商品
		if (2 == StringUtils.intVal(record.get("bizType"))) { 
			return null;
		}

		// 查找对应的店铺ID
		String shopId = this.shopInfoHelper.getShopId(StringUtils
				.strVal(record.get("userId")));

		// 只保留需要建索引名单中的店铺
		if (this.indexNodeRoster != null
				&& !this.indexNodeRoster.contains(shopId)) {
			return null;
		}

		return record;
	}

	@Override
	public void setStopIndexRoster(List<String> roster) {
		
	}

	@Override
	public void setDebugShopRoster(List<String> roster) {
	}

	public void setIndexNodeRoster(List<String> roster) {
		this.indexNodeRoster = roster;
	}

}
