package com.obdevel.search.service.manage.book.verify.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.fresh.index.FreshIndexHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shop lists and item queries of the verify doc-base builders. An item's certifyStatus tells
 * where it stands: 'notCertified' when it awaits its first audit, 'waitApproved' when it waits to
 * be approved, then 'certified', 'failed' or 'frozen' by the VerifyBook verdicts.
 */
public class CommonUtils {

	/**
	 * Every shop of the shopInfo table: shopId to its row (userId, shopId, shopName, class, area).
	 */
	public static Map<String, Map<String, Object>> getShopInfo(DBOperator dbo) {
		Map<String, Map<String, Object>> shopInfo = new HashMap<String, Map<String, Object>>();
		for (Map<String, Object> row : dbo.getAll("SELECT shopId,userId,shopName,class,area FROM shopInfo WHERE 1")) {
			shopInfo.put(StringUtils.strVal(row.get("shopId")), new HashMap<String, Object>(row));
		}
		return shopInfo;
	}

	/**
	 * The shops whose items are verified: those on sale.
	 */
	public static List<String> getAllShopIdList4Verify(DBOperator dbo) {
		List<String> shopIdList = new ArrayList<String>();
		for (Object shopId : dbo.getCol("SELECT shopId FROM shopInfo WHERE shopStatus='onSale' ORDER BY shopId")) {
			shopIdList.add(StringUtils.strVal(shopId));
		}
		return shopIdList;
	}

	public static String getNotCertifiedItemQuerySql(String itemTable, int userId) {
		return getItemQuerySql(itemTable, userId, "notCertified");
	}

	public static String getWaitApprovedItemQuerySql(String itemTable, int userId) {
		return getItemQuerySql(itemTable, userId, "waitApproved");
	}

	public static String getFrozenItemQuerySql(String itemTable, int userId) {
		return getItemQuerySql(itemTable, userId, "frozen");
	}

	/**
	 * The user's undeleted items of that certifyStatus, in itemId order; callers append LIMIT.
	 */
	private static String getItemQuerySql(String itemTable, int userId, String certifyStatus) {
		return "SELECT " + FreshIndexHelper.getSqlQueryFields() + " FROM " + itemTable + " WHERE userId=" + userId
				+ " AND certifyStatus='" + certifyStatus + "' AND isDelete IN (0,2) ORDER BY itemId";
	}

	/**
	 * itemDesc and params of the item from itemDesc_<tableId>; an empty map when there is no row.
	 */
	public static Map<String, Object> getItemDescByItemId(DBOperator itemDbo, String itemId, String tableId) {
		return itemDbo.getRow("SELECT itemDesc,params FROM itemDesc_" + tableId + " WHERE itemId=" + StringUtils.longVal(itemId));
	}

	/**
	 * The value of key in the JSON object text, or "" when the text is empty or no JSON object.
	 */
	public static String getValueFromJson(String json, String key) {
		try {
			return StringUtils.strVal(new JSONObject(json).opt(key));
		} catch (Exception e) {
			return "";
		}
	}
}
