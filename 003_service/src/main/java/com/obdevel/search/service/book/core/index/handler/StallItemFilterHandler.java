/*
 * Keeps a raw item record for bookstall indexing, or drops it by returning null. Records with
 * bizType 1 are dropped. The rest are kept when their shop, resolved from userId, is on the index
 * roster (when one is set) and is not on the stop roster. No sale-window test is made here.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemFilterHandler;
import com.obdevel.search.service.book.util.ShopInfoHelper;

import java.util.List;
import java.util.Map;

/**
 * 书摊商品数据过滤
 */
public class StallItemFilterHandler implements IItemFilterHandler {

    /**
     * 店铺信息助手
     */
    private ShopInfoHelper shopInfoHelper;

    /**
     * 不构建索引店铺名单
     */
    private List<String> stopIndexRoster;

    /**
     * 构建索引的店铺名单
     */
    private List<String> indexNodeRoster;

    public StallItemFilterHandler(ShopInfoHelper shopInfoHelper) {
        this.shopInfoHelper = shopInfoHelper;
    }

    @Override
    public void setStopIndexRoster(List<String> roster) {
        this.stopIndexRoster = roster;
    }

    public void setIndexNodeRoster(List<String> roster) {
        this.indexNodeRoster = roster;
    }

    @Override
    public void setDebugShopRoster(List<String> roster) {
    }

    @Override
    public Map<String, Object> filter(Map<String, Object> record) {
        // 店铺商品
        if (1 == StringUtils.intVal(record.get("bizType"))) {

            return null;
        }

        // 不在构建名单中的店铺
        String shopId = shopInfoHelper.getShopId(StringUtils.strVal(
                record.get("userId")));

        // Unlike the shop filter's debug roster, a roster that is set but empty drops every
        // record; only a null roster lets all shops through.
        if (null != indexNodeRoster && !indexNodeRoster.contains(shopId)) {

            return null;
        }

        // 不构建索引的店铺
        if (null != stopIndexRoster && stopIndexRoster.contains(shopId)) {

            return null;
        }

        return record;
    }

}
