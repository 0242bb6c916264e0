/*
 * Consumer side of item processing: passes each non-null record to the index handler given at
 * construction. Any handler exception is logged to the exception log file, so work still returns
 * normally.
 */
package com.obdevel.search.service.book.core.index.builder;

import com.obdevel.dev.util.Me;
import com.obdevel.search.service.book.core.index.IItemConsumer;
import com.obdevel.search.service.book.core.index.IItemIndexHandler;

import java.util.Map;

public class ShopItemConsumer implements IItemConsumer {
	// 处理生产者读取的商品记录
	private IItemIndexHandler itemIndexHandler;
	// 异常日志文件
	private String exceptionLogFile;

	
	public ShopItemConsumer(IItemIndexHandler itemIndexHandler) {
		this.itemIndexHandler = itemIndexHandler;
	}

	public void setExceptionLogFile(String filename) {
		this.exceptionLogFile = filename;
	}

	public void work(Map<String, Object> record) {
		if(record==null) {
			return;
		}

		try {
			this.itemIndexHandler.doHandleIndex(record);
		} catch (Exception e) {
			Me.writeException(this.exceptionLogFile, e);
		}
	}
}
