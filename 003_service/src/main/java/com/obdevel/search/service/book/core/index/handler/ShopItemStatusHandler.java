/*
 * Sets the isBuildIndex column for a list of item ids in one UPDATE. The value is 1 or 0, fixed by
 * the constructor flag. The method returns without doing anything when the connection, the table
 * name or the id list is missing.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemStatusHandler;

import java.util.List;

/**
 * 店铺商品状态处理器
 */
public class ShopItemStatusHandler implements IItemStatusHandler {

    private boolean isBuildIndex = false;

    public ShopItemStatusHandler(boolean isBuildIndex) {
        this.isBuildIndex = isBuildIndex;
    }

    @Override
    public void doUpdateItemStatus(DBOperator dbo, String table, List<String> itemIdList) {
        // 没有指定数据库操作对象
        if (null == dbo) {
            return;
        }

        // 没有指定表
        if (null == table || "".equals(table)) {
            return;
        }

        // 没有指定待更新的id列表
        if (null == itemIdList) {
            return;
        }

        // With the flag true, table t and ids 4 and 8, the statement is "UPDATE t SET
        // isBuildIndex=1 WHERE itemId IN (4,8)".
        String fieldValue = isBuildIndex ? "1"
                : "0";
        String updateSql = "UPDATE " + table + " SET isBuildIndex"
                + "=" + fieldValue;

        String inClause = StringUtils.join(",", itemIdList);
        dbo.executeUpdate(updateSql + " WHERE itemId IN (" + inClause + ")");
    }
}
