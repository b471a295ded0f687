package ie.velvinor.delphinus.task.base;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an AndroidCallableI: onPreCall and doInBackground on the thread that calls run(), then
 * onSuccess or onException, and always onFinally, posted to the handler's thread (the main
 * looper when no handler is given). The launch location, when known, is appended to the stack
 * trace of an exception so that it shows where the work was started.
 */
public class AndroidCallableWrapper<ResultT> implements Runnable {

    protected final Handler handler;
    protected final AndroidCallableI<ResultT> delegate;
    protected final StackTraceElement[] launchLocation;

    public AndroidCallableWrapper(Handler handler, AndroidCallableI<ResultT> delegate, StackTraceElement[] launchLocation) {
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.delegate = delegate;
        this.launchLocation = launchLocation;
    }

    @Override
    public void run() {
        try {
            delegate.onPreCall();
            final ResultT result = delegate.doInBackground();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onSuccess(result);
                }
            });
        } catch (final Exception e) {
            if (launchLocation != null) {
                List<StackTraceElement> stack = new ArrayList<StackTraceElement>(Arrays.asList(e.getStackTrace()));
                stack.addAll(Arrays.asList(launchLocation));
                e.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onException(e);
                }
            });
        } finally {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onFinally();
                }
            });
        }
    }
}
