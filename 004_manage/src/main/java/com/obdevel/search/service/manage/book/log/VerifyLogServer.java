/*
 * Builds the verify-log RMI task server. A ServerConfig gathers a startup worker given the config
 * file path, a shutdown worker, a guarder and five named task workers. The finished config is then
 * handed to the inherited initialize. The strings passed to register are the task names the
 * workers are filed under.
 */
package com.obdevel.search.service.manage.book.log;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.manage.book.log.workers.ProcessRejectMessageWorker;
import com.obdevel.search.service.manage.book.log.workers.RecordVerifyLogWorker;
import com.obdevel.search.service.manage.book.log.workers.SearchLogDocWorker;
import com.obdevel.search.service.manage.book.log.workers.ServerGuarder;
import com.obdevel.search.service.manage.book.log.workers.ServerStatsWorker;
import com.obdevel.search.service.manage.book.log.workers.SetProcessingStatusWorker;
import com.obdevel.search.service.manage.book.log.workers.ShutdownWorker;
import com.obdevel.search.service.manage.book.log.workers.StartupWorker;

import java.rmi.RemoteException;

public class VerifyLogServer extends TaskRemoteServer
{
	private static final long serialVersionUID = -274382088874302712L;

	/**
	 * The config file path is not read here; it is only passed on to the startup worker.
	 */
	public VerifyLogServer(String configFile) throws RemoteException, IllegalTaskException
    {
        // SET SERVER CONFIG
        ServerConfig serviceConfig = new ServerConfig();
        serviceConfig.setStartupWorker(new StartupWorker(configFile));
        serviceConfig.setShutdownWorker(new ShutdownWorker());
        serviceConfig.addServerGuarder(new ServerGuarder());
        
        // NORMALLY WORKERS
        serviceConfig.register("RecordVerifyLog", new RecordVerifyLogWorker());
        serviceConfig.register("LogSearch", new SearchLogDocWorker());
        serviceConfig.register("ProcessRejectMessage", new ProcessRejectMessageWorker());
        
        // ADMIN WORKERS
        serviceConfig.register("Processed", new SetProcessingStatusWorker());
        // All registrations come before initialize below, which receives the finished config.
        serviceConfig.register("Stats", new ServerStatsWorker());
        
        // INITIALIZE SERVER
        initialize(serviceConfig);
    }
}
