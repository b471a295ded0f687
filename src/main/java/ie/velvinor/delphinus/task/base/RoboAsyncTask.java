package ie.velvinor.delphinus.task.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bugfender.sdk.Bugfender;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task whose call() runs on a background executor (the one given, else a shared default one)
 * while onPreExecute, onSuccess, onException, onInterrupted and onFinally run on the handler's
 * thread (the main looper unless a handler is given).
 *
 * execute() posts onPreExecute to the handler; once it has run, call() is handed to the executor
 * through an AndroidCallableWrapper, which posts onSuccess or onException (onInterrupted when the
 * work was interrupted) and then onFinally back to the handler.
 */
public abstract class RoboAsyncTask<ResultT> implements Callable<ResultT> {

    private static final String TAG = "RoboAsyncTask";

    private static final Executor DEFAULT_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RoboAsyncTask-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    protected Context context;
    protected Handler handler;
    protected Executor executor;
    protected FutureTask<Void> future;

    protected RoboAsyncTask(Context context) {
        this(context, null, null);
    }

    protected RoboAsyncTask(Context context, Handler handler) {
        this(context, handler, null);
    }

    protected RoboAsyncTask(Context context, Executor executor) {
        this(context, null, executor);
    }

    protected RoboAsyncTask(Context context, Handler handler, Executor executor) {
        this.context = context;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.executor = executor != null ? executor : DEFAULT_EXECUTOR;
    }

    public Context getContext() {
        return context;
    }

    public void execute() {
        final StackTraceElement[] launchLocation = Thread.currentThread().getStackTrace();
        final FutureTask<Void> task = new FutureTask<Void>(
                new AndroidCallableWrapper<ResultT>(handler, new Callbacks(), launchLocation), null);
        future = task;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (task.isCancelled()) {
                    return;
                }
                onPreExecute();
                executor.execute(task);
            }
        });
    }

    /**
     * Cancels the task started by execute(). A task not yet handed to the executor never runs;
     * a running one is interrupted when mayInterruptIfRunning is true.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public abstract ResultT call() throws Exception;

    protected void onPreExecute() {
    }

    protected void onSuccess(ResultT result) {
    }

    protected void onInterrupted(Exception e) {
        onException(e);
    }

    protected void onException(Exception e) {
        Bugfender.e(TAG, "Exception during background processing: " + e);
    }

    protected void onFinally() {
    }

    private class Callbacks implements AndroidCallableI<ResultT> {

        @Override
        public void onPreCall() {
            // onPreExecute has already run on the handler's thread.
        }

        @Override
        public ResultT doInBackground() throws Exception {
            return call();
        }

        @Override
        public void onSuccess(ResultT result) {
            RoboAsyncTask.this.onSuccess(result);
        }

        @Override
        public void onException(Exception e) {
            if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
                RoboAsyncTask.this.onInterrupted(e);
            } else {
                RoboAsyncTask.this.onException(e);
            }
        }

        @Override
        public void onFinally() {
            RoboAsyncTask.this.onFinally();
        }
    }
}
