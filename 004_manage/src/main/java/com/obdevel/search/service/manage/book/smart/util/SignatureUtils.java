package com.obdevel.search.service.manage.book.smart.util;

import com.obdevel.dev.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Utils about signature.
 */
public class SignatureUtils {
	
	private SignatureUtils(){}
	
	/**
	 * Add book signature(s) to cache operator.
	 * @param cacheStorage Cache operator.
	 * @param signList Book signature(s).
	 */
	public static void addBookSign(SimpleHashSetStorage cacheStorage, List<String> signList){
		// A null storage or list is a no-op.
		if(cacheStorage == null || signList == null){
			return;
		}
		
		for(String sign : signList){
			// Skipping signatures that are already present avoids queueing another "+" line in the
			// storage's update log.
			if(cacheStorage.contains(sign)){
				continue;
			}
			cacheStorage.add(sign);
		}
	}
	
	/**
	 * Delete book signature(s) from cache operator.<br/> 
	 * WARN: Only those signatures in cache operator would be deleted.
	 * @param cacheStorage Cache operator.
	 * @param signList Book signature(s).
	 */
	public static void deleteBookSign(SimpleHashSetStorage cacheStorage, List<String> signList){
		if(cacheStorage == null || signList == null){
			return;
		}
		
		for(String sign : signList){
			// The storage queues a "-" line for every call, whether or not the signature was
			// present.
			cacheStorage.remove(sign);
		}
	}
	
	/**
	 * Check if any book signature exists in cache operator.
	 * @param signatureList
	 * @param cacheStorage
	 * @return
	 */
	public static boolean containValidBookSignature(List<String> signatureList, SimpleHashSetStorage cacheStorage){
		if(signatureList == null || cacheStorage == null){
			return false;
		}
		for(String signature : signatureList){
			if(cacheStorage.contains(signature)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Make book signature(s) by book information.
	 * @param bookName
	 * @param author
	 * @param press
	 * @param isbn
	 * @return
	 */
	public static List<String> getBookSignatureList(String bookName, String author, String press, String isbn){
		// Returns up to five signatures, one for each pair of fields that are both not the empty
		// string: name+author, name+press, isbn+name, isbn+author and isbn+press. Argument order
		// matters, because (a,b) and (b,a) hash different text.
		List<String> list = new LinkedList<String>();
		if(!"".equals(bookName) && !"".equals(author)){
			list.add(makeBookSignature(bookName, author));
		}
		if(!"".equals(bookName) && !"".equals(press)){
			list.add(makeBookSignature(bookName, press));
		}
		if(!"".equals(isbn) && !"".equals(bookName)){
			list.add(makeBookSignature(isbn, bookName));
		}
		if(!"".equals(isbn) && !"".equals(author)){
			list.add(makeBookSignature(isbn, author));
		}
		if(!"".equals(isbn) && !"".equals(press)){
			list.add(makeBookSignature(isbn, press));
		}
		return list;
	}
	
	/**
	 * Each part is passed through strVal and followed by a newline before hashing, so ("ab","c")
	 * and ("a","bc") give different digests. With no arguments the result is null.
	 */
	public static String makeBookSignature(String... strings){
		if(strings.length == 0){
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for(String str : strings){
			buffer.append(StringUtils.strVal(str));
			buffer.append("\n");
		}
		return StringUtils.Md5Encode(buffer.toString());
	}
	
	/**
	 * Load book signature(s) from file,and save them into a non-repeating set container.<br/> 
	 * @param signatureSet Non-repeating container.
	 * @param filename File contains book signature(s) data.
	 * @return true if file exists, false otherwise.
	 * @throws Exception 
	 */
	public static boolean loadBookSignatureData(HashSet<String> signatureSet, String filename) throws Exception{
		if(signatureSet == null){
			return false;
		}
		File file = new File(filename);
		// A missing path or a directory returns false and leaves the set unchanged.
		if(!file.isFile() || !file.exists()){
			return false;
		}
		BufferedReader buff = new BufferedReader(new InputStreamReader(
				new FileInputStream(filename)));

		String line = null;
		boolean eof = false;
		while (!eof) {
			line = buff.readLine();
			if (line == null) {
				eof = true;
			} else {
				// Blank lines are skipped. Duplicate lines collapse in the set.
				if(!"".equals(line)){
					signatureSet.add(line);
				}
			}
		}

		buff.close();
		buff = null;
		return true;
	}
}
