/*
 * Maps shop ids to index shard numbers using inclusive shop id ranges read from a config file at
 * construction. Lookups scan the rules in config order (Index_1, Index_2, ...) and take the first
 * match, so overlapping ranges resolve to the earlier entry.
 */
package com.obdevel.search.service.book.core.util;

import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分库分表规则助手。
 */
public class ShardingRuleHelper {

    //分库分表控制。
    private List<ShardingRuleItem> ruleItemList = new ArrayList<ShardingRuleItem>();

    /**
     * 构造方法
     *
     * @param configFile 配置文件目录
     */
    public ShardingRuleHelper(String configFile) {
        initShardingRule(configFile);
    }

    /**
     * 获取指定店铺id的所在分表编号
     *
     * @param shopId
     * @return >=1，0找不到。
     */
    public int getShardingNo(int shopId) {
        // With the sample config, shopId 450 falls in 400..699 and returns 2; both ends count, so
        // 399 returns 1 and 700 returns 3.
        for (ShardingRuleItem item : ruleItemList) {
            if (item.beginShopId <= shopId && shopId <= item.endShopId)
                return item.shardingNo;
        }

        return 0;
    }

    /**
     * 获取分表信息
     *
     * @param shardingNo
     * @return
     */
    public ShardingRuleItem getShardingRuleItem(int shardingNo) {
        // Returns the first rule with that shardingNo, or null when none has it, so callers must
        // check before using the item.
        for (ShardingRuleItem item : ruleItemList) {
            if (item.shardingNo == shardingNo)
                return item;
        }

        return null;
    }

    /**
     * 初始化分库分表。配置示例：
     * <code>
     * IndexShardingCount=3
     * Index_1=1,1,399
     * Index_2=2,400,699
     * Index_3=3,700,100000000
     * </code>
     */
    public void initShardingRule(String configFile) {
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        int shardingCount = StringUtils.intVal(reader.get("IndexShardingCount"));
        // Keys run from Index_1 to Index_<IndexShardingCount>; entries that are missing or
        // malformed are skipped, and because rules are appended, calling this again adds a second
        // copy behind the first.
        for (int i = 1; i <= shardingCount; i++) {
            String name = "Index_" + i;
            String configStr = reader.get(name);
            ShardingRuleItem item = toRuleItem(configStr);

            if (item != null)
                this.ruleItemList.add(item);
        }

        reader = null;
    }

    /**
     * 将配置字符串转化为规则Item对象。例：2,400,699
     *
     * @param s
     * @return
     */
    private ShardingRuleItem toRuleItem(String s) {
        if (s == null || "".equals(s))
            return null;

        String parts[] = s.split(",");
        // Fields past the third are ignored, so 2,400,699,9 still yields {2,400,699}.
        if (parts == null || parts.length < 3)
            return null;

        ShardingRuleItem ruleItem = new ShardingRuleItem();
        ruleItem.shardingNo = StringUtils.intVal(parts[0]);
        ruleItem.beginShopId = StringUtils.intVal(parts[1]);
        ruleItem.endShopId = StringUtils.intVal(parts[2]);
        parts = null;

        return ruleItem;
    }

    /**
     * 测试
     * @param args
     */
    public static void main(String args[]) {
        String configFile = "E:/search/src/trunk/kongse4/conf/sale_book_index_global.conf";
        ShardingRuleHelper helper = new ShardingRuleHelper(configFile);

        int no = helper.getShardingNo(3119);
        System.out.println("query shopId 3119 in sharding no " + no);

        ShardingRuleItem item = helper.getShardingRuleItem(1);
        System.out.println("query sharding No.1 is " + item);
    }
}
