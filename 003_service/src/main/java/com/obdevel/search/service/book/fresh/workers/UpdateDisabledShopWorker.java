/*
 * Reloads the disabled-shop list from the config file and returns the server statistics from
 * FreshUtils.statsServerInfo().
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.util.FreshUtils;

import java.util.Map;

public class UpdateDisabledShopWorker implements TaskInterface {

    @Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        // Locks on this worker instance, so only concurrent calls on the same instance are
        // serialized.
        synchronized(this) {
            Global.disabledShopHelper.load(Global.configFile);
        }
        return FreshUtils.statsServerInfo();
    }

}
