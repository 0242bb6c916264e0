/*
 * Decides whether a raw item record goes on to shop indexing: it returns the same record to keep
 * it, or null to drop it. A record is kept only when all of these hold: its bizType is not 2, its
 * sale window covers the current second, and its shop, resolved from userId, passes both the debug
 * roster and the stop roster.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemFilterHandler;
import com.obdevel.search.service.book.util.ShopInfoHelper;

import java.util.List;
import java.util.Map;

/**
 * 店铺商品过滤
 */
public class ShopItemFilterHandler implements IItemFilterHandler {

    /**
     * 店铺信息助手
     */
    private ShopInfoHelper shopInfoHelper;

    /**
     * 不构建索引店铺名单
     */
    private List<String> stopIndexRoster;

    /**
     * 构建索引的店铺名单(调试用)
     */
    private List<String> debugShopRoster;

    public ShopItemFilterHandler(ShopInfoHelper shopInfoHelper) {
        this.shopInfoHelper = shopInfoHelper;
    }

    @Override
    public void setStopIndexRoster(List<String> roster) {
        this.stopIndexRoster = roster;
    }

    @Override
    public void setDebugShopRoster(List<String> roster) {
        this.debugShopRoster = roster;
    }

    @Override
    public Map<String, Object> filter(Map<String, Object> record) {
        // 非店铺商品
        if (2 == StringUtils.intVal(record.get("bizType"))) {
            return null;
        }

        // 非在卖商品
        long currentTime = System.currentTimeMillis() / 1000;
        long beginSaleTime = StringUtils.longVal(record.get("beginSaleTime"));
        long endSaleTime = StringUtils.longVal(record.get("endSaleTime"));
        // The start must be positive and no later than now, and the end must be 0 (no end) or
        // after now. With now at 1000: begin 900 with end 0 is kept, begin 900 with end 1000 is
        // dropped, and begin 0 is dropped.
        if (0 < beginSaleTime && beginSaleTime <= currentTime && 
                (0 == endSaleTime || endSaleTime > currentTime)) {

            String shopId = shopInfoHelper.getShopId(StringUtils.strVal(
                    record.get("userId")));

            // 调试店铺建库
            if (null != debugShopRoster && !debugShopRoster.isEmpty()) {
                if (!debugShopRoster.contains(shopId)) {
                    return null;
                }
            }

            // 店铺黑名单
            if (null != stopIndexRoster && stopIndexRoster.contains(shopId)) {
                return null;
            }

            return record;
        }

        return null;
    }

}
