/*
 * Writes shop items into sharded Lucene indexes and can then mark the written items in their
 * source table. Each record entry holds one shop's item list. The first item's shopId picks the
 * shard number through shopIdToShardingMap, and that number picks the IndexWriter. Items are
 * tagged from the sale status set by setItemSaleStatus, built into boosted documents, and upserted
 * by primaryKey. When the constructor flag is true, the written ids go to updateStatus. That
 * method needs the status handler, user-table helper, shop helper and sharding credentials, all
 * set through setters before doHandleIndex.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.index.IItemIndexHandler;
import com.obdevel.search.service.book.core.index.IItemStatusHandler;
import com.obdevel.search.service.book.core.score.BookBoostHelper;
import com.obdevel.search.service.book.core.score.BookScore;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * 店铺商品索引构建
 */
public class ShopItemIndexHandler implements IItemIndexHandler {

    /**
     * 分区索引构建IndexWriter,键名为分区名称
     */
    private Map<String, IndexWriter> shardingBuilderMap;

    /**
     * 店铺ID及分区核对关系
     */
    private Map<String, String> shopIdToShardingMap;

    /**
     * 书籍加权助手
     */
    private BookBoostHelper bookBoostHelper;

    /**
     * 商品状态处理器（更新商品的构建索引状态用）
     */
    private IItemStatusHandler itemStatusHandler;

    /**
     * 商品状态（在卖、已卖）
     */
    private int saleStatus = 0;

    /**
     * 用户ID与店铺表名映射助手
     */
    private UserTableMapHelper userTableMapHelper;

    /**
     * 店铺信息助手
     */
    private ShopInfoHelper shopInfoHelper;

    /**
     * 是否更新商品的“已构建索引”状态
     */
    private boolean isUpdateBuildStatus;

    // 数据库认证数据
    private String shardingUsername;
    private String shardingPassword;
    /**
     * Log file path that Me.writeException receives when updateStatus cannot obtain the item
     * database connection.
     */
    private String exceptionLogFile;

    /**
     * Only what index writing needs is passed here. The status-update collaborators come from
     * setters, so a handler built with isUpdateBuildStatus false works without them.
     */
    public ShopItemIndexHandler(Map<String, IndexWriter> shardingBuilderMap,
                                Map<String, String> shopIdToShardingMap,
                                BookBoostHelper bookBoostHelper,
                                boolean isUpdateBuildStatus) {

        this.shardingBuilderMap = shardingBuilderMap;
        this.shopIdToShardingMap = shopIdToShardingMap;
        this.bookBoostHelper = bookBoostHelper;
        this.isUpdateBuildStatus = isUpdateBuildStatus;
    }

    /**
     * Each record key is the item table name, later passed to updateStatus, and its value is one
     * shop's item list. The whole list takes its shard and writer from the first item's
     * shopId.
     */
    @Override
    public void doHandleIndex(Map<String, Object> record) throws Exception {
        // 没有索引到IndexWriter
        if (null == shardingBuilderMap || shardingBuilderMap.isEmpty()) {
            return;
        }

        // Without the shop-to-shard map no list can be routed to a writer, so the whole call does
        // nothing.
        if (null == shopIdToShardingMap || shopIdToShardingMap.isEmpty()) {
            return;
        }

        // 索引构建
        if (null != record) {
            for (Map.Entry<String, Object> me : record.entrySet()) {
                String key = me.getKey();
                List<Map<String, Object>> itemList = (List<Map<String, Object>>) me.getValue();
                // Null or empty lists are skipped before itemList.get(0) is reached.
                if(itemList == null || itemList.size() == 0)
                    continue;
                
                // Holds only the ids of items whose document was written. Items that produced no
                // document, or whose write threw, are never marked in the database.
                List<String> itemIdList = new ArrayList<String>();

                // 根据店铺获取分区
                String shopId = StringUtils.strVal(itemList.get(0).get("shopId"));
                // The writer key is "Sharding_" followed by the number; a shop mapped to "3" uses
                // the writer stored under "Sharding_3".
                Integer shardingNo = StringUtils.intVal(shopIdToShardingMap.get(shopId));
                String nodeKey = "Sharding_" + shardingNo;

                // 该店铺的商品所在分区未构建
                IndexWriter indexBuilder = shardingBuilderMap.get(nodeKey);
                // When there is no writer for that shard, the shop's whole list is skipped and no
                // status update is made for it.
                if (null == indexBuilder) {
                    continue ;
                }

                for (Map<String, Object> item : itemList) {
                    // A saleStatus of 0 gives group "shopSale" and status "0"; any other value
                    // gives "shopSold" and "1".
                    item.put("indexGroup", (saleStatus == 0) ? "shopSale" : "shopSold");
                    item.put("bizType", "shop");
                    item.put("saleStatus", (saleStatus == 0) ? "0" : "1");

                    // shop降权 处理: after bizType is set, so that the shop's boost applies
                    float shopBoost = BookScore.getShopBoost(bookBoostHelper, item);

                    // 商品描述过滤标签
                    String itemDesc = BookDocument.filterHtml(StringUtils.strVal(item.get("itemDesc"))).trim();
                    // The description is stripped of HTML and trimmed, and subStr cuts it to 250
                    // before the document is built from the map.
                    item.put("itemDesc", StringUtils.subStr(itemDesc, 250));
                    Document tmpDoc = BookDocument.getDoc(item, shopBoost);
                    if (null == tmpDoc) {
                        // Only this item is skipped; it gets no status update.
                        continue ;
                    }

                    Term term = new Term("primaryKey",
                            tmpDoc.get("primaryKey"));

                    // A failed write is printed and skipped, so the shop's remaining items are
                    // still written; the failed item's id is not collected.
                    try {
                    indexBuilder.updateDocument(term, tmpDoc);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    
                    itemIdList.add(StringUtils.strVal(item.get("itemId")));
                }
                
                // Runs once per shop list, after all of its items. The record key is passed as the
                // table to update.
                if(isUpdateBuildStatus){
                    updateStatus(shopId, itemIdList, key);
                }
            }
        }
    }

    /**
     * 更新商品状态
     * 
     * @param shopId
     * @param itemIdList
     * @param itemTable
     */
    private void updateStatus(String shopId, List<String> itemIdList, String itemTable){
        // With no written ids, no database connection is opened.
        if (null == itemIdList || itemIdList.size() == 0) {
            return ;
        }
        // The item database is found in two steps: the shopId is mapped back to a userId, and that
        // userId gives the master host and database name.
        String userId = shopInfoHelper.getUserId(shopId);
        Map<String, Object> params = userTableMapHelper.getDbParams(userId);
        String host = StringUtils.strVal(params.get("masterHost"));
        String dbName = StringUtils.strVal(params.get("dbName"));

        DBOperator itemDbo = null;
        try {
            itemDbo = DbUtils.getShardingItemDbo(host, dbName, shardingUsername, shardingPassword);
        } catch (Exception e) {
            // On a connection failure the exception is logged and the ids stay unmarked, while the
            // index writes already made are kept.
            Me.writeException(exceptionLogFile, e);
            return ;
        }
        
        if (itemIdList.size() > 0) {
            itemStatusHandler.doUpdateItemStatus(itemDbo, itemTable, itemIdList);
        }

        // The connection is released with the same host, database and username that were used to
        // obtain it.
        DbUtils.releaseShardingItemDbo(host, dbName, shardingUsername, itemDbo);
        // Empties the passed id list in place after the update.
        itemIdList.clear();
    }

    @Override
    public void setItemSaleStatus(int saleStatus) {
        // doHandleIndex reads this value for every item, so it must be set before that call; the
        // default of 0 means on sale.
        this.saleStatus = saleStatus;
    }

    public void setItemStatusHandler(IItemStatusHandler itemStatusHandler) {
        this.itemStatusHandler = itemStatusHandler;
    }

    public void setUserTableMapHelper(UserTableMapHelper userTableMapHelper) {
        this.userTableMapHelper = userTableMapHelper;
    }

    public void setShopInfoHelper(ShopInfoHelper shopInfoHelper) {
        this.shopInfoHelper = shopInfoHelper;
    }

    public void setShardingUsername(String shardingUsername) {
        this.shardingUsername = shardingUsername;
    }

    public void setShardingPassword(String shardingPassword) {
        this.shardingPassword = shardingPassword;
    }

    public void setExceptionLogFile(String exceptionLogFile) {
        this.exceptionLogFile = exceptionLogFile;
    }

}
