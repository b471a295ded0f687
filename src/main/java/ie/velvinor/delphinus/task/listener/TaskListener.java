package ie.velvinor.delphinus.task.listener;

import ie.velvinor.delphinus.task.ActionTask;

/**
 * Receives start, success and failure notifications from an ActionTask. T is the result type
 * passed to taskEnded.
 */
public interface TaskListener<T> {
	/**
	 * Called before a task starts its work.
	 */

	public void taskStarting(ActionTask sender);

	/**
	 * Called when the task reports that it has ended successfully.
	 */

	public void taskEnded(ActionTask sender, T result);

	/**
	 * Called when the task reports that it has failed.
	 */
	public void taskFailed(ActionTask sender, Throwable t);

}
