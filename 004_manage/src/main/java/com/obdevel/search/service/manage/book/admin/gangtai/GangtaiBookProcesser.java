/*
 * Reads every document of an in-memory Lucene index and treats those with saleStatus 1 as Gangtai
 * books to withdraw. The constructor copies the config paths of the page, smart verify, verify and
 * index clean servers into configBag and builds a GangtaiBookAssessor from the same admin config.
 * process gathers the qualifying documents and calls processBook, which passes each batch to the
 * cleaner, the assessor and the three servers. The RMI handles for the two verify servers are
 * cached in fields and dropped after a failed call, so the next call reconnects. shopMsgSet
 * gathers shop ids across every batch for the life of the object.
 */
package com.obdevel.search.service.manage.book.admin.gangtai;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.ServiceInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.net.SimpleUDPSocket;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.manage.book.admin.ConfigHelper;
import com.obdevel.search.service.manage.book.verify.util.BookPageServerUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

/**<pre>
 * 功能描述：书籍更新进程
 *</pre>
 */
public class GangtaiBookProcesser 
{
    /**
     * A set, so a shop with several books is kept once; bookstall records are never added.
     */
    private HashSet<String> shopMsgSet = new HashSet<String>();	
	/* -------------------- 成员变量属性 -------------------- */
	
	private ServiceInterface smartVerifyServer;
	private ServiceInterface bookVerifyServer;
	private GangtaiBookAssessor gangtaiBookAssessor;
	
	/**
	 * Holds config file paths by key; each send method reads its own server's path from here.
	 */
	private Map<String, Object> configBag = new HashMap<String, Object>();
	
	/**
	 * Batch size that process compares with recordList.
	 */
	private final int step = 200;	
	/**
	 * 构造函数
	 * 
	 * @param configFile 配置文件
	 */
	public GangtaiBookProcesser(String configFile) 
	{
		// The servers' config files come from the admin config, the argument, from which the
		// assessor is built too.
		Map<String, Object> adminConfig = ConfigHelper.getAdminServiceConfig(configFile);
		this.configBag.put("BookPageServerConfig", adminConfig.get("BookPageServerConfig"));
		this.configBag.put("SmartVerifyServerConfig", adminConfig.get("SmartVerifyServerConfig"));
		this.configBag.put("VerifyServerConfig", adminConfig.get("VerifyServerConfig"));
		this.configBag.put("AdminServerConfig", configFile);
		// The key differs from the admin config's IndexManageServerConfig, and cleanBookIndex
		// reads it under this name.
		this.configBag.put("IndexCleanManagerConfig", adminConfig.get("IndexManageServerConfig"));
		
		gangtaiBookAssessor = new GangtaiBookAssessor(configFile);
	}
	
	/**
	 * 处理
	 * 
	 * @param srcProvider 源索引提供者
	 * @throws Exception 
	 */
	public void process(IndexProvider srcProvider) throws Exception 
	{
		// The index is read from the provider's RAM directory, and maxDoc bounds the document
		// numbers visited.
		IndexReader reader = IndexReader.open(srcProvider.getRAMDirectory());
		int docCount = reader.maxDoc();
		System.out.println("docCount: " + docCount);
		
		List<Map<String, Object>> recordList = new LinkedList<Map<String, Object>>();
		List<Document> bookDocList = new LinkedList<Document>();
		Document doc;
		int saleStatus = 0;
		// With docCount 0 the loop doesn't run and no server is called.
		for (int i = 0; i < docCount; i++) 
		{
			doc = reader.document(i);
			
			// Progress is printed every 10000 documents: at 0, 10000, 20000 and so on.
			if ((i % 10000) == 0)
				System.out.println("process : " + i);
			
			// Only documents whose saleStatus field reads as 1 join the batch.
			saleStatus = StringUtils.intVal(doc.get("saleStatus"));
			/* 任务集合 */
			if (1 == saleStatus) 
			{
				bookDocList.add(doc);
			} 
			
			// The i == docCount - 1 test makes sure the books gathered since the last call are
			// handed over at the last document; for example, with 5 documents the call comes at i
			// = 4.
			if ((recordList.size() >= step) || (i == (docCount - 1))) 
			{
				this.processBook(bookDocList, recordList);
				// processBook has already turned these documents into records, so the list is
				// cleared for the next batch.
				bookDocList.clear();
			}
		}
	}
	private void sendMessage() throws Exception{
		System.out.println(shopMsgSet);
		String configFile = StringUtils.strVal(this.configBag.get("AdminServerConfig"));
		SiteMessager messager = new SiteMessager(configFile);
		for(String shopId:shopMsgSet)
		{
			System.out.println(shopId);
		}
		messager.close();
		messager = null;
		System.out.println("sendMessage count:"+shopMsgSet.size());
	}
	/**
	 * Records whose bizType is bookstall, in any letter case, are left out; every other record
	 * adds its shopId.
	 */
	private void recordMessageShop(Map<String, Object> bookInfo){
		String bizType = StringUtils.strVal(bookInfo.get("bizType"));
		if("bookstall".equalsIgnoreCase(bizType))
			return;//跳过摆摊
		String shopId = StringUtils.strVal(bookInfo.get("shopId"));
		shopMsgSet.add(shopId);
	}
	/**
	 * 处理图书
	 * 
	 * @param bookDocList 图书文档表
	 * @param recordList 记录集表
	 */
	private void processBook(List<Document> bookDocList,
			List<Map<String, Object>> recordList) 
	{
		// The books leave the book index, their rows are changed by the assessor, they wait in
		// the verify server's UnconfirmedBook, lose their signs and their pages, and their shops
		// are noted for a message.
		for (Document doc : bookDocList) 
		{
			// Each document becomes a record map, and the same records go to the cleaner, the
			// assessor, the smart server and the page server.
			Map<String, Object> record = BookDocument.getRecord(doc);
			recordList.add(record);
			this.recordMessageShop(record);
		}
		// An empty batch stops here, so no server is called.
		if (recordList.isEmpty()) 
		{
			return;
		}
		this.cleanBookIndex(recordList);
		this.verifyBook(recordList);
		// This step sends the Lucene documents themselves rather than the records.
		this.addUnconfirmedBook(bookDocList);
		this.updateSmartSignBase("Manual", "Gangtai", recordList);
		this.sendToBookPageServer("Gangtai", recordList);
		// Clearing recordList here leaves it empty for the next size test in process.
		recordList.clear();
	}
	
	
	
	
	/**
	 * 彻底清除书籍索引
	 * @param bookInfoList
	 */
	private void cleanBookIndex(List<Map<String,Object>> bookInfoList){
		String indexCleanManagerConfig = StringUtils.strVal(this.configBag.get("IndexCleanManagerConfig"));
		// Unlike the verify servers, the cleaner is looked up afresh for every batch and not kept.
		ServiceInterface cleaner = RMIUtils.getRemoteServer(indexCleanManagerConfig, 3);
		if (cleaner == null) 
		{
			// With no cleaner, the batch goes on to the other steps with its index entries left in
			// place.
			Me.println(new Date() + ", IndexCleanServer is not used.");
			return;
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("task", "Delete");
		parameters.put("adminRealName", "admin");
		parameters.put("itemInfoList", bookInfoList);
		try {
			// A failed clean is only printed, and the later steps still run.
			cleaner.work("CleanIndex4Violative",parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cleaner = null;
	}
	
	/**
	 * 审核书籍
	 * @param bookInfoList
	 */
	private void verifyBook(List<Map<String,Object>> bookInfoList){
		if(gangtaiBookAssessor ==null)
			return;
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("task", "verifyBook");
		parameters.put("bookInfoList", bookInfoList);
		// The return value is ignored; the assessor's own task check passes because Gangtai is
		// sent.
		gangtaiBookAssessor.verifyBook("Gangtai", parameters);
	}

	/**
	 * 添加未确认图书
	 * 
	 * @param bookDocList 图书文档表
	 */
	private void addUnconfirmedBook(List<Document> bookDocList) 
	{
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("method", "ReceiveAddUnconfirmedBookDoc");
		parameters.put("task", "verifyBook");
		// A copy is passed, so clearing bookDocList in process afterwards doesn't empty what the
		// server received.
		parameters.put("bookDocList", new LinkedList<Document>(bookDocList));
		this.sendToBookVerifyServer("ReceiveAddUnconfirmedBookDoc", parameters);
	}

	/**
	 * 发送到图书终审服务器
	 * 
	 * @param method 方法
	 * @param parameters 参数集
	 */
	private void sendToBookVerifyServer(String method, Map<String, Object> parameters) 
	{
		String verifyServerConfig = StringUtils.strVal(this.configBag.get("VerifyServerConfig"));
		// The handle is looked up once and reused; it is reset to null after a failed call, so the
		// next call looks it up again.
		if (this.bookVerifyServer == null) 
		{
			this.bookVerifyServer = RMIUtils.getRemoteServer(verifyServerConfig, 3);
		}

		if (this.bookVerifyServer == null) 
		{
			// With no server the documents are not queued, and the method returns without an
			// error.
			Me.println(new Date() + ", bookVerifyServer is not used.");
			return;
		}

		try 
		{
			this.bookVerifyServer.work(method, parameters);
		} catch (Exception e) 
		{
			e.printStackTrace();
			this.bookVerifyServer = null;
		}
	}

	/**
	 * 终审句库更新
	 * 
	 * @param verifyMode 校验模式
	 * @param task 任务
	 * @param recordList 记录集表
	 */
	private void updateSmartSignBase(String verifyMode, String task,
			List<Map<String, Object>> recordList) {
		// Automatic mode never touches the signs; processBook always passes Manual.
		if ("Automatic".equalsIgnoreCase(verifyMode)) {
			return;
		}

		String method = "";

		// Approve gives AddBookSign, while Reject, Delete and Gangtai give RemoveBookSign, so a
		// Gangtai batch removes signs; any other task sends nothing.
		if ("Approve".equalsIgnoreCase(task)) {
			method = "AddBookSign";
		}

		if (StringUtils.inArray(task, new String[] { "Reject", "Delete" ,"Gangtai"})) {
			method = "RemoveBookSign";
		}

		if ("".equals(method)) {
			return;
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("method", method);
		parameters.put("task", "verifyBook");
		// A copy of the records is sent because processBook clears recordList right after.
		parameters.put("itemInfoList", new LinkedList<Map<String, Object>>(recordList));
		this.sendToSmartVerifyServer(method, parameters);
	}

	/**
	 * 发送到智能终审服务器
	 * 
	 * @param method 方法
	 * @param parameters 参数集
	 */
	private void sendToSmartVerifyServer(String method,
			Map<String, Object> parameters) {
		String smartVerifyServerConfig = StringUtils.strVal(this.configBag
				.get("SmartVerifyServerConfig"));

		// Cached like bookVerifyServer and dropped after a failure.
		if (this.smartVerifyServer == null) {
			this.smartVerifyServer = RMIUtils.getRemoteServer(
					smartVerifyServerConfig, 3);
		}

		if (this.smartVerifyServer == null) {
			Me.println(new Date() + ", SmartVerifyServer is not used.");

			return;
		}

		try 
		{
			this.smartVerifyServer.work(method, parameters);
		} catch (Exception e) 
		{
			e.printStackTrace();

			this.smartVerifyServer = null;
		}
	}

	/**
	 * 发送到图书页面服务器
	 * 
	 * @param task 任务
	 * @param bookInfoList 图书信息集
	 */
	private void sendToBookPageServer(String task,
			List<Map<String, Object>> bookInfoList) {
		String method = "";

		// Approve builds pages, while Reject, Delete and Gangtai delete them, so a Gangtai batch
		// becomes a deleteBookPage request; other tasks return here.
		if ("Approve".equalsIgnoreCase(task)) {
			method = "makeBookPage";
		}

		if (StringUtils.inArray(task, new String[] { "Reject", "Delete" ,"Gangtai"})) {
			method = "deleteBookPage";
		}

		if ("".equals(method)) {
			return;
		}

		// The request text and the server address are computed on the calling thread, so only the
		// UDP send runs on the new thread.
		String content = BookPageServerUtils.getPageRequestContent(method, bookInfoList);
		String configFile = StringUtils.strVal(this.configBag.get("BookPageServerConfig"));
		final Map<String, Object> config = BookPageServerUtils.getServerConfig(configFile);

		final String content4Dead = content;

		(new Thread(new Runnable() 
		{
			// Runs on its own thread, so processBook doesn't wait for the page server; a failure
			// is only printed and nothing is retried.
			public void run() 
			{
				SimpleUDPSocket socket = null;

				try 
				{
					socket = new SimpleUDPSocket(StringUtils.strVal(config.get("ServerHost")),
							StringUtils.intVal(config.get("ServerPort")));
				} catch (Exception e) {
					Me.println(new Date() + ", BookPageServer is not used.");
					e.printStackTrace();
				}

				// If the socket couldn't be created, the thread ends without sending.
				if (socket == null) 
				{
					return;
				}

				try 
				{
					socket.send(content4Dead);
				} catch (Exception e) {
					e.printStackTrace();
				}

				socket.close();
				socket = null;
			}
		})).start();
	}
}
