/*
 * Assembles the verify service as a TaskRemoteServer. The constructor fills a ServerConfig with a
 * startup worker, a shutdown worker, a guarder and a set of task workers, each registered under a
 * task name, then passes the config to initialize. The configuration file path goes only to
 * StartupWorker; the other workers are built with no arguments. The constructor declares
 * RemoteException and IllegalTaskException, which reach whoever creates the server.
 */
package com.obdevel.search.service.manage.book.verify;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.manage.book.verify.workers.AddUnconfirmedBookDocWorker;
import com.obdevel.search.service.manage.book.verify.workers.BuildFrozenBookWorker;
import com.obdevel.search.service.manage.book.verify.workers.BuildWaitApprovedBookWorker;
import com.obdevel.search.service.manage.book.verify.workers.DocBaseSearchWorker;
import com.obdevel.search.service.manage.book.verify.workers.FilteredSearchWorker;
import com.obdevel.search.service.manage.book.verify.workers.ReceiveAddUnconfirmedBookDocWorker;
import com.obdevel.search.service.manage.book.verify.workers.ResetProcessQueueFlagWorker;
import com.obdevel.search.service.manage.book.verify.workers.ServerGuarder;
import com.obdevel.search.service.manage.book.verify.workers.ServerStatsWorker;
import com.obdevel.search.service.manage.book.verify.workers.ShutdownWorker;
import com.obdevel.search.service.manage.book.verify.workers.StartupWorker;
import com.obdevel.search.service.manage.book.verify.workers.UpdateKeywordGroupWorker;
import com.obdevel.search.service.manage.book.verify.workers.VerifyBookWorker;
import com.obdevel.search.service.manage.book.verify.workers.filter.BuildAndFilterBookDocWoker;
import com.obdevel.search.service.manage.book.verify.workers.filter.ReadUnauditedBookWorker;

import java.rmi.RemoteException;

public class VerifyServiceManager extends TaskRemoteServer {

	/**
	 * Pins the serialization version id instead of letting Java compute one from the shape of the
	 * class.
	 */
	private static final long serialVersionUID = 6151039537463069790L;

	public VerifyServiceManager(String configFile) throws RemoteException, IllegalTaskException {

		ServerConfig serviceConfig = new ServerConfig();

		serviceConfig.setStartupWorker(new StartupWorker(configFile));

		serviceConfig.setShutdownWorker(new ShutdownWorker());

		serviceConfig.addServerGuarder(new ServerGuarder());

		// Each register call pairs a task name with a single worker instance. The name strings do
		// not always match the class names, e.g. Stats is served by ServerStatsWorker.
		serviceConfig.register("DocBaseSearch", new DocBaseSearchWorker());
		serviceConfig.register("FilteredSearch", new FilteredSearchWorker());
		serviceConfig.register("VerifyBook", new VerifyBookWorker());
		serviceConfig.register("AddUnconfirmedBookDoc", new AddUnconfirmedBookDocWorker());
		serviceConfig.register("BuildWaitApprovedBook", new BuildWaitApprovedBookWorker());
		serviceConfig.register("BuildFrozenBook", new BuildFrozenBookWorker());
		serviceConfig.register("Stats", new ServerStatsWorker());
		
		serviceConfig.register("BuildAndFilter", new BuildAndFilterBookDocWoker());
		serviceConfig.register("ReadUnauditedBook", new ReadUnauditedBookWorker());
		
		serviceConfig.register("UpdateKeywordGroup", new UpdateKeywordGroupWorker());
		
		serviceConfig.register("ResetProcessQueueFlag",  new ResetProcessQueueFlagWorker());
		serviceConfig.register("ReceiveAddUnconfirmedBookDoc",
				new ReceiveAddUnconfirmedBookDocWorker());
		
		// initialize runs last, once every worker has been placed in the config.
		initialize(serviceConfig);
	}
}
