/*
 * Marks books as failed certification in the item databases. The constructor reads a config file
 * that names an exception log and a MySQL config, and from the MySQL config it loads a
 * shop-to-user helper, a user-to-table helper and the sharding account. verifyBook hands the book
 * list to unauditedItem, which for each book resolves shop to user to table, opens that user's
 * sharding database, reads the item's bizType and issues the UPDATE statements chosen by
 * saleStatus. Every later call relies on the helpers and credentials set at construction, so
 * instances are meant to be built through the constructor.
 */
package com.obdevel.search.service.manage.book.admin.gangtai;

import com.obdevel.dev.sql.DBOperator;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.util.DbUtils;
import com.obdevel.search.service.manage.book.verify.util.ShopInfoHelper;
import com.obdevel.search.service.manage.book.verify.util.UserTableMapHelper;

import java.util.List;
import java.util.Map;

/**<pre>
 * 功能描述：港台云错处理
 *</pre>
 */
public class GangtaiBookAssessor 
{
	/* -------------------- 成员变量属性 -------------------- */
	public Exception lastException;
	/**
	 * Path of the main config; initialize reads the ExceptionLog and MySQLDBConfig keys from it.
	 */
	private String configFile;
	private String exceptionLogFile;
	private String mysqlDbConfigFile; // MySQL配置文件
	private ShopInfoHelper shopInfoHelper;
	private UserTableMapHelper userTableMapHelper;
	/**
	 * Both come from the MySQL config, not the main one, and are joined with each user's host and
	 * database name to open sharding connections.
	 */
	private String shardingUsername; // 分片数据库账号
	private String shardingPassword; // 分片数据库密码
	
	/**
	 * 测试主方法
	 * @param args
	 */
	public static void main(String[] args)
	{
		GangtaiBookAssessor a = new GangtaiBookAssessor(
				"F:\\svn\\search\\src\\trunk\\kmanage\\conf\\admin_book_service_manager.conf");
		
		// The constructor does all the loading, so main only builds an instance and prints the
		// field.
		System.out.println("lastException:" + a.lastException);
	}
	
	/**
	 * 构造函数
	 * @param configFile 配置文件
	 */
	public GangtaiBookAssessor(String configFile)
	{
		this.configFile = configFile;
		this.initialize();
	}
	
	/**
	 * 初始化
	 */
	@SuppressWarnings("resource")
	private void initialize()
	{
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		// The same reader is reopened on the MySQL config at the end, so the main file's keys must
		// be read first.
		reader.open(this.configFile);
		
		this.exceptionLogFile = reader.get("ExceptionLog"); // 异常日志
		this.mysqlDbConfigFile = reader.get("MySQLDBConfig"); // MySQL配置文件
		DBOperator shopDbo = null;
		try {
			shopDbo = DbUtils.getShopDbo(this.mysqlDbConfigFile);
			this.shopInfoHelper = new ShopInfoHelper();
			// The shop connection is needed only while the helper loads; the finally block also
			// closes it when init throws.
			this.shopInfoHelper.init(shopDbo);
			shopDbo.close();
		} catch (Exception e) {
			// Failures are printed and written to the exception log rather than thrown, so the
			// constructor still returns.
			e.printStackTrace();
			Me.writeException(this.exceptionLogFile, e);
		} finally {
			if (null != shopDbo)
				shopDbo.close();
		}
		DBOperator metaDbo = null;
		try {
			metaDbo = DbUtils.getMetaDbo(this.mysqlDbConfigFile);
			this.userTableMapHelper = new UserTableMapHelper();
			this.userTableMapHelper.init(metaDbo);
			metaDbo.close();
		} catch (Exception e) {
			e.printStackTrace();
			Me.writeException(this.exceptionLogFile, e);
		} finally {
			if (null != metaDbo)
				metaDbo.close();
		}
		// Reopens the same reader on the MySQL config path read above to take the sharding
		// account.
		reader.open(this.mysqlDbConfigFile);
		this.shardingUsername = StringUtils.strVal(reader.get("shardingUsername"));
		this.shardingPassword = StringUtils.strVal(reader.get("shardingPassword"));
		reader = null;
	}
	
	/**
	 * 审核
	 * @param task 任务
	 * @param parameters 参数集
	 * @return true:成功, false:失败
	 */
	public boolean verifyBook(String task, Map<String, Object> parameters)
	{
		// parameters must carry bookInfoList as a list of maps holding shopId, itemId and
		// saleStatus.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> bookInfoList = (List<Map<String, Object>>) parameters.get("bookInfoList");
		
		// Only the task Gangtai, in any letter case, does work; the result is true either way, so
		// it doesn't report whether any row changed.
		if("Gangtai".equalsIgnoreCase(task))
		{
			this.unauditedItem(bookInfoList);
			return true;
		}
		
		return true;
	}
	
	/**
	 * 更新itemId表记录
	 * @param bookInfoList 图书信息集
	 */
	private void unauditedItem(List<Map<String, Object>> bookInfoList)
	{
		// One buffer is reused for every statement, and each block resets it with setLength(0)
		// before appending.
		StringBuffer updateSql = new StringBuffer();
		for(Map<String, Object> bookInfo: bookInfoList)
		{
			String shopId = StringUtils.strVal(bookInfo.get("shopId"));
			String itemId = StringUtils.strVal(bookInfo.get("itemId"));
			// A non-empty itemId must be all digits because it is pasted into the WHERE clauses;
			// for example 12a is skipped.
			if(!"".equals(itemId) && !isNumericId(itemId))
				continue;
			int saleStatus = StringUtils.intVal(bookInfo.get("saleStatus"));
			// Shop id gives the user id, which gives the table suffix; a book whose user or table
			// resolves to an empty string is skipped.
			String userId = this.shopInfoHelper.getUserId(shopId);
			String tableId = this.userTableMapHelper.getTableId(userId);
			if("".equals(userId) || "".equals(tableId))
				continue;
			DBOperator dboItem = null;
			try {
				dboItem = this.getItemDBOperator(userId);
			} catch (Exception e) {
				e.printStackTrace();
				Me.writeException(this.exceptionLogFile, e);
			}
			// A failed connection was logged above, and the book is skipped.
			if (dboItem == null)
				continue;
			tableId = this.userTableMapHelper.getTableId(userId); 
			Map<String, Object> tmpItemInfo = this.getItemInfo(tableId, itemId, dboItem);
			// bizType is read from the stored item row, not from the input, and chooses which
			// database holds the todayItem row.
			String bizType = StringUtils.strVal(tmpItemInfo.get("bizType"));
			
			// Unsold books: bizType 1 updates todayItem in the shop database, 2 in the stall
			// database, 3 in both, and any other value in neither; errors here are only printed.
			if(saleStatus == 0&&!"".equals(itemId)){
				updateSql.setLength(0);
				updateSql.append(" UPDATE todayItem ");
				updateSql.append(" SET certifyStatus='failed' ");
				updateSql.append(" WHERE itemId=" + itemId);
				updateSql.append(" LIMIT 1 ");
				try {
					if ("1".equals(bizType)) {
						DBOperator shopDbo = DbUtils.getShopDbo(this.mysqlDbConfigFile);
						shopDbo.executeUpdate(updateSql.toString());
						shopDbo.close();
					} else if ("2".equals(bizType)) {
						DBOperator stallDbo = DbUtils.getStallDbo(this.mysqlDbConfigFile);
						stallDbo.executeUpdate(updateSql.toString());
						stallDbo.close();
					} else if ("3".equals(bizType)) {
						DBOperator shopDbo = DbUtils.getShopDbo(this.mysqlDbConfigFile);
						DBOperator stallDbo = DbUtils.getStallDbo(this.mysqlDbConfigFile);
						shopDbo.executeUpdate(updateSql.toString());
						stallDbo.executeUpdate(updateSql.toString());
						shopDbo.close();
						stallDbo.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}//saleStatus==0
			
		//更新saledItem_表
		if(1 == saleStatus && !"".equals(shopId) && !"".equals(itemId))
		{
			updateSql.setLength(0);
			updateSql.append(" UPDATE saledItem_" + tableId);
			updateSql.append(" SET certifyStatus='failed', isBuildIndex=0 ");
			updateSql.append(" WHERE itemId=" + itemId + " && userId=" + userId);
			updateSql.append(" LIMIT 1 ");
			dboItem.executeUpdate(updateSql.toString());
		}
		
		//更新item_表
		if(!"".equals(shopId) && !"".equals(itemId))
		{
			updateSql.setLength(0);
			updateSql.append(" UPDATE item_" + tableId);
			updateSql.append(" SET certifyStatus='failed' ");
			updateSql.append(" WHERE itemId=" + itemId);
			updateSql.append(" LIMIT 1 ");
			dboItem.executeUpdate(updateSql.toString());
			// A 10 ms pause per book spaces the updates out, so a batch of 200 books adds at least
			// 2 seconds.
			TimeUtils.sleepMillis(10L);
		}
		
		// Each book opens and closes its own sharding connection.
		dboItem.close();
	  }
   }
	
	
	/**
	 * Accepts only ASCII digits: 123 passes, while -5, 1.0 and the empty string fail.
	 */
	private static boolean isNumericId(String value) {
		if (value == null || value.length() == 0)
			return false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}
	
	private Map<String, Object> getItemInfo(String tableId, String itemId,DBOperator dboItem) {
	StringBuffer itemFields = new StringBuffer();
	// bizType, isBuildIndex and isDelete are cast to CHAR so that the row holds them as text,
	// which unauditedItem compares with strings such as 1.
	itemFields.append("itemId,CAST(bizType AS CHAR) AS bizType, userId, catId, myCatId, itemName, author, press, price, pubDate, years, discount,");
	itemFields.append("number, quality, beginSaleTime, endSaleTime, oriPrice, itemSn, imgUrl, viewedNum,CAST(isBuildIndex AS CHAR) AS isBuildIndex,");
	itemFields.append("CAST(isDelete AS CHAR) AS isDelete, tag, certifyStatus, olReceiveType, addTime");
	
	StringBuffer itemSql = new StringBuffer();
	itemSql.append(" SELECT " + itemFields.toString());
	itemSql.append(" FROM item_" + tableId);
	itemSql.append(" WHERE itemId=" + itemId);
	itemSql.append(" LIMIT 1");
	Map<String, Object> itemInfo = dboItem.getRow(itemSql.toString());
	
	return itemInfo;
    }
    

	
	/**
	 * The host and database name come from the user's mapping entry loaded at construction; the
	 * account is the shared sharding one.
	 */
	private DBOperator getItemDBOperator(String userId) throws Exception{
		/* 获取底库数据库连接参数 */
		Map<String, Object> dbParams = userTableMapHelper.getDbParams(userId);
		String host = StringUtils.strVal(dbParams.get("masterHost"));
		String dbName = StringUtils.strVal(dbParams.get("dbName"));
		
		DBOperator dboItem = DbUtils.getShardingItemDbo(host, dbName,
				shardingUsername, shardingPassword);
		return dboItem;
	}
}
