/*
 * Finds books that a review marked for deletion but that still have rows in the MySQL book tables,
 * reading the marks either from a tab-separated delete log ("Log" task) or from monthly Lucene
 * review indexes ("Index" task). Both paths turn each mark into a record map with the same keys,
 * then test up to three tables per record through existsDeletedBook. Every record with a remaining
 * row is printed. Only the Index path then deletes those rows and sends each record to the book
 * page server on its own thread over UDP.
 */
package com.obdevel.search.service.manage.book.admin.util;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.io.FileUtils;
import com.obdevel.dev.util.net.SimpleUDPSocket;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.util.BookPageServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

/**
 * 根据删除日志或审核索引中标记为删除的图书，检查数据库里是否仍存在这些图书；
 * 按索引检查时还会将其从数据库中删除，并通知图书页面服务
 *
 */
public class ViolativeBookDeleter {

    /**
     * Compared case-insensitively with "Log" and "Index" in start; any other value makes start do
     * nothing.
     */
    private String task = "";

    /**
     * Path handed to ConfigReader; the keys read are DeleteIndexLog, VerifyLogDiskIndexDir,
     * MySQLDBConfig and BookPageServerConfig.
     */
    private String configFile = "";

    /**
     * args[0] is the task and args[1] the config path; further arguments are ignored.
     */
    public static void main(String[] args) {
        if (args.length >= 2) {
            String task = args[0];
            String configFile = args[1];
            ViolativeBookDeleter deleter = new ViolativeBookDeleter(task,
                    configFile);
            deleter.start();
        } else {
            System.out.println("Parameter missing");
        }
    }

    public ViolativeBookDeleter(String task, String configFile) {
        this.task = task;
        this.configFile = configFile;
    }

    public void start() {
        if ("Log".equalsIgnoreCase(task)) {
            checkLogFile(configFile);
        }
        if ("Index".equalsIgnoreCase(task)) {
            checkIndexFile(configFile);
        }
    }

    /**
     * Only reports: the log path comes from DeleteIndexLog, and the three database handles are
     * built from the MySQLDBConfig file named in the same config.
     */
    private void checkLogFile(String configFile) {
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        String deleteIndexLogFile = reader.get("DeleteIndexLog");
        System.out.println("open... " + deleteIndexLogFile);
        List<Map<String, Object>> logRecords = readDeletedLogRecords(deleteIndexLogFile);
        String mysqlConfigFile = reader.get("MySQLDBConfig");
        DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);
        DBOperator stallDbo = DbUtils.getStallDbo(mysqlConfigFile);
        DBOperator shopHistoryDbo = DbUtils.getShopHistoryDbo(mysqlConfigFile);
        List<Map<String, Object>> notDeleteRrecords = new LinkedList<Map<String, Object>>();
        for (Map<String, Object> record : logRecords) {
            String bizType = StringUtils.strVal(record.get("bizType"));
            String bookId = StringUtils.strVal(record.get("bookId"));
            String shopId = StringUtils.strVal(record.get("shopId"));
            // For shopId 12 the list is book_12, saledBook, saledBook_h, tried in that order; for
            // shop records the first two are queried on shopDbo and saledBook_h on shopHistoryDbo.
            String[] tables = { "book_" + shopId, "saledBook", "saledBook_h" };
            if ("shop".equalsIgnoreCase(bizType)) {
                for (String table : tables) {
                    boolean result = false;
                    if (!"saledBook_h".equals(table)) {
                        result = existsDeletedBook(shopDbo, table, shopId,
                                bookId);
                    } else {
                        result = existsDeletedBook(shopHistoryDbo, table,
                                shopId, bookId);
                    }
                    // The first table that still holds the book stops the scan, so a record is
                    // added at most once.
                    if (result) {
                        notDeleteRrecords.add(record);
                        break;
                    }
                }
            } else if ("bookstall".equalsIgnoreCase(bizType)) {
                for (String table : tables) {
                    boolean result = existsDeletedBook(stallDbo, table, shopId,
                            bookId);
                    if (result) {
                        notDeleteRrecords.add(record);
                        break;
                    }
                }
            }
        }
        // Each record prints through the map's toString, in log order.
        for (Map<String, Object> record : notDeleteRrecords) {
            System.out.println(record);
        }
    }

    // Ids are written into SQL unquoted, so only plain digits are accepted
    private static boolean isNumericId(String value) {
        return value != null && value.matches("\\d+");
    }

    /**
     * Returns true when the count query gives more than zero rows; a shopId or bookId that is not
     * all digits returns false at once, so that record counts as already deleted. For shopId "12"
     * and bookId "345" the query is SELECT COUNT(1) FROM book_12 WHERE bookId=345 && shopId=12,
     * where && is MySQL's form of AND.
     */
    private boolean existsDeletedBook(DBOperator dbo, String table,
            String shopId, String bookId) {
        if (!isNumericId(shopId) || !isNumericId(bookId)) {
            return false;
        }
        String querySql = "SELECT COUNT(1) FROM "
                + table + " WHERE bookId=" + bookId
                + " && shopId=" + shopId;
        Object one = dbo.getOne(querySql);
        if (StringUtils.intVal(one) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Each line must split on tabs into exactly 8 fields (verifyTime, indexGroup, bizType, shopId,
     * bookId, saleStatus, shopName, bookName), and other lines are skipped. String.split drops
     * trailing empty strings, so a line whose last fields are empty also falls short of 8 and is
     * skipped.
     */
    private List<Map<String, Object>> readDeletedLogRecords(
            String deleteIndexLogFile) {
        List<Map<String, Object>> records = new LinkedList<Map<String, Object>>();
        List<String> lines = FileUtils.getLines(deleteIndexLogFile);
        String[] arr = null;
        for (String line : lines) {
            arr = line.split("\t");
            if (arr == null || arr.length != 8) {
                continue;
            }
            Map<String, Object> record = new HashMap<String, Object>();
            record.put("verifyTime", arr[0]);
            record.put("indexGroup", arr[1]);
            // The log's numeric bizType is turned into the names that the check loops compare
            // against.
            record.put("bizType", bizTypeName(arr[2]));
            record.put("shopId", arr[3]);
            record.put("bookId", arr[4]);
            record.put("saleStatus", arr[5]);
            record.put("shopName", arr[6]);
            record.put("bookName", arr[7]);
            records.add(record);
        }
        return records;
    }

    /**
     * Works in two passes: the first collects the records whose book still has a row, exactly as
     * checkLogFile does, and the second deletes those rows and notifies the book page server. The
     * index root comes from VerifyLogDiskIndexDir.
     */
    private void checkIndexFile(String configFile) {
        ConfigReader reader = new ConfigReader();
        reader.open(configFile);
        String diskIndexDir = reader.get("VerifyLogDiskIndexDir");
        List<Map<String, Object>> logRecords = readDeletedIndexRecords(diskIndexDir);
        String mysqlConfigFile = reader.get("MySQLDBConfig");
        DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);
        DBOperator stallDbo = DbUtils.getStallDbo(mysqlConfigFile);
        DBOperator shopHistoryDbo = DbUtils.getShopHistoryDbo(mysqlConfigFile);
        List<Map<String, Object>> notDeleteRrecords = new LinkedList<Map<String, Object>>();
        for (Map<String, Object> record : logRecords) {
            String bizType = StringUtils.strVal(record.get("bizType"));
            String bookId = StringUtils.strVal(record.get("bookId"));
            String shopId = StringUtils.strVal(record.get("shopId"));
            String[] tables = { "book_" + shopId, "saledBook", "saledBook_h" };
            if ("shop".equalsIgnoreCase(bizType)) {
                for (String table : tables) {
                    boolean result = false;
                    if (!"saledBook_h".equals(table)) {
                        result = existsDeletedBook(shopDbo, table, shopId,
                                bookId);
                    } else {
                        result = existsDeletedBook(shopHistoryDbo, table,
                                shopId, bookId);
                    }
                    if (result) {
                        notDeleteRrecords.add(record);
                        break;
                    }
                }
            } else if ("bookstall".equalsIgnoreCase(bizType)) {
                for (String table : tables) {
                    boolean result = existsDeletedBook(stallDbo, table, shopId,
                            bookId);
                    if (result) {
                        notDeleteRrecords.add(record);
                        break;
                    }
                }
            }
        }
        // Read once and reused for every notification.
        String bookPageServerConfig = reader.get("BookPageServerConfig");
        for (Map<String, Object> record : notDeleteRrecords) {
            System.out.println(record);
            String bizType = StringUtils.strVal(record.get("bizType"));
            String bookId = StringUtils.strVal(record.get("bookId"));
            String shopId = StringUtils.strVal(record.get("shopId"));
            String[] tables = { "book_" + shopId, "saledBook", "saledBook_h" };
            // Deletion runs on every table in the list, not only on the table where the book was
            // found; deleteBookRecord on a table without the row changes nothing.
            if ("shop".equalsIgnoreCase(bizType)) {
                for (String table : tables) {
                    if (!"saledBook_h".equals(table)) {
                        deleteBookRecord(shopDbo, table, shopId, bookId);
                    } else {
                        deleteBookRecord(shopHistoryDbo, table, shopId, bookId);
                    }
                }
            } else if ("bookstall".equalsIgnoreCase(bizType)) {
                for (String table : tables) {
                    deleteBookRecord(stallDbo, table, shopId, bookId);
                }
            } else {
                // Unreachable for records from the first pass, which holds only shop and bookstall
                // records, but it would skip the notification for any other bizType.
                continue;
            }
            // A failure while building one notification is printed, and the loop goes on with the
            // next record.
            try {
                sendToBookPageServer(bookPageServerConfig, record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * LIMIT 1 removes at most one matching row per table per call; non-numeric ids skip the
     * statement entirely.
     */
    private static void deleteBookRecord(DBOperator dbo, String table,
            String shopId, String bookId) {
        if (!isNumericId(shopId) || !isNumericId(bookId)) {
            return;
        }
        String deleteSql = "DELETE FROM " + table
        		+ " WHERE shopId=" + shopId
                + " && bookId=" + bookId + " LIMIT 1";
        dbo.executeUpdate(deleteSql);
    }

    /**
     * Wraps the single record in a list and builds a deleteBookPage request from it. Errors from
     * building the content or reading the server config reach the caller. The UDP send runs on a
     * new thread, so this method returns before the packet goes out and never sees a send failure.
     */
    private void sendToBookPageServer(String bookPageServerConfig,
            Map<String, Object> record) throws Exception {
        String method = "deleteBookPage";
        List<Map<String, Object>> itemInfoList = new ArrayList<Map<String, Object>>();
        itemInfoList.add(record);
        String content = BookPageServerUtils.getPageRequestContent(method,
                itemInfoList);
        final Map<String, Object> config = BookPageServerUtils
                .getServerConfig(bookPageServerConfig);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If ServerHost or ServerPort cannot open a socket, the failure is logged as the
                // server not being used and the thread ends without sending.
                SimpleUDPSocket socket = null;
                try {
                    socket = new SimpleUDPSocket(StringUtils.strVal(config
                            .get("ServerHost")), StringUtils.intVal(config
                            .get("ServerPort")));
                } catch (Exception e) {
                    Me.println(new Date() + ", BookPageServer is not used.");
                }
                if (socket == null) {
                    return;
                }
                try {
                    socket.send(content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached whether or not send threw, so the socket is closed in both cases.
                socket.close();
                socket = null;
            }
        }).start();
    }

    /**
     * Opens every entry directly under diskIndexDir as a Lucene index, and keeps only documents
     * whose verifyAct is "delete". A missing directory makes listFiles return null, which gives an
     * empty list. An entry that fails to open is printed and skipped.
     */
    private List<Map<String, Object>> readDeletedIndexRecords(String diskIndexDir) {
        List<Map<String, Object>> records = new LinkedList<Map<String, Object>>();
        System.out.println("open... " + diskIndexDir);
        // The verify-log server keeps one index a month in a folder of diskIndexDir.
        File[] monthDirs = new File(diskIndexDir).listFiles();
        for (int m = 0; monthDirs != null && m < monthDirs.length; m++) {
            IndexReader reader = null;
            try {
                reader = IndexReader.open(FSDirectory.open(monthDirs[m]));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (reader == null) {
                continue;
            }
            int maxDoc = reader.maxDoc();
            Document doc = null;
            // Walks every slot from 0 to maxDoc-1; a slot whose document cannot be loaded leaves
            // doc null and is skipped.
            for (int i = 0; i < maxDoc; i++) {
                doc = null;
                try {
                    doc = reader.document(i);
                } catch (Exception e) {
                }
                if (doc == null) {
                    continue;
                }
                String verifyAct = doc.get("verifyAct");
                if (!"delete".equalsIgnoreCase(verifyAct)) {
                    continue;
                }
                // Log documents name the item itemId and itemName, and bizType 1 or 2.
                Map<String, Object> record = new HashMap<String, Object>();
                record.put("verifyTime", doc.get("verifyTime"));
                record.put("verifyAct", doc.get("verifyAct"));
                record.put("bizType", bizTypeName(doc.get("bizType")));
                record.put("saleStatus", doc.get("saleStatus"));
                record.put("shopId", doc.get("shopId"));
                // itemId and itemName are stored under bookId and bookName so index records carry
                // the same keys as log records.
                record.put("bookId", doc.get("itemId"));
                record.put("shopName", doc.get("shopName"));
                record.put("bookName", doc.get("itemName"));
                records.add(record);
            }
            // Each monthly reader is closed before the next directory is opened.
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    /**
     * The item tables' bizType 1 and 2 as the names "shop" and "bookstall"; names pass unchanged.
     */
    private static String bizTypeName(String bizType) {
        // Any other value, including null, is returned unchanged, so bizType that is already
        // "shop" or "bookstall" passes through.
        if ("1".equals(bizType)) {
            return "shop";
        }
        if ("2".equals(bizType)) {
            return "bookstall";
        }
        return bizType;
    }

}
