/*
 * Lets the user review and change the active or pending trip: its arrival time, adult and child
 * counts, and the coordinates of its waypoint or end point, then send the changes to be saved.
 * doCreate binds the views and, when a user is logged in, initScreen loads the trip, seeds the
 * shared eta calendar and fills the fields. Point edits go out to EditTripPointActivity and come
 * back through onActivityResult into editedWayPoint or editedDestPoint. Those edits are only kept
 * locally until updateTrip hands them, with the ETA and counts, to UpdateTripTask. Reverse
 * geocoding runs on AsyncTasks, and their results update the address and coordinates labels.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import ie.velvinor.delphinus.Alarms;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.InvalidETAException;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.UpdateTripTask;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.TitledDatePickerDialog;
import ie.velvinor.delphinus.view.TitledTimePickerDialog;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.safetrx.activities.EmergencyContactsActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class TripReviewActivity extends DelphinusRoboSherlockActivity implements Assistable {

  /**
   * Key shared by the help assistant, helpScreenName and clearAppAssistant, so all three must use
   * the same value to refer to this screen.
   */
  private static final String HELP_SCREEN_NAME = "reviewScreen";

  private static final int MANAGE_ICE = 1;

  /**
   * True when the point buttons target the waypoint and false for the end point. It is set by
   * setPointsBT and read by updateTripPoint, onActivityResult and the geocoding callback to decide
   * which point they act on.
   */
  private boolean editWaypoint = false;

  // UI controls
  private ScrollView scrollView;
  private TextView etaTimeTextView;
  private TextView etaDateTextView;
  private TextView childCountTextView;
  private TextView adultCountTextView;
  private TextView vesselNameTextView;
  private RelativeLayout rootLayout;
  private View helpBackground;
  private RelativeLayout pagerPanel;
  private TypefacedTextView ices;
  private TypefacedTextView address;
  private TypefacedTextView coordinates;
  private Button waypointBT;
  private Button endpointBT;

  // Edited points
  private TripPoint editedWayPoint;
  /**
   * These stay null until the user returns new coordinates from the point editor. Null tells
   * UpdateTripTask and the lookups to fall back to the trip's stored point.
   */
  private TripPoint editedDestPoint;

  /**
   * Child 1 of this flipper is the only page that doOnBackPressed steps back from.
   */
  private ViewFlipper tripReviewFlipper;

  // Date formatting classes
  private SimpleDateFormat formatter;

  // Calendar classes
  private Calendar eta;

  // Trip
  private Trip activeTrip;

  // Trip data store
  private TripDAO tripDAO;

  // Animation Holders
  private Animation inForwardAnimation;
  private Animation outForwardAnimation;
  private Animation inBackwardAnimation;
  private Animation outBackwardAnimation;

  /**
   * Caches every view this activity touches. It must run after doSetContentView has inflated
   * trip_review, or each lookup returns null.
   */
  private void initializeView() {
    etaTimeTextView = (TextView) findViewById(R.id.txt_eta);
    etaDateTextView = (TextView) findViewById(R.id.txt_date);
    vesselNameTextView = (TextView) findViewById(R.id.txt_vesselName);
    childCountTextView = (TextView) findViewById(R.id.childrenTV);
    adultCountTextView = (TextView) findViewById(R.id.adultsTV);
    rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
    helpBackground = findViewById(R.id.helpBackground);
    scrollView = (ScrollView) findViewById(R.id.reviewScrollView);
    pagerPanel = (RelativeLayout) findViewById(R.id.pagerPanel);
    ices = (TypefacedTextView) findViewById(R.id.txt_ices);
    tripReviewFlipper = (ViewFlipper) findViewById(R.id.tripReviewFlipper);
    waypointBT = (Button) findViewById(R.id.waypointBT);
    endpointBT = (Button) findViewById(R.id.endPointBT);
    address = (TypefacedTextView) findViewById(R.id.address);
    coordinates = (TypefacedTextView) findViewById(R.id.coordinates);
  }

  @Override
  public void doSetContentView() {
    setContentView(R.layout.trip_review);
  }

  @Override
  public void doCreate(Bundle savedInstanceState) {
    // Views are bound before the user check so that setPointsBT below can style the buttons either
    // way.
    initializeView();

    tripDAO = TripDAO.getInstance(this);

    // Setup the screen data only if a user is present
    if (DelphinusApplication.getInstance(this).getUser() != null) {
      initScreen();
    }

    // Flurry Setup
    flurryEvent = "TripReviewAndEditScreen";
    helpScreenName = HELP_SCREEN_NAME;

    setPointsBT(false);
  }

  /**
   * The order matters here. eta has to be seeded from the trip before populateFields, because
   * populateFields formats the time from eta. The forward animations are set last as the flipper's
   * default.
   */
  public void initScreen() {

    formatter = new SimpleDateFormat(getResources().getString(R.string.etaDateFormat));

    activeTrip = tripDAO.getActiveOrPendingTrip();

    eta = Calendar.getInstance();
    // From here on, eta holds the working ETA that the pickers change and that calendarToEta
    // checks. The trip object is not changed by the pickers.
    eta.setTime(activeTrip.getEtaDate());

    populateFields(activeTrip);
    initETADatePicker();
    initETATimePicker();
    initAnimations();

    tripReviewFlipper.setInAnimation(inForwardAnimation);
    tripReviewFlipper.setOutAnimation(outForwardAnimation);

  }

  /**
   * Joins the first word of each active emergency contact's name with ", ". For example, active
   * names "A B" and "C" and an inactive "D E" give "A, C". It returns an empty string when no
   * contact is active.
   */
  private String getIceNames() {
    User user = DelphinusApplication.getInstance(this).getUser();
    StringBuffer sb = new StringBuffer();
    String[] name;
    for (Ice ice : user.getIces()) {
      if (ice.isActive()) {
        name = ice.getName().split(" ");
        if (sb.length() != 0) {
          sb.append(", ");
        }
        sb.append(name[0]);
      }
    }
    return sb.toString();

  }

  /**
   * Records an analytics event, then opens the emergency contacts screen. onResume refreshes the
   * names shown when the user comes back.
   */
  public void updateICE(View view) {
    // Flurry Event
    Map<String, String> eventCtx =
        ImmutableMap.<String, String> builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent)
            .build();

    // Log the event with flurry
    FlurryAgentUtils.logEvent(this, "EditContactsButton", eventCtx);
    Intent intent = new Intent(this, EmergencyContactsActivity.class);
    startActivity(intent);
  }

  private void initAnimations() {
    inForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipin_forward);
    outForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_forward);
    inBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipin_backward);
    outBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_backward);
  }

  /**
   * Copies trip values into the labels and shows the waypoint button only when the trip has at
   * least one waypoint. It then geocodes the start point, the first waypoint if any, and the first
   * destination point.
   */
  private void populateFields(Trip activeTrip) {

    vesselNameTextView.setText(activeTrip.getVesselName());
    etaTimeTextView.setText(DateTimeFormatter.formatTime(eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE)));
    etaDateTextView.setText(formatter.format(activeTrip.getEtaDate()));
    childCountTextView.setText(activeTrip.getChildSouls());
    adultCountTextView.setText(activeTrip.getAdultSouls());
    if (activeTrip.getWaypoints() != null && !activeTrip.getWaypoints().isEmpty()) {
      waypointBT.setVisibility(View.VISIBLE);
    } else {
      waypointBT.setVisibility(View.GONE);
    }
    // The trip's start point is passed in the parameter that getAddressLinesForTripPoints names
    // endPoint.
    TripPoint endPoint = activeTrip.getStartPoint();

    TripPoint wayPoint = null;
    if (activeTrip.getWaypoints() != null && !activeTrip.getWaypoints().isEmpty()) {
      wayPoint = activeTrip.getWaypoints().get(0);
    }
    TripPoint lastEndpoint = activeTrip.getDestinationPoints().get(0);
    getAddressLinesForTripPoints(activeTrip, endPoint, wayPoint, lastEndpoint);
  }

  /**
   * Scans every vessel of the user and keeps the type of the last one whose reference id matches.
   * It returns null when none matches.
   */
  private String getVesselTypeVesselReferenceId(String referenceId) {
    List<Vessel> vessels = DelphinusApplication.getInstance(this).getUser().getVessels();
    String vesselType = null;
    for (int i = 0; i < vessels.size(); i++) {
      Vessel v = vessels.get(i);
      if (v.getReferenceId().equals(referenceId)) {
        vesselType = v.getType();
      }
    }
    return vesselType;
  }

  @Override
  public void doOnRestoreInstanceState(Bundle savedInstanceState) {
    // Rebuilds all screen state from the data store. Any ETA or count edits not yet sent are
    // replaced by the stored trip values.
    initScreen();
  }

  /**
   * Reverse-geocodes up to three points off the main thread, each asking for at most one match.
   */
  private void getAddressLinesForTripPoints(final Trip t, final TripPoint endPoint, final TripPoint wayPoint,
      final TripPoint lastEndpoint) {

    AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {

      @Override
      protected String[] doInBackground(Void... args) {

        Geocoder geocoder;

        geocoder = new Geocoder(TripReviewActivity.this, Locale.getDefault());

        List<Address> startingPoint;

        // Start and end default to "Unknown." when the geocoder finds nothing. The waypoint stays
        // null when the trip has none, so the array holds two entries instead of three.
        String start = "Unknown.";
        String end = "Unknown.";
        String way = null;
        String[] out = null;

        try {
          startingPoint =
              geocoder.getFromLocation(Double.parseDouble(endPoint.getLatitude()),
                  Double.parseDouble(endPoint.getLongitude()), 1);

          if (!startingPoint.isEmpty()) {
            Address a = startingPoint.get(0);
            start = getAddressLineFromAddress(a);
          }

          if (wayPoint != null) {
            List<Address> wayPointList =
                geocoder.getFromLocation(Double.parseDouble(wayPoint.getLatitude()),
                    Double.parseDouble(wayPoint.getLongitude()), 1);
            if (!wayPointList.isEmpty()) {
              Address a = wayPointList.get(0);
              way = getAddressLineFromAddress(a);
            } else {
              way = "Unknown.";
            }

          }

          List<Address> lastEndPointList =
              geocoder.getFromLocation(Double.parseDouble(lastEndpoint.getLatitude()),
                  Double.parseDouble(lastEndpoint.getLongitude()), 1);
          if (!lastEndPointList.isEmpty()) {
            Address a = lastEndPointList.get(0);
            end = getAddressLineFromAddress(a);
          }

          if (wayPoint == null) {
            out = new String[] { start, end };
          } else {
            out = new String[] { start, way, end };
          }

        } catch (IOException e) {
          e.printStackTrace();
        }

        return out;
      }

      // Runs on the main thread. It shows the point that editWaypoint selects, preferring a
      // user-edited point over the one passed in.
      @Override
      public void onPostExecute(String[] result) {

        TripPoint pointToUse = null;

        if (editWaypoint) {
          pointToUse = (editedWayPoint != null) ? editedWayPoint : wayPoint;
        } else {
          pointToUse = (editedDestPoint != null) ? editedDestPoint : lastEndpoint;
        }

        getPointInfo(pointToUse);

      }

      private String getAddressLineFromAddress(Address address) {

        StringBuilder sb = new StringBuilder();
        String addrLine1 = address.getAddressLine(0);
        String subLocality = address.getSubLocality();
        String locality = address.getLocality();

        if (!TextUtils.isEmpty(addrLine1) && !addrLine1.equals(address.getCountryName())
            && !addrLine1.equals(locality) && !addrLine1.equals(subLocality)) {
          // then add address line 1
          sb.append(addrLine1);
        }
        addNonEmptyStringToBuffer(sb, subLocality);
        addNonEmptyStringToBuffer(sb, locality);

        String result = sb.toString();

        if (TextUtils.isEmpty(result)) {
          // If no processing of the address sucessful, give up, and say we
          // don't know!
          result = getResources().getString(R.string.unknownAddress);
        }

        return result;

      }

      // The separator goes in only when the builder already holds text, so the label never starts
      // with a separator.
      private void addNonEmptyStringToBuffer(StringBuilder sb, String s) {
        if (!TextUtils.isEmpty(s)) {

          if (!TextUtils.isEmpty(sb.toString())) {
            sb.append(getResources().getString(R.string.separator));
          }
          sb.append(s);

        }

      }

    };

    task.execute();

  }

  /**
   * Registers the help screen's sections in display order. The scroll view lets the assistant
   * scroll to each section, and pagerPanel is passed as its limit.
   */
  private void initHelpScreen(boolean firstTimeDisplay) {
    assistant.newScreen(HELP_SCREEN_NAME, this, helpBackground, rootLayout, firstTimeDisplay)
        .addSectionWithStringAndImage(null, R.string.review_vessel, R.drawable.review_vessel)
        .addSectionWithStringAndImage(null, R.string.review_eta_edit, R.drawable.review_eta_edit)
        .addSectionWithStringAndImage(null, R.string.review_people_edit, R.drawable.review_people_edit)
        .addSectionWithStringAndImage(null, R.string.review_triptype, R.drawable.review_triptype)
        .addSectionString(null, R.string.review_ice).addSectionString(null, R.string.review_slider_edit)
        .setScrollView(scrollView).setLimit(pagerPanel);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs on every resume, so contact changes made in the screen opened by updateICE show up
    // when the user returns.
    ices.setText(getIceNames());
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Opens a titled time picker seeded from eta. Choosing a time changes only the hour and minute
   * of eta, so the date set in the date picker is kept.
   */
  public void editETA(final View v) {
    // Flurry Event
    Map<String, String> eventCtx =
        ImmutableMap.<String, String> builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent)
            .build();

    // Log the event with flurry
    FlurryAgentUtils.logEvent(this, "ETAPickerButton", eventCtx);
    TimePickerDialog picker =
        new TitledTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

          @Override
          public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            eta.set(Calendar.HOUR_OF_DAY, hourOfDay);
            eta.set(Calendar.MINUTE, minute);
            etaTimeTextView.setText(DateTimeFormatter.formatTime(hourOfDay, minute));
          }
        }, eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE), true, getResources()
            .getString(R.string.etaTimePrompt));
    picker.show();

  }

  /**
   * Tapping the time label goes through editETA, the same path a layout click handler would use.
   */
  private void initETATimePicker() {
    etaTimeTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        editETA(v);
      }
    });
  }

  /**
   * Tapping the date label opens a date picker seeded from eta. The chosen year, month and day
   * replace only those fields, so the time already set stays.
   */
  private void initETADatePicker() {

    etaDateTextView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        TitledDatePickerDialog datePicker =
            new TitledDatePickerDialog(TripReviewActivity.this, new DatePickerDialog.OnDateSetListener() {

              @Override
              public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it goes into eta without
                // adjustment.
                eta.set(year, monthOfYear, dayOfMonth);
                etaDateTextView.setText(formatter.format(eta.getTime()));
              }
            }, eta.get(Calendar.YEAR), eta.get(Calendar.MONTH), eta.get(Calendar.DAY_OF_MONTH),
                getResources().getString(R.string.etaDatePrompt));

        // Do not allow past dates... Today will be the minimum date allowed.
        // Here the date is set to one second less than today. This will allow
        // today's date to be selected.
        datePicker.getDatePicker().setMinDate(new Date().getTime() - 1000);
        datePicker.show();
      }
    });

  }

  /**
   * Closes the screen without saving. Edited points and counts live only in this activity, so they
   * are dropped.
   */
  public void cancel(View v) {
    finish();
  }

  /**
   * Checks the ETA, reads the counts from the labels and starts UpdateTripTask with any edited
   * points. The callbacks decide how the screen closes.
   */
  public void updateTrip(View v) {
    // Flurry Event
    Map<String, String> eventCtx =
        ImmutableMap.<String, String> builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent)
            .build();

    // Log the event with flurry
    FlurryAgentUtils.logEvent(this, "SaveEditedTripInProgressButton", eventCtx);
    // Local varialbes
    String userId = DelphinusApplication.getInstance(this).getUser().getUserId();

    try {

      // calendarToEta throws when the ETA is too soon. In that case the catch below shows an error
      // and no update task or SMS reset is started.
      ETA ETA = calendarToEta();
      int adults = Integer.parseInt(adultCountTextView.getText().toString());
      int children = Integer.parseInt(childCountTextView.getText().toString());

      // Create and execute the task
      UpdateTripTask updateTrip =
          new UpdateTripTask(activeTrip.get_id(), activeTrip.getTripId(), userId, ETA, adults, children,
              editedDestPoint, editedWayPoint, this, new PostActionCommand() {

                // Both error variants show the same message and close the screen once it is
                // dismissed.
                @Override
                public void onError(String details) {
                  showDialog(getString(R.string.updateTripError), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      dialog.dismiss();
                      finish();
                    }
                  });
                }

                @Override
                public void onError(HttpStatus status, String returnText) {
                  showDialog(getString(R.string.updateTripError), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      dialog.dismiss();
                      finish();
                    }
                  });
                }

                // On success, alarms are rescheduled for the new ETA and result code 2 is returned
                // to the caller before finishing.
                @Override
                public void executeAction(Object o) {
                  Alarms.restartAlarms(TripReviewActivity.this, eta.getTime());
                  setResult(2);
                  finish();
                }
              }, getString(R.string.updateTripProgress));
      updateTrip.execute();

      // The SMS reset is started right after the update task is launched, without waiting for the
      // update's callbacks.
      resetSMSOnTrip();
    } catch (InvalidETAException e) {
      displayError(getString(R.string.etaErrorTitle), getString(R.string.etaErrorMessage));
    }
  }

  /**
   * Marks the trip's SMS as not offered, in memory and in the data store, on a background task
   * that has no post action.
   */
  private void resetSMSOnTrip() {
    DelphinusRoboAsyncTask<Void> task = new DelphinusRoboAsyncTask<Void>((Context) this, (PostActionCommand) null) {
      @Override
      public Void doCall() {
        // Mark current trip as having SMS not yet offered, both in memory and in the data store.
        if (activeTrip != null) {
          activeTrip.setSmsOffered("no");
        }
        tripDAO.markSmsAsNotOfferedOnTrip(Long.parseLong(activeTrip.get_id()));
        return null;
      }

    };
    task.execute();

  }

  /**
   * Rejects an ETA earlier than now plus 15 minutes. For example, at 10:00:00 an ETA of 10:14
   * throws, while 10:20 is accepted. The threshold keeps the current seconds, so at 10:00:30 an
   * ETA of exactly 10:15:00 is still rejected.
   */
  private ETA calendarToEta() throws InvalidETAException {
    Calendar requestedETA;

    requestedETA = Calendar.getInstance();
    requestedETA.add(Calendar.MINUTE, 15);

    Date requestedETADate = eta.getTime();
    // check that the requested ETA is at least 15 minutes in the future.
    if (requestedETADate.before(requestedETA.getTime())) {
      // If it isn't throw an exception
      throw new InvalidETAException();
    }

    // Transform it to the format sent with the trip update.
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z");
    // Both the requested time and the creation time (now) use the "dd/MM/yyyy HH:mm:ss Z" pattern,
    // which carries the device's time zone offset.
    ETA ETA = new ETA();
    ETA.setDateTime(formatter.format(requestedETADate));
    ETA.setCreateDateTime(formatter.format(new Date()));
    return ETA;
  }

  /**
   * A single OK button with a null listener just dismisses the alert and leaves the screen open so
   * the user can correct the ETA.
   */
  private void displayError(String errorTitle, String errorText) {
    new AlertDialog.Builder(this).setTitle(errorTitle).setMessage(errorText)
        .setNeutralButton(R.string.OK, null).create().show();
  }

  /**
   * Sends the point chosen by editWaypoint to the editor under the key "waypoint" or "endpoint",
   * preferring an edited point. Request code 0 is the code onActivityResult handles.
   */
  private void updateTripPoint() {
    Intent intent = new Intent(this, EditTripPointActivity.class);
    TripPoint pointToUse = null;
    String key = null;

    if (editWaypoint) {
      key = "waypoint";
      pointToUse = (editedWayPoint != null) ? editedWayPoint : activeTrip.getWaypoint();
    } else {
      key = "endpoint";
      pointToUse = editedDestPoint != null ? editedDestPoint : activeTrip.getEndpoint();

    }

    intent.putExtra(key, pointToUse);
    intent.putExtra("TRIP_ID_EXTRA", activeTrip.getTripId());
    startActivityForResult(intent, 0);
  }

  /**
   * Handles only request 0 with result 1. Any other result code for request 0 is ignored, and
   * other request codes go to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
      // Trip point edit request
      case 0: {
        switch (resultCode) {
          // Points updated
          case 1: {
            // newPoints holds latitude at index 0 and longitude at index 1. They are stored as
            // strings because TripPoint keeps its coordinates as text.
            double[] points = data.getDoubleArrayExtra("newPoints");
            TripPoint endPoint;
            TripPoint wayPoint = null;
            // Picks the waypoint to geocode. An earlier edit wins over the trip's stored waypoint,
            // and it stays null when the trip has neither.
            if (editedWayPoint == null && activeTrip.getWaypoints() != null
                && !activeTrip.getWaypoints().isEmpty()) {
              wayPoint = activeTrip.getWaypoint();
            } else {
              if (editedWayPoint != null) {
                wayPoint = editedWayPoint;
              }
            }
            // Only the point being edited is replaced. The other edited point, if any, is kept, so
            // both edits can be sent together by updateTrip.
            if (editWaypoint) {
              editedWayPoint = new TripPoint();
              editedWayPoint.setLatitude(String.valueOf(points[0]));
              editedWayPoint.setLongitude(String.valueOf(points[1]));
              wayPoint = editedWayPoint;
            } else {
              editedDestPoint = new TripPoint();
              editedDestPoint.setLatitude(String.valueOf(points[0]));
              editedDestPoint.setLongitude(String.valueOf(points[1]));
            }

            endPoint = activeTrip.getStartPoint();

            // The geocoding callback then shows the point just edited, because editWaypoint still
            // holds the mode chosen before the editor opened.
            getAddressLinesForTripPoints(activeTrip, endPoint, wayPoint,
                editedDestPoint == null ? activeTrip.getLastEndPoint() : editedDestPoint);
            break;
          }
        }
        break;
      }
      default: {
        super.onActivityResult(requestCode, resultCode, data);
        break;
      }
    }
  }

  /**
   * Only when the flipper shows child 1 does this step back to child 0 and return true. For any
   * other child it returns false and leaves the back press to the caller.
   */
  @Override
  protected boolean doOnBackPressed() {

    boolean handled = false;

    // First determine whether the back button is relevant. If it is not simply exit.
    int displayChildIndex = tripReviewFlipper.getDisplayedChild();

    switch (displayChildIndex) {
      case 1: {
        // Backward animations are set just for this flip, then the forward ones are put back so
        // later forward flips animate the usual way.
        tripReviewFlipper.setInAnimation(inBackwardAnimation);
        tripReviewFlipper.setOutAnimation(outBackwardAnimation);
        tripReviewFlipper.showPrevious();
        tripReviewFlipper.setInAnimation(inForwardAnimation);
        tripReviewFlipper.setOutAnimation(outForwardAnimation);
        handled = true;
        break;
      }
    }

    return handled;
  }

  /**
   * The dialog is built only while the activity is not finishing, because update callbacks can
   * arrive after the screen has begun to close.
   */
  private void showDialog(String message, DialogInterface.OnClickListener listener) {
    if (!this.isFinishing()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setNeutralButton(
          R.string.OK, listener);
      Dialog dialog = builder.create();
      dialog.show();
    }
  }

  /**
   * Each plus button records its own analytics event and adds one to the number shown in its
   * label. Any other view does nothing.
   */
  public void increase(View v) {
    if (v.getId() == R.id.adultPlusBT) {
      // Flurry Event
      Map<String, String> eventCtx =
          ImmutableMap.<String, String> builder().put("Action", "Pressed")
              .put("CurrentScreen", flurryEvent).build();

      // Log the event with flurry
      FlurryAgentUtils.logEvent(this, "IncAdultCountButton", eventCtx);

      int num = Integer.parseInt(adultCountTextView.getText().toString());
      adultCountTextView.setText(Integer.toString(++num));
    } else {
      if (v.getId() == R.id.childrenPlusBT) {

        // Flurry Event
        Map<String, String> eventCtx =
            ImmutableMap.<String, String> builder().put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent).build();

        // Log the event with flurry
        FlurryAgentUtils.logEvent(this, "IncChildCountButton", eventCtx);
        int num = Integer.parseInt(childCountTextView.getText().toString());
        childCountTextView.setText(Integer.toString(++num));
      }
    }
  }

  /**
   * Adults never go below 1 and children never go below 0. A tap at the floor returns before any
   * change.
   */
  public void decrease(View v) {
    if (v.getId() == R.id.adultMinusBT) {
      // Flurry Event
      Map<String, String> eventCtx =
          ImmutableMap.<String, String> builder().put("Action", "Pressed")
              .put("CurrentScreen", flurryEvent).build();

      // Log the event with flurry
      FlurryAgentUtils.logEvent(this, "DecAdultCountButton", eventCtx);
      int num = Integer.parseInt(adultCountTextView.getText().toString());
      if (num == 1) {
        return;
      }
      adultCountTextView.setText(Integer.toString(--num));
    } else {
      if (v.getId() == R.id.childrenMinusBT) {
        // Flurry Event
        Map<String, String> eventCtx =
            ImmutableMap.<String, String> builder().put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent).build();

        // Log the event with flurry
        FlurryAgentUtils.logEvent(this, "DecChildCountButton", eventCtx);
        int num = Integer.parseInt(childCountTextView.getText().toString());
        if (num == 0) {
          return;
        }
        childCountTextView.setText(Integer.toString(--num));
      }
    }

  }

  /**
   * True selects waypoint mode and false selects end point mode. Each branch highlights one
   * button, dims the other and shows the chosen point, with an edited point taking priority.
   * editWaypoint is set last, once the display is updated.
   */
  @SuppressWarnings("deprecation")
  private void setPointsBT(Boolean manage) {

    if (manage) {

      waypointBT.setTextColor(getResources().getColor(R.color.white));
      waypointBT.setBackground(getResources().getDrawable(R.drawable.waypoint_selected_btn_rounded));
      endpointBT.setTextColor(getResources().getColor(R.color.inactiveTripPointButtonTxt));
      endpointBT.setBackground(getResources().getDrawable(R.drawable.trip_edit_btn_rounded));

      TripPoint pointToUse = null;
      if (editedWayPoint != null) {
        pointToUse = editedWayPoint;
      } else {
        pointToUse = activeTrip.getWaypoint();
      }

      getPointInfo(pointToUse);

      editWaypoint = true;

    } else {
      endpointBT.setTextColor(getResources().getColor(R.color.white));
      endpointBT.setBackground(getResources().getDrawable(R.drawable.waypoint_selected_btn_rounded));
      waypointBT.setTextColor(getResources().getColor(R.color.inactiveTripPointButtonTxt));
      waypointBT.setBackground(getResources().getDrawable(R.drawable.trip_edit_btn_rounded));

      TripPoint pointToUse = null;
      if (editedDestPoint != null) {
        pointToUse = editedDestPoint;
      } else {
        pointToUse = activeTrip.getEndpoint();
      }

      getPointInfo(pointToUse);

      editWaypoint = false;
    }
  }

  /**
   * Any view other than the waypoint button is treated as the end point button, both for the
   * analytics event and for the mode passed to setPointsBT.
   */
  public void pointBtnPressed(View v) {

    // Flurry Event
    Map<String, String> eventCtx =
        ImmutableMap.<String, String> builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent)
            .build();
    String flurryMessage = null;

    // Log the event with flurry
    if (v.getId() == R.id.waypointBT) {
      flurryMessage = "EditWayPointButton";
    } else {
      flurryMessage = "EditEndPointButton";
    }

    FlurryAgentUtils.logEvent(this, flurryMessage, eventCtx);

    setPointsBT(v.getId() == R.id.waypointBT);

    // setPointsBT must run first, because updateTripPoint reads the editWaypoint flag it sets.
    updateTripPoint();
  }

  /**
   * Looks up one point off the main thread. The first address line, or the unknown-address string
   * on failure or no match, goes to the address label, and the formatted coordinates go to the
   * coordinates label.
   */
  private void getPointInfo(final TripPoint tripPoint) {

    final Geocoder geocoder;
    geocoder = new Geocoder(this, Locale.getDefault());
    new MapHelper(this);
    new AsyncTask<Void, Void, List<Address>>() {

      @Override
      protected List<Address> doInBackground(Void... args) {
        List<Address> pointsList = null;
        try {
          pointsList =
              geocoder.getFromLocation(Double.parseDouble(tripPoint.getLatitude()),
                  Double.parseDouble(tripPoint.getLongitude()), 1);
        } catch (IOException e) {
          e.printStackTrace();
        }
        return pointsList;
      }

      @Override
      protected void onPostExecute(List<Address> pointsList) {
        String addr;
        if (pointsList != null && !pointsList.isEmpty()) {
          addr = pointsList.get(0).getAddressLine(0);
        } else {
          // Geocoding failed or found nothing
          addr = getResources().getString(R.string.unknownAddress);
        }
        String position =
            convert(Double.parseDouble(tripPoint.getLatitude()), Double.parseDouble((tripPoint.getLongitude())));
        address.setText(addr);
        coordinates.setText(position);
      }
    }.execute();
  }

  /**
   * Formats a coordinate pair as hemisphere, degrees, minutes and seconds rounded to two decimals.
   * For example, 53.25 and -6.5 give N 53°15'0.0" W 6°30'0.0".
   */
  private String convert(double latitude, double longitude) {

    StringBuilder sb = new StringBuilder();

    if (latitude < 0) {
      sb.append("S ");
    } else {
      sb.append("N ");
    }

    String latitudeDegrees = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
    // The comma is turned into a dot because Location.convert can use a locale's comma decimal
    // separator, which parseDouble would reject. Splitting on ":" then yields degrees, minutes and
    // seconds.
    String[] latitudeSplit = latitudeDegrees.replace(",", ".").split(":");
    sb.append(latitudeSplit[0]);
    sb.append("°");
    sb.append(latitudeSplit[1]);
    sb.append("'");
    // The seconds are rounded to hundredths by scaling by 100, rounding and dividing back. For
    // example, 59.2812 becomes 5928 and then 59.28.
    sb.append(Math.round(Double.parseDouble(latitudeSplit[2]) * 100) / (double) 100);

    sb.append("\" ");

    if (longitude < 0) {
      sb.append("W ");
    } else {
      sb.append("E ");
    }

    String longitudeDegrees = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);
    String[] longitudeSplit = longitudeDegrees.replace(",", ".").split(":");
    sb.append(longitudeSplit[0]);
    sb.append("°");
    sb.append(longitudeSplit[1]);
    sb.append("'");
    sb.append(Math.round(Double.parseDouble(longitudeSplit[2]) * 100) / (double) 100);
    sb.append("\"");

    return sb.toString();
  }

  /**
   * Removes the help screen registered under the same name that initHelpScreen used.
   */
  @Override
  protected void clearAppAssistant() {
    if (assistant != null) {
      assistant.removeScreen(HELP_SCREEN_NAME);
    }
  }

  /**
   * Builds the help screen with firstTimeDisplay false and reports that a help screen exists for
   * this activity.
   */
  @Override
  protected boolean doInitialiseHelpScreen() {
    initHelpScreen(false);
    return true;
  }

  @Override
  public boolean doCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
    return false;
  }

  /**
   * Returns false for this activity, which the rest of the screen relies on having a logged-in
   * user.
   */
  @Override
  public boolean ignoreNullUser() {
    return false;
  }

}
