package com.obdevel.dev.lucene.index;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * A RAM copy of a disk index (a "doc base") that callers search, read, update and delete from.
 * commit() makes the changes visible to readers opened afterwards and leaves no deleted document
 * in the index; close(true) saves a modified base back to its disk folder.
 */
public class IndexProvider {

    private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
    private final File indexDir;
    private final RAMDirectory ramDirectory;
    private final IndexWriter writer;
    private IndexReader reader;
    private volatile boolean modified = false;

    /**
     * Loads the index under indexDir into RAM, or starts an empty one where there is none or
     * create is true.
     */
    public IndexProvider(String indexDir, boolean create) throws Exception {
        this.indexDir = new File(IndexUtils.confirmIndexDir(indexDir));
        Directory disk = FSDirectory.open(this.indexDir);
        boolean load = !create && IndexReader.indexExists(disk);
        ramDirectory = load ? new RAMDirectory(disk) : new RAMDirectory();
        writer = new IndexWriter(ramDirectory, analyzer, !load, IndexWriter.MaxFieldLength.UNLIMITED);
        writer.commit();
        reader = IndexReader.open(ramDirectory, true);
    }

    public RAMDirectory getRAMDirectory() {
        return ramDirectory;
    }

    public void updateDocument(Term term, Document doc) throws IOException {
        writer.updateDocument(term, doc);
        modified = true;
    }

    public void deleteDocument(Term term) throws IOException {
        deleteDocuments(term);
    }

    public void deleteDocuments(Term... terms) throws IOException {
        writer.deleteDocuments(terms);
        modified = true;
    }

    public void commit() throws IOException {
        writer.commit();
        if (writer.hasDeletions()) {
            writer.expungeDeletes();
            writer.commit();
        }
    }

    public void optimize() throws IOException {
        writer.optimize();
    }

    /**
     * Refreshes the provider's own reader to the last commit.
     */
    public synchronized void reopen(boolean openReadOnly) throws IOException {
        IndexReader newReader = reader.reopen(openReadOnly);
        if (newReader != reader) {
            reader.close();
            reader = newReader;
        }
    }

    /**
     * The first committed document that holds the term, or null.
     */
    public synchronized Document queryDocument(Term term) throws IOException {
        reopen(true);
        TermDocs docs = reader.termDocs(term);
        Document doc = docs.next() ? reader.document(docs.doc()) : null;
        docs.close();
        return doc;
    }

    public int maxDoc() {
        return writer.maxDoc();
    }

    public boolean isModifyIndex() {
        return modified;
    }

    /**
     * Commits and closes; with save, a modified base is written back to its disk folder.
     */
    public synchronized void close(boolean save) throws IOException {
        commit();
        writer.close();
        reader.close();
        if (save && modified) {
            IndexWriter disk = new IndexWriter(FSDirectory.open(indexDir), analyzer, true, IndexWriter.MaxFieldLength.UNLIMITED);
            disk.addIndexesNoOptimize(new Directory[] {ramDirectory});
            disk.optimize();
            disk.close();
            modified = false;
        }
    }
}
