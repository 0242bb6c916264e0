package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.util.FreshUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 守护进程
 * 
 */
public class ServerGuarder implements TaskInterface {
	
	private VerifyQueueWorker verifyWorker = new VerifyQueueWorker();
	private RetryQueueWorker retryWorker = new RetryQueueWorker();
	private AtomicInteger counter = new AtomicInteger();

	/**
	 * Periodic guard. It waits guarderInterval, then starts verify and retry passes on background
	 * threads when their queues have work and no pass of that kind is running, and drains the
	 * FreshItemIndex queue. It does nothing further during a full index build.
	 */
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		TimeUtils.sleep(Global.guarderInterval); //等待一段时间后再查询

		// The counter is incremented after this check, so the helper is reinitialised first on the
		// fifth run and then every fourth run: runs 5, 9, 13 and so on. While a verify, fresh or
		// retry pass uses the helper, the reinitialisation waits for a later run; it comes after the
		// wait, so a pass started by the previous run has set its flag by then, and it holds the
		// lock of the fresh passes, which hold it throughout.
		synchronized (FreshItemIndexQueueWorker.class) {
			if(counter.get() > 3 && !Global.isVerifyProcessing && !Global.isFreshProcessing && !Global.isRetryProcessing) {
				counter.set(0);
				try {
					Global.freshIndexHelper.close();
					Global.freshIndexHelper.initialize();
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
				}
			}
		}
		counter.getAndIncrement();
		boolean isIndexing = FreshUtils.getBuildIndexStatus(Global.indexManagerConfigFile);
		if(isIndexing) return null;
		
		if(!Global.isVerifyProcessing && !Global.verifyQueue.isEmpty()) {
			Thread verifyThread = new Thread(new Runnable() {
				public void run() {
					try {
						verifyWorker.work(null);
					} catch (TaskException e) {
						Me.writeException(Global.exceptionLogFile, e);
					}
				}
				
			});
			verifyThread.setName("ProcessVerifyQueue");
			verifyThread.start();
		}
		
		if(!Global.isRetryProcessing && !Global.retryQueue.isEmpty()) {
			Thread retryThread = new Thread(new Runnable() {
				public void run() {
					try {
						retryWorker.work(null);
					} catch (TaskException e) {
						Me.writeException(Global.exceptionLogFile, e);
					}
				}
				
			});
			retryThread.setName("ProcessRetryQueue");
			retryThread.start();
		}
		
		// FreshItemIndex requests left queued while the master was indexing are drained here too,
		// rather than waiting for the next request.
		if(!Global.isFreshProcessing && !Global.freshQueue.isEmpty()) {
			FreshItemIndexQueueWorker.processFreshQueue();
		}
		
		return null;
	}

}
