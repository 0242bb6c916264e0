package com.obdevel.search.service.book.core.index;

import java.util.Map;

/**
 * IndexHandler的接口类 
 */
public interface IItemIndexHandler {

    /**
     * 处理一条item记录的索引, record为null时做最后的处理
     * 
     * @param record item记录
     */
    void doHandleIndex(final Map<String, Object> record)throws Exception;

    /**
     * 设置item的销售状态
     * 
     * @param saleStatus sale status
     */
    void setItemSaleStatus(int saleStatus);
}
