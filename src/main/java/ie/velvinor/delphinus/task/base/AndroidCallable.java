/*
 * Base for background work whose pre-call and finally hooks default to doing nothing; run() hands
 * itself and creationLocation to AndroidCallableWrapper.
 */
package ie.velvinor.delphinus.task.base;

public abstract class AndroidCallable<ResultT> implements AndroidCallableI<ResultT>, Runnable {

    protected StackTraceElement[] creationLocation = null;

	@Override
	public void onPreCall() throws Exception {
	}
	
	@Override
	public void onFinally() {		
	}

	@Override
	public void run() {
		new AndroidCallableWrapper<ResultT>(null, this, creationLocation).run();
	}
}
