/*
 * Sends items to a remote index service instead of writing locally. For each list of item maps in
 * a record, every item gets its shopId, looked up from userId, and its bizType is rewritten to a
 * label. The whole list is then sent in one "CleanIndex4Violative" call. setShopInfoHelper must be
 * called before doHandleIndex receives any item, since every item's shop lookup goes through the
 * helper.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemIndexHandler;
import com.obdevel.search.service.book.util.ShopInfoHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncrShopItemIndexHandler implements IItemIndexHandler {
	
	// 远程服务接口
	private ServiceInterface indexManageServer;
	
	// 店铺信息辅助类
	private ShopInfoHelper shopInfoHelper;
	
	public void setShopInfoHelper(ShopInfoHelper shopInfoHelper) {
		this.shopInfoHelper = shopInfoHelper;
	}

	public IncrShopItemIndexHandler(ServiceInterface indexManageServer) {
		this.indexManageServer = indexManageServer;
	}

	@Override
	public void doHandleIndex(Map<String, Object> record) throws Exception {
		// 索引管理远程服务
		if (this.indexManageServer == null) {return ;}
		
		//返回值为空
		if (record == null || record.isEmpty()) {
			return;
		}
		
		//索引列表项
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		for (Map.Entry<String, Object> entry : record.entrySet()) {
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> itemList = (List<Map<String, Object>>)entry.getValue();
			
			// One parameters map is reused, and it is cleared for each entry, so each remote call
			// carries exactly one entry's item list.
			parameters.clear();
			
			for (Map<String, Object> item : itemList) {
				String userId = StringUtils.strVal(item.get("userId"));
				String shopId = this.shopInfoHelper.getShopId(userId);
				
				item.put("shopId", shopId);
				String bizType = StringUtils.strVal(item.get("bizType"));
				// Only the value "2" becomes "bookstall". Every other value, including a missing
				// one, becomes "shop".
				if("2".equals(bizType)){
					item.put("bizType", "bookstall");
				}else{
					item.put("bizType", "shop");
				}
			}
			
			//建索引信息放入队列
			parameters.put("itemInfoList", itemList);
			
			// 调用RPC接口
			this.indexManageServer.work("CleanIndex4Violative", parameters);
		}
	}

	/**
	 * The status argument has no effect on this handler.
	 */
	@Override
	public void setItemSaleStatus(int saleStatus) {
	}

}
