/*
 * Holds the process-wide settings and status that the clean-up workers share. StartupWorker fills
 * the configuration fields from the config file. The two delete workers read those fields, record
 * the last exception and set the completion flag, which CleanCompletedStatusWorker reports. The
 * fields are volatile, so a write made by one thread is seen by the others.
 */
package com.obdevel.search.service.book.manage.slave.clean;

final public class Global {
    /**
     *  管理器状态
     */
    volatile static public String managerStatus = "none";
    /**
     *  最后一个异常
     */
    volatile static public Exception lastException = null;
    /**
     *  配置文件
     */
    volatile static public String configFile = null;
    /**
     *  异常日志
     */
    volatile static public String exceptionLogFile = null;
    /**
     *  每次删除索引的数量
     */
    volatile static public int    deleteBatchNumber = 0;
    /**
     *  索引是否清理完成
     */
    volatile static public boolean isCleanCompleted = false;
    /**
     *  是否启用索引优化
     */
    volatile static public boolean enableOptimizeIndex = false;
    /**
     *  是否显示清理数据
     */
    volatile static public boolean isDisplayCleanData = false;
}
