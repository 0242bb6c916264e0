/*
 * Copies log indexes from an old field layout into the current one: every subdirectory of the
 * source directory is read as a Lucene index and rewritten into a subdirectory of the same name
 * under the destination. getRecord maps each stored document to current names (bookId to itemId,
 * bookName to itemName, shop or bookstall to bizType 1 or 2), and LogDocument.getDoc rebuilds it,
 * recomputing the primary key. Each target subdirectory is created or emptied first. A failure in
 * one index is printed, and the next index is still processed.
 */
package com.obdevel.search.service.manage.book.log.index;

import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.search.service.manage.book.log.util.LogUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

public class LogIndexTransfer {
	
	String srcDir;// 源索引目录
	String destDir;// 目的索引目录
	
	public static void main(String [] args){
		// Exactly two arguments are needed, source directory then destination directory.
		if(args.length != 2){
			System.out.println("请提供索引原始目录和目的目录");
			return;
		}
		
		String srcDir = args[0];
		String destDir = args[1];
		
		LogIndexTransfer transfer = new LogIndexTransfer(srcDir, destDir);
		
		transfer.transfer();
	}
	
	LogIndexTransfer(String srcDir, String destDir){
		this.srcDir = srcDir;
		this.destDir = destDir;
	}
	
	public void transfer(){
		File srcDirFile = new File(this.srcDir);
		// Both paths must already be directories; nothing is created at this level.
		if(srcDirFile == null || ! srcDirFile.isDirectory() ){
			throw new IllegalArgumentException("Argument " + srcDirFile + " is not a directory. ");
		}
		
		File destDirFile = new File(this.destDir);
		if(destDirFile == null || ! destDirFile.isDirectory() ){
			throw new IllegalArgumentException("Argument " + destDirFile + " is not a directory. ");
		}
		
		/*
		 * 在srcDir中存放的索引目录
		 */
		File [] indexFile = srcDirFile.listFiles();
		int indexFileSize = indexFile.length;
		for( int i = 0; i < indexFileSize; i++ ){
			File tmpFile = indexFile[i];
			
			String tmpFileName = tmpFile.getName();
			String tmpFileAbsolutePath = tmpFile.getAbsolutePath();
			
			// Plain files at the top level are reported and skipped; only directories are treated
			// as indexes.
			if( ! tmpFile.isDirectory() ){
				System.out.println(tmpFileName + " is not a index directory. ");
				continue;
			}
			
			String tmpDestIndexPath = this.destDir + "/" + tmpFileName;
			File tmpDestFile = new File(tmpDestIndexPath);
			
			// A missing target is created, and an existing one is cleared so the copy does not add
			// to documents already there.
			if( tmpDestFile != null && ! tmpDestFile.exists() ){
				tmpDestFile.mkdir();
			}else{
				cleanIndexDir(tmpDestIndexPath);
			}
			
			IndexReader reader = null;
			IndexWriter writer = null;
			
			try {
				reader = IndexReader.open(FSDirectory.open(new File(tmpFileAbsolutePath)));
				writer = LogUtils.getIndexWriter(tmpDestIndexPath);
				doTransfer(reader, writer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void doTransfer(IndexReader srcReader, IndexWriter destWriter) throws Exception{
		System.out.println("Start copy : " + new Date());
		long startTime = TimeUtils.getCurrentTime();
		// Every slot up to maxDoc, skipping deleted documents.
		for(int i = 0; i < srcReader.maxDoc(); i++){
			if( srcReader.isDeleted(i) ) continue;
			Map<String, Object> record = getRecord( srcReader.document(i) );
			Document tmpDoc = LogDocument.getDoc(record);
			// Documents whose converted record lacks a primary-key part get null from getDoc and
			// are left out of the copy.
			if( tmpDoc != null ){
				destWriter.addDocument(tmpDoc);
			}
		}
		
		// Commit before close so the added documents are written out; the source reader is closed
		// afterwards.
		destWriter.commit();
		destWriter.close();
		srcReader.close();
		long endTime = TimeUtils.getCurrentTime();
		System.out.println("End copy : " + new Date() + " , use " + ((endTime - startTime) / 60) + " minute.");
	}

	private Map<String, Object> getRecord(Document doc){
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("adminRealName", doc.get("adminRealName"));
		record.put("verifyMode", doc.get("verifyMode"));
		record.put("verifyTime", doc.get("verifyTime"));
		record.put("verifyAct", doc.get("verifyAct"));
		
		String bizType = doc.get("bizType");
		// The match ignores case, so Bookstall gives "2"; any value other than shop or bookstall
		// falls back to "1".
		if( bizType.equalsIgnoreCase("shop") ){
			bizType = "1";
		}else if( bizType.equalsIgnoreCase("bookstall") ){
			bizType = "2";
		}else{
			bizType = "1";
		}
		record.put("bizType", bizType);
		record.put("saleStatus", doc.get("saleStatus"));
		
		record.put("shopId", doc.get("shopId"));
		// Old indexes keep the item under bookId and bookName; these become itemId and itemName.
		record.put("itemId", doc.get("bookId"));
		record.put("shopName", doc.get("shopName"));
		record.put("itemName", doc.get("bookName"));
		
		return record;
	}
	
	/**
	 * Deletes everything under strPath, recursing into subdirectories; each cleared subdirectory
	 * is then deleted itself. A non-empty top directory stays in place, but one that is already
	 * empty is deleted. Returns true in every case, including a missing path or failed deletes.
	 */
	public boolean cleanIndexDir(String strPath) {
		// 定义文件路径
		File file = new File(strPath);
		// 判断是文件还是目录
		if (file.exists() && file.isDirectory()) {
			// 若有则判断是否有子目录，有则递归删除,无则直接删除
			if (file.listFiles().length != 0) {
				// 声明目录下所有的文件 files[];
				File ff[] = file.listFiles();
				for (int i = 0; i < ff.length; i++) {
					// 递归删除目录中的子目录下
					if (ff[i].isDirectory()) {
						cleanIndexDir(ff[i].getAbsolutePath());
					}
					// 从目录中删除文件
					ff[i].delete();
				}
			} else {
				file.delete();
			}
		}
		return true;
	}
}
