/*
 * Set as the shutdown task in IndexCleanSlaveServer: it prints a stop banner, an OK mark and a
 * farewell with the current time, and returns null because it has no result data.
 */
package com.obdevel.search.service.book.manage.slave.clean.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;

import java.util.Date;
import java.util.Map;

public class ShutdownWorker implements TaskInterface {
    public ShutdownWorker() {
        super();
    }

    @Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        ArtEcho.echo("Stopping server...");
        
        Me.println("[ OK ]");
        Me.println("Byebye! " + new Date() + "\n");
        
        return null;
    }
}
