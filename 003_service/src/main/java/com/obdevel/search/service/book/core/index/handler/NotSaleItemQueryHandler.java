/*
 * Builds the two SQL statements that load one user's not-on-sale items. The first returns that
 * user's qualifying itemIds from the given table in order. The second returns the full rows for a
 * batch of those ids. An item qualifies when it is certified, its isDelete is 0 or 2, and its sale
 * window has either not started or already ended.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemQueryHandler;

import java.util.List;

/**
 * 有效期外的商品查询
 *
 */
public class NotSaleItemQueryHandler implements IItemQueryHandler {

    @Override
    public String getItemIdQuerySql(String userId, String table) {
        StringBuffer buffer = new StringBuffer();

        buffer.append(" SELECT itemId");
        buffer.append(" FROM " + table);
        buffer.append(" WHERE " + getSqlWhereClause(userId));
        // Ascending itemId order gives the id list a stable order from one run to the next.
        buffer.append(" ORDER BY itemId ASC ");

        return buffer.toString();
    }

    @Override
    public String getRecordQuerySql(String table, List<Object> itemIdList) {
        // The ids are joined with commas and placed unquoted, so ids 3 and 7 give the clause
        // "itemId IN (3,7)".
        String ids = StringUtils.join(",", itemIdList);

        StringBuffer buffer = new StringBuffer();
        buffer.append(" SELECT " + getSqlQueryFields());
        buffer.append(" FROM " + table);
        buffer.append(" WHERE itemId IN (" + ids + ")");

        return buffer.toString();
    }

    /**
     * 查询条件
     */
    private String getSqlWhereClause(String userId) {
        // Times are seconds since the epoch, to compare with the stored beginSaleTime and
        // endSaleTime. With now at 200: beginSaleTime 0 matches, beginSaleTime 300 matches, and
        // endSaleTime 100 matches as ended. beginSaleTime 150 with endSaleTime 0 does not match.
        long currentTime = System.currentTimeMillis() / 1000;
        StringBuffer buffer = new StringBuffer();
        buffer.append(" userId=" + StringUtils.intVal(userId));
        buffer.append(" && (isDelete=0 || isDelete=2) ");
        buffer.append(" && certifyStatus = 'certified' ");
        buffer.append(" && (( 0 = beginSaleTime || beginSaleTime > '" + currentTime + "') ");
        buffer.append(" || ( endSaleTime > 0 && endSaleTime <= '" + currentTime + "' )) ");
        return buffer.toString();
    }

    /**
     * 需要查询的数据库字段信息
     */
    private String getSqlQueryFields() {
        StringBuffer fields = new StringBuffer();
        fields.append( "itemId,bizType,userId,itemName,author,press," );
        fields.append( "catId,quality,price,number," );
        fields.append( "discount,imgUrl,tag," );
        // pubDate and addTime are returned as strings; addTime is first converted from a Unix
        // timestamp by FROM_UNIXTIME.
        fields.append( "CAST(pubDate AS CHAR) AS pubDate," );
        fields.append( "CAST(FROM_UNIXTIME(addTime) AS CHAR) AS addTime" );

        return fields.toString();
    }
}
