package com.obdevel.search.service.book.core.index;

import com.obdevel.dev.sql.DBOperator;

import java.util.List;

/**
 * Status  Handler
 */
public interface IItemStatusHandler {

    /**
     * 更新Item状态
     * 
     * @param dbo main db dbo
     * @param tableId table id
     * @param idBatch itemId List
     */
    void doUpdateItemStatus(final DBOperator dbo, final String tableId, final List<String> idBatch);
}
