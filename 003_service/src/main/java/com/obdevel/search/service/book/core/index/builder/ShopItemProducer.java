/*
 * Producer side of item processing: for one shop, starts a background thread that lets the item
 * reader fill the shared consumer queue. work returns as soon as the thread starts, so callers
 * poll isCompleted to learn when that shop's records are all queued.
 */
package com.obdevel.search.service.book.core.index.builder;

import com.obdevel.dev.util.Me;
import com.obdevel.search.service.book.core.index.IItemProducer;
import com.obdevel.search.service.book.core.index.IItemReader;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ShopItemProducer implements IItemProducer {
	private String exceptionLogFile;
	/**
	 * The flag starts as true, turns false before the reading thread starts, and is set back to true
	 * after reading even if the reader throws.
	 */
	private volatile boolean isWorkCompleted = true;
	private IItemReader itemReader;

	public ShopItemProducer(IItemReader itemReader) {
		this.itemReader = itemReader;
	}

	public void setExceptionLogFile(String filename) {
		this.exceptionLogFile = filename;
	}

	@Override
	public boolean isCompleted() {
		return isWorkCompleted;
	}
	
	public void work(final String shopId, final ConcurrentLinkedQueue<Map<String, Object>> consumerItemRecordQueue) {
		// With no reader, the flag keeps whatever value it had.
		if(this.itemReader==null) {
			return;
		}
		
		// 参数有空直接退出不再往下走
		if(shopId==null || consumerItemRecordQueue==null) {
			isWorkCompleted = true;
			return;
		}

		/*
		 * 从数据库读取商品并放入消费者队列，由于读取数据库耗费时间，所以使用多线程方式实现
		 */
		Thread queryThread = new Thread(new Runnable() {
			public void run() {
				try {
					itemReader.work(shopId, consumerItemRecordQueue);
				} catch (Exception e) {
					Me.writeException(exceptionLogFile, e);
				}
				isWorkCompleted = true;
			}
		});
		queryThread.setName("queryThread_"+shopId);
		// Set before start so that a caller checking isCompleted right after work returns never
		// sees a stale true; the single flag reflects only the most recent call.
		isWorkCompleted = false;
		queryThread.start();
	}
}
