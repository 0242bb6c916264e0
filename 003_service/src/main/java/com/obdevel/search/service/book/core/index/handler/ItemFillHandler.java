/*
 * Enriches one raw item record in place before it is indexed. It adds shop fields found through
 * the record's userId, replaces the tag value with the tag provider's result, and copies
 * description, ISBN and format fields from a per-item property map keyed by itemId. Each of the
 * three steps runs only when its collaborator is non-null, so a handler built with null helpers
 * skips those steps. The property map must be set through setItemPropertiesMap before fill for its
 * step to run.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.biz.util.ProvinceCounty;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemFillHandler;
import com.obdevel.search.service.book.util.BookTagProvider;
import com.obdevel.search.service.book.util.ShopInfoHelper;

import java.util.Map;

/**
 * 商品信息装填
 */
public class ItemFillHandler implements IItemFillHandler {

    /**
     * item属性
     */
    private Map<String, Map<String, Object>> itemProperties;

    /**
     * 店铺信息助手
     */
    private ShopInfoHelper shopInfoHelper;

    /**
     * 图书标签关联数据提供器
     */
    private BookTagProvider tagProvider;


    public ItemFillHandler(ShopInfoHelper shopInfoHelper, BookTagProvider tagProvider) {
        this.shopInfoHelper = shopInfoHelper;
        this.tagProvider = tagProvider;
    }

    @Override
    public void setItemPropertiesMap(Map<String, Map<String, Object>> itemProperties) {
        // The map is held by reference and read on every fill call, so a new batch of properties
        // needs a new call here.
        this.itemProperties = itemProperties;
    }

    @Override
    public void fill(String itemId, Map<String, Object> record) {
        // 店铺相关信息
        if (null != shopInfoHelper) {
            // The shop is looked up from the seller's userId, not from any shopId in the record;
            // the shopId written below is the result of this lookup.
            String shopId = shopInfoHelper.getShopId(StringUtils.strVal(
                    record.get("userId")));

            Map<String, Object> shopInfo = shopInfoHelper.getShopInfo(shopId);
            // When no shop info is found, none of the four shop fields is written and the record
            // keeps whatever values it already had.
            if (null != shopInfo) {
                String shopName =  StringUtils.strVal(shopInfo.get("shopName"));
                String shopClass = StringUtils.strVal(shopInfo.get("class"));
                String area = StringUtils.strVal(shopInfo.get("area"));

                record.put("shopId", shopId);
                record.put("shopName", shopName);
                record.put("shopClass", shopClass);
                // The area value is passed through ProvinceCounty.getProvinceCountyName, so the
                // record holds that result rather than the stored area.
                record.put("area", ProvinceCounty.getProvinceCountyName(area));
            }
        }

        // 标签
        if (null != tagProvider) {
            // The record's current tag value is the input, and the provider's result overwrites
            // the same key.
            String tagStr = tagProvider.getBookTags(StringUtils.strVal(
                    record.get("tag")));
            record.put("tag", tagStr);
        }

        // 商品的属性
        if (null != itemProperties) {
            Map<String, Object> itemInfo = itemProperties.get(itemId);
            if (null != itemInfo) {
                // Only the description is trimmed; the other property fields are stored exactly as
                // strVal returns them.
                record.put("itemDesc", StringUtils.strVal(itemInfo.get("itemDesc")).trim());
                record.put("isbn", StringUtils.strVal(itemInfo.get("isbn")));

                record.put("pageSize", StringUtils.strVal(itemInfo.get("pageSize")));
                record.put("binding", StringUtils.strVal(itemInfo.get("binding")));
                record.put("usedPaper", StringUtils.strVal(itemInfo.get("usedPaper")));
                record.put("pageNum", StringUtils.strVal(itemInfo.get("pageNum")));
            }
        }
    }
}
