/*
 * Moves documents from a source index into a destination index. Every live source document is
 * deleted from the source. It is also written to the destination, replacing any document with the
 * same primaryKey, unless its key is in the ignore set or in Global.verifyHistoryList.
 */
package com.obdevel.search.service.manage.book.verify.index;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.search.service.manage.book.verify.Global;

import java.util.HashSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;

public class UseUnauditedBookReader {
	
    private HashSet<String> ignoreBookSet;

    public UseUnauditedBookReader(HashSet<String> ignoreBookSet) {
        System.out.println("UseUnauditedBookReader...");
        this.ignoreBookSet = ignoreBookSet;
    }

    public void collect(IndexProvider srcProvider, IndexProvider destProvider) throws Exception {
        srcProvider.reopen(true);
        destProvider.reopen(true);
        // Opened on the source's in-memory directory right after the reopen, so the loop walks the
        // documents present at that moment.
        IndexReader reader = IndexReader.open(srcProvider.getRAMDirectory());

        int docCount = reader.maxDoc();
        for (int i = 0; i < docCount; i++) {
            // Deleted slots hold no document to move.
            if (reader.isDeleted(i)) continue;
            Document doc = reader.document(i);
            String primaryKey = doc.get("primaryKey");
            Term termPrimaryKey = new Term("primaryKey", primaryKey);

            if (ignoreBookSet != null && ignoreBookSet.contains(primaryKey)) {
                srcProvider.deleteDocuments(new Term[]{termPrimaryKey});
            } else if(Global.verifyHistoryList.contains(primaryKey)){
            	// 已在审核历史中,只从源索引删除,不写入目标索引
            	srcProvider.deleteDocuments(new Term[]{termPrimaryKey});
            }else{
            	destProvider.updateDocument(termPrimaryKey, doc);
            	srcProvider.deleteDocuments(new Term[]{termPrimaryKey});
            }
        }
        reader.close();
        // The history list is emptied after each run, so it filters only the documents of one
        // call.
        Global.verifyHistoryList.clear();
        // Both indexes are committed and then reopened so later readers see the moved and deleted
        // documents.
        destProvider.commit();
        srcProvider.commit();
        destProvider.reopen(true);
        srcProvider.reopen(true);
        System.out.println("UseUnauditedBookReader Completed.");
    }

}
