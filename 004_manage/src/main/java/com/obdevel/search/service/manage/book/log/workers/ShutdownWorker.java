/*
 * Stops the server in order: it marks the manager as stopped, processes the log queue, sends the
 * pending reject messages and closes the index writers. A failure in either of the last two steps
 * is logged and shutdown goes on.
 */
package com.obdevel.search.service.manage.book.log.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.search.service.manage.book.log.Global;
import com.obdevel.search.service.manage.book.log.util.LogUtils;

import java.util.Date;
import java.util.Map;

public class ShutdownWorker implements TaskInterface
{
	
	@SuppressWarnings("deprecation")
	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException
	{
		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "stoped");
		ArtEcho.echo("Stopping server...");

		ConfigReader reader = new ConfigReader();
		reader.open(Global.configFile);

		// 处理日志队列中的消息
		LogUtils.processLogQueue();
		
		// 发送提醒
		try
		{
			// Passes null, which ProcessRejectMessageWorker does not read; a messager setup
			// failure arrives here as TaskException and is only logged.
			new ProcessRejectMessageWorker().work(null);
		}
		catch (Exception e)
		{
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		// 关闭索引写入器
		try
		{
			LogUtils.closeIndexWriter(true);
		}
		catch (Exception e)
		{
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		Me.println("[ OK ] ");
        Me.println("Byebye! " + new Date() + "\n");

		return null;
	}

}
