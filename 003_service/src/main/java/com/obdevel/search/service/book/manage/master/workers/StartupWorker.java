/*
 * Prepares the master's shared state at startup: it records the config file, reads the exception
 * log and queue data file paths, creates the index clean helper, reloads the saved clean queue,
 * and records the start time and the "started" status. Global.configFile must be set first,
 * because the config read and IndexCleanHelper both take it from there.
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.zip.ObjectGzipUtil;
import com.obdevel.search.service.book.manage.master.Global;
import com.obdevel.search.service.book.manage.master.util.IndexCleanHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 启动主服务,加载队列数据
 */
public class StartupWorker implements TaskInterface {
	
	private String configFile;

	public StartupWorker(String configFile) {
		this.configFile = configFile;
	}

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {

		Global.configFile = configFile;

		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(Global.configFile);

		Global.exceptionLogFile = reader.get("ExceptionLog");
		Global.cleanQueueSerializeDataFile = reader.get("CleanQueueSerializeData");

		reader = null;

		Global.indexCleanHelper = new IndexCleanHelper(Global.configFile);

		loadQueueData();

		Global.startedTime = TimeUtils.getCurrentDate();
		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "started");

		return null;
	}

	/**
	 * 加载队列数据
	 */
	private void loadQueueData() {
		// 从文件中读取队列数据到内存中
		byte[] bytes = FileUtils.getBytes(Global.cleanQueueSerializeDataFile);

		// 如果不为空,则反序列化出对象
		if (bytes != null && bytes.length != 0) {
			Object object = ObjectGzipUtil.unzip(bytes);

			if (object == null) {
				return;
			}

			// Replaces Global.cleanQueue outright rather than merging, so this must run before any
			// request is queued. The saved file holds both the clean and the update queue from
			// shutdown, and all of those requests come back here as clean requests.
			Global.cleanQueue = ((ConcurrentLinkedQueue<Map<String, Object>>) object);

			if (Global.cleanQueue == null) {
				Global.cleanQueue = new ConcurrentLinkedQueue<Map<String, Object>>();
			} else {
				// 打印队列大小
				Me.println("Load index clean queue, " + Global.cleanQueue.size() + " items.");
			}
		}
	}

}
