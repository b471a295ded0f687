package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

import ie.velvinor.delphinus.command.PostActionCommand;

import java.lang.reflect.InvocationTargetException;

/**
 * Base for builders that create tasks by reflection. T must have a public constructor taking (the
 * concrete builder class, Context), because getConstructor matches the runtime class of the
 * builder exactly.
 */
public abstract class AbstractTaskBuilder<T extends DelphinusRoboAsyncTask, R extends ITaskPayload> {

    protected Context context;
    protected R requestPayload;
    /**
     * Subclasses set requestPayload and taskClazz before build() is called.
     */
    protected Class<T> taskClazz;
    private PostActionCommand command;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;

    protected AbstractTaskBuilder(Context context) {
        this.context = context;
    }

    /**
     * Used to set the progress dialog.
     */
    public AbstractTaskBuilder progressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
        return this;
    }

    /**
     * Sets the command that will encapsulate the behavior
     * for what must be performed once the task call terminates.
     */
    public AbstractTaskBuilder command(PostActionCommand command) {
        this.command = command;
        return this;
    }

    /**
     * Builds the specified delphinus task based on the specified
     * builder and its properties. Throws an invalid task exception if the
     * request payload or command is missing; instantiation failures are
     * printed and yield null.
     */
    public T build() {
        if(requestPayload == null || command == null) {
            throw new InvalidTaskException("Attempting to build a task with an empty request payload or command. Please correct" +
                    "and retry.");
        }

        // Returns null when reflection fails, so callers must check the result before using it.
        T task = null;
        try {
            task = (T) taskClazz.getConstructor(new Class[] {getClass(), Context.class})
                    .newInstance(this, context);
            // These are assigned after the constructor, so they override anything the task's
            // constructor set.
            task.command = command;
            task.progressBar = progressBar;
            task.progressDialog = progressDialog;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return task;
    }

}
