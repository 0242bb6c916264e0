/*
 * Holds the index node's process-wide state as volatile static fields, so workers on any thread
 * see the latest status, config path and the Lucene RAM directory, writer, reader and searchers.
 */
package com.obdevel.search.service.book.core.node;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.FreshIndexSearcher;
import org.apache.lucene.search.RemoteSearchable;
import org.apache.lucene.store.RAMDirectory;

public final class Global {

  public volatile static String  managerStatus = "none";
  public volatile static String  startedTime   = "";

  public volatile static String configFile;

  public volatile static RAMDirectory ramIndexDir;
  public volatile static IndexWriter   indexWriter;
  public volatile static IndexReader   indexReader;
  public volatile static FreshIndexSearcher localSearcher;
  public volatile static RemoteSearchable remoteSearcher;

  /**
   * Defaults to using the RAM index.
   */
  public volatile static boolean isUseRamIndex = true;

  public volatile static String exceptionLogFile;
}
