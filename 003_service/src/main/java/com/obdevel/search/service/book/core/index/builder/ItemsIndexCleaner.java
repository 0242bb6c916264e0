/*
 * Command-line job that removes items from the search index through a remote index management
 * service. main needs a config path and either sale or sold; the constructor checks them, then
 * work calls initialize, which reads settings, reaches the remote server, collects shop IDs for
 * the configured shards and loads boost data before any cleaning starts. In sale mode it cleans
 * the sale sharding index, then items deleted since the previous day's midnight, then items of
 * paused shops; in sold mode it cleans only the sold sharding index. Database handles are opened
 * per task and closed after use, while the helpers and credentials loaded in initialize are shared
 * by every cleaning step.
 */
package com.obdevel.search.service.book.core.index.builder;

import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.lang.RecordBatchReader;
import com.obdevel.dev.util.lang.WorkerInterface;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.ItemUtils;
import com.obdevel.search.service.book.core.index.handler.IncrShopItemIndexHandler;
import com.obdevel.search.service.book.core.index.handler.IncrShopItemQueryHandler;
import com.obdevel.search.service.book.core.score.BookBoostHelper;
import com.obdevel.search.service.book.core.util.ShardingRuleHelper;
import com.obdevel.search.service.book.core.util.ShardingRuleItem;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemsIndexCleaner {
	public static void main(String[] args) throws Exception {
		// With fewer than two arguments only a message is printed; the sharding pool is closed
		// after work returns, but not if work throws.
		if(args.length>=2) {
			ItemsIndexCleaner cleaner = new ItemsIndexCleaner(args);
			cleaner.work();
			DbUtils.closeShardingPool();
		} else {
			Me.println("Missing parameter.");
		}
	}
	
	// 配置文件路径
	private String configFile;
	// 异常日志文件
	private String exceptionLogFile;
	// 数据库配置文件路径
	private String mysqlConfigFile;
	// 要索引的分表 ID 列表，可能多个
	private List<Integer> indexingShardingNoList = new ArrayList<Integer>();
	// 所有要索引的 shopId 列表
	private List<String> indexingShopIdList = new ArrayList<String>();
	// 商品 SaleStatus 值
	private int saleStatus = 0;

	// 用户对照表的分表读取辅助类
	private UserTableMapHelper userTableMapHelper;
	// 店铺信息的分表读取辅助类
	private ShopInfoHelper shopInfoHelper;
	// 读取分表中的商品数据时使用的数据库连接账号
	private String shardingUsername;
	// 读取分表中的商品数据时使用的数据库连接密码
	private String shardingPassword;

	// 权重规则辅助类
	private BookBoostHelper bookBoostHelper = null;

	/**
	 * These are defaults only; initialize replaces all three with the ProducerNum,
	 * ConsumerWaitTime and LimitConsumerQueueSize config values.
	 */
	private int producerNum = 1;
	private int consumerWaitTime = 1;
	private int limitConsumerQueueSize = 1024;

	/**
	 * Remote service that performs the actual index removal; initialize sets it and exits the
	 * process if it cannot be obtained.
	 */
	private ServiceInterface indexManageServer = null;
	
	/**
	 * 构造函数
	 * @param args
	 * @throws Exception
	 */
	public ItemsIndexCleaner(String[] args) throws Exception {
		String configFile = StringUtils.strVal(args[0]);
		String saleStatus = StringUtils.strVal(args[1]);// sale 或 sold
		// 检查参数
		checkBuilderParams(configFile, saleStatus);

		this.configFile = configFile;
		// After checkBuilderParams has accepted the value, sale maps to 0 and any other accepted
		// value to 1, comparing without case.
		this.saleStatus = "sale".equalsIgnoreCase(saleStatus) ? 0 : 1;

		Me.println("ConfigFile:" + configFile);
		Me.println("SaleStatus:" + saleStatus);
	}

	/**
	 * 初始化，检查配置文件等
	 * 
	 * @throws Exception
	 */
	private void initialize() throws Exception {
		Me.println("Start initialization...");
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		// 是否重建索引
		boolean isFullIndexing = StringUtils
				.intVal(reader.get("IsRebuildIndex")) > 0;
		// A rebuild run ends the process with status 0 before any other setting is read, so no
		// cleaning happens while a full rebuild is configured.
		if(isFullIndexing) {
			Me.println("End the process: parameter IsRebuildIndex is "+isFullIndexing);
			Me.exit(0);
		}
		
		// 异常日志文件名
		exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));
		// 索引文件存放目录
		String indexHomeDir = StringUtils.strVal(reader.get("IndexHome"));
		String indexDirPrefix = StringUtils
				.strVal(reader.get("IndexDirPrefix"));
		// MySQL 数据库连接配置文件
		mysqlConfigFile = StringUtils.strVal(reader.get("MySQLDBConfig"));

		producerNum = StringUtils.intVal(reader.get("ProducerNum"));
		consumerWaitTime = StringUtils.intVal(reader.get("ConsumerWaitTime"));
		limitConsumerQueueSize = StringUtils.intVal(reader
				.get("LimitConsumerQueueSize"));
		
		String indexManageServerConfig = StringUtils.strVal(reader.get("IndexManageServerConfig"));
		// The process exits with status 1 if the index manage server cannot be reached, so nothing
		// is cleaned.
		this.indexManageServer = RMIUtils.getRemoteServer(indexManageServerConfig, 3);
		if(this.indexManageServer==null) { //服务没有启动
			Me.println("indexManageServer is not started!");
			Me.exit(1);
		}

		// 解析要索引的分表 ID 列表
		indexingShardingNoList.clear();
		String indexingNodeListStr = StringUtils.strVal(reader
				.get("IndexingNodeList"));
		// Example: "3,0,5" gives [3, 5], because entries that do not parse to a positive number
		// are dropped.
		String[] nodes = indexingNodeListStr.split(",");
		for (int i = 0; i < nodes.length; i++) {
			int shardingNo = StringUtils.intVal(nodes[i]);
			if (shardingNo > 0) {
				// 分表ID
				indexingShardingNoList.add(new Integer(shardingNo));
			}
		}
		// An empty or all-invalid node list is fatal; work logs it and exits with status 1.
		if (indexingShardingNoList.size() <= 0) {
			throw new Exception(
					"Error: the parameter sharding number list is not a valid.");
		}

		// The index directories are only checked for presence here and are not used anywhere else
		// in this class.
		if ("".equals(indexHomeDir) || "".equals(indexDirPrefix)) {
			throw new Exception("Index directory not specified.");
		}

		// 创建元数据库连接，并初始化用户对照表读取辅助类
		DBOperator metaDbo = DbUtils.getMetaDbo(mysqlConfigFile);
		this.userTableMapHelper = new UserTableMapHelper();
		this.userTableMapHelper.init(metaDbo);
		// The meta connection is only needed while the helper initialises; later calls such as
		// getTableId and getDbParams go through the helper.
		metaDbo.close();

		// 获取所有要索引的 shopId
		DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);
		this.shopInfoHelper = new ShopInfoHelper();
		this.shopInfoHelper.init(shopDbo);

		ShardingRuleHelper shardingRuleHelper = new ShardingRuleHelper(
				configFile);
		// Each shard number maps to a shop ID range, and the on-sale shops of every range are
		// appended, so the list follows the configured shard order and keeps any duplicates.
		for (Integer shardingNo : this.indexingShardingNoList) {
			ShardingRuleItem shardingRuleItem = shardingRuleHelper
					.getShardingRuleItem(shardingNo);

			List<String> nodeShopIdList = ShopInfoHelper.getOnSaleShopIdList(
					shopDbo, shardingRuleItem.beginShopId,
					shardingRuleItem.endShopId);
			this.indexingShopIdList.addAll(nodeShopIdList);
		}
		shopDbo.close();

		// 读取分表实例时所用的账号
		reader.open(mysqlConfigFile);
		this.shardingUsername = StringUtils.strVal(reader.get("ShardingUsername"));
		this.shardingPassword = StringUtils.strVal(reader.get("ShardingPassword"));
		
		// 书籍权重规则辅助类初始化
		this.bookBoostHelper = new BookBoostHelper(mysqlConfigFile);
		this.bookBoostHelper.loadBoostData();
        // 将有权重变动的店铺商品标记为需要重建索引
		if(this.saleStatus==0 && !isFullIndexing) { // 只有在处理售卖中的商品的时候要执行此操作
			// Only in sale mode are shops with changed boost records flagged for reindexing. The
			// flagging runs before the changes are marked as handled, so if it throws, those
			// changes stay pending for the next run.
			List<String> shopIdList = this.bookBoostHelper.getNeedUpdateBoostRecords("shop");
			ItemUtils.updateShopBuildIndexStatus(false, shopIdList, shardingUsername, shardingPassword, shopInfoHelper, userTableMapHelper);
			// 并且更新权重变动状态标记
			this.bookBoostHelper.setBoostRecordUpdatedStatus("shop");
		}
	}

	/**
	 * 开始处理商品数据
	 * @throws Exception
	 */
	public void work() throws Exception {
		try {
			initialize();
		} catch (Exception e) {
			// Init failures end the process with status 1 after logging. If the failure happens
			// before ExceptionLog is read, exceptionLogFile is still null at this point.
			Me.println("\nInit failed, End the process.");
			Me.println("Error:" + e.getMessage());
			// 写入异常日志
			Me.writeException(exceptionLogFile, e);

			Me.exit(1);
		}

		long docCount = 0;
		// Sale mode adds up three counts: sharding-index documents, deleted-item rows and paused
		// shops.
		if (this.saleStatus == 0) {
			// 售卖中的商品
			docCount += cleanShardingIndex(0);
			// 已删除的商品和关闭店铺的商品
			docCount += cleanOtherItemsIndex();
		} else {
			// 售出的商品
			docCount += cleanShardingIndex(1);
		}
		
		System.out.println("Clean index docs "+docCount);
		
	}
	
	
	/**
	 * 已删除的商品和关闭店铺的商品
	 * @return
	 * @throws Exception
	 */
	private long cleanOtherItemsIndex() throws Exception {
		// 删除的item
		long docCount = cleanDeletedItems();
		
		// 关店铺的item
		docCount += cleanPauseShopItems();
		
		return docCount;
	}
	
	/**
	 * 删除的item
	 * @return
	 * @throws Exception
	 */
	private long cleanDeletedItems() throws Exception{
		// The 24*3600 offset means getCurrentTime counts seconds. Example: a run at 10:00 starts
		// the window at 00:00 of the previous day, so it covers 34 hours, and runs less than a day
		// apart overlap.
		String yesterday = TimeUtils.getDateTime(TimeUtils.getCurrentTime()-24*3600, "yyyy-MM-dd");
		long startTime = TimeUtils.getUnixTime(yesterday+" 00:00:00");
		long endTime = TimeUtils.getCurrentTime();
		
		DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);

		StringBuffer buffer = new StringBuffer();
		buffer.append(" SELECT itemId,'shop' as bizType,userId,number FROM deletedItem ");
		buffer.append(" WHERE (bizType in (1,3)) ");
		// The start time is inclusive and the end time exclusive, and both are compared with
		// delTime as quoted values.
		buffer.append(" && '"+startTime+"' <= delTime && delTime < '"+endTime+"' ");
		// A fixed itemId order keeps the LIMIT offset,step pages from skipping or repeating rows
		// while the table does not change.
		buffer.append(" ORDER BY itemId ASC ");
		
		final String querySql = buffer.toString();
		
		RecordBatchReader batchReader = new RecordBatchReader(0L, 20000000L, 1000L);
		batchReader.setWorker(
				new WorkerInterface() {
	            	long offset;
	            	long step;
	            	String limitClause;
	            	private List<Map<String, Object>> recordList;
					public Object work(Object... args)
							throws Exception {
						// The batch reader passes the offset and page size; for example, offset
						// 3000 with step 1000 gives LIMIT 3000,1000.
						offset = StringUtils.longVal(args[0]);
						step = StringUtils.longVal(args[1]);
						limitClause = " LIMIT "+offset+","+step;
						recordList = shopDbo.getAll(querySql+limitClause);
						if(recordList==null || recordList.size()==0){
							return 0;							
						} else{
							List<Map<String, Object>> itemInfoList = new ArrayList<Map<String, Object>>();
							Map<String, Object> itemInfo = null;
							for(Map<String, Object> record : recordList){
								itemInfo = new HashMap<String, Object>();
								itemInfo.put("itemId", StringUtils.strVal(record.get("itemId")));
								
								String userId = StringUtils.strVal(record.get("userId"));
								itemInfo.put("userId", userId);
								
								itemInfo.put("bizType", "shop");
								
								int number = StringUtils.intVal(record.get("number"));
								// A positive number marks the item as on sale ("0") and zero or
								// less marks it as sold ("1"), the same codes cleanShardingIndex
								// uses.
								if(number > 0){
									itemInfo.put("saleStatus", "0");
								} else{
									itemInfo.put("saleStatus", "1");
								}
								
								// The shop ID is resolved through the helper that initialize
								// loaded, not read from deletedItem.
								String shopId = shopInfoHelper.getShopId(userId);
								itemInfo.put("shopId", shopId);
								
								itemInfoList.add(itemInfo);
							}
							
							Map<String,Object> parameters = new HashMap<String,Object>();
							parameters.put("itemInfoList", itemInfoList);
							// Each non-empty page goes to the server as a single
							// CleanIndex4Violative request.
							indexManageServer.work("CleanIndex4Violative", parameters);
							// The page's row count goes back to the reader, which stops at an empty page.
							int rows = recordList.size();
							recordList.clear();
							return rows;
						}
					}
				});
		
		// start drives the worker page by page, and its return value is reported as the
		// deleted-item count.
		long totalDoc = batchReader.start();
		
		shopDbo.close();
		
		return totalDoc;
	}
	
	// 关店铺的item
	private long cleanPauseShopItems() throws Exception {
		DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);
		
		StringBuffer shopBuffer = new StringBuffer();
		shopBuffer.append(" SELECT shopId, userId ");
		shopBuffer.append(" FROM shopInfo ");
		shopBuffer.append(" WHERE shopStatus='pause' ");
		
		// All paused shops are loaded in one query, and the shop connection is closed before any
		// item database is opened.
		List<Map<String, Object>> list = shopDbo.getAll(shopBuffer.toString());
		shopDbo.close();
		
		int length = list.size();
		
		Map<String,Object> parameters = new HashMap<String,Object>();
		List<Map<String, Object>> itemInfoList = null;
		for (Map<String, Object> shopInfo : list) {
			String userId = StringUtils.strVal(shopInfo.get("userId"));
			String shopId = StringUtils.strVal(shopInfo.get("shopId"));
			
			String tableId = userTableMapHelper.getTableId(userId);
			
			// getItemDbo has already logged a failed connection; that shop is skipped.
			DBOperator itemDbo = this.getItemDbo(userId);
			if(itemDbo == null) {
				continue;
			}
			try{
				String saleTableName = ItemUtils.getItemTableName(tableId, 0);
				String soldTableName = ItemUtils.getItemTableName(tableId, 1);
				
				// userId and shopId are inlined unquoted, so every row carries its owner and shop;
				// saleStatus is fixed per table, 0 for the sale table and 1 for the sold table.
				String sql = "SELECT itemId, 'shop' as bizType," + userId + " as userId," + shopId
						 + " as shopId,0 as saleStatus FROM " + saleTableName
								+ " WHERE userId = " + userId;
				sql+=" UNION ";
				sql+=("SELECT itemId, 'shop' as bizType," + userId + " as userId," + shopId 
						+ " as shopId, 1 as saleStatus FROM " + soldTableName
								+ " WHERE userId = " + userId );
				
				itemInfoList = itemDbo.getAll(sql);
				
				if(itemInfoList==null || itemInfoList.size()==0){
					// continue still runs the finally block, so the connection is also closed for
					// shops with no items.
					continue;
				} else{
					// One parameters map is reused for all shops; clearing it drops the previous
					// shop's list before this shop's request.
					parameters.clear();
					parameters.put("itemInfoList", itemInfoList);				
				}
			} finally{
				itemDbo.close();
			}
			
			// Sent after the item connection is closed: one request per paused shop that has
			// items.
			this.indexManageServer.work("CleanIndex4Violative", parameters);
		}
		
		list.clear();
		
		// The count is the number of paused shops, including skipped ones, not the number of item
		// rows.
		return length;
	}

	/**
	 * 清理指定类型的商品的索引
	 * 
	 * @param saleStatus
	 *            商品分类：0 为 sale，1 为 sold
	 * @return
	 * @throws Exception
	 */
	private long cleanShardingIndex(int saleStatus) throws Exception {
		long newDocsCount = 0;

		/*
		 * 根据商品状态查询商品
		 */
		IncrShopItemQueryHandler itemQueryHandler = new IncrShopItemQueryHandler(
				saleStatus);

		/*
		 * 从分表中读取商品记录，放入消费者队列等待处理
		 */
		ShopItemReader itemReader = new ShopItemReader(this.userTableMapHelper, this.shopInfoHelper);
		itemReader.setShardingDbAccount(this.shardingUsername, this.shardingPassword);
		itemReader.setRecordParams(0L, 10000000L, 2000L);
		itemReader.setItemSaleStatus(saleStatus);
		itemReader.setExceptionLogFile(exceptionLogFile);
		itemReader.setItemQueryHandler(itemQueryHandler); // 建立数据库查询设置参数

		// A ProducerNum of 0 becomes a single thread.
		int threadNum = this.producerNum == 0 ? 1 : this.producerNum;

		// 对读到的商品信息进行索引处理
		IncrShopItemIndexHandler itemIndexHandler = null;
		itemIndexHandler = new IncrShopItemIndexHandler(this.indexManageServer);

		itemIndexHandler.setItemSaleStatus(saleStatus);
		itemIndexHandler.setShopInfoHelper(this.shopInfoHelper);

		ItemProcessFramework framework = new ItemProcessFramework();
		framework.setConsumerWaitTime(this.consumerWaitTime);
		framework.setThreadNum(threadNum);
		framework.setExceptionLogFile(exceptionLogFile);
		framework.setConsumerQueueLimitSize(this.limitConsumerQueueSize); // 设置消费者队列的长度
		// The shops of every shard go into a single framework run, and the query handler, reader
		// and index handler all use the same saleStatus.
		framework.setShopIdList(this.indexingShopIdList);
		framework.setItemReader(itemReader);
		framework.setItemIndexHandler(itemIndexHandler);
		newDocsCount = framework.work();
		return newDocsCount;
	}

	/**
	 * 检查构建索引时接收的参数是否可用
	 * 
	 * @param configFile
	 *            配置文件路径
	 * @param saleStatus
	 *            商品分类
	 * @throws Exception
	 */
	private void checkBuilderParams(String configFile, String saleStatus)
			throws Exception {
		File file = new File(configFile);
		// isFile is false both for a missing path and for a directory.
		if (!file.isFile()) {
			throw new Exception("Error: configuration file [" + configFile
					+ "] is not a valid");
		}

		if (!StringUtils.inArray(saleStatus, new String[] { "sale", "sold" })) {
			throw new Exception("Error: the parameter saleStatus is not a valid.");
		}
	}

	/**
	 * 将商品信息中表明已经建立的索引状态更改
	 * @param itemInfoList
	 */
	private void updateShopSaleItemIndexStatus(List<Map<String, Object>> itemInfoList) {
		// Opens and closes one item-database connection per item and clears isBuildIndex in the
		// sale table; an item whose connection fails is skipped after the failure is logged.
		for(Map<String, Object> itemInfo : itemInfoList) {
			String itemId = StringUtils.strVal(itemInfo.get("itemId"));
			String userId = StringUtils.strVal(itemInfo.get("userId"));

			DBOperator itemDbo = this.getItemDbo(userId);
			if(itemDbo == null) {
				continue;
			}
			
			try{
				String tableId = this.userTableMapHelper.getTableId(userId);
				String itemTableName = ItemUtils.getItemTableName(tableId, 0);
				// itemId is inlined unquoted into the statement.
				String updateSql = "UPDATE "+itemTableName+" SET isBuildIndex=0 WHERE itemId = "+itemId;
				itemDbo.executeUpdate(updateSql);
			}finally{
				itemDbo.close();
			}
		}
	}

	/**
	 * 创建用户所在商品分库的连接，失败时写入异常日志并返回 null
	 * @param userId
	 * @return
	 */
	private DBOperator getItemDbo(String userId) {
		Map<String,Object> params = this.userTableMapHelper.getDbParams(userId);
		String host = StringUtils.strVal(params.get("masterHost"));
		String dbName = StringUtils.strVal(params.get("dbName"));
		
		DBOperator itemDbo = null;
		
		try {
			// Missing routing data is turned into an exception so that it is logged the same way
			// as a connection failure; in both cases the caller gets null.
			if("".equals(host) || "".equals(dbName)) {
				throw new Exception("ItemsIndexCleaner :userId["+userId+"];host["+host+"];dbName["+dbName+"] create connection exception");
			}
			
			itemDbo = new DBOperator(host, dbName, this.shardingUsername, this.shardingPassword);
		} catch(Exception e) {
			Me.writeException(this.exceptionLogFile, e);
		}
		
		return itemDbo;
	}
}
