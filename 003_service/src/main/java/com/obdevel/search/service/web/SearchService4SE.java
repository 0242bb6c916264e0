/*
 * Forwards search requests to one of five remote book search services, chosen by the current
 * second. init starts a daemon thread that rereads the five addresses and the sleep interval from
 * the RMIServerConfig file whenever that file exists, so later requests see the changes.
 * searchBook passes the caller's map through unchanged. searchBookBatch runs one Search per
 * distinct item name and keeps selected document fields, keyed by the MD5 of each name.
 */
package com.obdevel.search.service.web;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.rpc.PHPRPCServlet;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.lang.VarUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * <P>
 * 描述: 搜索查询请求的转发
 * </P>
 * 
 * @Package com.obdevel.search.service.web
 * @Title: SearchService4SE.java
 */
public class SearchService4SE extends PHPRPCServlet {

    private static final long serialVersionUID = -7270186896696083505L;

    /**
     * NODE_NUM sizes the address array and divides the seconds count; init reads exactly five
     * keys, BookServiceRMI_0 to BookServiceRMI_4, so a change here needs matching reads there.
     */
    static final int NODE_NUM = 5;
    static final int SLEEP_TIME = 60;

    private static String[] bookServiceRMIs = new String[NODE_NUM];

    public SearchService4SE() {
        System.out.println("Hello,SearchService4SE!");
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        Thread guarder = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    String rmiServerConfig = getInitParameter("RMIServerConfig");
                    // If the config file is missing, the last addresses read stay in place and the
                    // thread waits SLEEP_TIME before checking again; a missing or zero
                    // GuarderInterval also falls back to SLEEP_TIME.
                    int guarderInterval = SLEEP_TIME;
                    File file = new File(rmiServerConfig);
                    if (file.exists()) {
                        ConfigReader reader = new ConfigReader();
                        reader.open(rmiServerConfig);
                        bookServiceRMIs[0] = reader.get("BookServiceRMI_0");
                        bookServiceRMIs[1] = reader.get("BookServiceRMI_1");
                        bookServiceRMIs[2] = reader.get("BookServiceRMI_2");
                        bookServiceRMIs[3] = reader.get("BookServiceRMI_3");
                        bookServiceRMIs[4] = reader.get("BookServiceRMI_4");
                        guarderInterval = StringUtils.intVal(reader.get("GuarderInterval"));
                        if (guarderInterval == 0) {
                            guarderInterval = SLEEP_TIME;
                        }
                    }
                    TimeUtils.sleep(guarderInterval);
                }
            }
        });
        guarder.setDaemon(true);
        guarder.start();
    }

    /**
     * <P>
     * 根据输入的关键词进行搜索, 并返回搜索结果集
     * </P>
     * 
     * @param params 参数集合
     * @return Map<String, Object>
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map searchBook(Map params) {
        if (params == null) {
            return null;
        }
        // RMI服务均衡
        int timestampMod = (int) (System.currentTimeMillis() / 1000L) % NODE_NUM;
        String rmiName = VarUtils.getArrayElement(bookServiceRMIs, timestampMod);
        // 远程调用
        ServiceInterface server = RMIUtils.lookupRemote(rmiName);
        // A missing reference and a failed Search both return null, so callers get the same result
        // for either.
        if (server == null) {
            return null;
        }
        Map resultSet = null;
        try {
            resultSet = server.work("Search", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSet;
    }

    /**
     * <P>
     * 批量查询
     * </P>
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map searchBookBatch(Map params) {
        if (params == null) {
            return null;
        }
        // RMI服务均衡
        int timestampMod = (int) (System.currentTimeMillis() / 1000L) % NODE_NUM;
        String rmiName = VarUtils.getArrayElement(bookServiceRMIs, timestampMod);
        // 远程调用
        ServiceInterface server = RMIUtils.lookupRemote(rmiName);
        if (server == null) {
            return null;
        }
        // The list is checked only after the lookup, so a missing or empty itemNameList still
        // costs one lookup before null is returned.
        List<String> itemNameList = (List<String>) params.get("itemNameList");
        if (itemNameList == null || itemNameList.size() == 0) {
            return null;
        }
        // Duplicate names are dropped so that each distinct name is searched once, in the set's
        // iteration order rather than the list's.
        HashSet<String> itemNameSet = new HashSet<String>();
        for (String itemName : itemNameList) {
            itemNameSet.add(itemName);
        }
        // 服务调用参数
        Map<String, Object> data = new HashMap<String, Object>();
        // Only these five keys and itemName go to the remote Search; the one data map is reused,
        // and itemName is overwritten on each pass.
        data.put("bizType", params.get("bizType"));
        data.put("saleStatus", params.get("saleStatus"));
        data.put("currentPage", params.get("currentPage"));
        data.put("paginationSize", params.get("paginationSize"));
        data.put("sortType", params.get("sortType"));
        Map<String, Object> resultSetMap = new HashMap<String, Object>();
        Map resultSet = null;
        String[] itemNameArray = new String[itemNameSet.size()];
        itemNameSet.toArray(itemNameArray);
        for (String itemName : itemNameArray) {
            data.put("itemName", itemName);
            // A failed search leaves no result for this name rather than the previous name's.
            resultSet = null;
            try {
                resultSet = server.work("Search", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (resultSet != null) {
                // 过滤出部分字段
                filteFields(resultSet);
                // 重组恢复结果集
                resultSetMap.put(StringUtils.Md5Encode(itemName), new HashMap(resultSet));
            }
        }
        // 记录请求数与去重后的有效数
        resultSetMap.put("requestCount", itemNameList.size());
        // For [a, b, a], requestCount is 3 and validCount is 2; a name whose search failed counts
        // in both but has no entry.
        resultSetMap.put("validCount", itemNameSet.size());
        return resultSetMap;
    }

    /**
     * <P>
     * 过滤输出字段
     * </P>
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void filteFields(Map resultSet) {
        // Replaces the documents list in place with new maps of eight fields, including
        // isCreatePage; a key that a document lacks is stored as null, and a result without
        // documents is left as it is.
        List<Map> documents = (List<Map>) resultSet.get("documents");
        if (documents == null) {
            return;
        }
        List<Map> smallDocuments = new ArrayList<Map>();
        Map<String, Object> record = null;
        for (Map document : documents) {
            record = new HashMap<String, Object>();
            record.put("shopId", document.get("shopId"));
            record.put("itemId", document.get("itemId"));
            record.put("itemName", document.get("itemName"));
            record.put("price", document.get("price"));
            record.put("smallImg", document.get("smallImg"));
            record.put("isCreatePage", document.get("isCreatePage"));
            record.put("catId", document.get("catId"));
            record.put("addTime", document.get("addTime"));
            smallDocuments.add(record);
        }
        resultSet.put("documents", smallDocuments);
    }
}
