package com.obdevel.search.service.book.core.index;

import java.util.List;

/**
 * 查询Item数据的Sql语句接口类 
 */
public interface IItemQueryHandler {

    /**
     * 获取Item ID列表sql
     * 
     * @param tableId table id
     * @param userId 卖家id
     * @return Item ID列表sql
     */ 
    String getItemIdQuerySql(final String tableId, final String userId);

    /**
     * 获取Item详细信息查询的sql 
     * 
     * @param tableId table id
     * @param tableIds id列表
     * @return Item详细信息查询的sql 
     */
    public String getRecordQuerySql(final String tableId, final List<Object> tableIds);
}
