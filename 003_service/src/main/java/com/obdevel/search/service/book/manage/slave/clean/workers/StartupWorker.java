/*
 * Loads the clean-up settings into Global. It records the config path given to
 * IndexCleanSlaveServer and reads the file as UTF-8. It then sets the exception log path, the
 * delete batch size and the two switches that the delete workers read. Until it runs, those fields
 * keep their defaults of null, 0 and false.
 */
package com.obdevel.search.service.book.manage.slave.clean.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.manage.slave.clean.Global;

import java.util.Map;

public class StartupWorker implements TaskInterface {
    private String configFile;
    
    public StartupWorker(final String configFile) {
        super();
        this.configFile = configFile;
    }

    @Override
    public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
        Global.configFile = this.configFile;
        
        //读取配置文件
        ConfigReader reader = new ConfigReader();
        reader.setCharacterEncoding("UTF-8");
        reader.open(Global.configFile);
        
        Global.exceptionLogFile     = reader.get("ExceptionLog");
        Global.deleteBatchNumber    = StringUtils.intVal(reader.get("DeleteBatchNumber"));
        // Only the value 1 turns a switch on; any other number leaves it off.
        Global.enableOptimizeIndex  = (1 == StringUtils.intVal(reader.get("EnableOptimizeIndex")));
        Global.isDisplayCleanData   = (1 == StringUtils.intVal(reader.get("DisplayCleanData")));
        
        reader = null;
        
        return null;
    }
}
