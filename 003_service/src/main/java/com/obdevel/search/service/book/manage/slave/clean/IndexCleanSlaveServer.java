/*
 * Builds the RMI task server for index clean-up by filling a ServerConfig and passing it to the
 * inherited initialize method. The startup worker loads the given config file into Global, and the
 * shutdown worker prints a farewell. Four named tasks are registered: a liveness check, a
 * completion-status check and two deletion tasks. One deletion task removes listed items by
 * primary key, and the other removes every document of the listed shops.
 */
package com.obdevel.search.service.book.manage.slave.clean;

import com.obdevel.dev.rmi.IllegalTaskException;
import com.obdevel.dev.rmi.ServerConfig;
import com.obdevel.dev.rmi.TaskRemoteServer;
import com.obdevel.search.service.book.manage.slave.clean.workers.CleanCompletedStatusWorker;
import com.obdevel.search.service.book.manage.slave.clean.workers.CleanDiskIndexWorker;
import com.obdevel.search.service.book.manage.slave.clean.workers.CleanShopDiskIndexWorker;
import com.obdevel.search.service.book.manage.slave.clean.workers.LiveStatusWorker;
import com.obdevel.search.service.book.manage.slave.clean.workers.ShutdownWorker;
import com.obdevel.search.service.book.manage.slave.clean.workers.StartupWorker;

import java.rmi.RemoteException;

/**
 * 索引清理服务
 *
 */
public class IndexCleanSlaveServer extends TaskRemoteServer {
    final private static long serialVersionUID = 5027033683702432220L;
    
    /**
     * 构造函数
     * @param configFile
     * @throws RemoteException
     * @throws IllegalTaskException 
     */
    public IndexCleanSlaveServer(String configFile) throws RemoteException, IllegalTaskException {
        super();
        //创建服务配置
        ServerConfig serviceConfig = new ServerConfig();
        
        //设定启动工作
        serviceConfig.setStartupWorker(new StartupWorker(configFile));
        
        //设定停止工作
        serviceConfig.setShutdownWorker(new ShutdownWorker());
        
        //设定服务配置
        serviceConfig.register("IsLive",           new LiveStatusWorker());
        // IsCleanCompleted reports the flag that both delete tasks clear when a run starts and set
        // when it ends.
        serviceConfig.register("IsCleanCompleted", new CleanCompletedStatusWorker());
        serviceConfig.register("CleanDiskIndex",   new CleanDiskIndexWorker());
        serviceConfig.register("CleanShopDiskIndex",   new CleanShopDiskIndexWorker());
        
        //执行初始化
        this.initialize(serviceConfig);
    }
}
