/*
 * Writes items that are outside their sale window into a single Lucene index, under indexGroup
 * "verify" with saleStatus "0". Each record value is a list of item maps. Each item is rewritten
 * in place: the bizType code becomes a name, and the description is stripped of HTML and cut to
 * 250. The item is then turned into a Document and upserted by its primaryKey term.
 * setItemSaleStatus has no effect here, because the status is always "0".
 */
package com.obdevel.search.service.book.core.index.handler;

import com.obdevel.dev.util.text.StringUtils;
import com.obdevel.search.service.book.core.index.BookDocument;
import com.obdevel.search.service.book.core.index.IItemIndexHandler;

import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * 有效期外的商品
 *
 */
public class NotSaleItemIndexHandler implements IItemIndexHandler {

    IndexWriter indexBuilder;

    public NotSaleItemIndexHandler(IndexWriter indexBuilder) {
        this.indexBuilder = indexBuilder;
    }

    @Override
    public void doHandleIndex(Map<String, Object> record) throws Exception {
        // 没有索引到IndexWriter
        if (null == indexBuilder) {
            return;
        }

        // 索引构建
        if (null != record && !record.isEmpty()) {
            for (Map.Entry<String, Object> me : record.entrySet()) {
                // Every record value must be a List of item maps, or this cast throws
                // ClassCastException.
                List<Map<String, Object>> itemList = (List<Map<String, Object>>) me.getValue();

                for (Map<String, Object> item : itemList) {
                    int bizType = StringUtils.intVal(item.get("bizType"));
                    item.put("indexGroup", "verify");
                    // Only a bizType of 1 becomes "shop"; every other value from intVal, including
                    // 2 and 3, becomes "bookstall".
                    item.put("bizType", (1 == bizType) ? "shop" : "bookstall");
                    item.put("saleStatus", "0");

                    // 商品描述过滤标签
                    String itemDesc = BookDocument.filterHtml(StringUtils.strVal(item.get("itemDesc"))).trim();
                    item.put("itemDesc", StringUtils.subStr(itemDesc, 250));
                    Document tmpDoc = BookDocument.getDoc(item);
                    if (null == tmpDoc) {
                        // Only this item is skipped.
                        continue ;
                    }

                    Term term = new Term("primaryKey",
                            tmpDoc.get("primaryKey"));

                    // updateDocument deletes any document with the same primaryKey and then adds
                    // this one, so indexing an item again replaces it instead of duplicating it.
                    indexBuilder.updateDocument(term, tmpDoc);
                }
            }
        }
    }

    @Override
    public void setItemSaleStatus(int saleStatus) {
    }

}
