/*
 * Builds Lucene indexes of shop book items, one index directory per sharding node, from a
 * configuration file path and a sale or sold flag. The constructor validates the two arguments.
 * `work` then runs `initialize`, which reads settings, loads helpers and builds the shop-to-node
 * map and the shop ID list into fields. `buildIndex` then opens a writer per listed node, hands
 * the writers and helpers to `ItemProcessFramework`, and optimizes, counts and closes each writer.
 * The fields are shared state that `initialize` fills and `buildIndex` reads, so `initialize` must
 * run first. The run writes the document total back into the config file and ends the process with
 * exit code 0 or 1.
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
import com.obdevel.search.service.book.core.index.handler.ShopItemIndexHandler;
import com.obdevel.search.service.book.core.index.handler.ShopItemQueryHandler;
import com.obdevel.search.service.book.core.index.handler.ShopItemStatusHandler;
import com.obdevel.search.service.book.core.score.BookBoostHelper;
import com.obdevel.search.service.book.core.score.BookSimilarity;
import com.obdevel.search.service.book.core.util.ShardingRuleHelper;
import com.obdevel.search.service.book.core.util.ShardingRuleItem;
import com.obdevel.search.service.book.util.BookTagProvider;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.io.File;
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
 * 书店简单索引生成程序
 * 
 * 通过第1个参数指定配置文件路径
 * 通过第2个参数指定在售或已售 (sale|sold)
 * 
 */
public class ShopItemsBuilder {
	// Java入口
	// [args] 为运行参数
	public static void main(String[] args) throws Exception {
		// Both the config path and the sale status are required; with fewer arguments the program
		// prints a message and returns without building anything.
		if (args.length < 2) {
			Me.println("Missing parameter.");
			return;
		}
		// The constructor throws if the config file is not a regular file or the status is not
		// accepted, and `main` passes that exception on.
		ShopItemsBuilder indexer = new ShopItemsBuilder(args);
		indexer.work();
	}
	
	// 相似度计算
	private final Similarity similarity = new BookSimilarity();
	// 分词器
	private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	// 配置文件路径
	private String configFile;
	
	// 商品售卖状态；在售=0，已售=1
	private int saleStatus = 0;
	// 需要创建索引的分库分表节点列表
	private List<Integer> indexingShardingNoList = new java.util.ArrayList<Integer>();
	// 需要索引的店铺ID列表
	private List<String> indexingShopIdList = new java.util.ArrayList<String>();
	// 异常日志文件路径
	private String exceptionLogFile;
	// 各分片节点索引目录映射表
	private Map<String, String> shardingIndexDirMap = new java.util.HashMap<String, String>();
	// 索引构建器映射表
	private Map<String, IndexWriter> shardingBuilderMap = new java.util.HashMap<String, IndexWriter>();
	// 店铺ID与分片节点映射表
	private Map<String, String> shopIdToShardingMap = new java.util.HashMap<String, String>();
	// IndexWriter内存缓冲
	private double bufferRAMSize = 32;
	// 分库分表集群用户名
	private String shardingUsername;
	// 分库分表集群密码
	private String shardingPassword;
	// 开始记录 <未指定开始店铺ID的开始商品记录数>
	private long recordStart = 0;
	// 结束记录 <未指定结束店铺ID的结束商品记录数>
	private long recordEnd = 10000000;
	// 跳跃记录 <未指定跳跃间隔的商品跳跃间隔数>
	private long recordStep = 1000;
	// 是否更新编目任务状态
	private boolean isUpdateBuildStatus = false;

	// 禁索列表<停索+封店>
	private List<String> stopIndexRoster = new java.util.ArrayList<String>();
	// 标签库信息获取器
	private BookTagProvider tagProvider;
	// 热度信息提供器（评分因子）
	private BookBoostHelper bookBoostHelper = null;
	// 店铺基础信息助手
	private ShopInfoHelper shopInfoHelper;
	// 用户表位置映射助手
	private UserTableMapHelper userTableMapHelper;
	// 是否全量索引
	private boolean isFullIndexing = true;
	// 是否调试
	private boolean isDebug = true;
	
	
	/** 生产者数量 **/
	private int producerNum = 1;
	/** 消费者最大等待时间 **/
	private int consumerWaitTime = 1;
	/** 消费者队列大小限制 **/
	private int limitConsumerQueueSize = 1024;

	
	/**
	 * 构造器
	 * @param args 运行参数列表
	 * @throws Exception 加载参数异常时会抛出
	 */
	public ShopItemsBuilder(String[] args) throws Exception {
		Me.println("Hello, ShopItemsBuilder. " + new java.util.Date());
		// 配置文件全路径
		String configFile = StringUtils.strVal(args[0]);
		System.out.println("configFile====" + configFile);
		// 商品售卖状态 （在售：sale ｜ 已售：sold）
		String saleStatus = StringUtils.strVal(args[1]);
		System.out.println("saleStatus====" + saleStatus);

		// Validation runs before any field is assigned, so a rejected argument leaves no partly
		// set builder.
		checkBuilderParams(configFile, saleStatus);

		this.configFile = configFile;
		// Only values accepted by `checkBuilderParams` reach here; "sale" in any case maps to 0
		// and anything else, that is "sold", maps to 1.
		this.saleStatus = "sale".equalsIgnoreCase(saleStatus) ? 0 : 1;

		Me.println("ConfigFile:" + configFile);
		Me.println("SaleStatus:" + this.saleStatus);
	}

	/**
	 * 执行入口
	 */
	public void work() throws Exception {
		
		// `initialize` fills the node list, the directory map, the helpers and the shop list that
		// `buildIndex` depends on, so its failure ends the process with exit code 1 instead of
		// continuing.
		try {
			initialize();
		} catch (Exception e) {
			Me.println("\nInit failed, End the process.");
			Me.println("Error:" + e.getMessage());
			Me.writeException(exceptionLogFile, e);
			// A failed run ends with exit code 1, a successful one with 0.
			Me.exit(1);
		}

		// 书籍总量记录条数
		long indexDocsTotal = 0;
		
		// 建立索引
		try {
			// The value returned is the sum of documents across all listed node indexes after the
			// run, not only the documents added in this run.
			indexDocsTotal = buildIndex();
		} catch (Exception e) {
			Me.println("\nCreate index fails, End the process.");
			Me.println("Error:" + e.getMessage());
			Me.writeException(exceptionLogFile, e);
			Me.exit(1);
		}

		// 当前索引记录总数写入至配置文件
		ConfigReader reader = new ConfigReader();
		// In non-debug mode `IsRebuildIndex` is reset to 0, so the next run is incremental
		// (`isFullIndexing` is `IsRebuildIndex > 0`) unless the config is edited again.
		reader.open(configFile);
		reader.set("IndexDocsTotal", String.valueOf(indexDocsTotal));
		// 是否是调试模式，如果非调试模式，索引结束后重新将IsRebuildIndex置为0
		if (!this.isDebug) {
			reader.set("IsRebuildIndex", "0");
		}
		reader.close();
		reader = null;
		
		//店铺索引结束后更新评分信息
		bookBoostHelper.setBoostRecordUpdatedStatus("shop");

		Me.println("Completed. " + new java.util.Date());
		// Exit code 0 is reached only after both stages and the config write have completed.
		Me.exit(0);
	}

	/**
	 * 创建店铺商品索引
	 * @return 返回索引中的文档记录总数
	 * @throws Exception
	 */
	private long buildIndex() throws Exception {
		
		long beginTimeAll = TimeUtils.getCurrentTime();
		Me.println("Create index mode [ " + (this.isFullIndexing ? "Full" : "Increment") + " ]. ");

		// 构建各分片节点的索引器
		for (Integer shardingNo : indexingShardingNoList) {
			// Keys use the same "Sharding_n" form that `initialize` builds for nodes 1 to
			// `IndexShardingCount`; a listed node above that count has no directory entry.
			String nodeKey = "Sharding_" + shardingNo;

			String shardingIndexDir = this.shardingIndexDirMap.get(nodeKey);
			Directory diskIndexDir = FSDirectory.open(new File(
					shardingIndexDir));
			IndexUtils.unlockIndex(diskIndexDir);
			boolean isRebuild = isFullIndexing;
			// Incremental mode appends to the existing index, but when no index exists yet the
			// writer must create one, so `isRebuild` is forced to true.
			if (!IndexUtils.indexExists(diskIndexDir)) {
				isRebuild = true;
			}
			// 创建Writer
			IndexWriter builder = new IndexWriter(diskIndexDir, analyzer,
					isRebuild, IndexWriter.MaxFieldLength.LIMITED);
			// The custom similarity is set on the writer so that values computed while indexing,
			// such as length norms, follow `BookSimilarity`.
			builder.setSimilarity(similarity);

			builder.setUseCompoundFile(true);
			// The buffer size comes from `BufferRAMSize` in the config, which replaces the field
			// default of 32 MB.
			builder.setRAMBufferSizeMB(this.bufferRAMSize);

			// 记录索引构建器
			this.shardingBuilderMap.put(nodeKey, builder);
		}

		// 图书查询处理器 <SaleStatus为加工参数>
		ShopItemQueryHandler shopItemQueryHandler = 
				new ShopItemQueryHandler(this.saleStatus, this.isFullIndexing);
		// 图书加工处理器 <将标签信息提供器作为加工参数>
		ItemFillHandler itemFillHandler = 
				new ItemFillHandler(this.shopInfoHelper, this.tagProvider);
		// 图书封装处理器 <仅更新编目任务状态时需要>
		ShopItemStatusHandler itemStatusHandler = null;
		// The status handler exists only when `IsUpdateBuildStatus` is above 0; otherwise null is
		// passed on to the index handler.
		if (isUpdateBuildStatus) {
			itemStatusHandler = new ShopItemStatusHandler(true);
		}
	
		// 图书信息读取器 <为分库分表集群账户信息、查询条件和查询处理器、加工处理器作为参数>
		ShopItemReader itemReader = 
				new ShopItemReader(this.userTableMapHelper, this.shopInfoHelper);
		itemReader.setShardingDbAccount(this.shardingUsername, this.shardingPassword);
		// `RecordStart`, `RecordEnd` and `RecordStep` come from the config and replace the field
		// defaults of 0, 10000000 and 1000.
		itemReader.setRecordParams(this.recordStart, this.recordEnd, this.recordStep);
		itemReader.setItemSaleStatus(this.saleStatus);
		itemReader.setExceptionLogFile(this.exceptionLogFile);
		itemReader.setItemQueryHandler(shopItemQueryHandler);
		itemReader.setItemFillHandler(itemFillHandler);
	
		// 生产者数量
		int threadNum = (this.producerNum == 0 ? 1 : this.producerNum);
	
		// 编目索引处理器 <将Writer映射表、店铺分片映射表和评分器作为参数>
		ShopItemIndexHandler itemIndexHandler = 
				new ShopItemIndexHandler(this.shardingBuilderMap, this.shopIdToShardingMap, bookBoostHelper, isUpdateBuildStatus);
		// The index handler receives the writers opened above and the shop-to-node map, so it
		// writes each item into the index of the node its shop maps to; the writers stay open
		// until the loop after `framework.work()`.
		itemIndexHandler.setItemSaleStatus(this.saleStatus);
		itemIndexHandler.setExceptionLogFile(this.exceptionLogFile);
		itemIndexHandler.setItemStatusHandler(itemStatusHandler);
		itemIndexHandler.setShardingUsername(shardingUsername);
		itemIndexHandler.setShardingPassword(shardingPassword);
		itemIndexHandler.setShopInfoHelper(this.shopInfoHelper);
		itemIndexHandler.setUserTableMapHelper(this.userTableMapHelper);
		
		// 索引流程框架
		ItemProcessFramework framework = new ItemProcessFramework();
		framework.setConsumerWaitTime(this.consumerWaitTime);
		// A `ProducerNum` of 0 is raised to one thread; other values are passed on unchanged.
		framework.setThreadNum(threadNum);
		framework.setExceptionLogFile(this.exceptionLogFile);
		framework.setConsumerQueueLimitSize(this.limitConsumerQueueSize);
		// The framework works through the shop ID list built in `initialize`, already filtered by
		// the roster or replaced by the debug list.
		framework.setShopIdList(this.indexingShopIdList);
		
		framework.setItemReader(itemReader);
		framework.setItemIndexHandler(itemIndexHandler);
		
		// The returned count is printed as the first figure of the completion line, before the
		// per-node total.
		long newDocsCount = framework.work();

		// 索引总记录数
		long docsTotal = 0;
		// 编目各个分片节点索引数量记录
		for (Integer shardingNo : indexingShardingNoList) {
			// 构建分片节点的索引器
			String nodeKey = "Sharding_" + shardingNo;
			// 取出索引构建器
			IndexWriter builder = this.shardingBuilderMap.get(nodeKey);
			// 优化生成的索引文件
			builder.optimize();
			// 获取记录总数
			int numDocs = builder.numDocs();
			// 执行索引器关闭释放资源并解锁
			builder.close();
			// Each node's count is read after `optimize` and before `close`, since a closed
			// `IndexWriter` can no longer be queried; the counts are summed into `docsTotal`.
			System.out.println(nodeKey + ": " + numDocs + " docs.");
			// 将该类索引记录存入总数
			docsTotal += numDocs;
		}
		// 关闭分库分表数据库连接池
		DbUtils.closeShardingPool();

		// 显示所有编目完成记录数、用时等
		long endTimeAll = TimeUtils.getCurrentTime();
		// For example, 120 new documents with nodes holding 1000 and 2000 documents prints
		// "120/3000 docs".
		Me.print("Completed indexing, Index documents " + newDocsCount + "/" + docsTotal + " docs, ");
		Me.println("Total time " + TimeUtils.format(endTimeAll - beginTimeAll) + " seconds.");
		Me.println();
		return docsTotal;
	}

	/**
	 * 验证运行参数是否正确
	 */
	private void checkBuilderParams(String configFile, String saleStatus) throws Exception {
		// 验证配置文件是否存在
		File file = new File(configFile);
		// `isFile` rejects both missing paths and directories.
		if (!file.isFile()) {
			throw new Exception("Error: configuration file [" + configFile + "] is not a valid");
		}
		// 传入参数是否在指定范围中
		if (!StringUtils.inArray(saleStatus, new String[]{"sale", "sold"})) {
			throw new Exception("Error: the parameter saleStatus is not a valid.");
		}
	}

	/**
	 * 初始化索引生成程序
	 * 加载参数、店铺基础数据和其他依赖模块
	 */
	private void initialize() throws Exception {
		
		Me.println("Start initialization...");

		/**
		 * 通过配置助手，读取对应的参数配置
		 */
		// 加载配置文件通过ConfigReader
		ConfigReader reader = new ConfigReader();
		// 打开指定配置文件
		reader.open(configFile);
		
		// 异常日志文件
		this.exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));
		// 内存缓冲大小
		this.bufferRAMSize = StringUtils.doubleVal(reader.get("BufferRAMSize"));

		// 是否是全库索引
		this.isFullIndexing = StringUtils.intVal(reader.get("IsRebuildIndex")) > 0;
		// 获取起始记录
		this.recordStart = StringUtils.longVal(reader.get("RecordStart"));
		// 结束记录
		this.recordEnd = StringUtils.longVal(reader.get("RecordEnd"));
		// 步进记录
		this.recordStep = StringUtils.longVal(reader.get("RecordStep"));
		// 生产者数量
		this.producerNum = StringUtils.intVal(reader.get("ProducerNum"));
		// 消费者等待时间
		this.consumerWaitTime = StringUtils.intVal(reader.get("ConsumerWaitTime"));
		// 消费者队列大小限制
		this.limitConsumerQueueSize = StringUtils.intVal(reader.get("LimitConsumerQueueSize"));
		//是否更新编目任务状态
		this.isUpdateBuildStatus = StringUtils.intVal(reader.get("IsUpdateBuildStatus")) > 0;

		// 获取索引路径配置
		String indexHomeDir = StringUtils.strVal(reader.get("IndexHome"));
		// Together with `IndexHome`, this prefix names the per-node index directories; both must
		// be non-empty.
		String indexDirPrefix = StringUtils.strVal(reader.get("IndexDirPrefix"));
		// 获取索引拆分数管理
		int indexShardingCount = StringUtils.intVal(reader.get("IndexShardingCount"));
		
		// 数据库连接池配置
		String mysqlConfigFile = StringUtils.strVal(reader.get("MySQLDBConfig"));
		String redisConfigFile = StringUtils.strVal(reader.get("RedisDBConfig"));
		String stopListFile = StringUtils.strVal(reader.get("StopIndexShopListFile"));
		String disableListFile = StringUtils.strVal(reader.get("DisableIndexShopList"));
		
		// 是否加载标签
		boolean isLoadTagBase = 1 == StringUtils.intVal(reader.get("IsLoadTagBase"));
		
		// 是否调试模式
		this.isDebug = StringUtils.intVal(reader.get("IsDebug")) > 0;
		// The debug shop list is used only when `IsDebug` is above 0 and this value is non-empty.
		String debugShopIdStr = StringUtils.strVal(reader.get("DebugShopList"));

		// 获取各索引分片节点
		this.indexingShardingNoList.clear();
		// 仅对指定节点生成索引（若该参数未指定，则抛出异常）
		String indexingNodeListStr = StringUtils.strVal(reader.get("IndexingNodeList"));
		// Non-positive node numbers are dropped, so "1,3,0" yields [1, 3]; if no positive number
		// remains, initialization throws.
		String[] nodes = indexingNodeListStr.split(",");
		for (int i = 0; i < nodes.length; i++) {
			int shardingNo = StringUtils.intVal(nodes[i]);
			if (shardingNo > 0) {
				this.indexingShardingNoList.add(new Integer(shardingNo));
			}
		}
		if (this.indexingShardingNoList.size() <= 0) {
			throw new Exception("Error: the parameter sharding number list is not a valid.");
		}

		// 索引路径检测
		if ("".equals(indexHomeDir) || "".equals(indexDirPrefix)) {
			// This check runs after the node list is parsed, so a bad node list is reported before
			// a missing directory setting.
			throw new Exception("Index directory not specified.");
		}
		// 创建索引路径（按分片节点分配不同目录）
		for (int shardingNo = 1; shardingNo <= indexShardingCount; shardingNo++) {
			// With `IndexHome` /data/idx and prefix shop_, node 3 maps to /data/idx/shop_3;
			// directories are registered for every node up to `IndexShardingCount`, not only the
			// listed ones.
			String diskIndexDir = indexHomeDir + "/" + indexDirPrefix + shardingNo;
			String shardingIndexDir = IndexUtils.confirmIndexDir(diskIndexDir);
			String nodeKey = "Sharding_" + shardingNo;
			this.shardingIndexDirMap.put(nodeKey, shardingIndexDir);
		}

		// 加载用户表映射关系
		DBOperator metaDbo = DbUtils.getMetaDbo(mysqlConfigFile);
		this.userTableMapHelper = new UserTableMapHelper();
		this.userTableMapHelper.init(metaDbo);
		// The meta connection is needed only to load the user table map and is closed at once; the
		// shop connection stays open until the shop lists below are read.
		metaDbo.close();

		// 获取店铺库链接
		DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);
		// 加载店铺基础信息
		this.shopInfoHelper = new ShopInfoHelper();
		this.shopInfoHelper.init(shopDbo);

		// 读取分库分表规则，形成店铺id与分片节点映射表
		ShardingRuleHelper shardingRuleHelper = new ShardingRuleHelper(configFile);
		// Every node from 1 to `IndexShardingCount` is mapped so that any shop can be routed; a
		// shop ID found in two ranges ends up mapped to the later node, since `put` replaces the
		// earlier entry.
		for (int shardingNo = 1; shardingNo <= indexShardingCount; shardingNo++) {
			ShardingRuleItem shardingRuleItem = shardingRuleHelper.getShardingRuleItem(shardingNo);
			List<String> nodeShopIdList = ShopInfoHelper.getShardingShopIdList(shopDbo, shardingRuleItem.beginShopId, shardingRuleItem.endShopId);
			for (String shopId : nodeShopIdList) {// 构建shopID与分片表的对应集合
				this.shopIdToShardingMap.put(shopId, String.valueOf(shardingNo));
			}
		}

		// 读取禁索名单文件列表（包括停索和封店）
		ArtEcho.echo("Read the roster of banned index...");
		// A roster that fails to load is logged but not fatal; the list keeps its earlier value,
		// empty on the first load, so no shops are excluded and the count printed is 0.
		boolean isOK = true;
		try {
			this.stopIndexRoster = ShopInfoHelper.getStopIndexRoster( this.saleStatus, stopListFile, disableListFile );
		} catch (Exception e) {
			Me.writeException(exceptionLogFile, e);
			isOK = false;
		}
		Me.println( (isOK ? "[ OK ] " : "[ Failure ] ") + this.stopIndexRoster.size());

		
		//生成需要编目的店铺id列表
		for (Integer shardingNo : this.indexingShardingNoList) {
			// Unlike the map above, the shop list is built only for the listed nodes, from their
			// on-sale shop IDs.
			ShardingRuleItem shardingRuleItem = shardingRuleHelper.getShardingRuleItem(shardingNo);
			List<String> nodeShopIdList = ShopInfoHelper.getOnSaleShopIdList(shopDbo, shardingRuleItem.beginShopId, shardingRuleItem.endShopId);
			this.indexingShopIdList.addAll(nodeShopIdList);
		}
		// The shop connection is closed after its last use; the roster removal that follows needs
		// no database.
		shopDbo.close();
		//排除不需要编目的店铺
		this.indexingShopIdList.removeAll(this.stopIndexRoster);
		
		// 用于调试指定具体店铺id列表
		if (isDebug && (!"".equals(debugShopIdStr))){
			// The debug list replaces the whole shop list after the roster removal, so shops named
			// in `DebugShopList` are indexed even if banned; for example "101,102" indexes just
			// those two shops.
			this.indexingShopIdList.clear();
			String[] shopIdArr = debugShopIdStr.split(",");
			for (String shopId : shopIdArr) {
				this.indexingShopIdList.add(shopId);
			}
		}
		
		// 生产热度评分因子信息提供器
		this.bookBoostHelper = new BookBoostHelper(mysqlConfigFile);
		// Boost data is loaded before `buildIndex` passes this helper to the index handler; `work`
		// also uses it after indexing to record the update status.
		this.bookBoostHelper.loadBoostData();

		// 仅在售商品且配置了加载标签时才加载标签库
		if (this.saleStatus == 0 && isLoadTagBase) {
			// The tag base loads only for on-sale items and only when `IsLoadTagBase` is exactly
			// 1; a failure is logged, `tagProvider` stays null, and that null is passed to
			// `ItemFillHandler`.
			try {
				// 加载标签库信息提供器
				this.tagProvider = new BookTagProvider(redisConfigFile);
				this.tagProvider.setExceptionLogFile(exceptionLogFile);
			} catch (Exception e) {
				Me.writeException(exceptionLogFile, e);
			}
		}

		// 获取分库分表帐号信息
		reader.open(mysqlConfigFile);
		// The same reader is reopened on the MySQL config, so the sharding credentials come from
		// that file rather than the main config.
		this.shardingUsername = StringUtils.strVal(reader.get("ShardingUsername"));
		this.shardingPassword = StringUtils.strVal(reader.get("ShardingPassword"));

		// Reached only when every required step has succeeded; the roster and tag base failures
		// above are not fatal.
		Me.println("Completed initialization.\n");
	}
	

}
