/*
 * Runs the book search service and serves it over Gearman. start first runs StartupWorker with the
 * given config file, then reads the GearmanServers list from Global.configBag. It then registers
 * three search functions and connects to each parsed server.
 */
package com.obdevel.search.service.book.core.gearman;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.gearman.functions.FuzzySearchFunction;
import com.obdevel.search.service.book.core.gearman.functions.PreciseSearchFunction;
import com.obdevel.search.service.book.core.gearman.functions.UserSearchFunction;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.manager.workers.StartupWorker;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.gearman.Gearman;
import org.gearman.GearmanServer;
import org.gearman.GearmanWorker;

public class GearmanSearchWorker {

    /**
     * Expects the config file path as the first argument; otherwise it prints a message and
     * returns without starting.
     */
    public static void main(String[] args) throws TaskException {
        if (args.length >= 1) {
            String configFile = args[0];
            GearmanSearchWorker worker = new GearmanSearchWorker();
            worker.start(configFile);
        } else {
            System.out.println("Miss parameter.");
        }
    }

    public GearmanSearchWorker() {
        System.out.println("Hello, GearmanSearchWorker. " + new Date());
    }

    public void start(String configFile) throws TaskException {
        // 启动搜索服务
        StartupWorker startupWorker = new StartupWorker(configFile);
        startupWorker.work(null);
        // 启动Gearman Worker服务
        String gearmanServers = StringUtils.strVal(Global.configBag.get("GearmanServers"));
        Gearman gearman = Gearman.createGearman();
        GearmanWorker worker = gearman.createGearmanWorker();
        // At most three jobs run at once, and lost server connections are retried every three
        // seconds.
        worker.setMaximumConcurrency(3);
        worker.setReconnectPeriod(3L, TimeUnit.SECONDS);
        worker.addFunction("Search", new UserSearchFunction());           // 用户输入搜索
        worker.addFunction("PreciseSearch", new PreciseSearchFunction()); // 精确搜索
        worker.addFunction("FuzzySearch", new FuzzySearchFunction());     // 模糊搜索
        List<GearmanServer> servers = GearmanUtils.getGearmanServers(gearman, gearmanServers);
        // With no usable server the Gearman instance is shut down before throwing; otherwise start
        // returns once every server is added.
        if (servers.isEmpty()) {
            gearman.shutdown();
            throw new TaskException("Can not find gearman server");
        }
        for (GearmanServer server : servers) {
            worker.addServer(server);
        }
    }
}
