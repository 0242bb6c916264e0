package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.zip.ObjectGzipUtil;
import com.obdevel.search.service.book.manage.master.Global;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 关闭主服务,存储队列数据
 */
public class ShutdownWorker implements TaskInterface {

	/**
	 * Marks the status as stoped before saving the queue data. Always returns null.
	 */
	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {

		// 标记服务状态
		Global.managerStatus = RMIUtils.writeManagerStatus(
				Global.configFile, "stoped");
		
		ArtEcho.echo("Stopping server...");
		storeQueueData();
		
		Me.println("[ OK ]");

		Me.println("Byebye! " + new Date() + "\n");
		
		return null;
	}
	
	/**
	 * 存储队列数据
	 */
	private void storeQueueData() {

		// 存储前，重置数据
		FileUtils.putContents(Global.cleanQueueSerializeDataFile, "");
		
		// Pending disk cleans and pending status updates go into the one file together, as clean
		// requests: at restart each is cleaned again (a repeated delete changes nothing) and then
		// updated, so neither queue is lost.
		ConcurrentLinkedQueue<Map<String, Object>> queue = new ConcurrentLinkedQueue<Map<String, Object>>();
		if (Global.cleanQueue != null) {
			queue.addAll(Global.cleanQueue);
		}
		if (Global.updateQueue != null) {
			queue.addAll(Global.updateQueue);
		}
		// 如果队列中有存在对象,则存储
		if (queue.size() > 0) {

			// The queue is stored as gzipped serialized data. An empty queue leaves the file
			// empty, which StartupWorker treats as nothing to load.
			byte[] bytes = ObjectGzipUtil.zip(queue);

			if (bytes != null && bytes.length > 0) {
				
				FileUtils.putBytes(Global.cleanQueueSerializeDataFile, bytes);
			}
		}
	}

}
