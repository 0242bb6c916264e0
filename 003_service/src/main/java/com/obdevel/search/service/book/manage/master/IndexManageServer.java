/*
 * Builds the index management RMI server. It fills a ServerConfig with startup, shutdown and guard
 * workers and a table of task names mapped to workers, then hands that config to the
 * TaskRemoteServer base.
 */
package com.obdevel.search.service.book.manage.master;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.book.manage.master.workers.CleanIndex4FreshWorker;
import com.obdevel.search.service.book.manage.master.workers.CleanIndex4ViolativeWorker;
import com.obdevel.search.service.book.manage.master.workers.DeleteShopIndexWorker;
import com.obdevel.search.service.book.manage.master.workers.GetBuildStatusWorker;
import com.obdevel.search.service.book.manage.master.workers.ServerGuarder;
import com.obdevel.search.service.book.manage.master.workers.ServerStatsWorker;
import com.obdevel.search.service.book.manage.master.workers.SetBuildStatusWorker;
import com.obdevel.search.service.book.manage.master.workers.ShutdownWorker;
import com.obdevel.search.service.book.manage.master.workers.StartupWorker;

import java.rmi.RemoteException;

public class IndexManageServer extends TaskRemoteServer {

	private static final long serialVersionUID = 7481054537415367201L;
	
	public IndexManageServer(String configFile) throws RemoteException, IllegalTaskException {
		super();
		ServerConfig config = new ServerConfig();
		// The startup worker is the only one given the config file path; every other worker is
		// built without arguments.
		config.setStartupWorker(new StartupWorker(configFile));
		config.setShutdownWorker(new ShutdownWorker());

		config.addServerGuarder(new ServerGuarder());
		
		config.register("CleanIndex4Fresh", new CleanIndex4FreshWorker());
		config.register("CleanIndex4Violative", new CleanIndex4ViolativeWorker());
		
		// Both task names map to the same worker type; the constructor flag, true for Indexing and
		// false for Indexed, is the only difference between them.
		config.register("Indexing", new SetBuildStatusWorker(true));
		config.register("Indexed", new SetBuildStatusWorker(false));
		config.register("GetBuildStatus", new GetBuildStatusWorker());
		
		config.register("Stats", new ServerStatsWorker());
		config.register("DeleteShopIndex", new DeleteShopIndexWorker());
		
		// Called last so the config passed to the base class already holds every worker registered
		// above.
		this.initialize(config);
	}

}
