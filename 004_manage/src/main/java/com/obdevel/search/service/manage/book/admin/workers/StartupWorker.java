/*
 * Fills the admin Globals in a fixed order, because each step reads what the one before it set.
 * The order is: config file and bag, the exception log path, keyword groups (which need
 * configBag), the doc base providers followed by the ignore helper built on the IgnoreBook
 * provider, and the boost manager. The manager status is written as "started" only after all of
 * that succeeds.
 */
package com.obdevel.search.service.manage.book.admin.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.admin.ConfigHelper;
import com.obdevel.search.service.manage.book.admin.Global;
import com.obdevel.search.service.manage.book.admin.util.BookBoostManager;
import com.obdevel.search.service.manage.book.admin.util.DocBaseUtils;
import com.obdevel.search.service.manage.book.admin.util.IgnoreBookHelper;

import java.util.Map;

/**
 * 启动Worker: sets the admin Globals every other worker reads (config, keyword groups, the six doc
 * bases, the ignore list, the boost manager), then writes the manager status.
 */
public class StartupWorker implements TaskInterface {

	private String configFile;

	public StartupWorker(String configFile) {
		this.configFile = configFile;
	}

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		// ServerGuarder and VerifyBookWorker later read Global.configFile, so it is set before
		// anything else.
		Global.configFile = configFile;
		Global.configBag = ConfigHelper.getAdminServiceConfig(configFile);
		// The log path is set before the doc base step, which may fail and needs it for its log
		// entry.
		Global.exceptionLogFile = StringUtils.strVal(Global.configBag.get("ExceptionLog"));

		// 加载敏感词数据及分组
		new UpdateKeywordGroupWorker().work(null);

		// 初始化文档库; a failure aborts startup
		try {
			DocBaseUtils.initDocBaseProviders(Global.docBaseProviderBag, ConfigHelper.getDocBaseIndexDirConfig(configFile));
			// This has to follow initDocBaseProviders, which is what puts the IgnoreBook provider
			// into the bag.
			Global.ignoreBookHelper = new IgnoreBookHelper(Global.docBaseProviderBag.get("IgnoreBook"));
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
			// When this throws, neither startedTime nor the "started" status is written.
			throw new TaskException(e);
		}
		Global.bookBoostManager = new BookBoostManager(configFile);

		Global.startedTime = TimeUtils.getCurrentDate();
		Global.managerStatus = RMIUtils.writeManagerStatus(configFile, "started");
		return null;
	}
}
