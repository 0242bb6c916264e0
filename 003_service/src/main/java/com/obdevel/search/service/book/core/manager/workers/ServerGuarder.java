/*
 * Runs as a periodic guard task that returns no result. Each pass reloads the search config,
 * sleeps for GuarderInterval and checks the remote multi-searcher. Once more than 60 * 60 clock
 * units have passed since the last load, it also reloads the shop and stall class lists.
 */
package com.obdevel.search.service.book.core.manager.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.ConfigHelper;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.manager.search.SearchUtils;

import java.util.Map;

public class ServerGuarder implements TaskInterface {

  public ServerGuarder() {
  }

  /**
   * Periodic guard task: reloads config, checks the searchers and refreshes shop classes
   */
  public Map<String, Object> work(Map<String, Object> param) throws TaskException {

    // reload config
    Global.configBag = ConfigHelper.getSearchServiceConfig(Global.configFile);

    // Read after the reload so an edited interval applies on this same pass.
    int guarderInterval = StringUtils.intVal(Global.configBag.get("GuarderInterval"));
    TimeUtils.sleep(guarderInterval);

		// guard multiRemoteSearcher
    SearchUtils.getMultiSearcher(false);
		
    // update shop class and stall class
    if (TimeUtils.getCurrentTime() - Global.lastUpdateShopClassTime > 60 * 60) {
      ArtEcho.echo(TimeUtils.getCurrentDate() + ", Update shop and stall class");
			Global.shopClassHelper.load();
			Global.stallClassHelper.load();
      Me.println("[ OK ]");
      // Stamped only after both loads return, so a failed load is retried on the next pass.
      Global.lastUpdateShopClassTime = TimeUtils.getCurrentTime();
    }

    return null;
  }

}
