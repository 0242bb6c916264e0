/*
 * Builds the SQL for incremental runs in two steps. getItemIdQuerySql selects a user's item IDs
 * for bizType 1 or 3. The constructor's saleStatus decides which items are selected. A value of 0
 * selects rows that fail at least one of the "valid item" conditions. Any other value selects
 * valid items not yet indexed. getRecordQuerySql then fetches only itemId, userId, bizType and a
 * constant saleStatus of 0.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemQueryHandler;

import java.util.List;

public class IncrShopItemQueryHandler implements IItemQueryHandler {

	private int saleStatus = 0;

	public IncrShopItemQueryHandler(int saleStatus) {
		this.saleStatus = saleStatus;
	}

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
		buffer.append(" WHERE itemId IN (" + ids + ")");

		return buffer.toString();
	}

	// 获得SQL查询语句where子句
	private String getSqlWhereClause(String userId) {

		StringBuffer buffer = new StringBuffer();
		buffer.append(" userId=" + StringUtils.intVal(userId)); // 用户ID
		buffer.append(" AND bizType in (1,3) ");

		// The branch for 0 keeps a row if any one condition holds. For example, with now=200, rows
		// with isDelete=1, with an uncertified status, with beginSaleTime=0 or 300, or with
		// endSaleTime=150 are all selected. A certified row with isDelete=0, beginSaleTime=100 and
		// endSaleTime=0 is not.
		if (this.saleStatus == 0) { // 垃圾数据
			long currentTime = System.currentTimeMillis() / 1000L;
			buffer.append(" AND ( ");
			buffer.append(" isDelete in (1,3) ");
			buffer.append(" OR certifyStatus != 'certified' ");
			buffer.append(" OR ( 0 = beginSaleTime OR beginSaleTime > " + currentTime + " ");
			buffer.append(" OR ( endSaleTime > 0 AND endSaleTime <= " + currentTime + " )) ");
			buffer.append(" ) ");
		} else {
			// Any non-zero saleStatus takes this branch, which also requires isBuildIndex = 0.
			buffer.append(" AND isDelete in (0,2) ");
			buffer.append(" AND certifyStatus = 'certified' ");
			buffer.append(" AND isBuildIndex = 0 ");
		}

		return buffer.toString();
	}

	// 获得SQL查询结果字段列表
	private String getSqlQueryFields() {

		StringBuffer fields = new StringBuffer();
		// saleStatus is always returned as the constant 0, whatever this handler's saleStatus
		// field holds.
		fields.append(" itemId,userId,bizType, 0 as saleStatus ");

		return fields.toString();
	}

}
