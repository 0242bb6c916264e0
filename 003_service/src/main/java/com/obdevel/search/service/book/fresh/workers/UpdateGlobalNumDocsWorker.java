/*
 * Recomputes the saleBookNum statistic in the statData row with id 1. The new value is the stored
 * saleItemNum plus the document count of the fresh RAM index writer, written through a shop
 * database connection named in the config file.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.util.DbUtils;

import java.io.IOException;
import java.util.Map;

public class UpdateGlobalNumDocsWorker implements TaskInterface {

    @Override
    public Map<String, Object> work(Map<String, Object> parameters)
            throws TaskException {
        
        int freshNumDocs = 0;
        try {
            // If numDocs fails, the fresh count stays 0 and the sum is saleItemNum alone.
            freshNumDocs = Global.indexBuilder.numDocs();
        } catch (IOException e) {
            Me.writeException(Global.exceptionLogFile, e);
        }
        
        ConfigReader reader = new ConfigReader();
        reader.open(Global.configFile);
        String mysqlDbConfigFile = reader.get("MySQLDBConfig");
        
        DBOperator shopDbo = null;
        try {
            shopDbo = DbUtils.getShopDbo(mysqlDbConfigFile);
        } catch (Exception e) {
            Me.writeException(Global.exceptionLogFile, e);
        }
        // With no connection nothing is written, and the worker returns null, the same result as a
        // run that succeeds.
        if (shopDbo == null) return null;
        
        // The books on sale are the sale index total that BookIndexStatistiker writes as
        // saleItemNum, plus the fresh documents. For example, 1000 indexed plus 50 fresh docs gives
        // 1050, and an unchanged second call gives 1050 again.
        String querySql = "SELECT saleItemNum FROM statData WHERE id='1' LIMIT 1";
        int saleItemNum  = StringUtils.intVal(shopDbo.getOne(querySql));
        int totalNum = saleItemNum + freshNumDocs;
        // totalNum is a sum of two ints, so it is concatenated into the SQL directly as a number.
        String updateSql = "UPDATE statData SET saleBookNum=" + totalNum + " WHERE id='1'";
        shopDbo.executeUpdate(updateSql);
        shopDbo.close();
        
        return null;
    }

}
