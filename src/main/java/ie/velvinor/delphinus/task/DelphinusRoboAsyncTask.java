/*
 * Runs a subclass's doCall in the background and hands the result or error to an optional
 * PostActionCommand. Each instance picks up the shared service client, trip store and system
 * managers as it is built. It shows a progress bar or dialog before the call and hides it in
 * onFinally. A cancelled flag, set by cancelTask, is checked before the call, before showing
 * progress and before each command callback, so a cancelled task never reaches its command.
 * Subclasses implement doCall and may use the connectivity and telephony helpers.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.logger.SafeTrxEventLogger;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.task.base.RoboAsyncTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executor;

import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

/**
 * A shared base class for Tasks. Provides access to common Services and caters for
 * easy cancellation as well as Command Pattern-based Tasks
 *
 */
public abstract class DelphinusRoboAsyncTask<T> extends RoboAsyncTask {
    /**
     * Set by cancelTask and not cleared anywhere here. It is read by both the background call and
     * the UI callbacks.
     */
    protected boolean cancelled;
    /**
     * Static, so it holds the simple name of whichever subclass was built last. It serves as the
     * Bugfender log tag in onException.
     */
    protected static String tag;
    /**
     * Receives the result or error. When it is null, results and errors are dropped.
     */
    protected PostActionCommand<T> command;
    protected ProgressDialog progressDialog;
    protected ProgressBar progressBar;

    protected ServiceClient serviceClient;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    protected TripDAO tripDAO;

    {
        // Instance initializers run after the super constructor and before each constructor body,
        // so the inherited context is already set here.
        serviceClient = ServiceClient.getInstance(context);
        telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        tripDAO = TripDAO.getInstance(getContext());
    }

    /**
     * When a true, unique progress bar is required
     *
     * @param context
     * @param command
     * @param progressBar
     */
    protected DelphinusRoboAsyncTask(Context context, PostActionCommand command,
                                     ProgressBar progressBar) {
        // Passes the application context rather than the caller's, so a task that outlives its
        // screen keeps no activity alive.
        super(context.getApplicationContext());

        this.command = command;
        this.progressBar = progressBar;
        this.tag = this.getClass().getSimpleName();
    }

    protected DelphinusRoboAsyncTask(Context context) {
        super(context.getApplicationContext());

        this.tag = this.getClass().getSimpleName();
    }

    /**
     * This constructor and the other handler and executor ones set neither command nor tag, so
     * results go nowhere unless a subclass assigns command.
     */
    protected DelphinusRoboAsyncTask(Context activity, Handler handler) {
        super(activity, handler);
    }

    protected DelphinusRoboAsyncTask(Context activity, Handler handler, Executor executor) {
        super(activity, handler, executor);
    }

    protected DelphinusRoboAsyncTask(Context activity, Executor executor) {
        super(activity, executor);
    }

    protected DelphinusRoboAsyncTask(Context activity, PostActionCommand command) {
        super(activity);

        this.command = command;
        this.tag = this.getClass().getSimpleName();
    }

    protected DelphinusRoboAsyncTask(Context context, PostActionCommand command, ProgressDialog progressDialog) {
        super(context.getApplicationContext());

        this.command = command;
        this.progressDialog = progressDialog;
        this.tag = this.getClass().getSimpleName();
    }

    public abstract T doCall() throws GeneralException;

    @Override
    public T call() throws GeneralException {
        // A task cancelled before it runs skips doCall and yields null, which onSuccess then
        // ignores.
        return !cancelled ? doCall() : null;
    }

    @Override
    protected void onPreExecute() {
        // Progress is shown only for tasks that were not cancelled before they started.
        if(progressBar != null && !cancelled) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if(progressDialog != null && !cancelled) {
            progressDialog.show();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Object response) {
        // The unchecked cast relies on doCall having produced a T. Cancellation or a null command
        // discards the result.
        if(!cancelled && command != null) {
            command.executeAction((T)response);
        }
    }

    @Override
    protected void onFinally() {
        // Runs after both success and failure, so the progress UI is hidden either way.
        if(progressBar != null && progressBar.isShown()) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The dismiss is wrapped because dismissing a dialog whose window has gone can throw. Such
        // an error is printed and ignored.
        if(progressDialog != null && progressDialog.isShowing() && getContext() != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onException(Exception e) {
        e.printStackTrace();
        // The full stack trace is logged as an error event even for a cancelled task. Only the
        // command callbacks below depend on the flag.
        SafeTrxEventLogger.LoggableEventMessageBuilder builder = SafeTrxEventLogger.createNewLogEvent(SafeTrxEventLogger.LoggableEventEnum.ON_ERROR);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String exceptionAsString = sw.toString();
        builder.setError(exceptionAsString);
        builder.build(getContext());

        if(!cancelled) {
            Bugfender.e(tag, "Failed to execute service call: " +e.getMessage());
            boolean commandExecutedInCatchBlock = false;

            // An HTTP status error wrapped in a RestClientException goes to the two-argument
            // onError with its status and body, for example a 404 with its reply body. Any other
            // failure goes to the message-only onError, and the flag keeps both from firing twice.
            if(e instanceof RestClientException) {
                Exception innerException = (Exception)((RestClientException)e).getMostSpecificCause();
                if(innerException instanceof HttpStatusCodeException) {
                    if(command != null) {
                        command.onError(((HttpStatusCodeException) innerException).getStatusCode(), ((HttpStatusCodeException) innerException).getResponseBodyAsString());
                        commandExecutedInCatchBlock = true;
                    }
                }
            }
            if(command != null && !commandExecutedInCatchBlock) {
                command.onError(e.getMessage());
            }
        }
    }

    @Override
    protected void onInterrupted(Exception e) {
        super.onInterrupted(e);
    }

    public void cancelTask(){
        cancelled = true;
        // Dropping the command before cancel(true) means any callback that still arrives has
        // nothing to notify.
        command = null;
        cancel(true);
    }

    protected boolean isConnected(){
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return (activeNetwork != null) && (activeNetwork.isConnectedOrConnecting());
    }

    protected String getNetworkName() {
        // Joins the operator name and the numeric network type code with a comma.
        return telephonyManager.getNetworkOperatorName() + ", " + telephonyManager.getNetworkType();
    }

    protected int getSignalStrength() {
        // Reads a value kept statically by the phone-state listener, not by this task's telephony
        // manager.
        return DelphinusPhoneStateListener.getSignalStrength();
    }
}
