/*
 * Brings the search node up in a fixed order: read config, check that the disk index exists,
 * optionally copy it into a RAMDirectory, open a reader (and a writer in RAM mode), wrap it in
 * local and remote searchers, and publish the remote one over RMI. Each step fills Global fields
 * that the delete, stats and shutdown workers later read. A failed load, open, searcher creation
 * or bind logs the error and calls Me.exit(0). On success it records the start time and writes a
 * "started" status.
 */
package com.obdevel.search.service.book.core.node.workers;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.config.ConfigReader;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.node.Global;

import java.io.File;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.registry.Registry;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.FreshIndexSearcher;
import org.apache.lucene.search.RemoteSearchable;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class StartupWorker implements TaskInterface {
	private String configFile;
	private Registry registry;

	public StartupWorker(String configFile, Registry registry) {
		this.configFile = configFile;
		this.registry = registry;
	}

	/**
	 * Without a registry, step 6 publishes through Naming.rebind on the configured URL.
	 */
	public StartupWorker(String configFile) {
		this.configFile = configFile;
	}

	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		// Set first because the status writes here and in shutdown read Global.configFile.
		Global.configFile = configFile;

		// 1. 读入配置文件
		ArtEcho.echo("Reading configuration...");
		ConfigReader reader = new ConfigReader();
		reader.setCharacterEncoding("UTF-8");
		reader.open(Global.configFile);
		String host = reader.get("ManagerHost");
		int port = StringUtils.intVal(reader.get("ManagerPort"));
		String searchService = reader.get("SearchService");

		Global.exceptionLogFile = reader.get("ExceptionLog");
		Directory diskIndexDir = null;
		try {
			// If opening fails, the error is only logged and diskIndexDir stays null going into
			// the existence check.
			diskIndexDir = FSDirectory.open(new File(reader.get("DiskIndexDir")));
		} catch (IOException e) {
			Me.writeException(Global.exceptionLogFile, e);
		}

		// Only the value 1 turns on RAM mode; any other parsed value keeps the index on disk.
		Global.isUseRamIndex = 1 == StringUtils.intVal(reader.get("IsUseRamIndex"));

		reader = null;
		Me.println("[ OK ]");

		// 2. 测试索引文件
		if (!IndexUtils.indexExists(diskIndexDir)) {
			Me.println("Error: The index file does not exist.");
			Me.exit(0);
		}

		// 3. 加载索引文件
		if (Global.isUseRamIndex) {
			ArtEcho.echo("Loading index file to RAMDirectory...");
			try {
				// The RAMDirectory holds a copy, so later deletions through the writer change
				// memory only, not the disk index.
				Global.ramIndexDir = new RAMDirectory(diskIndexDir);
			} catch (IOException e) {
				Me.writeException(Global.exceptionLogFile, e);
				Me.println("[ FAILURE ]");
				Me.exit(0);
			}
			Me.println("[ OK ] " + IndexUtils.getBytesLiteral(Global.ramIndexDir.sizeInBytes()));
		}

		// 4. 创建IndexReader
		ArtEcho.echo("Create IndexReader...");
		try {
			if (Global.isUseRamIndex) {
				Global.indexReader = IndexReader.open(Global.ramIndexDir, false);
				// create is false, so the writer opens the existing copied index instead of
				// replacing it with an empty one.
				Global.indexWriter = new IndexWriter(Global.ramIndexDir, new StandardAnalyzer(Version.LUCENE_30),
						false, IndexWriter.MaxFieldLength.LIMITED);
			} else {
				Global.indexReader = IndexReader.open(diskIndexDir, false);
				// 若使用只读reader只能用Global.indexReader.reopen()
				// 若使用读写reader要用Global.indexReader.reopen(false)
			}
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
			Me.println("[ FAILURE ]");
			Me.exit(0);
		}
		Me.println("[ OK ] " + Global.indexReader.numDocs());

		// 5. 创建Searcher
		ArtEcho.echo("Create IndexSearcher...");
		try {
			Global.localSearcher = new FreshIndexSearcher(Global.indexReader);
			Global.remoteSearcher = new RemoteSearchable(Global.localSearcher);
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
			Me.println("[ FAILURE ]");
			Me.exit(0);
		}
		Me.println("[ OK ] ");

		// 6. 启动服务
		String url = "rmi://" + host + ":" + port + "/" + searchService;
		ArtEcho.echo("Starting " + url);
		try {
			if (registry != null) {
				// registry.bind fails if the name is already bound, whereas Naming.rebind replaces
				// any existing binding.
				registry.bind(searchService, Global.remoteSearcher);
			} else {
				Naming.rebind(url, Global.remoteSearcher);
			}
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
			Me.println("[ FAILURE ]");
			Me.exit(0);
		}
		Me.println("[ OK ]");

		// 7. 记录服务状态
		Global.startedTime = TimeUtils.getCurrentDate();
		Global.managerStatus = RMIUtils
				.writeManagerStatus(Global.configFile, "started");
		return null;
	}
}
