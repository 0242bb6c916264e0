/*
 * Replaces the shared writer with one that starts an empty index in the in-memory directory, then
 * reopens the local searcher so searches see that empty index. It does this only while no verify,
 * fresh or retry pass is flagged. Every path answers with FreshUtils.statsServerInfo().
 */
package com.obdevel.search.service.book.fresh.workers;

import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.search.service.book.fresh.Global;
import com.obdevel.search.service.book.fresh.util.FreshUtils;

import java.util.Map;

import org.apache.lucene.index.IndexWriter;

/**
 * 重建内存索引并重载搜索器的工作进程
 */
public class DestoryIndexWorker implements TaskInterface {
	
	public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
		// The queue passes work on the shared Global state, and the writer is closed and replaced
		// below, so the rebuild waits until none of them is flagged.
		if(!Global.isVerifyProcessing && !Global.isFreshProcessing && !Global.isRetryProcessing) {
			if(Global.ramIndexDir == null) {
				return FreshUtils.statsServerInfo();
			}
			
			try {
				// If closing the old writer fails, this is logged and the new writer is still
				// created.
				Global.indexBuilder.close();
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
			
			//重建内存索引时将之前索引文件彻底清除
			try {
				Global.indexBuilder = new IndexWriter(Global.ramIndexDir, Global.analyzer, true, IndexWriter.MaxFieldLength.LIMITED);
				// Committed, or a reopened reader would still see the old index.
				Global.indexBuilder.commit();
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
				
			try {
				Global.localSearcher.reopen(false);
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
			
			return FreshUtils.statsServerInfo();
		}
		
		return FreshUtils.statsServerInfo();
	}

}
