/*
 * Sets up the admin RMI task server. The constructor fills a ServerConfig with a startup worker, a
 * shutdown worker and a guarder, registers one worker instance per task name, and only then passes
 * the config to the inherited initialize. Each worker is created once here and reused for its
 * name. Only the startup worker receives the config file path; all other workers are built without
 * arguments.
 */
package com.obdevel.search.service.manage.book.admin;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.manage.book.admin.workers.AddIgnoreBookDocWorker;
import com.obdevel.search.service.manage.book.admin.workers.AddUnconfirmedBookDocWorker;
import com.obdevel.search.service.manage.book.admin.workers.AdminSearchWorker;
import com.obdevel.search.service.manage.book.admin.workers.DocBaseSearchWorker;
import com.obdevel.search.service.manage.book.admin.workers.ManageBookBoostWorker;
import com.obdevel.search.service.manage.book.admin.workers.RemoveBookDocWorker;
import com.obdevel.search.service.manage.book.admin.workers.ServerGuarder;
import com.obdevel.search.service.manage.book.admin.workers.ServerStatsWorker;
import com.obdevel.search.service.manage.book.admin.workers.ShutdownWorker;
import com.obdevel.search.service.manage.book.admin.workers.StartupWorker;
import com.obdevel.search.service.manage.book.admin.workers.UpdateKeywordGroupWorker;
import com.obdevel.search.service.manage.book.admin.workers.VerifyBookWorker;
import com.obdevel.search.service.manage.book.admin.workers.filter.ProcessGangtaiBookWorker;
import com.obdevel.search.service.manage.book.admin.workers.filter.RunBannedBookFilterWorker;
import com.obdevel.search.service.manage.book.admin.workers.filter.RunDistrustKeywordFilterWorker;
import com.obdevel.search.service.manage.book.admin.workers.filter.RunDistrustPressFilterWorker;
import com.obdevel.search.service.manage.book.admin.workers.filter.RunUnknowPressFilterWorker;

import java.rmi.RemoteException;

public class AdminServiceManager extends TaskRemoteServer {
	private static final long serialVersionUID = -7036080232351094449L;

	public AdminServiceManager(String configFile) throws RemoteException, IllegalTaskException {
		ServerConfig serviceConfig = new ServerConfig();
		// configFile goes only to StartupWorker; no other worker here is given it.
		serviceConfig.setStartupWorker(new StartupWorker(configFile));
		serviceConfig.setShutdownWorker(new ShutdownWorker());
		serviceConfig.addServerGuarder(new ServerGuarder());

		// 注册任务
		serviceConfig.register("AdminSearch", new AdminSearchWorker());
		serviceConfig.register("DocBaseSearch", new DocBaseSearchWorker());
		serviceConfig.register("Stats", new ServerStatsWorker());
		// The four Run*Filter tasks and ProcessGangtaiBook use workers from the filter subpackage.
		serviceConfig.register("RunBannedBookFilter", new RunBannedBookFilterWorker());
		serviceConfig.register("RunDistrustKeywordFilter", new RunDistrustKeywordFilterWorker());
		serviceConfig.register("RunDistrustPressFilter", new RunDistrustPressFilterWorker());
		serviceConfig.register("RunUnknowPressFilter", new RunUnknowPressFilterWorker());
		serviceConfig.register("UpdateKeywordGroup", new UpdateKeywordGroupWorker());
		serviceConfig.register("VerifyBook", new VerifyBookWorker());
		serviceConfig.register("AddUnconfirmedBookDoc", new AddUnconfirmedBookDocWorker());
		serviceConfig.register("AddIgnoreBookDoc", new AddIgnoreBookDocWorker());
		serviceConfig.register("RemoveBookDoc", new RemoveBookDocWorker());
		serviceConfig.register("ProcessGangtaiBook", new ProcessGangtaiBookWorker());
		serviceConfig.register("ManageBookBoost", new ManageBookBoostWorker());

		// initialize runs after every register call, so the config it receives already holds all
		// tasks and workers.
		initialize(serviceConfig);
	}

}
