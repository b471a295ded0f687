/*
 * Lists the user's past trips, one row each, with the start time, vessel name, trip id and an icon
 * that reflects upload status. Tapping a row opens the trip summary with the trip's details as
 * extras. The delete button confirms first, then removes the trip from the server and the local
 * database on a background task before updating the list. StatusUpdateReceiver lets broadcasts
 * change a performance trip's status in the shared trips list and redraw the rows.
 */
package ie.velvinor.delphinus.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ie.velvinor.delphinus.activity.TripSummaryActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class TripHistoryAdapter extends ArrayAdapter<BaseTrip> {

    private final Context context;
    /**
     * The same list instance is handed to the superclass, so status changes made through this
     * field show up in the adapter's rows.
     */
    private final List<BaseTrip> trips;
    /**
     * Created lazily and shared by every row that shows an upload in progress.
     */
    private Animation rotateAnimation;
    /**
     * Overwritten with the button of the most recently built row on each getView call.
     */
    LinearLayout deleteTripBtn;

    public TripHistoryAdapter(Context context, List<BaseTrip> trips) {
        super(context, R.layout.trip_history_row, trips);
        this.context = context;
        this.trips = trips;
    }

    /**
     * Finds the performance trip whose _id equals the broadcast trip id, stores the new upload
     * status and redraws. It stops at the first match and leaves the list untouched when nothing
     * matches. Trips of other kinds are skipped.
     */
    public class StatusUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String performanceTripId = intent.getStringExtra("safetrx.PERFORMANCE_TRIP_ID_EXTRA");
            String uploadStatus = intent.getStringExtra("safetrx.PERFORMANCE_UPLOAD_STATUS_EXTRA");
            for(int i=0; i<trips.size(); i++) {
                BaseTrip trip = trips.get(i);
                if(trip instanceof PerformanceTrip) {
                    PerformanceTrip perfTrip = (PerformanceTrip)trip;
                    if(perfTrip.get_id().equals(performanceTripId)) {
                        perfTrip.setStatus(uploadStatus);
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final BaseTrip trip = trips.get(position);

        View rowView = inflater.inflate(R.layout.trip_history_row, null);
        ImageView icon = rowView.findViewById(R.id.statusIcon);
        View strap = rowView.findViewById(R.id.verticalStrap);
        boolean isPerformance = trip instanceof PerformanceTrip;
        // Must run before the row is returned, because any status the method doesn't recognise
        // keeps the icon and strap as the layout inflated them.
        setStatusIcon(icon, strap, trip.getStatus(), isPerformance);

        TypefacedTextView dateTime = rowView.findViewById(R.id.dataFieldValue1);
        deleteTripBtn =  rowView.findViewById(R.id.deleteTripBtn);

        dateTime.setText(DateTimeFormatter.formatForTripHistory(trip.getStartDateTime()));

        TypefacedTextView name = rowView.findViewById(R.id.vesselName);
        name.setText(trip.getVesselName());

        TypefacedTextView tripId = rowView.findViewById(R.id.tripId);
        tripId.setText(trip.getTripId());

        // The trip is read again through getItem(position) when tapped, so the summary gets
        // whatever sits at that position at click time. The tracking mode extra tells the summary
        // screen whether this is a performance trip or a safety trip.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TripSummaryActivity.class);
                BaseTrip trip = getItem(position);
                boolean isPerformance = trip instanceof PerformanceTrip;
                intent.putExtra("safetrx.FROM_TRIP_HISTORY", true);
                intent.putExtra("safetrx.TRACKING_MODE_EXTRA", isPerformance? "safetrx.PERFORMANCE_MODE" : "safetrx.SAFETRX_MODE");
                intent.putExtra("TRIP_ID_EXTRA", trip.getTripId());
                intent.putExtra("ie.velvinor.delphinus.NAME_EXTRA", trip.getVesselName());
                intent.putExtra("safetrx.TRIP_START_TIME_EXTRA", trip.getStartDateTime());
                intent.putExtra("safetrx.TRIP_END_TIME_EXTRA", trip.getEndDateTime());
                intent.putExtra("safetrx.TRIP_TOKEN_EXTRA", trip.getTripToken());
                // Only performance trips carry the fastest one-minute and five-minute index
                // extras.
                if(isPerformance) {
                    PerformanceTrip pTrip = (PerformanceTrip)trip;
                    intent.putExtra("safetrx.TRIP_FASTEST_ONE_MIN_EXTRA", pTrip.getFastestOneMinIndexes());
                    intent.putExtra("safetrx.TRIP_FASTEST_FIVE_MIN_EXTRA", pTrip.getFastestFiveMinIndexes());
                }
                context.startActivity(intent);
            }
        });

        // The confirmation dialog can't be cancelled by touching outside it or pressing back; the
        // user must choose delete or cancel.
        rowView.findViewById(R.id.deleteTripBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setMessage(R.string.deleteTripMessage).setTitle(R.string.deleteTripTitle)
                        .setPositiveButton(R.string.deleteTripLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Records the delete in the Flurry analytics event log before the
                                // work starts.
                                FlurryAgentUtils.logEvent(context, "DeleteTripButton", ImmutableMap.<String, String>builder()
                                        .put("Action", "Pressed").put("CurrentScreen", "TripHistoryListScreen").build());
                                dialog.dismiss();

                                ProgressDialog progressDialog = new ProgressDialog(context);
                                progressDialog.setMessage(context.getResources()
                                        .getString(R.string.deletingTripMessage));

                                // Receives the trip returned by doCall once deletion succeeds, or
                                // one of the error callbacks, which both show the same generic
                                // error dialog.
                                PostActionCommand<BaseTrip> postAction = new PostActionCommand<BaseTrip>() {

                                    @Override
                                    public void onError(String errorMessage) {
                                        new AlertDialog.Builder(context)
                                                .setMessage(R.string.genericErrorMessage)
                                                .setTitle(R.string.genericErrorTitle)
                                                .setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                                .create().show();
                                    }

                                    @Override
                                    public void onError(HttpStatus status, String message) {
                                        new AlertDialog.Builder(context)
                                                .setMessage(R.string.genericErrorMessage)
                                                .setTitle(R.string.genericErrorTitle)
                                                .setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                                .create().show();
                                    }

                                    @Override
                                    public void executeAction(BaseTrip deletedTrip) {
                                        // Checked before the deleted trip is removed. When the
                                        // adapter holds no rows, a dialog says so and finishes the
                                        // hosting Activity on OK or cancel, which needs context to
                                        // be an Activity. Otherwise the trip is removed and the
                                        // list redraws.
                                        if(getCount() == 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                                    .setMessage(R.string.noRacingTripsMessage)
                                                    .setTitle(R.string.noRacingTripsTitle)
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            dialog.dismiss();
                                                            ((Activity)context).finish();
                                                        }
                                                    })
                                                    .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                            ((Activity) context).finish();
                                                        }
                                                    });
                                            AlertDialog alertDialog = builder.create();
                                            alertDialog.show();
                                        } else {
                                            remove(deletedTrip);
                                            notifyDataSetChanged();
                                        }

                                    }
                                };

                                // The progress dialog is handed to the task along with postAction,
                                // which gets doCall's result. serviceClient and tripDAO are
                                // members that come from the task class.
                                new DelphinusRoboAsyncTask<BaseTrip>(context, postAction, progressDialog) {
                                    @Override
                                    public BaseTrip doCall() {
                                        // The position is looked up again when the task runs, not
                                        // when the button was built.
                                        BaseTrip trip = getItem(position);
                                        // Only trips known to the server are deleted remotely
                                        if (trip.getTripId() != null) {
                                            serviceClient.deleteTrip(trip.getTripId());
                                        }
                                        // The local row is deleted whatever the server step did,
                                        // keyed by trip id, local _id, mode and user id; the trip
                                        // id may be null here.
                                        tripDAO.deleteTripFromDb(trip.getTripId(), trip.get_id(), trip.getMode(), trip.getUserId());
                                        return trip;
                                    }
                                }.execute();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        
        return rowView;
    }
    
    /**
     * The three pending states show the mode's circle and hide the strap; only upload_in_progress
     * also spins it. An upload error shows the error icon. Complete or closed shows the mode's
     * check mark and shows the strap.
     */
    private void setStatusIcon(ImageView imageView, View unevenStrap, String status, boolean isPerformance) {
        if("pending_upload".equals(status) || "upload_in_progress".equals(status) || "pending_close".equals(status)) {
            imageView.setImageResource(isPerformance? R.drawable.performance_circle : R.drawable.safety_circle);
            unevenStrap.setVisibility(View.INVISIBLE);
            if("upload_in_progress".equals(status)) {
                if (rotateAnimation == null) {
                    // Turns a full 360 degrees around the image's centre (0.5 of its own width and
                    // height), once every 1000 ms at constant speed, repeating without end.
                    rotateAnimation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                }
                imageView.setAnimation(rotateAnimation);
            }
        } else if("upload_error".equals(status)) {
            imageView.setImageResource(R.drawable.per_progress_error);
            unevenStrap.setVisibility(View.INVISIBLE);
        } else if("upload_complete".equals(status) || "closed".equals(status)) {
            imageView.setImageResource(isPerformance? R.drawable.performance_check : R.drawable.safety_check);
            unevenStrap.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public BaseTrip getItem(int position) {
    	return super.getItem(position);
    }
}
