/*
 * Loads and saves book search service settings, reading key files through ConfigReader into plain
 * maps. getShopItemIndexConfig chains three files into one map: the main file, the shard file
 * named in it, and the MySQL file named in it. That map's ShardingConfig path is what
 * saveShopItemIndexConfig later needs to write document totals back.
 */
package com.obdevel.search.service.book.core;

import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.text.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigHelper {

    public static void main(String[] args) {
        String configFile = "d:/svn/search/src/trunk/kongse5/conf/book_service_manager.conf";
        Map<String,Object> config = getSearchServiceConfig(configFile);
        System.out.println(config);
    }

    /**
     * Builds the search service settings map. The listed keys come from configFile, and
     * RemoteSearcherNodes is replaced by a map parsed from a second file whose path that key
     * holds.
     */
    public static Map<String, Object> getSearchServiceConfig(String configFile) {
        Map<String, Object> config = new HashMap<String, Object>();
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        reader.getTo("GuarderInterval", config);
        reader.getTo("LoggerInterval", config);
        reader.getTo("ExceptionLog", config);
        reader.getTo("PageCountInCache", config);
        reader.getTo("LimitQueryPage", config);
        reader.getTo("EnableQueryCache", config);
        reader.getTo("EnableFuzzyQuery", config);
        reader.getTo("EnableQueryRewrite", config);
        reader.getTo("EnableChineseAnalyze", config);
        reader.getTo("EnableQueryHighlight", config);
        reader.getTo("EnableCleanIndex", config);
        reader.getTo("QueryCounterData", config);
        reader.getTo("QueryLogDirectory", config);
        reader.getTo("StopWordsFile", config);
        reader.getTo("ArchiveTopFile", config);
        reader.getTo("QueryLogServerConfig", config);
        reader.getTo("QueryCacheServerConfig", config);
        reader.getTo("IndexCleanManagerConfig", config);
        reader.getTo("ShopSaleShardingRuleConfig", config);
        reader.getTo("MySQLDBConfig", config);
        reader.getTo("DeleteIndexLog", config);
        reader.getTo("ThreadNum", config);
        reader.getTo("GearmanServers", config);
        String remoteSearcherNodesFile = StringUtils.strVal(reader.get("RemoteSearcherNodes"));
        Map<String, String> remoteSearcherNodes = new HashMap<String, String>();
        List<String> lines = FileUtils.getLines(remoteSearcherNodesFile);
        for (String line : lines) {
            String s = StringUtils.strVal(line).trim();
            // Blank lines and lines starting with # are skipped after trimming, so indented
            // comment lines are skipped too.
            if (s.length() == 0 || s.startsWith("#")) {
                continue;
            }
            // Only the first two parts are used: "a = /x" gives name "a" and path "/x", "a=b=c"
            // keeps "b", and a line with no = is dropped.
            String[] items = s.split("=");
            if (items == null || items.length < 2) {
                continue;
            }
            String name = items[0].trim();
            String path = items[1].trim();
            // Names are stored upper-cased, so "a" becomes key "A" and callers must look up
            // upper-case names. A repeated name keeps the path from its last line.
            remoteSearcherNodes.put(name.toUpperCase(), path);
        }
        config.put("RemoteSearcherNodes", remoteSearcherNodes);
        reader = null;
        return config;
    }

    /**
     * Each later open depends on a path read from the earlier file, so the order of the three
     * opens must stay.
     */
    public static Map<String, Object> getShopItemIndexConfig(String configFile, int shardingNo) {
        Map<String, Object> config = new HashMap<String, Object>();
        // 总配置文件参数
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        reader.getTo("IndexDocsTotal", config);
        reader.getTo("IndexHome", config);
        reader.getTo("IndexDirPrefix", config);
        reader.getTo("IndexShardingCount", config);
        reader.getTo("BufferRAMSize", config);
        reader.getTo("RecordStart", config);
        reader.getTo("RecordEnd", config);
        reader.getTo("RecordStep", config);
        reader.getTo("StopIndexShopListFile", config);
        reader.getTo("DisableIndexShopList", config);
        reader.getTo("ExceptionLog", config);
        reader.getTo("IndexingLog", config);
        reader.getTo("MySQLDBConfig", config);
        reader.getTo("RedisDBConfig", config);
        reader.getTo("IsLoadTagBase", config);
        // The shard file path is looked up under a numbered key, e.g. shardingNo 3 reads
        // ShardingConfig_3, and is kept in the map for saveShopItemIndexConfig.
        String shardingConfig = StringUtils.strVal(reader.get("ShardingConfig_" + shardingNo));
        config.put("ShardingConfig", shardingConfig);
        // 分片配置文件(ShardingConfig_<shardingNo>)参数
        reader.open(shardingConfig);
        reader.getTo("DiskIndexDir", config);
        reader.getTo("IsRebuildIndex", config);
        reader.getTo("IndexShardingDocsTotal", config);
        reader.getTo("DebugShopList", config);
        reader.getTo("IsDebug", config);
        reader.getTo("IsUpdateBuildStatus", config);
        // 数据库配置文件(MySQLDBConfig)中分片库的用户名和密码
        reader.open(StringUtils.strVal(config.get("MySQLDBConfig")));
        reader.getTo("ShardingUsername", config);
        reader.getTo("ShardingPassword", config);
        reader = null;
        return config;
    }

    /**
     * Saves document totals. The shard file path comes from config's ShardingConfig entry, so
     * config should be a map built by getShopItemIndexConfig.
     */
    public static void saveShopItemIndexConfig(String configFile, int shardingNo,
            Map<String, Object> config) {
        // 总配置文件参数
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        reader.set("IndexDocsTotal", StringUtils.strVal(config.get("IndexDocsTotal")));
        reader.close();
        // 分片配置文件(ShardingConfig)参数
        String ShardingConfig = StringUtils.strVal(config.get("ShardingConfig"));
        reader.open(ShardingConfig);
        reader.set("IndexShardingDocsTotal", StringUtils.strVal(config.get("IndexShardingDocsTotal")));
        // IsRebuildIndex is set to "0" on every save, whatever value config holds for it.
        reader.set("IsRebuildIndex", "0");
        reader.close();
        reader = null;
    }
}
