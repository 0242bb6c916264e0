/*
 * Command-line tool that writes the signature field of every live document in a Lucene book index
 * to a text file, one per line. build first opens an IndexWriter on the directory and optimizes
 * the index. It then opens a reader on the same directory and appends each signature to the data
 * file.
 */
package com.obdevel.search.service.manage.book.smart.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Build cache from Lucene book index data.
 */
public class SmartSignCacheBuilder {

	/**
	 * @param args data file, index directory
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("starting...");
		
		// Arguments are positional: the output data file first, then the index directory; with
		// fewer than two, this throws ArrayIndexOutOfBoundsException.
		String dataFile = args[0];
		String indexDir = args[1];
		
		SmartSignCacheBuilder builder = new SmartSignCacheBuilder(dataFile, indexDir);
		builder.build();
		
		System.out.println("OK.");
	}
	
	String dataFile;
	String indexDir;
	static Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	public SmartSignCacheBuilder(String dataFile, String indexDir){
		this.dataFile = dataFile;
		this.indexDir = indexDir;
	}
	
	/**
	 * Build signature cache from Lucene index.
	 * @throws IOException
	 */
	public void build() throws IOException{
		
		System.out.println("Optimize index...");
		
		//1. optimize index.
		Directory fsDir = FSDirectory.open(new File(indexDir));
		IndexWriter indexWriter = new IndexWriter(fsDir, analyzer, IndexWriter.MaxFieldLength.LIMITED);
		indexWriter.setUseCompoundFile(true);
		indexWriter.optimize();
		indexWriter.close();
		
		System.out.println("Optimize completed.");
		
		//2. fetch data.
		IndexReader indexReader = IndexReader.open(fsDir);
		
		//3. write to file.
		String filename = dataFile;
		// Opened in append mode, so running again against the same file adds the signatures after
		// the existing lines instead of replacing them.
		PrintWriter writer = new PrintWriter(new FileWriter(filename, true));
		
		// maxDoc counts document slots including deleted ones, so the loop checks isDeleted before
		// reading each slot.
		int maxDoc = indexReader.maxDoc();
		Document doc = null;
		String signCache = null;
		for(int i = 0; i < maxDoc; i ++){
			if(indexReader.isDeleted(i)){
				continue;
			}
			doc = indexReader.document(i);
			signCache = doc.get("signature");
			// A document without a signature adds no line.
			if(signCache != null){
				writer.println(signCache);
			}
		}
		
		writer.flush();
		writer.close();
		
	}

}
