/*
 * Runs one pass of the Gangtai book processer over the index provider registered under
 * "DistrustPressBook", on the calling thread, and reports status "0".
 */
package com.obdevel.search.service.manage.book.admin.workers.filter;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.gangtai.GangtaiBookProcesser;

import java.util.HashMap;
import java.util.Map;

public class ProcessGangtaiBookWorker implements TaskInterface
{

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		IndexProvider srcProvider = Global.docBaseProviderBag.get("DistrustPressBook");
		GangtaiBookProcesser processer = new GangtaiBookProcesser(Global.configFile);
		
		try
		{
			processer.process(srcProvider);
		}
		catch (Exception e)
		{
			// Any failure from process is only printed here, so the result map below is the same
			// whether processing worked or not.
			e.printStackTrace();
		}
		
		processer = null;
		
		Map<String, Object> resultSet = new HashMap<String, Object>();
		resultSet.put("status", "0");
		
		return resultSet;
	}
}
