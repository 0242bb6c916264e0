package com.obdevel.search.service.book.core.index;

import java.util.Map;

/**
 * FillHandler的接口类 
 */
public interface IItemFillHandler {

    /**
     * 装配一条Item记录的索引, 即建索引之前
     * 
     * @param itemId itemId
     * @param record item记录
     */
    void fill(String itemId, Map<String, Object> record);
    
    /**
     * 设置item的属性Map
     * 
     * @param itemProperties item的属性Map
     */
    void setItemPropertiesMap(Map<String, Map<String, Object>> itemProperties);
}
