/*
 * Builds the two SQL strings used to index a stall item table. The first lists one user's item ids
 * in ascending order, and the second fetches the indexed columns for a batch of those ids. Both
 * take the table name as a parameter. The saleStatus given to the constructor decides whether the
 * id query also keeps only items whose sale window covers the current time.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemQueryHandler;

import java.util.List;

/**
 * 摊位商品表ItemQueryHandler
 * 
 */
public class StallItemQueryHandler implements IItemQueryHandler {

	private boolean isFullIndexing = true;
	private int saleStatus = 0;
	
	/**
	 * 初始化
	 * 
	 * @param saleStatus
	 * @param isFullIndexing
	 */
	public StallItemQueryHandler(int saleStatus, boolean isFullIndexing) {
		this.saleStatus = saleStatus;
		this.isFullIndexing = isFullIndexing;
	}
	
	@Override
	public String getItemIdQuerySql(String userId, String table) {
		StringBuffer buf = new StringBuffer();
		buf.append(" SELECT itemId");
		buf.append(" FROM " + table);
		buf.append(" WHERE " + this.getSqlWhereClause(userId));
		buf.append(" ORDER BY itemId ASC ");
		
		return buf.toString();
	}

	@Override
	public String getRecordQuerySql(String table, List<Object> itemIdList) {
		// The ids are joined with commas into the IN list, so ids 5 and 9 give "itemId IN (5,9)".
		String idList = StringUtils.join(",", itemIdList);
		
		StringBuffer buf = new StringBuffer();
		buf.append(" SELECT " + this.getSqlQueryFields());
		buf.append(" FROM " + table);
		buf.append(" WHERE itemId IN (" + idList + ")");

		return buf.toString();
	}

	/**
	 * 索引条件
	 * 
	 * @param userId
	 * @return
	 */
	private String getSqlWhereClause(String userId) {
		StringBuffer buf = new StringBuffer();
		
		// userId goes through intVal, so the clause holds a number rather than the raw string.
		buf.append(" userId=" + StringUtils.intVal(userId));
		buf.append(" && isDelete in (0, 1) ");
		buf.append(" && certifyStatus = 'certified' ");
		buf.append(" && bizType in (2,3) ");
		
		// Only saleStatus 0 adds the time window. currTime is in Unix seconds, and endSaleTime 0
		// means no end. An item with beginSaleTime 100 and endSaleTime 0 matches at time 200, but
		// not when beginSaleTime is 0 or 300.
		if(0 == saleStatus)
		{
			long currTime = System.currentTimeMillis() / 1000;
			buf.append(" && ( 0 < beginSaleTime && beginSaleTime <= '" + currTime + "') ");
			buf.append(" && ( endSaleTime = 0 || endSaleTime > '" + currTime + "' ) ");
		}
		
		return buf.toString();
	}
	
	/**
	 * 获取SQL的查询字段
	 * 
	 * @return string
	 */
	private String getSqlQueryFields() {
		StringBuffer fields = new StringBuffer();
		
		fields.append("itemId,bizType,userId,itemName,author,press,");
		fields.append("catId,quality,price,number,");
		fields.append("discount,imgUrl,tag,isNewBook,");
		// The MySQL CAST turns pubDate into a string, and FROM_UNIXTIME turns the addTime seconds
		// into a datetime string.
		fields.append("CAST(pubDate AS CHAR) AS pubDate,");
		fields.append("CAST(FROM_UNIXTIME(addTime) AS CHAR) AS addTime");


		return fields.toString();
	}
}
