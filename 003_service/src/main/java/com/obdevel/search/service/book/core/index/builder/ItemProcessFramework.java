/*
 * Runs a two-stage pipeline that reads item records for a list of shops and passes each record to
 * an index handler. A dispatcher thread takes shop ids one by one and hands them to a fixed reader
 * pool, whose tasks push records into a shared unbounded queue. A second thread drains that queue
 * into a bounded indexing pool. The dispatcher holds back new shops while the record queue is at
 * its limit or too many reader tasks are outstanding, and it sets the shared isOver flag once
 * every reader task has ended. work() waits until the drain thread has terminated and then makes
 * one final doHandleIndex(null) call. Both pools are created only in setThreadNum, so that method
 * has to be called before work().
 */
package com.obdevel.search.service.book.core.index.builder;

import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.datetime.TimeUtils;
import com.obdevel.search.service.book.core.index.IItemIndexHandler;
import com.obdevel.search.service.book.core.index.IItemReader;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一个图书处理框架
 * 三个线程：读(proudcerThread)，写(consumeThread)，协调线程 
 */
public class ItemProcessFramework {

    /**
     * 店铺ID列表队列
     */
    private ConcurrentLinkedQueue<String> producerShopIdQueue= new ConcurrentLinkedQueue<String>();

    /**
     * item记录队列
     */
    private ConcurrentLinkedQueue<Map<String, Object>> consumerItemRecordQueue = new ConcurrentLinkedQueue<Map<String, Object>>();

    /**
     * item记录生产者
     */
    private IItemReader itemReader;

    /**
     * item记录消费者
     */
    private IItemIndexHandler itemIndexHandler;

    /**
     * 线程数，默认为1
     */
    private int threadNum = 1;

    /**
     * Created in setThreadNum. The reader pool has threadNum fixed threads.
     */
    private ExecutorService producerThreadPool = null;
    private ExecutorService consumeThreadPool = null;

    /**
     * 消费者队列的大小上限
     */
    private int limitConsumerQueueSize = 100000;

    /**
     * 消费者未完成时休眠的时间，默认为1
     */
    private int consumerWaitTime = 1;

    /**
     * Counts reader tasks that have been created but have not yet finished. It rises in the
     * ProducerThread constructor and falls when its run ends, so tasks still waiting in the pool's
     * queue are counted too.
     */
    private AtomicInteger counter = new AtomicInteger();

    // 是否结束
    private volatile boolean isOver = false;
    
    /**
     * Becomes the return value of work().
     */
    private AtomicInteger consumerHandleCount = new AtomicInteger();
    /**
     * File name passed along with every exception that the dispatcher, the reader tasks and the
     * index tasks catch.
     */
    private String exceptionLogFile;

    /**
     * Values of 0 or less are ignored and the previous wait is kept. The wait paces the polling
     * loop in waitForProducerAndConsumer.
     */
    public void setConsumerWaitTime(int consumerWaitTime) {
        if (consumerWaitTime > 0) {
            this.consumerWaitTime = consumerWaitTime;
        }
    }

    /**
     * Non-positive limits are ignored. The limit is checked only when a new shop is dispatched,
     * not while a reader is adding records.
     */
    public void setConsumerQueueLimitSize(int limitSize) {
        if (limitSize > 0) {
            this.limitConsumerQueueSize = limitSize;
        }
    }
    
    /**
     * 设置店铺id列表
     * 
     * @param shopIdList
     */
    public void setShopIdList(List<String> shopIdList) {
        // The list is shuffled in place, so the caller's list order changes too. The shops are
        // then queued behind any ids already added.
        if (shopIdList != null) {
            Collections.shuffle(shopIdList);
            this.producerShopIdQueue.addAll(shopIdList);
        }
    }

    /**
     * 设置店铺记录生产者
     * 
     * @param itemReader
     */
    public void setItemReader(IItemReader itemReader) {
        this.itemReader = itemReader;
    }
    
    /**
     * 设置店铺记录最终处理类
     * 
     * @param itemIndexHandler
     */
    public void setItemIndexHandler(IItemIndexHandler itemIndexHandler) {
        this.itemIndexHandler = itemIndexHandler;
    }

    /**
     * A non-positive value keeps the current count, 1 by default, and both pools are still created
     * from that count.
     */
    public void setThreadNum(int threadNum) {
        if (threadNum > 0) {
            this.threadNum = threadNum;
        }
        
        this.producerThreadPool = Executors.newFixedThreadPool(this.threadNum);
        // The indexing pool is twice the reader pool. For example, threadNum 4 gives 4 readers and
        // 8 indexers. Its own queue holds as many records again; past that the consumer thread
        // indexes the record itself, so waiting records stay in the record queue whose limit
        // holds the readers back.
        this.consumeThreadPool = new ThreadPoolExecutor(this.threadNum * 2, this.threadNum * 2, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(this.threadNum * 2), new ThreadPoolExecutor.CallerRunsPolicy());
    }
    
    public void setExceptionLogFile(String filename) {
        this.exceptionLogFile = filename;
    }

    /**
     * 执行读取并处理此次item记录集合
     * @return 返回处理记录的条数
     */
    public long work() throws Exception {
        System.out.println("ItemsProcessFramework:Starting...");

        if (itemReader == null) {
            throw new Exception("There is no set producer.");
        }
        
        if (itemIndexHandler == null) {
            throw new Exception("There is no set consumer.");
        }
        
        // With no shops queued, no thread starts and the final doHandleIndex(null) call is not
        // made.
        if (this.producerShopIdQueue.isEmpty()) {
            return 0;
        }
        
        // 开启生产者线程
        final Thread producerThread = startupProducerThread();
        // 开启消费者线程(写)
        final Thread consumerThread = startupConsumerThread(producerThread);

        // 等待所有初始化的线程完成
        waitForProducerAndConsumer(producerThread, consumerThread);

        // This runs only after the drain thread has ended, and that thread first waits for its
        // pool, so every record task has finished before this call.
        itemIndexHandler.doHandleIndex(null);// 最后的处理由主线程来做
        System.out.println("ItemsProcessFramework:Completed." + consumerHandleCount);

        // The count covers every record passed to the handler, including those whose handling
        // threw.
        return consumerHandleCount.get();
    }

    /**
     * 1、当生产者队列和生产者线程、消费者队列都执行完成，即退出循环2、否则休眠指定的时间
     * @param producer
     * @param consumer
     * @return 始终为true
     */
    private boolean waitForProducerAndConsumer(Thread producer, Thread consumer) {
        // Completion needs both isOver, which is set only after all reader tasks end, and the
        // drain thread in the TERMINATED state. The loop still sleeps once after it sees both.
        boolean isComplated = false;
        while(!isComplated) {
            if (isOver && 
                    (consumer == null || consumer.getState() == Thread.State.TERMINATED)) {
                isComplated = true;
            }
            
            TimeUtils.sleep(consumerWaitTime);
        }
        return true;
    }

    /**
     * 生产者线程
     */
    public Thread startupProducerThread() {
        // 开启producer写线程，并添加到队列中
        final Thread producerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    System.out.println("startupProducerThread...");
                    // Shop ids are removed only by this loop, so it ends once every shop has been
                    // dispatched.
                    while (!producerShopIdQueue.isEmpty()) {
                        try {
                            // A new shop is dispatched only while the record queue is below
                            // limitConsumerQueueSize and fewer than threadNum * 2 reader tasks are
                            // outstanding. With threadNum 4, four tasks run, four more can wait in
                            // the pool, and a ninth shop is held back.
                            if (consumerItemRecordQueue.size() < limitConsumerQueueSize && counter.get() < (threadNum * 2)) {
                                String shopId = producerShopIdQueue.poll();
                                producerThreadPool.execute(new ProducerThread(shopId));
                            } else {// 如果队列中超标，休眠时间
                                TimeUtils.sleep(1);
                            }
                        } catch (Exception e) {
                            Me.writeException(exceptionLogFile, e);
                        }
                    }
                } finally {
                    if (producerThreadPool != null) {
                        // Shutting the pool down and waiting for every submitted reader task
                        // ensures isOver is set only when no more records can arrive.
                        producerThreadPool.shutdown();
                        // 等待已提交的读取任务全部完成
                        try {
                            producerThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }

                    // Setting the flag in finally lets the drain thread and the waiting loop stop
                    // even if the dispatcher loop exits through an uncaught error.
                    isOver = true;
                }
            }
        });

        // Daemon threads do not keep the JVM alive, and work() blocks until the pipeline is done.
        producerThread.setDaemon(true);// 设置为后台线程
        producerThread.setName("ProducerThread");
        producerThread.start();

        return producerThread;
    }

    /**
     * 消费者线程
     * @param producerThread
     */
    public Thread startupConsumerThread(final Thread producerThread) {

        final Thread consumerThread = new Thread(new Runnable() {// 线程
            @Override
            public void run() {
                System.out.println("startupConsumerThread...");
                try {
                    // The loop ends only once isOver is set and the queue is empty. Since isOver
                    // follows the end of all readers, no record can arrive after this check
                    // passes.
                    while (!(isOver && consumerItemRecordQueue.isEmpty())) {
                        Map<String, Object> record = consumerItemRecordQueue.poll();
                        if (record != null) {
                            // When every indexing thread is busy and the pool's queue is full,
                            // this call indexes the record on the drain thread and pauses the
                            // draining.
                            consumeThreadPool.execute(new ConsumerThread(record));
                        } else {
                            // An empty poll while readers are still running backs off 10 ms so the
                            // loop does not spin.
                            TimeUtils.sleepMillis(10);
                        }
                    }
                } finally {
                    if (consumeThreadPool != null) {
                        consumeThreadPool.shutdown();
                        // 等待已提交的索引任务全部完成
                        try {
                            // The thread stays alive until every index task is done, and its
                            // TERMINATED state is what waitForProducerAndConsumer waits for.
                            consumeThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        });
        consumerThread.setDaemon(true);// 设置为后台线程
        consumerThread.setName("ConsumerThread");
        consumerThread.start();

        return consumerThread;
    }

    /**
     * One reader task per shop. The counter rises in the constructor, before the task is
     * submitted, so the dispatcher's limit sees it at once, and it falls in finally whatever the
     * reader does.
     */
    private class ProducerThread implements Runnable {
        private String shopId;

        public ProducerThread(String shopId) {
            counter.getAndIncrement();
            this.shopId = shopId;
        }

        @Override
        public void run() {
            try {
                // The returned count is discarded, and records reach the indexing side only
                // through the shared queue.
                itemReader.work(this.shopId, consumerItemRecordQueue);
            }catch (Exception e) {
                Me.writeException(exceptionLogFile, e);
            } finally {
                counter.getAndDecrement();
            }
        }
    }

    /**
     * Index task for a single record. A failure is logged for that record alone and does not stop
     * the others.
     */
    private class ConsumerThread implements Runnable {
        private Map<String, Object> record;
        
        public ConsumerThread(final Map<String, Object> record) {
            this.record = record;
        }
        
        @Override
        public void run() {
            // The count rises before handling, so records whose handling fails are counted too.
            consumerHandleCount.getAndIncrement();
            try {
                itemIndexHandler.doHandleIndex(record);
            } catch (Exception e) {
                Me.writeException(exceptionLogFile, e);
            }
        }
    }
}
