/*
 * Copies every row of the tag table into Redis, storing each tag's name as a string value under
 * its tagId key. load() opens the tag database from the MySQL config and a Jedis connection from
 * RedisHost and RedisPort in the Redis config. loadTagInfo then pages through the table with
 * RecordBatchReader, whose worker runs one LIMIT query per call and writes that page's rows.
 * Existing keys with the same tagId are overwritten.
 */
package com.obdevel.search.service.book.core.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.lang.RecordBatchReader;
import com.obdevel.dev.util.lang.WorkerInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * 标签数据加载到redis的工具类.
 * <p/>
 * 参数 1：标签数据库配置文件地址     2：redis配置文件的文件地址
 */
public class TagBaseLoader {

    private String mysqlConfigFile = null;
    private String redisConfigFile = null;

    /**
     * Takes the tag database config file first and the Redis config file second; with fewer than
     * two arguments it only prints a message.
     */
    public static void main(String[] args) throws Exception {
        if (args.length >= 2) {
            String user_info_config = args[0];
            String sales_config = args[1];

            TagBaseLoader loader = new TagBaseLoader(user_info_config, sales_config);
            loader.load();
        } else {
            Me.println("Missing parameter.");
        }
    }

    public TagBaseLoader(String mysqlConfigFile, String redisConfigFile) throws Exception {
        this.mysqlConfigFile = mysqlConfigFile;
        this.redisConfigFile = redisConfigFile;
    }

    public void load() throws Exception {
        System.out.println("Hello, TagBaseLoader. " + TimeUtils.getCurrentDate());
        // 打开标签库
        DBOperator tagDbo = null;
        try {
            tagDbo = DbUtils.getTagDbo(this.mysqlConfigFile);
        } catch (Exception e) {
            throw e;
        }


        // 打开redis
        ConfigReader reader = new ConfigReader();
        reader.open(this.redisConfigFile);
        String redisHost = reader.get("RedisHost");
        int redisPort = StringUtils.intVal(reader.get("RedisPort"));

        Jedis redis = new Jedis(redisHost, redisPort);

        //加载标签信息; the handles are closed even when loading fails
        long tagCount = 0;
        try {
            tagCount = loadTagInfo(tagDbo, redis);
        } finally {
            tagDbo.close();
            redis.disconnect();
        }
        System.out.println("tagCount:" + tagCount);

        System.out.println("Completed. " + TimeUtils.getCurrentDate());
    }
    public long loadTagInfo(DBOperator tagDbo, Jedis redis) throws Exception {
        // Returns 0 without reading anything if either handle is null.
        if (tagDbo == null || redis == null)
            return 0;
        // ORDER BY tagId keeps row order fixed between pages, so consecutive LIMIT windows neither
        // skip nor repeat rows while the table is unchanged.
        final String querySql = " SELECT tagId,name FROM tag WHERE 1 ORDER BY tagId ASC ";
        int start = 0;
        int end = 90000000;
        int step = 10000;

        RecordBatchReader batchReader = new RecordBatchReader(start, end, step);
        batchReader.setWorker(new WorkerInterface() {
            private List<Map<String, Object>> recordList;
            private long offset, step;
            private String limitClause;

            public Object work(Object... args) throws Exception {
                // args[0] is the row offset and args[1] the page size; offset 20000 with step
                // 10000 gives LIMIT 20000,10000.
                this.offset = StringUtils.longVal(args[0]);
                this.step = StringUtils.longVal(args[1]);
                this.limitClause = " LIMIT " + this.offset + "," + step;

                System.out.println(this.limitClause);

                this.recordList = tagDbo.getAll(querySql + this.limitClause);

                // An empty page returns 0; otherwise the worker returns the count of rows written.
                if (this.recordList == null || this.recordList.size() == 0)
                    return 0;

                int length = this.recordList.size();
                for (int i = 0; i < length; i++) {
                    Map<String, Object> record = this.recordList.get(i);
                    String tagId = StringUtils.strVal(record.get("tagId"));
                    String tagName = StringUtils.strVal(record.get("name"));

                    redis.set(tagId, tagName);
                }

                this.recordList.clear();
                return length;
            }
        });

        // Whatever RecordBatchReader.start returns is passed back to load as the tag count it
        // prints.
        long result = batchReader.start();
        return result;
    }

}
