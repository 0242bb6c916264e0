/*
 * Assembles a ServerConfig for the fresh-index remote server and hands it to the inherited
 * initialize call. The config gets one startup worker built from the manager config file and RMI
 * registry, one shutdown worker, one guarder, and ten task workers keyed by task name. Every
 * register call has to run before initialize, because initialize receives the finished config.
 * BuildIndex and CleanIndex are both served by VerifyBookQueueWorker, each through its own
 * instance.
 */
package com.obdevel.search.service.book.fresh;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.book.core.node.workers.PingWorker;
import com.obdevel.search.service.book.fresh.workers.DeleteBatchIndexWorker;
import com.obdevel.search.service.book.fresh.workers.DeleteShopIndexWorker;
import com.obdevel.search.service.book.fresh.workers.DestoryIndexWorker;
import com.obdevel.search.service.book.fresh.workers.FreshItemIndexQueueWorker;
import com.obdevel.search.service.book.fresh.workers.ServerGuarder;
import com.obdevel.search.service.book.fresh.workers.ServerStatsWorker;
import com.obdevel.search.service.book.fresh.workers.ShutdownWorker;
import com.obdevel.search.service.book.fresh.workers.StartupWorker;
import com.obdevel.search.service.book.fresh.workers.UpdateDisabledShopWorker;
import com.obdevel.search.service.book.fresh.workers.UpdateGlobalNumDocsWorker;
import com.obdevel.search.service.book.fresh.workers.VerifyBookQueueWorker;

import java.rmi.RemoteException;
import java.rmi.registry.Registry;

/**
 * FreshServer服务
 *
 */

public class FreshServiceManager extends TaskRemoteServer {
	
	/**
	 * Fixed serialization id; changing it makes earlier serialized forms of this class
	 * incompatible.
	 */
	private static final long serialVersionUID = 8523499973836504098L;

	/**
	 * 初始化
	 * @param managerConfigFile
	 * @param registry
	 * @throws RemoteException
	 * @throws IllegalTaskException
	 */
	public FreshServiceManager(String managerConfigFile, Registry registry)
			throws RemoteException, IllegalTaskException {
		
		// Built fresh on each constructor call, so each manager instance owns its own workers; the
		// constructor ends by passing this config to initialize.
		ServerConfig serviceConfig = new ServerConfig();
		
		// set startup worker
		serviceConfig.setStartupWorker(new StartupWorker(managerConfigFile, registry));
		
		// set shutdown worker
		serviceConfig.setShutdownWorker(new ShutdownWorker());
		
		// add guarder
		serviceConfig.addServerGuarder(new ServerGuarder());
		
		// add workers
		serviceConfig.register("BuildIndex", new VerifyBookQueueWorker());
		// Maps to a new VerifyBookQueueWorker, separate from the one under BuildIndex, so the two
		// task names share the worker class but no instance fields.
		serviceConfig.register("CleanIndex", new VerifyBookQueueWorker());
		serviceConfig.register("FreshItemIndex", new FreshItemIndexQueueWorker());
		serviceConfig.register("DeleteBatchIndex", new DeleteBatchIndexWorker());
		serviceConfig.register("DeleteShopIndex", new DeleteShopIndexWorker());
		serviceConfig.register("DestoryIndex", new DestoryIndexWorker());
		serviceConfig.register("UpdateGlobalNumDocs", new UpdateGlobalNumDocsWorker());
		serviceConfig.register("Stats", new ServerStatsWorker());
		serviceConfig.register("UpdateDisabledShop", new UpdateDisabledShopWorker());
		serviceConfig.register("Ping", new PingWorker());
		
		// initialize server
		initialize(serviceConfig);
	}
	
}
