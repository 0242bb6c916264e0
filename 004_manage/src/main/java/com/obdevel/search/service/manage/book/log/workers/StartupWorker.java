/*
 * Sets the shared state that the other workers read: the config file path, the config bag, the
 * exception log path and one index writer per index directory. It then records the start time and
 * marks the manager as started. If any writer cannot be opened, the error is logged and
 * TaskException is thrown before startedTime is set or the started status is written.
 */
package com.obdevel.search.service.manage.book.log.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.log.ConfigHelper;
import com.obdevel.search.service.manage.book.log.Global;
import com.obdevel.search.service.manage.book.log.util.LogUtils;

import java.io.File;
import java.util.Map;

public class StartupWorker implements TaskInterface
{
	private String configFile;

	public StartupWorker(String configFile)
	{
		this.configFile = configFile;
	}

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		Global.configFile = configFile;
		Global.configBag = ConfigHelper.getServerConfig(Global.configFile);
		Global.exceptionLogFile = StringUtils.strVal(Global.configBag.get("ExceptionLog"));

		// 写入工作索引路列表
		String diskIndexDir = StringUtils.strVal(Global.configBag.get("DiskIndexDir"));
		
		try
		{
			// The base DiskIndexDir is kept under the key "history". Each subdirectory then gets
			// its own writer under its name, e.g. a subdirectory "day" gives the key "day".
			Global.indexWriterMap.put("history", LogUtils.getIndexWriter(diskIndexDir));

			File dir = new File(diskIndexDir);

			// listFiles returns null when the path is not a readable directory, and the
			// NullPointerException that follows is caught below and rethrown as TaskException.
			for (File f : dir.listFiles())
			{
				if (f.isDirectory())
				{
					Global.indexWriterMap.put(f.getName(), LogUtils.getIndexWriter(f.getAbsolutePath()));
				}
			}
		}
        catch (Exception e)
        {
			Me.writeException(Global.exceptionLogFile, e);
			throw new TaskException(e);
        }

		Global.startedTime = TimeUtils.getCurrentDate();
		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "started");

		return null;
	}

}
