/*
 * Finds shops that should stop being indexed and records them. work() loads every onSale shop from
 * shopInfo and maps each owner userId to its shopId. It then asks the user service over RPC, 500
 * ids per call, which of those users have not logged in since the 30-day cutoff. Each matching
 * shop gets isBuildIndex=0 on its owner's rows in the sharded item table, using a fresh connection
 * built from the owner's shard host, database and the sharding account. Finally the shop ids are
 * written to the output file.
 */
package com.obdevel.search.service.book.core.util;

import com.obdevel.dev.rpc.SimpleRpcClient;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.lang.BatchLinkedList;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 获取停止索引的店铺帮助类。
 * <p/>
 * 输出格式，每个店铺一行: shopId
 */
public class DisableIndexShopHelper {

    /**
     * Expects three arguments in this order: MySQL config file, user service RPC endpoint, output
     * file; with fewer it prints a message and exits without doing any work.
     */
    public static void main(String args[]) throws Exception {
        if (args.length < 3) {
            System.out.println("Missing parameters.");
            return;
        }

        String mysqlConfig = args[0];
        String userServerUrl = args[1];
        String outputFile = args[2];

        DisableIndexShopHelper helper = new DisableIndexShopHelper(mysqlConfig, userServerUrl, outputFile);
        helper.work();
    }

    private UserTableMapHelper userTableMapHelper;

    private ShopInfoHelper shopInfoHelper;

    private String shardingUsername;

    private String shardingPassword;
    private String mysqlConfig;

    private String userServerUrl = "http://user.service.example/interface/server_interface/user_services.php";

    private String outputFile;

    /**
     * 构造方法
     * @param mysqlConfig
     * @param userServerUrl
     * @param outputFile
     */
    public DisableIndexShopHelper(String mysqlConfig, String userServerUrl, String outputFile) {
        this.mysqlConfig = mysqlConfig;
        this.userServerUrl = userServerUrl;
        this.outputFile = outputFile;
    }

    /**
     * 干活
     */
    public void work() throws Exception {
        System.out.println("Starting..., " + TimeUtils.getCurrentDate());
        // 30 * 24 * 3600 = 2,592,000, thirty days counted in seconds; this value is only printed,
        // and getUnloginUserList computes its own cutoff on each call.
        String before30Day = TimeUtils.getDateTime(TimeUtils.getCurrentTime() - 30 * 24 * 3600);
        System.out.println("Last login time: " + before30Day);

        ConfigReader reader = new ConfigReader();
        reader.open(mysqlConfig);


        //初始化shopInfo助手
        DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfig);
        shopInfoHelper = new ShopInfoHelper();
        shopInfoHelper.init(shopDbo);

        //初始化dbInfo助手
        DBOperator metaDbo = DbUtils.getMetaDbo(mysqlConfig);
        userTableMapHelper = new UserTableMapHelper();
        userTableMapHelper.init(metaDbo);

        //初始化分库分表账号
        shardingUsername = StringUtils.strVal(reader.get("ShardingUsername"));
        shardingPassword = StringUtils.strVal(reader.get("ShardingPassword"));

        //查询哪些店铺需要停止索引
        List<String> shopIdList = getDisableIndexShopList(shopDbo);

        System.out.println("Disable index shop number: " + shopIdList.size());

        // With no shops found the method returns before the output file is touched, so a file from
        // an earlier run keeps its old content.
        if (shopIdList.size() == 0) {
            System.out.println("No data." + TimeUtils.getCurrentDate());
            return;
        }

        //重置isBuildIndex状态
        resetBuildIndexStatus(shopIdList);

        metaDbo.close();

        //输出到文件
        FileUtils.putContents(this.outputFile, "");
        for (String shopId : shopIdList) {
            FileUtils.appendContent(this.outputFile, shopId, true);
        }

        System.out.println("Completed. " + TimeUtils.getCurrentDate());
    }

    /**
     * 重置isBuildIndex状态
     * @param shopIdList
     */
    private void resetBuildIndexStatus(List<String> shopIdList) {
        // A failure while connecting to or updating one shop's shard is printed and the loop moves
        // on; the connection opened for that shop is closed in finally either way.
        for (String shopId : shopIdList) {
            String userId = shopInfoHelper.getUserId(shopId);
            Map<String, Object> params = userTableMapHelper.getDbParams(userId);

            String host = StringUtils.strVal(params.get("masterHost"));
            String dbName = StringUtils.strVal(params.get("dbName"));

            DBOperator itemDbo = null;
            try {
                itemDbo = new DBOperator(host, dbName, shardingUsername, shardingPassword);
                String tableId = userTableMapHelper.getTableId(userId);

                //执行更新SQL
                String updateSql = "UPDATE item_" + tableId + " SET isBuildIndex=0 WHERE userId=" + userId;
                itemDbo.executeUpdate(updateSql);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (itemDbo != null)
                    itemDbo.close();
            }
        }
    }

    /**
     * 查询需要停止索引的店铺列表（店铺主人30天内未登陆）
     *
     * @param shopDbo
     * @return
     * @throws Exception
     */
    private List<String> getDisableIndexShopList(DBOperator shopDbo) throws Exception {
        //查询所有的用户列表
        String querySql = "SELECT shopId, userId FROM shopInfo WHERE shopStatus='onSale' ";
        List<Map<String, Object>> shopInfoList = shopDbo.getAll(querySql);

        // userInfo maps each owner to a shop; when one userId owns several onSale shops, the last
        // row read overwrites the earlier shopId, while userIdList gains the userId once per row.
        Map<String, String> userInfo = new HashMap();
        List<String> userIdList = new LinkedList();

        for (Map<String, Object> record : shopInfoList) {
            String userId = StringUtils.strVal(record.get("userId"));
            String shopId = StringUtils.strVal(record.get("shopId"));
            userIdList.add(userId);
            userInfo.put(userId, shopId);
        }

        //查询用户最后的登陆时间，计算出在一定时间内没有登陆的用户。
        List<String> stopUserIdList = getMemberInfoLoginTimeLess30Days(userIdList);

        //将停止的用户转化为店铺
        List<String> stopShopIdList = new LinkedList();
        for (String userId : stopUserIdList) {
            String shopId = userInfo.get(userId);
            // The RPC result may name users absent from userInfo; those yield no shop and are
            // skipped.
            if (shopId != null)
                stopShopIdList.add(shopId);
        }
        return stopShopIdList;
    }

    /**
     * 获取用户列表中，在30天内未登陆的用户
     *
     * @param userIdList
     * @return
     */
    private List<String> getMemberInfoLoginTimeLess30Days(List<String> userIdList) {
        // With step 500, user ids go out as RPC calls of at most 500 ids each; the loop relies on
        // getBatch drawing items off batchList so that isEmpty or an empty batch ends it.
        int step = 500;
        List<String> stopUserIdList = new LinkedList();
        BatchLinkedList batchList = new BatchLinkedList(userIdList);

        while (true) {
            if (batchList.isEmpty())
                break;

            List<String> tempList = batchList.getBatch(step);
            if (tempList.size() == 0)
                break;

            List<String> uidList = null;

            // If a batch's RPC throws, uidList stays null and that batch contributes no users, so
            // its shops are not disabled this run.
            try {
                uidList = getUnloginUserList(tempList);
            } catch (Exception e) {

            }

            if (uidList != null)
                stopUserIdList.addAll(uidList);
            tempList.clear();
        }

        batchList = null;
        return stopUserIdList;
    }

    private List<String> getUnloginUserList(List<String> userIdList) throws Exception {
        List<String> stopUserIdList = new LinkedList();

        String userIdStr = StringUtils.join(",", userIdList);
        String before30Day = TimeUtils.getDateTime(TimeUtils.getCurrentTime() - 30 * 24 * 3600);

        //rpc
        Map<String, Object> params = new HashMap();
        params.put("userIdStr", userIdStr);
        params.put("beginTime", before30Day);
        params.put("site", "search");

        SimpleRpcClient client = new SimpleRpcClient(userServerUrl);
        Map<String, Object> resultSet = client.call("getUnLoginUsers", params);

        // Any non-null error entry in the response yields an empty list rather than an exception.
        if (resultSet.get("error") != null)
            return stopUserIdList;

        // A successful response nests the rows twice: resultSet.result is a map whose own result
        // entry is a list of user maps, each carrying a userId.
        Map<String, Object> result = (Map<String, Object>) resultSet.get("result");
        List<Map<String, String>> userList = (List<Map<String, String>>) result.get("result");
        for (Map<String, String> user : userList) {
            stopUserIdList.add(user.get("userId"));
        }

        return stopUserIdList;
    }
}
