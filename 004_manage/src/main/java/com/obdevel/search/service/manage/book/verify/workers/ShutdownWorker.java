/*
 * Stops the service: it processes the remaining verify queue, then closes every document base
 * provider. A failure in either step is reported and shutdown continues.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.util.DocBaseUtils;
import com.obdevel.search.service.manage.book.verify.util.VerifyUtils;

import java.util.Date;
import java.util.Map;

/**
 * 停止服务
 * @ClassName: ShutdownWorker
 */
public class ShutdownWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		ArtEcho.echo("Stopping server...");
		
		try{
			// The queue is processed while the providers are still open.
			VerifyUtils.processVerifyQueue();
		}catch(Exception e){
			Me.writeException(Global.exceptionLogFile, e);
		}
		
		try {
			DocBaseUtils.closeDocBaseProviders(Global.docBaseProviderBag);
		} catch (Exception e) {
			// A close failure is only printed, and the farewell lines still follow.
			e.printStackTrace();
		}
		Me.println("[ OK ]");
		Me.println("Byebye! " + new Date() + "\n");
		return null;
	}

}
