package com.obdevel.dev.util.lang;

/**
 * Reads records page by page: the worker is called with (offset, step) for offset = start,
 * start + step, ... below end, and returns the number of rows of that page. Reading stops at
 * end or after the first page that reports 0 rows; start() returns the total.
 */
public class RecordBatchReader {

    private long start;
    private long end;
    private long step;
    private WorkerInterface worker;

    public RecordBatchReader(long start, long end, long step) {
        this.start = start;
        this.end = end;
        this.step = step;
    }

    public void setWorker(WorkerInterface worker) {
        this.worker = worker;
    }

    public long start() throws Exception {
        long total = 0;
        for (long offset = start; offset < end; offset += step) {
            Object rows = worker.work(offset, step);
            long count = rows instanceof Number ? ((Number) rows).longValue() : 0;
            if (count <= 0) {
                break;
            }
            total += count;
        }
        return total;
    }
}
