/*
 * Builds Lucene indexes of stall book items, either on sale or sold, split into numbered shards.
 * The entry point checks its two arguments, then work() runs initialize() and buildIndex() in that
 * order, and any failure in either step ends the process. initialize() reads the config file and
 * fills the shard directories, the shopId-to-shard map, the shop list and the helpers, all of
 * which buildIndex() reads. buildIndex() opens one IndexWriter per listed shard and passes the
 * reader and index handler to ItemProcessFramework. It then optimizes and closes each writer and
 * returns the document total, which work() writes back to the config file.
 */
package com.obdevel.search.service.book.core.index.builder;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.handler.ItemFillHandler;
import com.obdevel.search.service.book.core.index.handler.StallItemIndexHandler;
import com.obdevel.search.service.book.core.index.handler.StallItemQueryHandler;
import com.obdevel.search.service.book.core.score.BookBoostHelper;
import com.obdevel.search.service.book.core.score.BookSimilarity;
import com.obdevel.search.service.book.core.util.ShardingRuleHelper;
import com.obdevel.search.service.book.core.util.ShardingRuleItem;
import com.obdevel.search.service.book.util.BookTagProvider;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * 古旧书撸索引
 */
public class StallItemsBuilder {

	/**
	 * Needs at least two arguments, the config file path and the sale status; with fewer it only
	 * prints a message.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length >= 2) {
			StallItemsBuilder indexer = new StallItemsBuilder(args);
			indexer.work();
		} else {
			Me.println("Missing parameter.");
		}
	}

	/**
	 * Set on every shard writer in buildIndex.
	 */
	private final Similarity similarity = new BookSimilarity(); // 评价器
	private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);

	private String configFile;
	/**
	 * 0 also decides, in initialize, whether the tag provider is loaded.
	 */
	private int saleStatus = 0; // 索引的销售状态 0:在售的,1:已售的，
	/**
	 * Only positive numbers from IndexingNodeList are kept, so "2,0,5" gives [2, 5].
	 */
	private List<Integer> indexingShardingNoList = new ArrayList<Integer>(); // 索引的分片序号
	private List<String> indexingShopIdList = new ArrayList<String>(); // 列出待撸索引的shopId
	private String exceptionLogFile; // 异常日志文件
	/**
	 * Keys are "Sharding_N" for N from 1 to IndexShardingCount; buildIndex expects an entry for
	 * every number in indexingShardingNoList.
	 */
	private Map<String, String> shardingIndexDirMap = new HashMap<String, String>(); // 索引分片的根目录
	/**
	 * Filled at the start of buildIndex and closed at its end, after the framework has finished.
	 */
	private Map<String, IndexWriter> shardingBuilderMap = new HashMap<String, IndexWriter>(); // 索引分片生成器
	/**
	 * Covers every configured shard, not only the ones being indexed, and is handed to
	 * StallItemIndexHandler.
	 */
	private Map<String, String> shopIdToShardingMap = new HashMap<String, String>(); // shopId到分片号的映射
	private double bufferRAMSize = 32.0; // 写索引时RAM缓冲池大小
	private String shardingUsername, shardingPassword; // 分片数据库连接用户名和口令
	/**
	 * These three defaults are always overwritten in initialize from RecordStart, RecordEnd and
	 * RecordStep.
	 */
	private long recordStart = 0; // 数据库记录扫描起始位置
	private long recordEnd = 10000000; // 数据库记录扫描结束位置
	private long recordStep = 1000; // 数据库查询的每次步长
	private boolean isUpdateBuildStatus = false;
	/**
	 * Stays an empty list if loading fails, so no shops are then removed from indexingShopIdList.
	 */
	private List<String> stopIndexRoster = new ArrayList<String>(); // 禁用索引的店铺ID列表
	private BookTagProvider tagProvider;
	private BookBoostHelper bookBoostHelper = null;
	private ShopInfoHelper shopInfoHelper ; // 店铺信息助手
	private UserTableMapHelper userTableMapHelper; // 店铺所在分表的映射关系

	/**
	 * Even in incremental mode, a shard with no existing index on disk is created from scratch.
	 */
	private boolean isFullIndexing = true; // 全量建索引或者增量建索引
	private boolean isDebug = true;
	/**
	 * A value of 0 becomes a single producer thread in buildIndex.
	 */
	private int producerNum = 1;
	private int consumerWaitTime = 1;
	private int limitConsumerQueueSize = 1024;

	/**
	 * 构造函数
	 * @param args
	 * @throws Exception
	 */
	public StallItemsBuilder(String[] args) throws Exception {
		Me.println("Hello, StallItemsBuilder. " + new Date());
		// Both values are validated before any field is assigned, so bad input throws out of the
		// constructor and out of main.
		String configFile = StringUtils.strVal(args[0]);
		String saleStatus = StringUtils.strVal(args[1]);
		checkBuilderParams(configFile, saleStatus);
		this.configFile = configFile;
		// Any value other than "sale" (ignoring case) maps to 1; after the check above that means
		// "sold".
		this.saleStatus =  "sale".equalsIgnoreCase(saleStatus) ? 0 : 1;
		Me.println("ConfigFile:" + configFile);
		Me.println("SaleStatus:" + saleStatus);
	}

	public void work() throws Exception {
		// 执行初始化工作
		try {
			// initialize must run first, because buildIndex reads the maps, lists and helpers it
			// fills.
			this.initialize();
		} catch (Exception e) {
			Me.println("\nInit failed, End the process.");
			Me.println("Error:" + e.getMessage());
			Me.writeException(this.exceptionLogFile, e);
			Me.exit(1);
		}

		// 建索引
		long indexDocsTotal = 0;
		try {
			// Reached only when initialization succeeded, since a failure there exits the process.
			indexDocsTotal = this.buildIndex();
		} catch (Exception e) {
			Me.println("\nCreate index fails, End the process.");
			Me.println("Error:" + e.getMessage());
			Me.writeException(this.exceptionLogFile, e);
			Me.exit(1);
		}

		// 撸索引结束，执行结束工作
		ConfigReader reader = new ConfigReader();
		// Stores the document count of the indexed shards in the same config file that was read at
		// startup.
		reader.open(configFile);
		reader.set("IndexDocsTotal", String.valueOf(indexDocsTotal));
		reader.close();

		// 回写调价记录的更新状态
		bookBoostHelper.setBoostRecordUpdatedStatus("bookstall");

		Me.println("Completed. " + new Date());
		Me.exit(0);
	}

	/**
	 * 创建各分片的索引
	 * 
	 * @return 各分片索引的文档总数
	 */
	private long buildIndex() throws Exception {
		long beginTimeAll = TimeUtils.getCurrentTime();
		Me.println("Create index mode [ " + (this.isFullIndexing ? "Full" : "Increment") + " ]. ");

		// 初始化各个索引分片的索引初始化
		for (Integer shardingNo : this.indexingShardingNoList) {
			// 磁盘索引生成器
			String nodeKey = "Sharding_" + shardingNo;
			String shardingIndexDir = this.shardingIndexDirMap.get(nodeKey);
			Directory diskIndexDir = FSDirectory.open(new File(shardingIndexDir));
			// Called before the writer is opened, because a Lucene IndexWriter cannot open a
			// directory whose write lock is still held.
			IndexUtils.unlockIndex(diskIndexDir);
			// Full mode passes create=true, which discards the existing index content; incremental
			// mode appends unless no index exists yet.
			boolean isRebuild = this.isFullIndexing; // 全量重建还是增量重建
			if (!IndexUtils.indexExists(diskIndexDir)) {
				isRebuild = true;
			}
			IndexWriter builder = new IndexWriter(diskIndexDir, this.analyzer, isRebuild,
					IndexWriter.MaxFieldLength.LIMITED);
			builder.setSimilarity(this.similarity);
			// The RAM buffer size in MB comes from the BufferRAMSize config key.
			builder.setUseCompoundFile(true);
			builder.setRAMBufferSizeMB(this.bufferRAMSize);
			this.shardingBuilderMap.put(nodeKey, builder);
		}

		// 0. 初始化查询生成器
		StallItemQueryHandler stallItemQueryHandler =
				new StallItemQueryHandler(this.saleStatus, this.isFullIndexing);
		
		// 1. 初始化添加字段对象
		ItemFillHandler itemFillHandler = new ItemFillHandler(shopInfoHelper, tagProvider);

		// 2. 配置读取器
		ShopItemReader itemReader = new ShopItemReader(this.userTableMapHelper, this.shopInfoHelper);
		itemReader.setShardingDbAccount(this.shardingUsername, this.shardingPassword);
		itemReader.setRecordParams(this.recordStart, this.recordEnd, this.recordStep);
		itemReader.setItemSaleStatus(this.saleStatus);
		itemReader.setItemQueryHandler(stallItemQueryHandler);
		itemReader.setExceptionLogFile(this.exceptionLogFile);
		itemReader.setItemFillHandler(itemFillHandler);
		// Only 0 is replaced; any other value is passed to the framework unchanged.
		int threadNum = (this.producerNum == 0) ? 1 : this.producerNum;

		// 3. 配置索引生成器
		StallItemIndexHandler itemIndexHandler =
				new StallItemIndexHandler(this.shardingBuilderMap, this.shopIdToShardingMap
						, this.bookBoostHelper);
		itemIndexHandler.setItemSaleStatus(this.saleStatus);
		itemIndexHandler.setIndexingShardingRoster(this.indexingShardingNoList);

		// 4. 配置构建索引的框架
		ItemProcessFramework framework = new ItemProcessFramework();
		framework.setConsumerWaitTime(this.consumerWaitTime);
		framework.setThreadNum(threadNum); // 生产者数量
		framework.setExceptionLogFile(this.exceptionLogFile);
		framework.setConsumerQueueLimitSize(this.limitConsumerQueueSize);
		framework.setShopIdList(indexingShopIdList); // 设置待撸索引的shopId列表

		framework.setItemReader(itemReader);
		framework.setItemIndexHandler(itemIndexHandler);

		// 执行建索引工作
		long newDocsCount = framework.work();

		// 5. 关闭各个索引分片构建工作
		long docsTotal = 0;
		for (Integer shardingNo : this.indexingShardingNoList) {
			String nodeKey = "Sharding_" + shardingNo;
			IndexWriter builder = this.shardingBuilderMap.get(nodeKey);
			// Merges segments before counting. numDocs covers the whole shard, so in incremental
			// mode the total also includes older documents and differs from newDocsCount.
			builder.optimize();		
			int numDocs = builder.numDocs();
			builder.close();
			docsTotal += numDocs;			
		}

		// 6. 打印结束信息
		long endTimeAll = TimeUtils.getCurrentTime();
		// Prints documents added in this run over documents now held in the indexed shards.
		Me.print("Completed indexing, Index documents " + newDocsCount + "/" + docsTotal + " docs, ");
		Me.println("Total time " + TimeUtils.format(endTimeAll - beginTimeAll) + " seconds.");
		Me.println();
		return docsTotal;
	}

	/**
	 * The config path must be a regular file and the sale status must be "sale" or "sold";
	 * otherwise it throws.
	 */
	private void checkBuilderParams(String configFile, String saleStatus) throws Exception {
		File file = new File(configFile);
		if (!file.isFile()) {
			throw new Exception("Error: configuration file [" + configFile + "] is not a valid");
		}
		if (!StringUtils.inArray(saleStatus, new String[] {"sale", "sold"})) {
			throw new Exception("Error: the parameter saleStatus is not a valid.");
		}
	}

	/**
	 * 组件初始化
	 * @throws Exception
	 */
	private void initialize() throws Exception {
		Me.println("Start initialization...");

		// 读配置参数
		ConfigReader reader = new ConfigReader();
		reader.open(this.configFile);
		// Read first so that later initialization failures can be logged to this file.
		this.exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));
		this.bufferRAMSize = StringUtils.doubleVal(reader.get("BufferRAMSize"));

		// 0.0.1 基本配置参数
		this.isFullIndexing = StringUtils.intVal(reader.get("IsRebuildIndex")) > 0; // 是否全量更新
		this.recordStart = StringUtils.longVal(reader.get("RecordStart"));
		this.recordEnd = StringUtils.longVal(reader.get("RecordEnd"));
		this.recordStep = StringUtils.longVal(reader.get("RecordStep"));

		// 生产/消费者线程数
		this.producerNum = StringUtils.intVal(reader.get("ProducerNum"));
		this.consumerWaitTime = StringUtils.intVal(reader.get("ConsumerWaitTime"));
		this.limitConsumerQueueSize = StringUtils.intVal(reader.get("LimitConsumerQueueSize"));
		this.isUpdateBuildStatus = StringUtils.intVal(reader.get("IsUpdateBuildStatus")) > 0; // 是否更新撸索引状态

		String indexHomeDir = StringUtils.strVal(reader.get("IndexHome"));
		String indexDirPrefix = StringUtils.strVal(reader.get("IndexDirPrefix"));
		int indexShardingCount = StringUtils.intVal(reader.get("IndexShardingCount"));
		String mysqlConfigFile = StringUtils.strVal(reader.get("MySQLDBConfig"));
		String redisConfigFile = StringUtils.strVal(reader.get("RedisDBConfig"));
		String stopListFile = StringUtils.strVal(reader.get("StopIndexShopListFile"));
		String disableListFile = StringUtils.strVal(reader.get("DisableIndexShopList"));
		boolean isLoadTagBase = 1 == StringUtils.intVal(reader.get("IsLoadTagBase"));

		this.isDebug = StringUtils.intVal(reader.get("IsDebug")) > 0;
		String debugShopIdStr = StringUtils.strVal(reader.get("DebugShopList"));

		// 0.0.2 待撸索引的分片序号列表
        this.indexingShardingNoList.clear();
		// Each comma-separated entry is parsed separately; non-positive results are dropped below.
		String indexingNodeListStr = StringUtils.strVal(reader.get("IndexingNodeList"));
		String[] nodes = indexingNodeListStr.split(",");
		for (int i=0; i<nodes.length; i++) {
			int shardingNo = StringUtils.intVal(nodes[i]);
			if (shardingNo > 0) {
				this.indexingShardingNoList.add(new Integer(shardingNo));
			}
		}
		// At least one positive shard number is required.
		if (this.indexingShardingNoList.size() <= 0) {
			throw new Exception("Error: the parameter sharding number list is not a valid.");
		}

		// 1. 索引文件存放地址
		if (!"".equals(indexHomeDir) && !"".equals(indexDirPrefix)) {
			for (int shardingNo = 1; shardingNo <= indexShardingCount; shardingNo++) {
				String diskIndexDir = indexHomeDir + "/" + indexDirPrefix + shardingNo;
				String shardingIndexDir = IndexUtils.confirmIndexDir(diskIndexDir);
				String nodeKey = "Sharding_" + shardingNo;
				this.shardingIndexDirMap.put(nodeKey, shardingIndexDir);
			}
		} else {
			throw new Exception("Index directory not specified.");
		}

		// 2. 分表的映射关系
		DBOperator metaDbo = DbUtils.getMetaDbo(mysqlConfigFile); // 只需要分表的映射关系
		this.userTableMapHelper = new UserTableMapHelper();
		this.userTableMapHelper.init(metaDbo);
		// The meta connection is needed only to load the table mapping, so it is closed at once.
		metaDbo.close();

		// 3. 获取分片内的shopid对分片号的映射
		DBOperator stallDbo = DbUtils.getStallDbo(mysqlConfigFile);
		this.shopInfoHelper = new ShopInfoHelper();
		// This connection stays open for the shard shop lists below and is closed after them.
		this.shopInfoHelper.init(stallDbo);

		ShardingRuleHelper shardingRuleHelper = new ShardingRuleHelper(this.configFile); //配置
		// If shop ranges overlap, a shop found in a later shard overwrites the mapping from an
		// earlier one.
		for (int shardingNo = 1; shardingNo <= indexShardingCount; shardingNo++) {
			ShardingRuleItem shardingRuleItem = shardingRuleHelper.getShardingRuleItem(shardingNo);
			List<String> nodeShopIdList =
					ShopInfoHelper.getShardingShopIdList(stallDbo, shardingRuleItem.beginShopId
							, shardingRuleItem.endShopId);
			for (String shopId : nodeShopIdList) {
				shopIdToShardingMap.put(shopId, String.valueOf(shardingNo));
			}
		}

		// 4. 读取禁用索引的店铺列表
		ArtEcho.echo("Read the roster of banned index...");
		// A failure here is logged but does not stop initialization; the printed count then shows
		// the empty roster.
		boolean isOK = true;
		try {
			stopIndexRoster = ShopInfoHelper.getStopIndexRoster(this.saleStatus, stopListFile
							, disableListFile);
		} catch (Exception e) {
			Me.writeException(this.exceptionLogFile, e);
			isOK = false;
		}
		Me.println((isOK ? "[ OK ] " : "[ Failure ] ") + stopIndexRoster.size());

		// Collects shops only for the shards being indexed, using each shard's shopId range.
		for (Integer shardingNo : this.indexingShardingNoList) {
			ShardingRuleItem shardingRuleItem = shardingRuleHelper.getShardingRuleItem(shardingNo);
			// 获取分片内的在售店铺列表
			List<String> nodeShopIdList = ShopInfoHelper
					.getOnSaleShopIdList(stallDbo, shardingRuleItem.beginShopId, shardingRuleItem.endShopId);
			this.indexingShopIdList.addAll(nodeShopIdList);
		}
		stallDbo.close();

		// removeAll drops every occurrence of each listed shopId.
		this.indexingShopIdList.removeAll(stopIndexRoster);

		// 是否是调试模式，调试模式只跑部分店铺
		if (this.isDebug && !"".equals(debugShopIdStr)) {
			this.indexingShopIdList.clear(); // 清空待撸索引列表
			
			String[] shopIdArr = debugShopIdStr.split(",");
			for (String shopId : shopIdArr) {
				this.indexingShopIdList.add(shopId);
 			}
		}

		// 5. 加载调价数据
		this.bookBoostHelper = new BookBoostHelper(mysqlConfigFile);
		// Loaded before indexing; work() later calls setBoostRecordUpdatedStatus on this helper.
		this.bookBoostHelper.loadBoostData();

		// 6. 加载类目ID标签接口客户端
		if (saleStatus == 0 && isLoadTagBase) {
			try {
				this.tagProvider = new BookTagProvider(redisConfigFile);
				this.tagProvider.setExceptionLogFile(this.exceptionLogFile);
			} catch (Exception e) {
				Me.writeException(this.exceptionLogFile, e);
			}
		}

		// The reader is reopened on the MySQL config file to get the shard database account, which
		// buildIndex passes to ShopItemReader.
		reader.open(mysqlConfigFile);
		this.shardingUsername = StringUtils.strVal(reader.get("ShardingUsername"));
		this.shardingPassword = StringUtils.strVal(reader.get("ShardingPassword"));

		Me.println("Completed initialization.\n");
	}
}
