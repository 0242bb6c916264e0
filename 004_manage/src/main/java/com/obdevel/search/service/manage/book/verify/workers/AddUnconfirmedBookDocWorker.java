/*
 * Moves the listed items' documents from the "UseUnauditedBook" index into the "UnconfirmedBook"
 * index. It does this only when the task is "Unconfirmed" and the caller's docBaseType is neither
 * "Unconfirmed" nor "WaitApproved". For each item it builds a primary key, reads the document from
 * the source, relabels it with docBaseType "Unconfirmed", writes it to the destination and deletes
 * it from the source. Both indexes are committed once after the loop, destination first. Any other
 * request gets status "9" with an error message and touches no index.
 */
package com.obdevel.search.service.manage.book.verify.workers;

import com.obdevel.dev.lucene.index.IndexProvider;
import com.obdevel.dev.rmi.TaskException;
import com.obdevel.dev.rmi.TaskInterface;
import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.manage.book.verify.Global;
import com.obdevel.search.service.manage.book.verify.index.ItemDocument4Verify;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

public class AddUnconfirmedBookDocWorker implements TaskInterface {

	@Override
	public Map<String, Object> work(Map<String, Object> parameters)
			throws TaskException {
		Map<String,Object> resultSet;
		String task = StringUtils.strVal(parameters.get("task"));
		String docBaseType = StringUtils.strVal(parameters.get("docBaseType"));
		// The task match ignores case, so "unconfirmed" with docBaseType "Filtered" passes, while
		// a docBaseType of "WaitApproved" falls through to the status "9" reply.
		if( "Unconfirmed".equalsIgnoreCase(task) && ! StringUtils.inArray(docBaseType, new String[]{"Unconfirmed", "WaitApproved"}) ){
			List<Map<String,Object>> itemInfoList = (List<Map<String,Object>>)parameters.get("itemInfoList");
			IndexProvider srcDocBaseProvider = Global.docBaseProviderBag.get("UseUnauditedBook");
			IndexProvider destDocBaseProvider = Global.docBaseProviderBag.get("UnconfirmedBook");
			// One Field instance is shared by every moved document. It is added only after all
			// existing docBaseType fields are removed, so each document ends with this single
			// value.
			Field docBaseTypeField = new Field("docBaseType","Unconfirmed",Field.Store.YES,Field.Index.NOT_ANALYZED);
			Document doc = null;
			for(Map<String,Object> itemInfo : itemInfoList){
				String bizType = StringUtils.strVal(itemInfo.get("bizType"));
				String saleStatus = StringUtils.strVal(itemInfo.get("saleStatus"));
				String shopId = StringUtils.strVal(itemInfo.get("shopId"));
				String itemId = StringUtils.strVal(itemInfo.get("itemId"));
				String primaryKey = ItemDocument4Verify.getPrimaryKey(bizType,saleStatus,shopId,itemId);
				// The same Term on "primaryKey" drives the lookup, the update and the delete, so
				// all three address one document.
				Term termPrimaryKey = new Term("primaryKey",primaryKey);
				try {
					doc = srcDocBaseProvider.queryDocument(termPrimaryKey);
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
					doc = null;
				}
				// An item that is not in the source, or whose lookup threw, is skipped without any
				// further trace.
				if( doc == null ) continue;
				doc.removeFields("docBaseType");
				doc.add(docBaseTypeField);
				// Writes to the destination first, then deletes from the source. Each failure is
				// only logged; an item that could not be written stays in the source.
				try {
					destDocBaseProvider.updateDocument(termPrimaryKey,doc);
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
					continue;
				}
				try {
					srcDocBaseProvider.deleteDocument(termPrimaryKey);
				} catch (Exception e) {
					Me.writeException(Global.exceptionLogFile, e);
				}
			}//for
			// The commits run once per batch whatever failed inside the loop.
			try {
				destDocBaseProvider.commit();
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
			try {
				srcDocBaseProvider.commit();
			} catch (Exception e) {
				Me.writeException(Global.exceptionLogFile, e);
			}
			// Status "0" is returned even when some items failed; those failures show only in the
			// exception log.
			resultSet = new HashMap<String,Object>();
			resultSet.put("status", "0");
			return resultSet;
		}
		resultSet = new HashMap<String,Object>();
		resultSet.put("error", "不能执行待确认操作");
		resultSet.put("status", "9");
		return resultSet;
	}

}
