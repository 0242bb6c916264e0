/*
 * Sets up the remote task server. A startup worker given the config file, a shutdown worker, a
 * guarder and five named task workers are put into one ServerConfig, which is then passed to the
 * inherited initialize.
 */
package com.obdevel.search.service.manage.book.smart;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.manage.book.smart.workers.AddBookSignWorker;
import com.obdevel.search.service.manage.book.smart.workers.RemoveBookSignWorker;
import com.obdevel.search.service.manage.book.smart.workers.ServerGuarder;
import com.obdevel.search.service.manage.book.smart.workers.ServerStatsWorker;
import com.obdevel.search.service.manage.book.smart.workers.ShutdownWorker;
import com.obdevel.search.service.manage.book.smart.workers.SmartVerifyBookWorker;
import com.obdevel.search.service.manage.book.smart.workers.StartupWorker;
import com.obdevel.search.service.manage.book.smart.workers.VerifySingleBook;

import java.rmi.RemoteException;

public class SmartVerifyServiceManager extends TaskRemoteServer {
	
	private static final long serialVersionUID = -1345304545700461759L;

	/**
	 * 
	 * @param configFile
	 * @throws RemoteException
	 * @throws IllegalTaskException
	 */
	public SmartVerifyServiceManager(String configFile) throws RemoteException, IllegalTaskException {

		ServerConfig serviceConfig = new ServerConfig();
		
		/* define StartupWorker */
		serviceConfig.setStartupWorker(new StartupWorker(configFile));
		
		/* define ShutdownWorker */
		serviceConfig.setShutdownWorker(new ShutdownWorker());
		
		/* define ServerGuarder */
		serviceConfig.addServerGuarder(new ServerGuarder());
		
		/* Register Worker(s) */
		serviceConfig.register("SmartVerifyBook", new SmartVerifyBookWorker());
		// The names AddBookSign and RemoveBookSign are the same strings that
		// SmartUtils.processSignQueue compares a request's method against, ignoring case, to
		// choose between adding and deleting signatures.
		serviceConfig.register("RemoveBookSign", new RemoveBookSignWorker());
		serviceConfig.register("AddBookSign", new AddBookSignWorker());
		serviceConfig.register("Stats", new ServerStatsWorker());
		serviceConfig.register("VerifySingleBook", new VerifySingleBook());
		
		// Runs last, so the config it hands over already holds every worker registered above.
		this.initialize(serviceConfig);
	}

}
