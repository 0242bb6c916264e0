/*
 * Starts a background rebuild of the "FrozenBook" index and replies at once. The shared flag
 * Global.isBuildFrozenBook lets only one build run at a time: work sets it, and the thread clears
 * it when finished. Global.filterStatusBag shows "Working" and then "Done" under the key
 * "FrozenBookIndexDocBuilder". The reply carries the flag and status "0", or status "9" when a
 * build is already running.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.index.FrozenBookIndexDocBuilder;

import java.util.HashMap;
import java.util.Map;

public class BuildFrozenBookWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		Map<String,Object> resultSet = null;
		// A build already in progress gives status "9", and no second thread is started. The
		// flag is checked and set under one lock, before the thread starts.
		synchronized (this) {
			if( Global.isBuildFrozenBook ){
				resultSet = new HashMap<String,Object>();
				resultSet.put("isBuildFrozenBook", Global.isBuildFrozenBook);
				resultSet.put("status", "9");
				return resultSet;
			}
			Global.isBuildFrozenBook = true;
		}
		//单线程处理批量
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				System.out.println("Build frozen book...");
				
				String filterName = "FrozenBookIndexDocBuilder";
				Global.filterStatusBag.put(filterName, "Working");
				IndexProvider provider = Global.docBaseProviderBag.get("FrozenBook");
				FrozenBookIndexDocBuilder builder = new FrozenBookIndexDocBuilder(Global.configBag);
				try {
					// A build error is only logged, and the index is still reopened afterwards.
					builder.work(provider);
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
				}
				try {
					provider.reopen(true);
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
				}
				builder = null;
				Global.filterStatusBag.put(filterName, "Done");
				// Both exceptions above are caught, so this reset is reached after a failed build
				// too, which allows a later request to start again.
				Global.isBuildFrozenBook = false;
				System.out.println("Completed to build frozen book.");
			}//run
		});
		t.start();
		// A short pause gives the thread time to start before the reply.
		TimeUtils.sleep(10);
		
		resultSet = new HashMap<String,Object>();
		// The flag is read after the pause, so it reads false only if the build has already
		// finished.
		resultSet.put("isBuildFrozenBook", Global.isBuildFrozenBook);
		resultSet.put("status", "0");
		return resultSet;
	}

}
