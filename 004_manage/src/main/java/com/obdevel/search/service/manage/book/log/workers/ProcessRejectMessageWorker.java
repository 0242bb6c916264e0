/*
 * Sends one reject message per shop for the books gathered in Global.rejectBag, then reports how
 * many shops were taken. The bag is copied and cleared under its own lock, so entries added while
 * the messages go out wait for the next run. The parameters are not read, so a null map works.
 */
package com.obdevel.search.service.manage.book.log.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.log.Global;
import com.obdevel.search.service.manage.book.log.util.LogUtils;
import com.obdevel.search.service.manage.book.log.util.SiteMessager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessRejectMessageWorker implements TaskInterface
{

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException 
	{
		Map<String, List<Map<String, Object>>> tmp_rejectBag = null;
		// The messager comes first: without it the bag is left as it is for a later run.
		SiteMessager messager = null;

		try
		{
			messager = new SiteMessager(Global.configFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new TaskException(e);
		}

		synchronized (Global.rejectBag)
		{
			// Each shop's entries leave the shared bag here; a shop whose send fails is printed
			// and not put back.
			tmp_rejectBag = new HashMap<String, List<Map<String, Object>>>(Global.rejectBag);
			Global.rejectBag.clear();
		}
		
		// This count includes every shop taken, also those whose send fails.
		int shopCount = tmp_rejectBag.size(); // 处理前的数量

		// 发送提醒
		for (String shopId : tmp_rejectBag.keySet()) 
		{
			List<Map<String, Object>> shopItemList = tmp_rejectBag.get(shopId);
			List<String> itemNameList = LogUtils.getRejectItemNameList(shopItemList);

			try
			{
				messager.sendRejectMessageToShopkeeper(shopId, itemNameList);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		messager.close();
		messager = null;

		// Return
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("shopCount", shopCount);
		resultSet.put("status", "0");

		return resultSet;
	}

}
