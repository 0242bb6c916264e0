/*
 * Builds or refreshes a Lucene index of items from the sharded shop databases, run from the
 * command line with a configuration file and an index type of "hide" or "notSale". work() must
 * call initialize() before buildIndex(), because initialize() fills the index directory, the log
 * path, the thread settings, both helpers, the sharding account and the shop ID list that
 * buildIndex() reads. buildIndex() opens an IndexWriter and connects a ShopItemReader and an
 * ItemProcessFramework. It uses a query handler and an index handler chosen by index type, so the
 * database filter and the per-item writing both change with "hide" versus "notSale". The final
 * document count is written back into the configuration file.
 */
package com.obdevel.search.service.book.core.index.builder;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.IItemIndexHandler;
import com.obdevel.search.service.book.core.index.IItemQueryHandler;
import com.obdevel.search.service.book.core.index.handler.HideItemIndexHandler;
import com.obdevel.search.service.book.core.index.handler.HideItemQueryHandler;
import com.obdevel.search.service.book.core.index.handler.ItemFillHandler;
import com.obdevel.search.service.book.core.index.handler.NotSaleItemIndexHandler;
import com.obdevel.search.service.book.core.index.handler.NotSaleItemQueryHandler;
import com.obdevel.search.service.book.core.score.BookSimilarity;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.book.util.ShopInfoHelper;
import com.obdevel.search.service.book.util.UserTableMapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class VerifyItemsBuilder {

	// 命令行启动入口函数
	public static void main(String[] args) throws Exception {
		// With fewer than two arguments, main prints a message and returns normally, without
		// calling Me.exit. Arguments after the second are ignored.
		if (args.length >= 2) {
			String configFile = StringUtils.strVal(args[0]);
			String indexType = StringUtils.strVal(args[1]);
			VerifyItemsBuilder indexer = new VerifyItemsBuilder(configFile,
					indexType);
			indexer.work();
		} else {
			Me.println("Missing parameter.");
		}
	}

	// 配置文件
	private String configFile;

	// 创建索引类型
	private String indexType;
	
	// 新建出错日志文件
	private String exceptionLogFile ;

	// 磁盘建索引目录
	private String diskIndexDir ;

	// 不再建索引的店铺
	private String disableIndexFile ;

	// 建索引的店铺
	private List<String> indexingShopIdList = new ArrayList<String>();

	// 店铺信息帮助类
	private ShopInfoHelper shopInfoHelper ;
	
	// 店铺数据库分库分表映射辅助类
	private UserTableMapHelper userTableMapHelper ;

	// 分库分表用户名和密码
	private String shardingUsername ;
	private String shardingPassword ;

	// 自定义相似度计算类
	private final Similarity similarity = new BookSimilarity();

	// 行分词器
	private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);

	// 是否开启调试
	private boolean isDebug = true;
	
	// 生产者个数
	private int producerNum = 1 ;
	
	// 消费者等待时间
	private int consumerWaitTime = 1 ;
	
	// 消费者最大队列数
	private int limitConsumerQueueSize = 1024 ;

	/**
	 * Only the arguments are validated here. The configuration file is not opened until work()
	 * runs.
	 */
	public VerifyItemsBuilder(String configFile, String indexType)
			throws Exception {
		// 检查参数
		this.checkBuilderParams(configFile, indexType);

		this.configFile = configFile;
		this.indexType = indexType;
	}

	// 检查参数
	private void checkBuilderParams(String configFile, String indexType)
			throws Exception {
		File file = new File(configFile);
		if (!file.isFile()) {
			throw new Exception("Error: configuration file [" + configFile + "] is not a valid");
		}

		// Only "hide" and "notSale" pass this check. Later selectors test only for "hide", so
		// every other accepted value takes the not-sale path.
		if (!StringUtils.inArray(indexType, new String[] { "hide", "notSale" })) {
			throw new Exception(
					"Error: the parameter indexType is not a valid.");
		}
	}

	/**
	 * A failure in either phase prints the error, writes the exception to exceptionLogFile and
	 * ends the process with status 1. On success the process ends with status 0 after the count is
	 * saved.
	 */
	public void work() throws Exception {

		Me.println("Hello, VerifyItemsBuilder. " + new Date());

		try {
			this.initialize();
		} catch (Exception e) {
			Me.println("\nInit failed, End the process.");
			Me.println("Error:" + e.getMessage());
			Me.writeException(exceptionLogFile, e);
			Me.exit(1);
		}

		long docsTotal = 0;
		try {
			docsTotal = this.buildIndex();
		} catch (Exception e) {
			Me.println("\nCreate index fails, End the process.");
			Me.println("Error:" + e.getMessage());
			Me.writeException(exceptionLogFile, e);
			Me.exit(1);
		}

		// docsTotal is the writer's numDocs after optimize, so it counts the whole index, not just
		// the documents added by this run.
		ConfigReader reader = new ConfigReader();
		reader.open(configFile);
		reader.set("IndexDocsTotal", String.valueOf(docsTotal));
		reader.close();
		reader = null;

		Me.println("Completed. " + new Date());
		Me.exit(0);

	}

	private long buildIndex() throws Exception {
		long beginTimeAll = TimeUtils.getCurrentTime();

		ConfigReader reader = new ConfigReader();
		reader.open(this.configFile);

		// 是否为重建索引
		boolean isRebuidIndex = true;
		// "hide" always creates a fresh index, replacing whatever is in the directory. "notSale"
		// appends when an index already exists there and creates one only when none exists.
		if ("hide".equalsIgnoreCase(this.indexType)) {
			isRebuidIndex = true;
		}else {
			isRebuidIndex = !IndexUtils.indexExists(this.diskIndexDir);
		}
		

		// 基于文件系统的建索引器
		Directory indexDir = FSDirectory.open(new File(this.diskIndexDir));
		// The directory is unlocked before the writer is constructed, since Lucene's IndexWriter
		// cannot open a directory whose write lock is held.
		IndexUtils.unlockIndex(indexDir);

		IndexWriter builder = new IndexWriter(indexDir, this.analyzer,
				isRebuidIndex, IndexWriter.MaxFieldLength.LIMITED);
		builder.setSimilarity(this.similarity);
		builder.setUseCompoundFile(true);
		// The RAM buffer size comes from BufferRAMSize in the configuration and is parsed as a
		// double.
		builder.setRAMBufferSizeMB(StringUtils.doubleVal(reader
				.get("BufferRAMSize")));

		// 商品表名过滤器
		IItemQueryHandler itemQueryHandler = getItemQueryHandler(indexType);

		// 商品字段填充器
		ItemFillHandler itemFillHandler = new ItemFillHandler(this.shopInfoHelper, null);

		// 商品个数区间
		long  recordStart = StringUtils.longVal(reader.get("RecordStart"));
		long  recordEnd = StringUtils.longVal(reader.get("RecordEnd"));
		long recordStep = StringUtils.longVal(reader.get("RecordStep"));
		
		// 新建可分库分表读取数据库
		ShopItemReader itemReader = new ShopItemReader(this.userTableMapHelper,this.shopInfoHelper);
		itemReader.setShardingDbAccount(this.shardingUsername, this.shardingPassword);
		itemReader.setRecordParams(recordStart, recordEnd, recordStep);
		itemReader.setItemSaleStatus(0); //需要查询垃圾数据
		itemReader.setItemQueryHandler(itemQueryHandler);
		itemReader.setExceptionLogFile(exceptionLogFile);
		itemReader.setItemFillHandler(itemFillHandler);
		
		// 计算线程
		int threadNum = (this.producerNum == 0) ? 1 : this.producerNum;
		
		// 索引处理器
		IItemIndexHandler itemIndexHandler = getItemIndexHandler(indexType, builder) ;
		
		ItemProcessFramework framework = new ItemProcessFramework();
		framework.setConsumerWaitTime(this.consumerWaitTime); // 设置消费者等待时间
		framework.setThreadNum(threadNum); // 设置线程数
		framework.setExceptionLogFile(this.exceptionLogFile); // 设置异常输出日志文件
		framework.setConsumerQueueLimitSize(this.limitConsumerQueueSize); // 消费者最大队列数
		framework.setShopIdList(this.indexingShopIdList); // 设置店铺列表
		framework.setItemReader(itemReader); // 设置数据读取器
		framework.setItemIndexHandler(itemIndexHandler); // 设置索引处理器
		long newDocsCount = framework.work() ;

		// 建索引完毕
		builder.optimize(); // 索引优化
		long docsTotal = builder.numDocs();
		builder.close();

		long endTimeAll = TimeUtils.getCurrentTime();
		// Printed as new/total: for example "500/12000" when a notSale run adds 500 documents to
		// an index that now holds 12000.
		Me.print("Completed indexing, Index documents " + newDocsCount + "/" + docsTotal + " docs, ");
		Me.println("Total time " + TimeUtils.format(endTimeAll - beginTimeAll) + " seconds.");
		Me.println();

		return docsTotal;
	}
	
	/**
	 * "hide" gets HideItemIndexHandler. Any other type gets NotSaleItemIndexHandler. Both wrap the
	 * given writer.
	 */
	private IItemIndexHandler getItemIndexHandler(String indexType,IndexWriter indexBuilder) {
		//商品屏蔽索引处理器
		if ("hide".equalsIgnoreCase(indexType)) {
			HideItemIndexHandler hideItemIndexHandler = new HideItemIndexHandler(indexBuilder);
			return hideItemIndexHandler;
		}
			
		//商品不可见屏蔽索引处理器
		NotSaleItemIndexHandler notSaleItemIndexHandler = new NotSaleItemIndexHandler(indexBuilder);
		return notSaleItemIndexHandler ;
	}
	
	/**
	 * This follows the same choice as getItemIndexHandler, so the SQL filter and the index handler
	 * always belong to the same index type.
	 */
	private IItemQueryHandler getItemQueryHandler(String indexType) throws Exception{
		//商品屏蔽数据过滤器
		if ("hide".equalsIgnoreCase(indexType)) {
			HideItemQueryHandler hideItemQueryHandler = new HideItemQueryHandler();
			return hideItemQueryHandler;
		}
			
		//商品不可见数据过滤器
		NotSaleItemQueryHandler notSaleItemQueryHandler = new NotSaleItemQueryHandler();
		return notSaleItemQueryHandler;
	}

	// 初始化
	private void initialize() throws Exception {

		Me.println("Start initialization...");
		ArtEcho.echo("Read the configuration file...");

		ConfigReader reader = new ConfigReader();
		reader.open(this.configFile);
		this.diskIndexDir = IndexUtils.confirmIndexDir(StringUtils
				.strVal(reader.get("DiskIndexDir")));
		this.exceptionLogFile = StringUtils.strVal(reader.get("ExceptionLog"));
		this.disableIndexFile = StringUtils.strVal(reader.get("DisableIndexShopList"));
		
		// These values replace the field defaults (1, 1 and 1024) with whatever the configuration
		// holds.
		this.producerNum = StringUtils.intVal(reader.get("ProducerNum"));		//生产者个数
		this.consumerWaitTime = StringUtils.intVal(reader.get("ConsumerWaitTime"));	//消费者等待时间
		this.limitConsumerQueueSize = StringUtils.intVal(reader.get("LimitConsumerQueueSize"));	//消费者最大队列数
		
		String mysqlConfigFile = StringUtils.strVal(reader.get("MySQLDBConfig")); // 数据库配置文件
		// Debug mode is on only when IsDebug parses to a number greater than 0. This replaces the
		// field's default of true.
		this.isDebug = ( 0 < StringUtils.intVal(reader.get("IsDebug")) );
		String debugShopIdStr = StringUtils.strVal(reader.get("DebugShopList")); // 调试店铺ID
		Me.println("[ OK ]");

		// 整合数据库实例
		DBOperator metaDbo = DbUtils.getMetaDbo(mysqlConfigFile);

		// 获得店铺数据库-表映射辅助类
		this.userTableMapHelper = new UserTableMapHelper();
		this.userTableMapHelper.init(metaDbo);
		
		metaDbo.close();

		// 获取店铺数据库连接
		DBOperator shopDbo = DbUtils.getShopDbo(mysqlConfigFile);

		// 获取店铺-用户信息辅助类
		this.shopInfoHelper = new ShopInfoHelper();
		this.shopInfoHelper.init(shopDbo);

		// 整合店铺ID列表
		if ("hide".equalsIgnoreCase(this.indexType)) {

			// 获取不需要建索引的店铺列表
			List<String> stopIndexRoster = ShopInfoHelper.getStopIndexRoster(this.disableIndexFile);
			this.indexingShopIdList.addAll(stopIndexRoster);

		} else {
			
			//获取需要建索引的店铺列表
			List<String> onSaleShopIdList = ShopInfoHelper
					.getOnSaleShopIdList(shopDbo, 0, 900000);
			this.indexingShopIdList.addAll(onSaleShopIdList);
			
		}

		shopDbo.close(); // 关闭数据库连接

		// 调试模式
		if (this.isDebug && !"".equals(debugShopIdStr)) {
			this.indexingShopIdList.clear();

			String shopIdArr[] = debugShopIdStr.split(",");
			for (String shopId : shopIdArr) {
				this.indexingShopIdList.add(shopId);
			}
		}
		
		// The same reader object is reused on the MySQL configuration file to read the sharding
		// account, which ShopItemReader later uses.
		reader.open(mysqlConfigFile); // 重新打开配置文件
		this.shardingUsername = StringUtils.strVal(reader.get("ShardingUsername"));
		this.shardingPassword = StringUtils.strVal(reader.get("ShardingPassword"));
		reader = null;
		
		Me.println("[ OK ]");
	}

}
