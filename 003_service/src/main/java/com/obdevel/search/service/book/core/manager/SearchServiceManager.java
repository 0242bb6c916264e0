/*
 * Sets up the RMI search server by filling a ServerConfig and passing it to the inherited
 * initialize. The config holds a startup worker built with the config file path, a shutdown
 * worker, and a guarder. It also registers four workers under the task names "Search",
 * "PreciseSearch", "FuzzySearch" and "Stats". The configFile path is passed only to StartupWorker.
 */
package com.obdevel.search.service.book.core.manager;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.book.core.manager.workers.FuzzySearchWorker;
import com.obdevel.search.service.book.core.manager.workers.PreciseSearchWorker;
import com.obdevel.search.service.book.core.manager.workers.ServerGuarder;
import com.obdevel.search.service.book.core.manager.workers.ServerStatsWorker;
import com.obdevel.search.service.book.core.manager.workers.ShutdownWorker;
import com.obdevel.search.service.book.core.manager.workers.StartupWorker;
import com.obdevel.search.service.book.core.manager.workers.UserSearchWorker;

import java.rmi.RemoteException;

/**
 * class SearchServiceManager
 *
 */
public class SearchServiceManager extends TaskRemoteServer {

	private static final long serialVersionUID = 5366953126358383252L;
	/**
	 * 初始化
	 * 
	 * @param configFile
	 * @throws RemoteException, IllegalTaskException
	 */
	public SearchServiceManager(String configFile) throws RemoteException, IllegalTaskException {

		ServerConfig serviceConfig = new ServerConfig();

		// 注册启动任务
		serviceConfig.setStartupWorker(new StartupWorker(configFile));

		// 注册关闭任务
		serviceConfig.setShutdownWorker(new ShutdownWorker());
		
		// 注册守候任务
		serviceConfig.addServerGuarder(new ServerGuarder());
		
		// 注册自定义任务
		serviceConfig.register("Search", new UserSearchWorker());
		serviceConfig.register("PreciseSearch", new PreciseSearchWorker());
		serviceConfig.register("FuzzySearch", new FuzzySearchWorker());
		serviceConfig.register("Stats", new ServerStatsWorker());

		// Called last, once the config holds every worker and task registration.
		this.initialize(serviceConfig);
	}
}
