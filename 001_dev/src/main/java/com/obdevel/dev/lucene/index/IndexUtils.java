/*
 * Helpers for a Lucene index on disk. They ensure the index directory exists, detect and clear its
 * write lock, check whether an index is present, list the files of an in-memory directory and
 * format byte counts for display. IOExceptions are swallowed: lock methods then do nothing, and
 * the exists and locked checks report false.
 */
package com.obdevel.dev.lucene.index;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * 索引工具类
 * 
 */
public class IndexUtils {

	/**
	 * 返回有效索引目录的绝对路径
	 * 
	 * @param diskIndexDir
	 * @return String
	 */
	public static String confirmIndexDir(String diskIndexDir) throws Exception {

		if (diskIndexDir == null || "".equals(diskIndexDir))
			throw new Exception("Error: Could not create directory");

		File file = new File(diskIndexDir);
		// mkdir creates only the last path level, so a missing parent leaves the directory absent
		// and the second check throws.
		if (!file.exists())
			file.mkdir();

		if (!file.exists())
			throw new Exception("Error: Could not create directory");

		return file.getAbsolutePath();
	}

	/**
	 * 解锁磁盘索引文件
	 * 
	 * @param indexDir
	 */
	public synchronized static void unlockIndex(String indexDir) {

		try {

			Directory diskIndexDir = FSDirectory.open(new File(indexDir));

			// Unlocks only when Lucene reports a lock; an error opening or unlocking is ignored.
			if (IndexWriter.isLocked(diskIndexDir)) {
				IndexWriter.unlock(diskIndexDir);
			}

		} catch (IOException ioe) {
		}

	}

	/**
	 * 解锁磁盘索引文件
	 * 
	 * @param indexDir
	 */
	public synchronized static void unlockIndex(Directory indexDir) {

		try {

			// Unlocks without checking first; an IOException is ignored.
			IndexWriter.unlock(indexDir);

		} catch (IOException ioe) {
		}

	}

	/**
	 * 删除write.lock文件
	 * 
	 * @param indexDir
	 */
	public synchronized static void deleteWriteLock(String indexDir) {
		try {
			File file = new File(indexDir);
			if (file.isDirectory()) {
				// Deletes <dir>/write.lock directly on the file system, bypassing Lucene; if the
				// path is not a directory nothing happens, and the delete result is not checked.
				String writeLock = file.getPath().concat(File.separator)
						.concat("write.lock");
				new File(writeLock).delete();
			}
			file = null;
		} catch (Exception e) {
		}
	}

	/**
	 * 判断磁盘索引文件是否存在
	 * 
	 * @param indexDir
	 * @return
	 */
	public static boolean indexExists(String indexDir) {

		Directory diskIndexDir = null;

		try {

			diskIndexDir = FSDirectory.open(new File(indexDir));

		} catch (IOException e) {
		}

		if (diskIndexDir != null) {
			try {
				// If the directory could not be opened, diskIndexDir stays null and the method
				// returns false.
				return IndexReader.indexExists(diskIndexDir);
			} catch (IOException ioe) {
				return false;
			}

		}
		return false;

	}

	public static boolean indexExists(Directory indexDir) {

		try {

			return IndexReader.indexExists(indexDir);
		} catch (IOException ioe) {
			return false;
		}

	}

	/**
	 * Static synchronized methods share the class monitor, so lock checks, unlocks and write.lock
	 * deletion never run at the same time.
	 */
	public static synchronized boolean isLocked(Directory indexDir) {

		try {

			return IndexWriter.isLocked(indexDir);

		} catch (IOException e) {
			return false;
		}

	}

	public static synchronized boolean isLocked(String indexDir) {

		Directory diskIndexDir = null;
		try {

			diskIndexDir = FSDirectory.open(new File(indexDir));

		} catch (IOException e) {
			// A directory that cannot be opened is reported as not locked.
			return false;
		}

		try {

			return IndexWriter.isLocked(diskIndexDir);

		} catch (IOException e) {
			return false;
		}

	}

	/**
	 * 打印RAM中索引目录下的文件
	 * 
	 * @param indexDir
	 */
	public static void printRAMDirectoryFileList(RAMDirectory indexDir) {
		if (indexDir == null)
			return;

		String[] array = indexDir.listAll();
		for (String file : array)
			System.out.println(file);

	}

	public static String getBytesLiteral(double bytesSize) {

		String literal = "";

		// Picks the largest unit the size reaches and shows two decimals: 1536 gives "1.50KB" and
		// 2621440 gives "2.50MB". Below 1024 the double prints as is, for example "512.0B".
		if (bytesSize >= 1024 * 1024 * 1024) {
			literal = new DecimalFormat("#.00").format(bytesSize
					/ (1024 * 1024 * 1024))
					+ "GB";
		} else if (bytesSize >= 1024 * 1024) {
			literal = new DecimalFormat("#.00").format(bytesSize / (1024 * 1024))
					+ "MB";
		} else if (bytesSize >= 1024) {
			literal = new DecimalFormat("#.00").format(bytesSize / 1024) + "KB";
		} else {
			literal = bytesSize + "B";
		}

		return literal;
	}

}
