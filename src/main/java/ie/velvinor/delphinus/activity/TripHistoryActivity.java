/*
 * Shows the locally stored trip history. Performance and alert trips are loaded from the trip DAO,
 * emergency trips are dropped, and the rest are merged, sorted by start time and bound to a
 * TripHistoryAdapter. While the screen is resumed, a receiver owned by the current adapter listens
 * for performance-trip upload broadcasts; each rebuild of the list swaps in a new receiver. The
 * sync button starts a SyncTripsTask with the ids of the listed trips. Its SyncPostAction reloads
 * the list, then either shows a no-trips dialog or writes upload progress onto the button.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.net.model.SyncTripsResponse;
import ie.velvinor.delphinus.task.SyncTripsTask;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.view.TripHistoryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.http.HttpStatus;

import safetrx.R;

public class TripHistoryActivity extends DelphinusRoboSherlockActivity implements Assistable {

    private static final String HELP_SCREEN_NAME = "HELP_TRIP_HISTORY_SCREEN";

    /**
     * Obtained in doCreate, which runs before any list load, so retrieveAndDisplayTrips can rely
     * on it.
     */
    private TripDAO tripDAO;
    private ListView tripHistoryList;
    private Dialog dialog;
    private View helpBackground;
    private RelativeLayout rootLayout;
    private AppAssistant appAssistant;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created as an inner instance of the current adapter, so it belongs to exactly one adapter
     * and must be replaced whenever the adapter is.
     */
    private TripHistoryAdapter.StatusUpdateReceiver statusUpdateReceiver;
    /**
     * True only between onResume and onPause; tells a list rebuild whether the new receiver must
     * be registered right away or can wait for the next onResume.
     */
    private boolean receiverRegistered;
    private Button syncButton;
    private TripHistoryAdapter tripHistoryAdapter;
    private String syncingTripHistory;
    private String syncTripsLabel;
    private String syncTripsProgressLabel;
    /**
     * Ids of the trips in the displayed list, rebuilt on every load and handed to the sync task.
     */
    private List<String> currentTripIds = new ArrayList<>();

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    @Override
    protected boolean doOnBackPressed() {
        return false;
    }

    @Override
    protected void clearAppAssistant() {
        if (appAssistant != null) {
            appAssistant.removeScreen(HELP_SCREEN_NAME);
        }
    }

    private void initializeView() {
        tripHistoryList = (ListView) findViewById(R.id.tripHistoryList);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        helpBackground = findViewById(R.id.helpBackground);
        syncButton = (Button) findViewById(R.id.syncTripsButton);
    }

    private void initializeResources() {
        syncingTripHistory = getResources().getString(R.string.syncingTripsLabel);
        syncTripsLabel = getResources().getString(R.string.syncTripsLabel);
        syncTripsProgressLabel = getResources().getString(R.string.syncTripsProgressLabel);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_trip_history);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        // Views and label strings must be looked up before retrieveAndDisplayTrips, which binds
        // the list and later writes to the sync button.
        initializeView();
        initializeResources();
        appAssistant = DelphinusApplication.getInstance(this).getAssistant();
        tripDAO = TripDAO.getInstance(this);
        this.flurryEvent = "TripHistoryListScreen";
        retrieveAndDisplayTrips();
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    /**
     * Builds the full list from both DAO sources and rebinds it; called on create and again after
     * every sync.
     */
    private void retrieveAndDisplayTrips() {
        List<PerformanceTrip> performanceTrips = tripDAO.getAllPerformanceTrips();
        List<PerformanceTrip> emergencyTrips = new ArrayList<PerformanceTrip>();
        if (performanceTrips != null) {
            // Each performance trip is tagged PERFORMANCE here and each alert trip SAILING below,
            // so the merged BaseTrip list still records where every entry came from.
            for (PerformanceTrip trip : performanceTrips) {
                if (trip.getStatus().equals("emergency_trip")) {
                    emergencyTrips.add(trip);
                }
                trip.setMode(TripMode.PERFORMANCE);
            }
        }
        // Emergency trips are left out of the history list
        if (!emergencyTrips.isEmpty()) {
            performanceTrips.removeAll(emergencyTrips);
        }
        List<Trip> alertTrips = tripDAO.getAllAlertTrips();
        if (alertTrips != null) {
            for (Trip trip : alertTrips) {
                trip.setMode(TripMode.SAILING);
            }
        }

        // Alert trips come first in the copy, but the sort below decides the final order.
        List<BaseTrip> trips = new ArrayList<BaseTrip>(alertTrips);
        trips.addAll(performanceTrips);

        // Orders by parsed start date, earliest first: a trip starting on the 3rd is listed above
        // one starting on the 10th.
        Collections.sort(trips, new Comparator<BaseTrip>() {
            @Override
            public int compare(BaseTrip arg0, BaseTrip arg1) {
                return DateTimeFormatter.parse(arg0.getStartDateTime()).compareTo(DateTimeFormatter.parse(arg1.getStartDateTime()));
            }
        });

        tripHistoryAdapter = new TripHistoryAdapter(this, trips);
        currentTripIds.clear();
        for (BaseTrip t : trips) {
            currentTripIds.add(t.getTripId());
        }
        // The old receiver is kept so it can be unregistered after the new adapter's receiver
        // replaces it. If the screen is resumed, the swap happens at once so upload broadcasts
        // keep reaching the adapter on screen. Otherwise onResume registers the new one.
        TripHistoryAdapter.StatusUpdateReceiver oldReceiver = statusUpdateReceiver;
        statusUpdateReceiver = tripHistoryAdapter.new StatusUpdateReceiver();
        if (receiverRegistered) {
            localBroadcastManager.unregisterReceiver(oldReceiver);
            localBroadcastManager.registerReceiver(statusUpdateReceiver, new IntentFilter("safetrx.PERFORMANCE_TRIP_UPLOADED_ACTION"));
        }
        tripHistoryList.setAdapter(tripHistoryAdapter);
        // Taken at the end of the first load, so it is set before onResume first registers the
        // receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void initHelpScreen() {
        appAssistant.newScreen(HELP_SCREEN_NAME, this, helpBackground, rootLayout, false)
                .addSectionWithStringAndImage(null, R.string.per_listed_trips, R.drawable.per_listed_trips);
    }

    private void showHelp() {
        // Skips rebuilding the help screen while it is already on display, so repeated help
        // requests don't stack screens.
        if (appAssistant != null && !appAssistant.isScreenShowing(HELP_SCREEN_NAME)) {
            initHelpScreen();
            appAssistant.show(HELP_SCREEN_NAME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers whichever receiver belongs to the adapter currently bound; the matching
        // unregister is in onPause.
        localBroadcastManager.registerReceiver(statusUpdateReceiver, new IntentFilter("safetrx.PERFORMANCE_TRIP_UPLOADED_ACTION"));
        receiverRegistered = true;
        if (appAssistant != null && appAssistant.needsToShowHelpFor(this, HELP_SCREEN_NAME)) {
            showHelp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps a no-trips dialog from outliving the paused screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(statusUpdateReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * Takes a View so it can serve as the sync button's click handler; the user comes from the
     * application instance and the progress text from the cached label.
     */
    public void syncTrips(View view) {
        new SyncTripsTask(this, new SyncPostAction(), DelphinusApplication.getInstance(this).getUser(), currentTripIds, syncingTripHistory).execute();
    }

    private class SyncPostAction implements PostActionCommand<SyncTripsResponse> {

        /**
         * Reloads from the DAO before deciding, so the count checked below reflects what the sync
         * stored.
         */
        @Override
        public void executeAction(SyncTripsResponse syncTripsResponse) {
            retrieveAndDisplayTrips();
            if (tripHistoryAdapter.getCount() == 0) {
                dialog = new AlertDialog.Builder(TripHistoryActivity.this)
                        .setMessage(R.string.noRacingTripsMessage)
                        .setTitle(R.string.noRacingTripsTitle)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            } else {
                int tripsToUpload = syncTripsResponse.getTripsToAdd().size();
                int tripsRemaining = syncTripsResponse.getTripsRemaining();
                // Caps the shown batch at 3. For example, 5 trips to add with 12 remaining formats
                // the progress label with 3 and 12, while 2 to add stays 2.
                tripsToUpload = tripsToUpload > 3 ? 3 : tripsToUpload;
                // With nothing remaining the button falls back to the plain sync label, clearing
                // any earlier progress text.
                if (tripsRemaining != 0) {
                    String tripsLabel = String.format(syncTripsProgressLabel, tripsToUpload, tripsRemaining);
                    syncButton.setText(syncTripsLabel + " " + tripsLabel);
                } else {
                    syncButton.setText(syncTripsLabel);
                }
            }
        }

        @Override
        public void onError(String errorMessage) {}

        @Override
        public void onError(HttpStatus statusCode, String errorMessage) {}

    }

    @Override
    public void displayHelp() {
        showHelp();
    }

}
