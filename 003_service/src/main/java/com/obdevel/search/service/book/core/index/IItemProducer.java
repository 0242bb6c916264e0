package com.obdevel.search.service.book.core.index;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Item记录生产者的接口类 
 */
public interface IItemProducer {

    /**
     * 工作
     * 
     * @param shopId 店铺ID
     * @param queue 记录队列
     */
    void work(final String shopId, final ConcurrentLinkedQueue<Map<String, Object>> queue);
    
    /**
     * 完成
     * 
     * @return 是否完成
     */
    boolean isCompleted();
}
