/*
 * Initialises the global state in order: config path, config map, exception log path, keyword
 * groups and keyword lists, document base providers, start time, and manager status. The order
 * matters because later steps use the log path and the config values set by earlier ones.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.ConfigHelper;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.util.DistrustDataUtils;
import com.obdevel.search.service.manage.book.verify.util.DocBaseUtils;

import java.util.Map;

/**
 * 启动Worker
 * <p>功能：
 * <ul>
 * <li>设置配置文件
 * <li>加载配置信息
 * <li>加载敏感词数据及分组
 * <li>初始化文档库
 * <li>将管理器状态写入文件
 * </ul>
 * </p>
 * @ClassName: StartupWorker
 */
public class StartupWorker implements TaskInterface {
	
	/**
	 * This path is given to the constructor and is used for the config, the index directories and
	 * the manager status.
	 */
	private String configFile;
	
	public StartupWorker(String configFile){
		this.configFile = configFile;
	}
	
	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		Global.configFile = configFile;//设置配置文件
		
		Global.configBag = ConfigHelper.getVerifyServiceConfig( configFile );
		// This is set before any step that can log, so a provider failure is written to this file.
		Global.exceptionLogFile = StringUtils.strVal( Global.configBag.get("ExceptionLog") );
		//加载关键词数据
		String mysqlDBConfig = StringUtils.strVal(Global.configBag.get("MySQLDBConfig")); 
		Global.distrustKeywordGroupInfo = DistrustDataUtils.getKeywordGroupInfo(mysqlDBConfig);
		Global.distrustKeywordListBag = DistrustDataUtils.getDistrustKeywordBag(mysqlDBConfig);
		
		//初始化文档库客户端
		Map<String, String> docBaseDirMap = ConfigHelper.getDocBaseIndexDirConfig(configFile);
		try {
			// Only a provider initialisation failure aborts startup; in that case the start time
			// and the manager status are never set.
			DocBaseUtils.initDocBaseProviders(Global.docBaseProviderBag, docBaseDirMap);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
			throw new TaskException(e);
		}
		
		Global.startedTime = TimeUtils.getCurrentDate();
		
		//写入管理器状态
		Global.managerStatus = RMIUtils.writeManagerStatus(configFile,"started");
		
		return null;
	}

}
