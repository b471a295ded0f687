package ie.velvinor.safetrx.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.onesignal.OneSignal;

import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.safetrx.annotation.Nullable;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;
import ie.velvinor.safetrx.widget.MessageCentreAdapter;

import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpStatus;

import safetrx.R;

/**
 * Lists message centre broadcasts for the user's current location and can open one given message
 * once the list loads.
 */
public class MessageCentreListActivity extends DelphinusRoboSherlockActivity
        implements Assistable {

    // Message centre list view.
    private ListView messageCentreListView;

    // Loading progress bar.
    private ProgressBar progressBar;

    // Message to show if no messages exist.
    private TextView noMessagesMessage;

    // Id of the message centre message to open once the list is loaded.
    @Nullable
    private String messageId;

    // Users current location latitude and longitude.
    private Double latitude;
    private Double longitude;

    // Used to get users current location.
    private FusedLocationProviderClient fusedLocationClient;

    // Runs the delayed broadcasts load; pending loads are removed when the screen pauses.
    private final Handler handler = new Handler();

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_message_centre);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {

        initializeView();

        // Get the message centre message.
        messageId = getIntent().getStringExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE_ID");

        // Location services client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Click listener for the broadcast items
        messageCentreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                Intent startDevicesActivity = new Intent(getApplicationContext(), MessageCentreDetailActivity.class);
                // The position indexes the adapter, which holds the list after it has been
                // reversed.
                startDevicesActivity.putExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE", (SafeTrxBroadcast) messageCentreListView.getAdapter().getItem(position));
                startActivity(startDevicesActivity);
            }
        });

        flurryEvent = "MessageCentreListScreen";
    }

    /**
     * Resume message centre list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Remove the notification count from the navigation menu.
        delphinusActionBar.setNotificationCount(0);
        // Runs after the count is set to 0, so the badge shows the cleared count.
        updateNavigationMenuBadge();

        // Clear notifications received from OneSignal
        OneSignal.clearOneSignalNotifications();

        // The location lookup is asynchronous: latitude and longitude are set only when its
        // callback runs.
        getCurrentLocation();

        GetBroadcastsPostActionCommand getBroadcastsPostActionCommand = new GetBroadcastsPostActionCommand();
        // A new task is built on every resume, so each return to this screen reloads the list.
        final GetBroadcastsTask getBroadcastsTask = new GetBroadcastsTask(this, getBroadcastsPostActionCommand, progressBar);

        // The task reads latitude and longitude when it runs, not when it is created. The 5000 ms
        // delay lets the location callback set them first. If no location has arrived by then,
        // both are still null and are sent as null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getBroadcastsTask.execute();
            }
        }, 5000);
    }

    /**
     * Pause message centre list. A load not yet started is removed; the next resume posts a new one.
     */
    @Override
    protected void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Get the current location coordinates of the user.
     */
    private void getCurrentLocation() {
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {

                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {

                            // Values from an earlier resume are kept when the new location is
                            // null.
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                });
    }

    /**
     * Initialise the UI components.
     */
    private void initializeView() {

        messageCentreListView = (ListView) findViewById(R.id.messageCentreListView);
        noMessagesMessage = (TextView) findViewById(R.id.noMessagesMessage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    public boolean doOnNavigationItemSelected(int position, long id) {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    protected void clearAppAssistant() {}

    /**
     * Post action command to get list of messages from the server.
     */
    class GetBroadcastsPostActionCommand implements PostActionCommand<List<SafeTrxBroadcast>> {

        /**
         * Shows the stored broadcasts, or the no-messages text when the list is null or empty.
         */
        @Override
        public void executeAction(List<SafeTrxBroadcast> broadcasts) {

            if (broadcasts == null || broadcasts.isEmpty()) {

                messageCentreListView.setVisibility(View.GONE);
                noMessagesMessage.setVisibility(View.VISIBLE);

            } else {

                // Reverse the list order to show the most recent
                // broadcasts appearing at the top.
                Collections.reverse(broadcasts);

                messageCentreListView.setAdapter(new MessageCentreAdapter(MessageCentreListActivity.this, R.layout.message_centre_row, broadcasts));
                messageCentreListView.setVisibility(View.VISIBLE);
                noMessagesMessage.setVisibility(View.GONE);

                // If a message id was passed in, open the detail screen for that message.
                if (messageId != null) {

                    MessageCentreAdapter messageCentreAdapter = (MessageCentreAdapter) messageCentreListView.getAdapter();

                    Intent startDevicesActivity = new Intent(getApplicationContext(), MessageCentreDetailActivity.class);
                    startDevicesActivity.putExtra("safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE", messageCentreAdapter.getBroadcastByMessageId(messageId));

                    // Cleared before the detail screen opens, so a later resume that reloads the
                    // list does not open the same message again.
                    messageId = null;

                    startActivity(startDevicesActivity);
                }
            }
        }

        @Override
        public void onError(HttpStatus statusCode, String message) {

        }

        @Override
        public void onError(String message) {

        }
    }

    /**
     * Get a list of broadcasts from server.
     */
    class GetBroadcastsTask extends DelphinusRoboAsyncTask<List<SafeTrxBroadcast>> {

        public GetBroadcastsTask(Context context, PostActionCommand<List<SafeTrxBroadcast>> postActionCommand,
                                 ProgressBar progressBar) {

            super(context, postActionCommand, progressBar);
        }

        /**
         * Server results are saved only when non-empty. The local store is returned either way, so
         * messages saved earlier still show when the server returns none.
         */
        @Override
        public List<SafeTrxBroadcast> doCall() {

            // Get list of messages from the server.
            List<SafeTrxBroadcast> broadcasts = serviceClient.getMessages(null, null, latitude, longitude);

            // If server messages exist.
            if (broadcasts != null && !broadcasts.isEmpty()) {

                // Store broadcasts locally.
                tripDAO.saveBroadcasts(broadcasts);
            }

            // Get all messages saved locally.
            return tripDAO.getBroadcasts();
        }
    }
}
