package com.obdevel.search.service.book.core.index;

import java.util.List;
import java.util.Map;

/**
 * 过滤Item的接口类 
 */
public interface IItemFilterHandler {
    
    /**
     * 设置停建索引的shopId列表
     * 
     * @param stopIndexRoster 停建索引的shopId列表
     */
    void setStopIndexRoster(List<String> stopIndexRoster);
    
    /**
     * 设置调试的shopId列表
     * 
     * @param debugShopRoster 调试的shopId列表
     */
    void setDebugShopRoster(List<String> debugShopRoster);
    
    /**
     * 过滤一条Item记录的索引, 即建索引之前
     * 
     * @param record item记录对于的一个Map对象
     * @return filter参数说明
     */
    Map<String, Object> filter(Map<String, Object> record);
}
