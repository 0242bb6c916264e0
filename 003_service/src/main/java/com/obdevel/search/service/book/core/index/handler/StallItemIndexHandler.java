/*
 * Writes bookstall items into sharded Lucene indexes. Unlike the shop handler, each item picks its
 * own shard from its own shopId. An item is skipped when its shard is excluded by the roster from
 * setIndexingShardingRoster or has no writer. Items are tagged from the sale status set
 * beforehand, their descriptions are stripped of HTML, and they are built into boosted documents
 * and upserted by primaryKey. Each written item's id is appended to a list that lasts across calls
 * and is read through getHandleItems.
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.index.IItemIndexHandler;
import com.obdevel.search.service.book.core.score.BookBoostHelper;
import com.obdevel.search.service.book.core.score.BookScore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * 书摊商品索引构建
 *
 */
public class StallItemIndexHandler implements IItemIndexHandler {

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
     * 建库的水平切分名单
     */
    private List<Integer> indexingShardingNoList;

    /**
     * 已处理商品列表
     */
    private List<String> handleItemList = new ArrayList<String>();

    /**
     * 是否全量建库
     */
    private boolean isFullIndexing = true;

    /**
     * 商品状态（在卖、已卖）
     */
    private int saleStatus = 0;

    /**
     * Only the writer map, the shard map and the boost helper are set here; the shard roster, sale
     * status and build mode come from setters.
     */
    public StallItemIndexHandler(Map<String, IndexWriter> shardingBuilderMap,
                                 Map<String, String> shopIdToShardingMap,
                                 BookBoostHelper bookBoostHelper) {

        this.shardingBuilderMap = shardingBuilderMap;
        this.shopIdToShardingMap = shopIdToShardingMap;
        this.bookBoostHelper = bookBoostHelper;
    }

    @Override
    public void doHandleIndex(Map<String, Object> record) throws Exception {
        // 没有索引到IndexWriter
        if (null == shardingBuilderMap || shardingBuilderMap.isEmpty()) {
            return;
        }

        if (null == shopIdToShardingMap || shopIdToShardingMap.isEmpty()) {
            return;
        }

        // 索引构建
        if (null != record && !record.isEmpty()) {
            for (Map.Entry<String, Object> me : record.entrySet()) {
                // Every record value must be a List of item maps, or this cast throws
                // ClassCastException.
                List<Map<String, Object>> itemList = (List<Map<String, Object>>) me.getValue();

                for (Map<String, Object> item : itemList) {
                    // A saleStatus of 0 gives "stallSale" and "0"; any other value gives
                    // "stallSold" and "1".
                    item.put("indexGroup", (0 == saleStatus) ? "stallSale" : "stallSold");
                    item.put("bizType", "bookstall");
                    item.put("saleStatus", (0 == saleStatus) ? "0" : "1");

                    // shop降权 处理
                    float shopBoost = BookScore.getShopBoost(bookBoostHelper, item);

                    // 商品描述过滤标签
                    String itemDesc = BookDocument.filterHtml(StringUtils.strVal(item.get("itemDesc"))).trim();
                    item.put("itemDesc", StringUtils.subStr(itemDesc, 250));
                    // The document is built before the shard checks, so an item skipped below has
                    // still had its map rewritten.
                    Document tmpDoc = BookDocument.getDoc(item, shopBoost);
                    if (null == tmpDoc) {
                        // Only this item is skipped.
                        continue ;
                    }

                    // 根据店铺获取分区
                    String shopId = StringUtils.strVal(item.get("shopId"));
                    // setIndexingShardingRoster must be called first. An empty roster allows every
                    // shard. An item whose shard is not on a non-empty roster is skipped.
                    Integer shardingNo = StringUtils.intVal(shopIdToShardingMap.get(shopId));

                    // 未初始化分区的商品
                    if (null != shardingNo
                            && (!indexingShardingNoList.isEmpty()
                            && !indexingShardingNoList.contains(shardingNo))) {

                        // 非在构建的分区
                        continue;
                    }

                    // The writer key is "Sharding_" followed by the number; shard 2 uses the
                    // writer stored under "Sharding_2".
                    String nodeKey = "Sharding_" + shardingNo;

                    // 该店铺的商品所在分区未构建
                    IndexWriter indexBuilder = shardingBuilderMap.get(nodeKey);
                    if (null == indexBuilder) {
                        // An item of a shard with no writer is skipped as well.
                        continue ;
                    }

                    Term term = new Term("primaryKey",
                            tmpDoc.get("primaryKey"));

                    // updateDocument replaces any earlier document with the same primaryKey
                    // instead of adding a second one.
                    indexBuilder.updateDocument(term, tmpDoc);

                    // This class never clears the list, so it grows with every written id across
                    // calls.
                    handleItemList.add(StringUtils.strVal(item.get("itemId")));
                }
            }
        }
    }

    public List<String> getHandleItems(){
        // Returns the live list itself, so changes the caller makes to it are seen here.
        return handleItemList;
    }

    @Override
    public void setItemSaleStatus(int saleStatus) {
        // Read for every item in doHandleIndex, so it must be set before that call.
        this.saleStatus = saleStatus;
    }

    public void setBuildIndexMode(boolean isFullIndexing){
        this.isFullIndexing = isFullIndexing;
    }

    public void setIndexingShardingRoster(List<Integer> roster){
        this.indexingShardingNoList = roster;
    }

}
