/*
 * Sets up the manager's shared Global state at server start from the config path given to the
 * constructor. It loads the config, resets the request counters, and creates the optional query
 * cache client, the query log and the shop and bookstall class helpers. Last, it records the times
 * that the stats and guard tasks read.
 */
package com.obdevel.search.service.book.core.manager.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.ConfigHelper;
import com.obdevel.search.service.book.core.manager.Global;
import com.obdevel.search.service.book.core.manager.QueryCacheHelper;
import com.obdevel.search.service.book.core.manager.QueryLogHelper;
import com.obdevel.search.service.book.core.manager.search.ShopClassHelper;

import java.util.Map;

public class StartupWorker implements TaskInterface {
  
  private String configFile = null;

  public StartupWorker(String configFile) {
    this.configFile = configFile;
  }

  /**
   * Start server
   */
  public Map<String, Object> work(Map<String, Object> param) throws TaskException {
    
    // Set first, since the config load and the helpers below all read Global.configFile.
    Global.configFile  = this.configFile;
    Global.configBag   = ConfigHelper.getSearchServiceConfig(Global.configFile);
    Global.exceptionLogFile = StringUtils.strVal(Global.configBag.get("ExceptionLog"));
    Global.queryAppCount = new Integer(0);
    Global.queryOkCount  = new Integer(0);
    
    // Load query cache server client
		String queryCacheServerConfig = StringUtils.strVal(Global.configBag.get("QueryCacheServerConfig"));
		// The cache client is made only when its config file exists; otherwise
		// Global.queryCacheHelper is left as it was and cache writes are skipped.
		if (FileUtils.isExists(queryCacheServerConfig)) {
			Global.queryCacheHelper = new QueryCacheHelper(queryCacheServerConfig);
			Global.queryCacheHelper.exceptionLogFile = Global.exceptionLogFile;
		}

    // Create query log
    Global.queryLogHelper = new QueryLogHelper(Global.configFile);
    
    // Load shop and bookstall class list
    Global.shopClassHelper = new ShopClassHelper("shop", Global.configFile);
		Global.stallClassHelper = new ShopClassHelper("bookstall", Global.configFile);
    Global.lastUpdateShopClassTime = TimeUtils.getCurrentTime();
    
    Global.startedTime = TimeUtils.getCurrentDate();
    return null;
  }

}
