/*
 * Builds the SQL that loads one user's shop items for indexing: first the ordered matching
 * itemIds, then the full rows for a batch of ids. The filter keeps certified items with isDelete 0
 * or 2 and bizType 1 or 3. Incremental mode also requires isBuildIndex = 0, and sale status 0 adds
 * the current sale-window test. Both settings are fixed by the constructor.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemQueryHandler;

import java.util.List;

/**
 * 店铺商品查询
 */
public class ShopItemQueryHandler implements IItemQueryHandler {

    /**
     * 是否全量建库
     */
    private boolean isFullIndexing = true;

    /**
     * 商品状态（在卖、已卖）
     */
    private int saleStatus = 0;

    /**
     * A saleStatus of 0 selects only items on sale at query time. Any other value adds no time
     * condition, so the query is not limited by sale window.
     */
    public ShopItemQueryHandler(int saleStatus, boolean isFullIndexing) {
        this.saleStatus = saleStatus;
        this.isFullIndexing = isFullIndexing;
    }

    @Override
    public String getItemIdQuerySql(String userId, String table) {
        StringBuffer buffer = new StringBuffer();

        buffer.append(" SELECT itemId ");
        buffer.append(" FROM " + table);
        buffer.append(" WHERE " + getSqlWhereClause(userId));
        buffer.append(" ORDER BY itemId ASC ");

        return buffer.toString();
    }

    @Override
    public String getRecordQuerySql(String table, List<Object> itemIdList) {
        // The ids are joined with commas and placed unquoted, so ids 5 and 9 give "itemId IN
        // (5,9)".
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
        StringBuffer buffer = new StringBuffer();

        // userId passes through intVal, so only its integer value is placed in the SQL.
        buffer.append(" userId=" + StringUtils.intVal(userId));
        buffer.append(" AND isDelete in (0,2) ");
        buffer.append(" AND certifyStatus = 'certified' ");
        if(false == this.isFullIndexing){
            // Incremental runs pick only items whose isBuildIndex is still 0.
            // ShopItemStatusHandler built with true sets this column to 1.
            buffer.append(" AND isBuildIndex = 0 ");
        }
        buffer.append(" AND bizType in (1,3)");

        if (0 == this.saleStatus) {
            // Seconds since the epoch. With now at 1000: begin 900 with end 0 is selected, begin
            // 900 with end 1000 is not, and begin 0 is not.
            long currentTime = System.currentTimeMillis() / 1000;
            buffer.append(" AND ( 0 < beginSaleTime AND beginSaleTime <= '" + currentTime
                    + "') ");
            buffer.append(" AND ( endSaleTime = 0 OR endSaleTime"
                    + " > '" + currentTime + "' ) ");

        }

        return buffer.toString();
    }

    /**
     * 需要查询的数据库字段信息
     */
    public static String getSqlQueryFields() {
        StringBuffer fields = new StringBuffer();
        fields.append("itemId,bizType,userId,itemName,author,press,");
        fields.append("catId,quality,price,number,");
        fields.append("discount,imgUrl,tag,");
        fields.append("CAST(pubDate AS CHAR) AS pubDate,isNewBook,");
        fields.append("CAST(FROM_UNIXTIME(addTime) AS CHAR) AS addTime");

        return fields.toString();
    }
}
