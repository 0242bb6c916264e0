/*
 * Runs one maintenance pass each time work is called: it sleeps for GuarderInterval, makes sure
 * Global.indexCleanHelper exists, and rereads QueueProcessNumber. Then, only while no indexing is
 * flagged, it drains Global.cleanQueue on the calling thread and starts a background thread that
 * drains Global.updateQueue. Requests move from the clean queue to the update queue, so the clean
 * step runs first and the update thread started in the same pass can pick them up. The update
 * thread feeds a five-thread pool, and a shared counter caps how many status updates are
 * outstanding.
 */
package com.obdevel.search.service.book.manage.master.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.manage.master.Global;
import com.obdevel.search.service.book.manage.master.util.IndexCleanHelper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 索引构建主服务守护程序
 */
public class ServerGuarder implements TaskInterface {

	private static final int MAX_THREAD_NUM = 5;
	/**
	 * Built on first use by an update thread, then shared by every UpdateStatus task and by every
	 * later pass.
	 */
	private static UpdateIndexStatusWorker updateWorker = null;
	/**
	 * Counts UpdateStatus tasks from construction until their run ends, so it includes tasks still
	 * waiting in the pool's queue.
	 */
	private static AtomicInteger counter = new AtomicInteger();

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {

		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(Global.configFile);

		TimeUtils
				.sleep(StringUtils.intVal(reader.get("GuarderInterval")));

		if (Global.indexCleanHelper == null) {
			Global.indexCleanHelper = new IndexCleanHelper(Global.configFile);
		}

		// Reread on every pass, so a config change takes effect without a restart.
		Global.queueProcessNumber = StringUtils.intVal(reader.get("QueueProcessNumber"));
		
		// 如果没有建索引,并且清理队列中有东西,则处理清理队列
		if (!Global.isIndexing && !Global.cleanQueue.isEmpty()) {
			processCleanQueue();
			
		}
		// 更新数据库中商品的isBuildIndex字段
		if(!Global.isIndexing && !Global.isUpdateProcessing && !Global.updateQueue.isEmpty()){
			Me.println( "update isBuildIndex start!" );
			new Thread( new UpdateRunable() ).start();
			Me.println( "update isBuildIndex end!" );
		}

		return null;
	}

	/**
	 * 处理清理队列
	 */
	private void processCleanQueue() {
		try {
			Global.isCleanProcessing = true;

			while (!Global.cleanQueue.isEmpty()) {
				Map<String, Object> request = Global.cleanQueue.poll();
				if ( request != null ) {
					// Each request moves to updateQueue after its disk clean. An exception stops
					// the loop; the failed request goes back to cleanQueue, and it and the requests
					// not yet polled are cleaned on the next pass.
					try {
						Global.indexCleanHelper.cleanRemoteDiskIndex(request);
					} catch (RuntimeException e) {
						Global.cleanQueue.add(request);
						throw e;
					}
					Global.updateQueue.add(request);
				}
			}
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		} finally {
			Global.isCleanProcessing = false;
		}
	}
	

	/**
	 * 批量执行更新索引状态字段
	 */
	private class UpdateRunable implements Runnable
	{
		public void run()
		{
			if ( Global.isUpdateProcessing ) {
				return;
			}
			ExecutorService threadPool = Executors.newFixedThreadPool(MAX_THREAD_NUM);
			try {
				Global.isUpdateProcessing = true;
				try {
					// If construction fails, updateWorker stays null and the queue is left for a
					// later pass.
					if ( updateWorker == null ) {
						updateWorker = new UpdateIndexStatusWorker(Global.configFile);
					}
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
					return;
				}
				
				while ( !Global.updateQueue.isEmpty() ) {
					// The counter is incremented before execute, so with MAX_THREAD_NUM 5 a sixth
					// task can be submitted when five are counted, and polling pauses in 100 ms
					// steps once six are outstanding.
					if ( counter.get() > MAX_THREAD_NUM ) {
						// 当前任务过多,等待直到任务数不大于 MAX_THREAD_NUM 再继续取队列数据
						TimeUtils.sleepMillis(100L);
						continue;
					}
					Map<String,Object> request = Global.updateQueue.poll();
					if ( request != null ) {
						try {
							// 使用线程池并发更新 isBuildIndex 字段
							threadPool.execute(new UpdateStatus(request, counter));
						} catch (Exception e) {
							Me.writeException(Global.exceptionLogFile, e);
						}
					}
				}
				
			} finally {
				// 队列处理完毕,关闭线程池
				threadPool.shutdown();
				// shutdown lets submitted tasks finish but does not wait for them, so the flag is
				// cleared once the queue is drained, possibly while updates are still running.
				Global.isUpdateProcessing = false;
			}
		}
	}
	
	/**
	 * 执行单个更新任务
	 */
	private class UpdateStatus implements Runnable
	{
		private Map<String,Object> request ;
		
		private AtomicInteger counter;
		
		public UpdateStatus(Map<String,Object> request,AtomicInteger counter)
		{
			this.request = request;
			this.counter = counter;
			counter.getAndIncrement();
		}
		
		public void run()
		{
			try {
				updateWorker.work(request);
			} catch (TaskException e) {
				Me.writeException(Global.exceptionLogFile, e);
			} finally {
				counter.getAndDecrement();
			}
		}
	}
}
