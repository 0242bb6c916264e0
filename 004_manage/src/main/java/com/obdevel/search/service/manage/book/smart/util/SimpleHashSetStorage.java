package com.obdevel.search.service.manage.book.smart.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Simple book signature storage, based on java.util.HashSet.<br/>
 * NOTICE:<br/>
 * Make sure only single store is running.<br/>
 */
public class SimpleHashSetStorage {
	
	public Exception lastException;
	private String cacheHome;
	private final String mainCacheFile = "main_cache.dat";
	private final String tempMmainCacheFile = mainCacheFile + ".temp";
	private final String updateCacheFile = "update_cache.dat";
	private HashSet<String> cacheSet = new HashSet<String>();
	private ConcurrentLinkedQueue<String> cacheQueue = new ConcurrentLinkedQueue<String>();
	
	private boolean isProcessQueue = false;
	
	/**
	 * Constructor. Store cache file into cacheHome.
	 * @param cacheHome Home for cache file.
	 */
	public SimpleHashSetStorage(String cacheHome){
		this.cacheHome = cacheHome;
	}
	
	/**
	 * Load cache from file into memory.
	 * @throws Exception 
	 */
	public void load() throws Exception{
		// The main file is read first, and the update log is then replayed over it, so a later "-"
		// line removes an entry the main file added. The flush thread starts only after both files
		// are read.
		loadMainCache();
		loadUpdateCache();
		launchGuarder(); //worker
	}
	
	/**
	 * Add signature to cache.
	 * @param cache Signature.
	 */
	public void add(String cache){
		// The set changes at once. The disk change is deferred: the queued line is written by the
		// flush thread within about a minute, or on close.
		cacheSet.add(cache);
		synchronized (cacheQueue) {
			cacheQueue.add("+" + cache);
		}
	}
	
	/**
	 * Remove signature from cache, when and only when the signature exists.
	 * @param cache Signature.
	 */
	public void remove(String cache){
		cacheSet.remove(cache);
		synchronized (cacheQueue) {
			cacheQueue.add("-" + cache);
		}
	}
	
	/**
	 * Check if a signature exists.
	 * @param cache Signature.
	 * @return true if the signature exists in cache, false otherwise.
	 */
	public boolean contains(String cache){
		return cacheSet.contains(cache);
	}
	
	/**
	 * Get size of cache.
	 * @return size of cache.
	 */
	public int size(){
		return cacheSet.size();
	}
	
	/**
	 * Close cache storage, either merging update into main cache or flushing the update queue.<br/>
	 * WARN: Please make sure only one node is running.
	 * @throws Exception 
	 */
	public void close(boolean mergeCache) throws Exception{
		// With merge, the main file is rewritten from the in-memory set and the update log is
		// emptied. Without merge, pending queue lines are appended to the update log. In both
		// cases the set is then cleared, so load must run again before reuse.
		if(mergeCache){
			mergeToMainCache();
		}else{
			processUpdateCacheQueue();
		}
		cacheSet.clear();
	}
	
	/**
	 * Merge update into main cache.<br/>
	 * @throws Exception 
	 */
	private void mergeToMainCache() throws Exception{
		//1. merge and save to temp file.
		String tempMainFilename = cacheHome + "/" + tempMmainCacheFile;
		// The full set is written to a temp file first, then renamed over the main file.
		PrintWriter writer = new PrintWriter(new FileWriter(tempMainFilename));
		Iterator<String> iterator = cacheSet.iterator();
		while(iterator.hasNext()){
			writer.println(iterator.next());
		}
		writer.flush();
		writer.close();
		
		//2. change the name of temp to main cache.
		String mainFilename = cacheHome + "/" + mainCacheFile;
		File mainFile = new File(mainFilename);
		File tempMainFile = new File(tempMainFilename);
		// A failed move throws, so the update log below is kept.
		java.nio.file.Files.move(tempMainFile.toPath(), mainFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		
		//3. clear update cache
		String updateFilename = cacheHome + "/" + updateCacheFile;
		// Opening without append truncates the update log to empty, since its changes are now part
		// of the main file.
		PrintWriter updateWriter = new PrintWriter(new FileWriter(updateFilename)); //use for clean old cache file.
		updateWriter.close();
	}
	
	/**
	 * Load update cache.
	 * @throws Exception 
	 */
	private void loadUpdateCache() throws Exception{
		String filename = cacheHome + "/" + updateCacheFile;
		File file = new File(filename);
		if(!file.isFile() || !file.exists()){
			return;
		}
		BufferedReader buff = new BufferedReader(new InputStreamReader(
				new FileInputStream(filename)));

		String cache = null;
		boolean eof = false;
		while (!eof) {
			cache = buff.readLine();
			if (cache == null) {
				eof = true;
			} else {
				if(!"".equals(cache)){
					// Lines are replayed in file order. The first character is the operation and
					// the rest is the signature. Lines starting with neither character are
					// ignored.
					if(cache.startsWith("+")){
						cacheSet.add(cache.substring(1));
					}
					if(cache.startsWith("-")){
						cacheSet.remove(cache.substring(1));
					}
				}
			}
		}

		buff.close();
		buff = null;
	}
	
	/**
	 * Load main cache.
	 * @throws Exception 
	 */
	private void loadMainCache() throws Exception{
		String filename = cacheHome + "/" + mainCacheFile;
		File file = new File(filename);
		if(!file.isFile() || !file.exists()){
			return;
		}
		BufferedReader buff = new BufferedReader(new InputStreamReader(
				new FileInputStream(filename)));

		String cache = null;
		boolean eof = false;
		while (!eof) {
			cache = buff.readLine();
			if (cache == null) {
				eof = true;
			} else {
				if(!"".equals(cache)){
					cacheSet.add(cache);
				}
			}
		}

		buff.close();
		buff = null;
	}
	
	/**
	 * Process update cache queue.
	 * @throws Exception 
	 */
	private void processUpdateCacheQueue() throws Exception{
		
		// Returns at once if a flush is already under way.
		if(isProcessQueue){
			return;
		}
		
		isProcessQueue = true;
		
		// The flag is cleared even when the file cannot be opened or written, so later flushes run.
		try {
			String filename = cacheHome + "/" + updateCacheFile;
			// Append mode: lines accumulate until a merge truncates the file.
			PrintWriter writer = new PrintWriter(new FileWriter(filename, true));
			String cache = null;
			while(!cacheQueue.isEmpty()){
				cache = cacheQueue.poll();
				if(cache == null){
					continue;
				}
				writer.println(cache);
			}
			writer.flush();
			writer.close();
		} finally {
			isProcessQueue = false;
		}
	}
	
	/**
	 * Launch cache update protector(worker).
	 */
	private void launchGuarder(){
		Thread guarder = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					try {
						// Flushes once every 60,000 ms. An interrupt only shortens the wait.
						Thread.sleep(60 * 1000);
					} catch (Exception e) {}
					
					if(isProcessQueue){
						continue;
					}
					
					try {
						processUpdateCacheQueue();
					} catch (Exception e) {
						// A failure is kept in lastException, and the next cycle tries again. The
						// thread keeps running.
						lastException = e;
						e.printStackTrace();
					}
				}
			}
		});
		// Daemon thread, so it does not keep the JVM alive. Queued lines not yet flushed are not
		// written unless close is called.
		guarder.setDaemon(true);
		guarder.start();
	}
}
