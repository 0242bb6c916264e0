/*
 * Forwards page search requests to one of three remote book search services, picked by the current
 * second, and reshapes what they return. init starts a daemon thread that rereads the three
 * addresses into the shared static array from the file named by the RMIServerConfig init
 * parameter. searchBook and searchBookBatch read that array on every call.
 */
package com.obdevel.search.service.web;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.rpc.PHPRPCServlet;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.lang.VarUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * <P>
 * 页面数据查询请求的转发
 * </P>
 */
public class SearchService4Page extends PHPRPCServlet {

    private static final long serialVersionUID = -7270186896696083505L;

    /**
     * Entries stay null until the guarder thread's first pass fills them, and each later pass
     * overwrites them.
     */
    private static String[] bookServiceRMIs = new String[3];

    public SearchService4Page() {
        System.out.println("Hello,SearchService4Page!");
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // The loop never ends, so the addresses follow edits to the config file; setDaemon(true)
        // below keeps this thread from holding the JVM open at shutdown.
        Thread guarder = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    String rmiServerConfig = getInitParameter("RMIServerConfig");
                    ConfigReader reader = new ConfigReader();
                    reader.open(rmiServerConfig);
                    bookServiceRMIs[0] = reader.get("BookServiceRMI_0");
                    bookServiceRMIs[1] = reader.get("BookServiceRMI_1");
                    bookServiceRMIs[2] = reader.get("BookServiceRMI_2");
                    // A missing or zero interval waits 60 seconds, as SearchService4SE does, so the
                    // loop never spins without sleeping.
                    int guarderInterval = StringUtils.intVal(reader.get("GuarderInterval"));
                    TimeUtils.sleep(guarderInterval == 0 ? 60 : guarderInterval);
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
        // The old-name handling below writes into the caller's own map, so saleStatus,
        // paginationSize or category appear there after the call.
        if (params == null) {
            return null;
        }
        // 兼容老参数: an old name that is sent replaces its new name; a new name sent alone stays
        if (params.containsKey("sale")) params.put("saleStatus", StringUtils.strVal(params.get("sale")));
        if (params.containsKey("pageSize")) params.put("paginationSize", StringUtils.strVal(params.get("pageSize")));
        if (params.containsKey("bookCategory")) params.put("category", StringUtils.strVal(params.get("bookCategory")));
        // RMI服务均衡
        int timestampMod = (int) (System.currentTimeMillis() / 1000L) % 3;
        // The cast turns the seconds since the epoch into an int before % 3, so every call within
        // one second uses the same slot; second 1000 gives 1000 % 3 = 1, the BookServiceRMI_1
        // address.
        String rmiName = VarUtils.getArrayElement(bookServiceRMIs, timestampMod);
        // 远程调用
        ServiceInterface server = RMIUtils.lookupRemote(rmiName);
        if (server == null) {
            return null;
        }
        Map resultSet = null;
        try {
            resultSet = server.work("Search", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 返回结果集
        if (resultSet != null) {
            // 兼容老结果出参
            resultSet.put("pageTotal", StringUtils.strVal(resultSet.get("pageCount")));
            // The old keys are string copies added beside pageCount and hitsCount, so the result
            // carries both names.
            resultSet.put("bookTotal", StringUtils.strVal(resultSet.get("hitsCount")));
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
        // Returns null for a null map, then for no remote reference, then for a missing or empty
        // itemNameList, so the lookup happens even when the list is empty.
        if (params == null) {
            return null;
        }
        // RMI服务均衡
        int timestampMod = (int) (System.currentTimeMillis() / 1000L) % 3;
        String rmiName = VarUtils.getArrayElement(bookServiceRMIs, timestampMod);
        // 远程调用
        ServiceInterface server = RMIUtils.lookupRemote(rmiName);
        if (server == null) {
            return null;
        }
        // The set keeps each distinct name once, and the searches run in the set's iteration
        // order, not the list's.
        List<String> itemNameList = (List<String>) params.get("itemNameList");
        if (itemNameList == null || itemNameList.size() == 0) {
            return null;
        }
        // 作冗余处理
        HashSet<String> itemNameSet = new HashSet<String>();
        for (String itemName : itemNameList) {
            itemNameSet.add(itemName);
        }
        // 服务调用参数
        Map<String, Object> data = new HashMap<String, Object>();
        // Only these five keys and itemName reach the remote Search; the one data map is reused,
        // with itemName overwritten on each pass.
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
                filteFields(resultSet);
                // Each result is stored under the MD5 of its item name, as a shallow copy taken
                // after filteFields trimmed its documents.
                resultSetMap.put(StringUtils.Md5Encode(itemName), new HashMap(resultSet));
            }
        }
        // For [a, b, a], requestCount is 3 and validCount is 2; a name whose search failed counts
        // in both but has no entry.
        resultSetMap.put("requestCount", itemNameList.size());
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
        // Replaces the documents list in place with new maps of seven fields; a key that a
        // document lacks is stored as null, and a result with no documents list is left unchanged.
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
            record.put("catId", document.get("catId"));
            record.put("addTime", document.get("addTime"));
            smallDocuments.add(record);
        }
        resultSet.put("documents", smallDocuments);
    }
}
