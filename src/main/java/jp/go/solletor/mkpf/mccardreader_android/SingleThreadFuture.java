/*
 * A FutureTask that carries its own single-thread executor; callers submit the task to that
 * executor.
 */
package jp.go.solletor.mkpf.mccardreader_android;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 単一スレッドのExecutorServiceを持つFutureTask
 */
public final class SingleThreadFuture extends FutureTask {

    public final ExecutorService executor;

    public SingleThreadFuture(Callable callable) {
        super(callable);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * done()はFutureTaskの処理が終了すると呼ばれるので、ここでスレッドを切断する
     */
    @Override
    public final void done() {
        // Called once the task completes or is cancelled; nothing else is queued, so shutting down
        // ends the worker thread.
        executor.shutdown();
    }
}
