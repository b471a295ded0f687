/*
 * Contract for background work: doInBackground produces the result, with hooks for before the
 * call, success, exception and cleanup.
 */
package ie.velvinor.delphinus.task.base;

public interface AndroidCallableI<ResultT> {
	
	void onPreCall() throws Exception;

	ResultT doInBackground() throws Exception;

	void onSuccess(ResultT result);
	
	void onException(Exception e);

	void onFinally();

}
