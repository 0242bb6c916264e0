/*
 * Stops the service. It writes the "stoped" manager status and closes the shared index writer,
 * then copies the in-memory index to the disk index directory. Last, it closes the UDP update
 * server and the fresh index helper.
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.lucene.index.IndexUtils;
import com.obdevel.dev.rmi.RMIUtils;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.ArtEcho;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.book.fresh.Global;

import java.util.Date;
import java.util.Map;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

public class ShutdownWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		Global.managerStatus = RMIUtils.writeManagerStatus(Global.configFile, "stoped");
		
		ArtEcho.echo("Stopping server...");
		
		if(Global.indexBuilder != null) {
			try {
				// The writer is closed before the copy, so its changes are already in the
				// in-memory directory when it is read.
				Global.indexBuilder.close();
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
			
			//服务关闭前将内存索引转存到硬盘
			storeRamIndex();
		}
		
		if(Global.freshUpdateUDPServer != null) {
			Global.freshUpdateUDPServer.close();
		}
		
		Global.freshIndexHelper.close();
		Me.println("[ OK ]");
		Me.println("Byebye! " + new Date() + "\n");
		return null;
	}
	
	/**
	 * 服务关闭前将内存中的索引转存到硬盘
	 */
	private void storeRamIndex() {
		// With no disk directory, the in-memory index is not saved.
		if(Global.diskIndexDir == null) return;

		// 将索引锁去除
		IndexUtils.unlockIndex(Global.diskIndexDir);
		
		try {
			// The create flag true discards what the disk directory held, so afterwards it holds
			// only the copied in-memory index, or nothing if ramIndexDir is null.
			IndexWriter fsBuilder = new IndexWriter(Global.diskIndexDir, Global.analyzer, true, IndexWriter.MaxFieldLength.LIMITED);
			if(Global.ramIndexDir != null) fsBuilder.addIndexesNoOptimize(new Directory[] { Global.ramIndexDir });
			
			fsBuilder.optimize();
			fsBuilder.close();
			fsBuilder = null;
		} catch (Exception e) {
			Me.writeException(Global.exceptionLogFile, e);
		}
	}

}
