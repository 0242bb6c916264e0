/*
 * Static helpers for the book index jobs. They pick the unsold or sold item and description table
 * names from a table id and a sale status. They switch the isBuildIndex flag on each shop's rows
 * in its sharded item table, and they total the live documents across numbered Lucene index shard
 * directories. The update handles shops one at a time, going from shop to user id to table id to
 * database, and skips a shop when a lookup yields an empty id or no connection comes back.
 */
package com.obdevel.search.service.book.core.index;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * 图书处理工具类
 * 
 * 图书索引建立、合并需要用到
 */
public class ItemUtils {

    /**
     * 加载Item表名
     * 
     * @param tableId table id
     * @param saleStatus sale status
     * @return Item表名
     */
    public static String getItemTableName(final String tableId, final int saleStatus) {
        String itemTableName;

        // Only status 0 maps to the unsold table, and any other value picks the sold one, so
        // tableId "7" with status 2 gives "saledItem_7".
        if(saleStatus == 0) {
            itemTableName = "item_" + tableId;
        } else{
            itemTableName = "saledItem_" + tableId;
        }

        return itemTableName;
    }

    /**
     * 加载ItemDes表名
     * 
     * @param tableId table id
     * @param saleStatus sale status
     * @return ItemDes表名
     */
    public static String getDescTableName(final String tableId, final int saleStatus) {
        String descTableName;

        // Same rule as the item table: status 0 gives "itemDesc_7" for table "7", and any other
        // status gives "saledItemDesc_7".
        if(saleStatus == 0) {
            descTableName  = "itemDesc_" + tableId;
        } else {
            descTableName  = "saledItemDesc_" + tableId;
        }

        return descTableName;
    }

    /**
     * 更新书籍表书店建立索引状态
     * 
     * @param isBuildIndex 是否建立索引状态
     * @param shopIdList 店铺ID
     * @param shardingUserName
     * @param shardingPassword
     * @throws Exception 获取数据库连接失败时抛出
     */
    public static void updateShopBuildIndexStatus(boolean isBuildIndex, 
            List<String> shopIdList, String shardingUserName, 
            String shardingPassword,ShopInfoHelper shopInfoHelper,
            UserTableMapHelper userTableMapHelper) throws Exception{

        // The clause is built once and reused for every shop, so true gives "SET isBuildIndex=1".
        String setClause = "SET isBuildIndex=" + (isBuildIndex ? "1" : "0");

        String userId, tableId, updateSql = "";

        // 按店铺id更新书籍表状态
        for (String shopId : shopIdList) {

            userId = shopInfoHelper.getUserId(shopId);
            tableId = userTableMapHelper.getTableId(userId);
            // A shop whose user or table id comes back empty cannot be placed in a table, so it is
            // skipped and the remaining shops are still updated.
            if("".equals(userId) || "".equals(tableId)){
                continue;
            }

            // The table id selects the sharding database, and its master host and database name
            // are read from this map.
            Map<String, Object> params = userTableMapHelper.getTableDbParams(tableId);

            String host = StringUtils.strVal(params.get("masterHost"));
            String dbName = StringUtils.strVal(params.get("dbName"));
            DBOperator shopDbo = null;
            
            try {
                shopDbo = DbUtils.getShardingItemDbo(host, dbName, shardingUserName, shardingPassword);
            } catch (Exception e) {
                throw e;
            }
            
            if(shopDbo == null){
                continue;
            }
            // Only this user's rows in the unsold item table change. For example, tableId 12 and
            // userId 345 give "UPDATE item_12 SET isBuildIndex=1 WHERE userId=345".
            updateSql = "UPDATE item_" + tableId + " " + setClause + " WHERE userId=" + userId;
            shopDbo.executeUpdate(updateSql);
            // The connection is released after each shop, using the same host, database and user
            // name it was obtained with.
            DbUtils.releaseShardingItemDbo(host, dbName, shardingUserName, shopDbo);
        }
    }

    /**
     * 统计所有分片索引中的文档总数
     * 
     * @param indexHome
     * @param dirPrefix
     * @param indexShardingCount
     * @return
     * @throws Exception
     */
    public static int getDocsTotalInEachIndexSharding(String indexHome, String dirPrefix, int indexShardingCount) throws Exception {
        // Null or empty path parts, or a count below 1, are rejected before any directory is
        // opened.
        if (indexHome == null || "".equals(indexHome)
                || dirPrefix == null || "".equals(dirPrefix)
                || indexShardingCount < 1) {
            throw new Exception("Error: Could not create directory");
        }
        
        int docsTotal = 0;
        IndexReader reader = null;
        Directory diskIndexDir = null;
        for (int i = 1; i <= indexShardingCount; i++) {
            // The path is joined as the builders create it, and shards are numbered from 1. For
            // example, "/data/idx" + "book_" with count 3 opens /data/idx/book_1 to book_3.
            diskIndexDir = FSDirectory.open(new File(indexHome, dirPrefix + i));
            // A shard directory without an index adds nothing to the total and does not cause an
            // error.
            if (IndexUtils.indexExists(diskIndexDir)) {
                reader = IndexReader.open(diskIndexDir);
                // numDocs counts only documents that are not deleted.
                docsTotal += reader.numDocs();
                reader.close();
            }
        }
        return docsTotal;
    }
}
