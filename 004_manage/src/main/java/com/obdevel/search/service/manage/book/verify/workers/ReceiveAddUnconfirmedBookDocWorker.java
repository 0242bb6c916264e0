package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.search.service.manage.book.verify.Global;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * Writes documents supplied by the caller into "UnconfirmedBook". It checks no task and deletes
 * nothing from any source.
 */
public class ReceiveAddUnconfirmedBookDocWorker implements TaskInterface {

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		Map<String,Object> resultSet;
		List<Document> bookDocList = (List<Document>)parameters.get("bookDocList");
		IndexProvider destDocBaseProvider = Global.docBaseProviderBag.get("UnconfirmedBook");
		Field docBaseTypeField = new Field("docBaseType","Unconfirmed",Field.Store.YES,Field.Index.NOT_ANALYZED);
		// The last failure, reported to the caller once the written documents are committed.
		Exception failure = null;
		for(Document bookDoc : bookDocList){
			String primaryKey = bookDoc.get("primaryKey");
			Term termPrimaryKey = new Term("primaryKey",primaryKey);
			// Replaces any existing docBaseType so that only "Unconfirmed" remains.
			bookDoc.removeFields("docBaseType");
			bookDoc.add(docBaseTypeField);
			try {
				// An update keyed by primaryKey replaces an earlier copy instead of adding a
				// duplicate. Errors are printed, and the other documents are still written.
				destDocBaseProvider.updateDocument(termPrimaryKey,bookDoc);
			} catch (Exception e) {
				e.printStackTrace();
				failure = e;
			}
		}//for
		try {
			destDocBaseProvider.commit();
		} catch (Exception e) {
			e.printStackTrace();
			failure = e;
		}
		if (failure != null) {
			throw new TaskException(failure);
		}
		resultSet = new HashMap<String,Object>();
		resultSet.put("status", "0");
		return resultSet;
	}

}
