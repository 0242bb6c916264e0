/*
 * Builds the index node's remote task server: the constructor fills a ServerConfig with startup
 * and shutdown workers and four named tasks, then hands it to the inherited initialize.
 */
package com.obdevel.search.service.book.core.node;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.book.core.node.workers.DeleteBatchIndexWorker;
import com.obdevel.search.service.book.core.node.workers.DeleteShopIndexWorker;
import com.obdevel.search.service.book.core.node.workers.PingWorker;
import com.obdevel.search.service.book.core.node.workers.ServerStatsWorker;
import com.obdevel.search.service.book.core.node.workers.ShutdownWorker;
import com.obdevel.search.service.book.core.node.workers.StartupWorker;

import java.rmi.RemoteException;
import java.rmi.registry.Registry;

public class IndexNodeServer extends TaskRemoteServer {

	private static final long serialVersionUID = 6231086958219017595L;

	public IndexNodeServer(String configFile, Registry registry) throws RemoteException, IllegalTaskException {
		// The startup worker gets the config path and the RMI registry passed to this constructor.
		ServerConfig config = new ServerConfig();
		// set startup worker
		config.setStartupWorker(new StartupWorker(configFile, registry));
		// set shutdown worker
		config.setShutdownWorker(new ShutdownWorker());
		// register services
		config.register("DeleteBatchIndex", new DeleteBatchIndexWorker());
		config.register("Stats", new ServerStatsWorker());
		config.register("DeleteShopIndex", new DeleteShopIndexWorker());
		config.register("Ping", new PingWorker());
		// Called last so that every worker is already in the config when it is handed over.
		this.initialize(config);
	}
}
