/*
 * Builds the SQL for a "hide" run in two steps. getItemIdQuerySql selects one user's item IDs in
 * ascending order. It keeps items whose isDelete is 0 or 2, that are certified, and whose sale
 * window is open at the current epoch second. getRecordQuerySql then fetches the indexed fields
 * for a given list of IDs in one table.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemQueryHandler;

import java.util.List;

public class HideItemQueryHandler implements IItemQueryHandler {

	@Override
	public String getItemIdQuerySql(String userId, String table) {

		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT itemId");
		buffer.append(" FROM " + table);
		buffer.append(" WHERE " + this.getSqlWhereClause(userId));
		buffer.append(" ORDER BY itemId ASC ");

		return buffer.toString();
	}

	@Override
	public String getRecordQuerySql(String table, List<Object> itemIdList) {

		// 整合商品ID列表
    	String ids = StringUtils.join(",", itemIdList);
    	
		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT " + this.getSqlQueryFields());
		buffer.append(" FROM " + table);
		// The IDs are joined with commas straight into the IN list, for example [5,9] becomes "IN
		// (5,9)".
		buffer.append(" WHERE itemId IN (" + ids + ")");

		return buffer.toString();
	}
	
	// 获得SQL查询语句where子句
	private String getSqlWhereClause(String userId) {
		long currentTime = System.currentTimeMillis() / 1000L;

		StringBuffer buffer = new StringBuffer();

		// userId is converted with StringUtils.intVal before it is placed in the SQL.
		buffer.append(" userId=" + StringUtils.intVal(userId)); // 用户ID
		buffer.append(" && (isDelete=0 || isDelete=2) ");		//只取 isDelete 为 0 或 2 的商品
		buffer.append(" && certifyStatus = 'certified' "); // 商品鉴定状态（唯一）
		// currentTime is the current epoch second. For example, with now=200, an item with
		// beginSaleTime=100 and endSaleTime=0 matches. The same item with endSaleTime=150, or with
		// beginSaleTime=0, does not.
		buffer.append(" && ( 0 < beginSaleTime && beginSaleTime <= '" + currentTime + "') ");
		buffer.append(" && ( endSaleTime = 0 || endSaleTime > '" + currentTime + "' ) ");
		
		return buffer.toString();

	}

	// 获得SQL查询结果字段列表
	private String getSqlQueryFields() {

		StringBuffer fields = new StringBuffer();
		fields.append("itemId,bizType,userId,itemName,author,press,");
		fields.append("catId,quality,price,number,");
		fields.append("discount,imgUrl,tag,");
		// pubDate is cast to text, and addTime (epoch seconds) is converted to a datetime string
		// with FROM_UNIXTIME, so both arrive as strings.
		fields.append("CAST(pubDate AS CHAR) AS pubDate,");
		fields.append("CAST(FROM_UNIXTIME(addTime) AS CHAR) AS addTime");

		return fields.toString();
	}

}
