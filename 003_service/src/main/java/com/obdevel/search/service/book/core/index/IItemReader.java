package com.obdevel.search.service.book.core.index;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Item记录读取的接口类 
 */
public interface IItemReader {

    /**
     * 工作
     * 
     * @param shopId 店铺ID
     * @param queue 记录队列
     */
    long work(final String shopId, final ConcurrentLinkedQueue<Map<String, Object>> queue) throws Exception;
}
