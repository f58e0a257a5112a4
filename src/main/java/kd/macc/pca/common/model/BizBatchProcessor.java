/*
 * Buffers elements and passes them to an IBizExecutor in groups of batchSize, keeping each call's
 * result until a caller collects them. addAndExec runs a batch once the buffer is full. doProcess
 * flushes the remainder and returns every stored result. settleExec and unSettleExec each send a
 * whole map or list in one call. Every collecting method returns a copy and clears the stored
 * results, so each result is handed out once.
 */
package kd.macc.pca.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.macc.pca.common.model.handle.IBizExecutor;

/**
 * 批处理器，按指定 batchSize 分批调用 IBizExecutor 执行。
 */
public class BizBatchProcessor<T, R> {

    private final int batchSize;
    private List<T> elements = new ArrayList<>(128);
    private List<R> results = new ArrayList<>(16);
    private final IBizExecutor<T, R> executor;

    public BizBatchProcessor(IBizExecutor<T, R> executor, int batchSize) {
        this.executor = executor;
        this.batchSize = batchSize;
    }

    public BizBatchProcessor(IBizExecutor<T, R> executor) {
        this(executor, 100);
    }

    public void addAllAndExec(Collection<T> element) {
        for (T t : element) {
            addAndExec(t);
        }
    }

    public void addAndExec(T element) {
        this.elements.add(element);
        // With batchSize 100, adding the 100th element runs the batch. A batchSize of 1 or less
        // runs on every add.
        if (this.elements.size() >= this.batchSize) {
            this.results.add(this.executor.execute(this.elements));
            // A new list is allocated instead of clearing the old one, so a list the executor
            // keeps stays unchanged.
            this.elements = new ArrayList<>(batchSize);
        }
    }

    public List<R> doProcess() {
        if (!this.elements.isEmpty()) {
            this.results.add(this.executor.execute(elements));
            this.elements = new ArrayList<>(batchSize);
        }
        List<R> retResult = new ArrayList<>(this.results);
        this.results.clear();
        return retResult;
    }

    public List<R> settleExec(Map<R, List<T>> billInfo, String traceId) {
        if (!billInfo.isEmpty()) {
            R r = this.executor.execute(billInfo, traceId);
            // A null result is not stored. Results still held from earlier addAndExec batches are
            // returned together with this one.
            if (null != r) {
                this.results.add(r);
            }
        }

        List<R> retResult = new ArrayList<>(this.results);
        this.results.clear();
        return retResult;
    }

    public List<R> unSettleExec(List<T> billId, String traceId) {
        if (!billId.isEmpty()) {
            R r = this.executor.execute(billId, traceId);
            if (null != r) {
                this.results.add(r);
            }
        }

        List<R> retResult = new ArrayList<>(this.results);
        this.results.clear();
        return retResult;
    }

}
