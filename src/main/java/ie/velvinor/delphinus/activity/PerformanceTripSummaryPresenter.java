package ie.velvinor.delphinus.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import ie.velvinor.delphinus.animation.PausableRotateAnimation;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.latlnginterpolation.LatLngInterpolator;
import ie.velvinor.delphinus.latlnginterpolation.MarkerAnimation;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.BlueDotInfoMarker;
import ie.velvinor.delphinus.view.Scrobbler;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.maps.android.PolyUtil;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpBasicAuthentication;

import safetrx.R;

/**
 * The PerformanceTripSummaryPresenter presents trip summary on google map in a TripSummaryView.
 * It also handles animation etc
 *
 * {@link TripSummaryActivity}
 */
public class PerformanceTripSummaryPresenter extends AbstractTripSummaryPresenter {

    private static final String TAG = "PerformanceTripSummaryPresenter";

    /**
     * Milliseconds for one turn of the speed indicator at x1. It is divided by the multiplier,
     * which never drops below 1, so x4 turns once per 1000 ms and x20 once per 200 ms.
     */
    private static final long DEFAULT_ROTATION_SPEED = 4000;
    /**
     * The play speed multiplier stays within MIN..MAX. forward() and rewind() stop raising it once
     * it reaches MAX.
     */
    private static final int MAX_PLAY_SPEED_MULTIPLER = 20;
    private static final int MIN_PLAY_SPEED_MULTIPLER = 1;
    private static final int SPAN_PADDING = 110;

    /**
     * -1 means not yet captured. The panel's on-screen Y is read only once, before the first
     * slide-in, because after a hide the panel rests at screenHeight and a later read would return
     * the off-screen position.
     */
    private float playControlsOrigY = -1f;

    private ToggleButton playButton;
    private View playControlsPanel;
    private TypefacedTextView playSpeedIndicator;
    private ImageView playSpeedIndicatorCircle;

    private String origDataFieldValue1;
    private String origDataFieldValue2;
    private String origDataFieldValue3;
    private String origDataFieldValue4;

    private float shareButtonOrigX;
    private float analyticsButtonOrigX;
    private float summaryContainerOrigY;
    private float doneButtonOrigY;
    private float donateContainerY;

    private WebView incidentPhotoWebView;
    private TextView incidentPhotoDateTime;
    private TextView incidentPhotoLocation;

    private ImageButton doneButton;
    private ImageButton tripAnalyticsButton;
    private ImageButton shareButton;

    private ImageButton donateBtn;
    private LinearLayout donateContainer;
    private boolean donateAvailable;
    private PerformanceTrip performanceTrip;

    private View summaryContainer;
    private int screenWidth;
    private int screenHeight;
    private View tripSummaryContainer;
    private LinearLayout incidentPhotoContainer;
    private View mapTypeBtnContainer;
    private Handler delayedMarkerAnimationHandler = new Handler();
    private int playSpeedMultipler = 1;

    // indicates if we are playing floward or playing backward
    private boolean playForward = true;
    private StatefulOnCheckChangedListener statefulOnCheckChangedListener;
    private Marker playDotMarker;
    // marker that holds journey time and speed
    private Marker infoMarker;
    private IconGenerator iconGenerator;

    // queue that holds geocoded ping points used to play trip
    private LinkedList latLngQueue;
    // comma separated start and end indexes of the fastest one and five minute segments
    private String fastestOneMinSegmentIdxs;
    private String fastestFiveMinSegmentIdxs;
    private Scrobbler scrobbler;
    private TypefacedTextView elapsedPlayTimeTV;
    private String defaultChronoValue;
    private LatLng[] pingsToRenderLng;
    private long base;
    /**
     * -1 means no point on the line has been picked. Otherwise it holds the index in latLngQueue
     * that the user clicked.
     */
    private int selectedPointIdx = -1;
    /**
     * Set when play runs off either end or the last point is clicked. When play is next pressed
     * this sends it back to the start.
     */
    private boolean queueExhausted = false;
    private View doneButtonContainer;
    private MapHelper mapHelper;

    public PerformanceTripSummaryPresenter(Activity activity, ITripSummaryView tripSummaryView) {
        super(activity);
        mapHelper = new MapHelper(activity);
        this.tripSummaryView = tripSummaryView;
    }

    /**
     * Get a string representation of the trip summary date (start day and time).
     *
     * @return string representing trip summary date
     * */
    @Override
    protected String getTripSummaryDate() {
        return DateTimeFormatter.formatToDDMMYYYY(tripStartDateTime);
    }


    /**
     * Draws a line joining all the trip points on the google map
     * */
    @Override
    protected void drawLine() {
        // pingsToRenderLng and defaultChronoValue must be set before drawFastestMarker and
        // setUpPlayAnimation, which both read them.
        pingsToRenderLng = MapHelper.singlePingsToLatLngs(pings);
        defaultChronoValue = context.getResources().getString(R.string.chronometerDefaultValue);
        drawFastestMarker(pings);
        // With no points, startPointCoords and endPointCoords keep whatever values they already
        // had.
        if (pingsToRenderLng != null && pingsToRenderLng.length > 0){
            LatLng firstPoint = pingsToRenderLng[0];
            startPointCoords = new String[] {String.valueOf(firstPoint.latitude), String.valueOf(firstPoint.longitude)};
            LatLng lastPoint = pingsToRenderLng[pingsToRenderLng.length-1];
            endPointCoords = new String[] {String.valueOf(lastPoint.latitude), String.valueOf(lastPoint.longitude)};
        }

        MapHelper mapHelper = new MapHelper(context);
        PolylineOptions line = new PolylineOptions()
                .add(pingsToRenderLng)
                .width(mapHelper.getPolyLineWidthInPixels(R.integer.polyLineWidth))
                .color(Color.WHITE)
                .zIndex(10f)
                .geodesic(true);

        googleMap.addPolyline(line);

        // Each segment string is "start,end" into pingsToRenderLng. A null or empty string draws
        // nothing.
        drawFastestSegmentFor(pingsToRenderLng, fastestFiveMinSegmentIdxs, Color.rgb(153,153,153), 4);

        drawFastestSegmentFor(pingsToRenderLng, fastestOneMinSegmentIdxs, Color.rgb(251,234,50), 3);

        // This requires at least one ping, because setUpPlayAnimation reads pings.get(0).
        setUpPlayAnimation();

        zoomToSpan(pingsToRenderLng, SPAN_PADDING);
    }

    /**
     * The {@link GoogleMap.OnMapClickListener} used when a user clicks on the map and wants to begin playing
     * from a poly line point that has been clicked on.
     *
     * @return {@link com.google.android.gms.maps.GoogleMap.OnMapClickListener}
     * */
    private GoogleMap.OnMapClickListener createOnMapClickListener() {
        // A new listener is created when the controls are shown, on pause and when play stops.
        // Each creation clears any earlier pick.
        selectedPointIdx = -1;

        return new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Returns the index of the matched path point, or -1 when the click is not within
                // the 5d tolerance of the line.
                int matchedPointIdx = PolyUtil.isLocationOnPath(latLng, Arrays.asList(pingsToRenderLng), true, 5d);
                Bugfender.i(TAG, "Touched point: " + latLng.toString() + " on path: " + matchedPointIdx);
                if (matchedPointIdx != -1){
                    // clear all
                    clearSpeedIndicator();
                    selectedPointIdx = matchedPointIdx;
                    playSpeedMultipler = MIN_PLAY_SPEED_MULTIPLER;
                    playForward = true;
                    // Picking the last point marks play as exhausted. The next press of play then
                    // restarts from the first point instead of stepping past the end.
                    if (matchedPointIdx == (latLngQueue.size()-1))
                        queueExhausted = true;
                    // A jump moves the markers to the picked point in 200 ms and does not chain
                    // into further legs.
                    animate(selectedPointIdx, null, true);
                }
            }
        };
    }

    /**
     * Configure items required to show the animation that plays through all our trip points.
     * */
    private void setUpPlayAnimation() {
        SinglePing firstSinglePing = pings.get(0);
        LatLng firstLoc = firstSinglePing.toLatLng();
        iconGenerator = new IconGenerator(context);
        // The bubble is turned 270 degrees and its content 90 degrees, so the text still reads
        // upright inside the turned bubble.
        iconGenerator.setContentRotation(90);
        iconGenerator.setRotation(270);
        iconGenerator.setBackground(context.getResources().getDrawable(R.drawable.bubble_black));
        iconGenerator.setTextAppearance(R.style.PlayTripTextAppearance);
        // play markers stay hidden until the play controls are shown
        addPlayAnimationMarkers(firstSinglePing, firstLoc, false);

        SinglePing lastSinglePing = pings.get(pings.size() - 1);
        TypefacedTextView endTime = playControlsPanel.findViewById(R.id.endTime);
        // The end label shows the time from the first ping's timestamp to the last ping's.
        endTime.setText(MapHelper.elapsedTimeMsToHHMMSS(DateTimeFormatter.parse(lastSinglePing.getDateTime()).getTime() - DateTimeFormatter.parse(firstSinglePing.getDateTime()).getTime()));
        elapsedPlayTimeTV = playControlsPanel.findViewById(R.id.startTime);

        scrobbler = playControlsPanel.findViewById(R.id.scrobbler);
        // The scrobbler has one segment per ping, matching the indexes passed to scrobbler.move.
        scrobbler.setSegments(pings.size());
    }

    private void addPlayAnimationMarkers(SinglePing firstPing, LatLng firstLng, boolean showMarkers){
        playDotMarker = googleMap.addMarker(new MarkerOptions()
                .icon(mapHelper.createMarkerFromResource(R.drawable.red_dot))
                .position(firstLng)
                .anchor(0.5f, 0.5f)
                .visible(showMarkers));
        // An anchor u of 1.08 puts the bubble left of the dot, with its right edge 8% of its width
        // away from the point.
        infoMarker = googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mapHelper.printSpeedShortHand(firstPing.getSpeed()) + "\n"  + defaultChronoValue)))
                .position(firstLng)
                .anchor(1.08f, iconGenerator.getAnchorV())
                .visible(showMarkers));
    }

    /**
     * Draw a marker where the fastest point in the trip was.
     *
     * @param pings list of trip points
     * */
    private void drawFastestMarker(List<SinglePing> pings) {
        int trip_length = pings.size();
        // base is the first ping's time and is the zero for every elapsed time shown in
        // play and animate. It is assigned only here.
        if (trip_length > 0)
            base = pings.get(0).getTime();

        SinglePing sp;
        for (int i = 0; i < trip_length; i++) {
            sp = pings.get(i);
            // Only the first ping flagged as fastest gets markers; the loop stops there.
            if (sp.getIsFastest() == 1) {
                BlueDotInfoMarker bd = new BlueDotInfoMarker(context, (Context) tripSummaryView);
                // info bubble anchored at its bottom left corner on the fastest point
                bd.setBackgroundResource(R.drawable.per_pin);
                bd.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                bd.setBase(base);
                MarkerOptions fastestSinglePingInfoMarkerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(bd.toBitmap(sp)))
                        .position(pingsToRenderLng[i])
                        .anchor(0.0f, 1.0f);
                googleMap.addMarker(fastestSinglePingInfoMarkerOptions);

                MarkerOptions fastestSinglePingDotMarkerOptions = new MarkerOptions()
                        .icon(mapHelper.createMarkerFromResource(R.drawable.blue_dot))
                        .position(pingsToRenderLng[i])
                        .anchor(0.5f, 0.5f);
                googleMap.addMarker(fastestSinglePingDotMarkerOptions);

                break;
            }
        }
    }

    /**
     * Take the passed in idxs string(indexes of fastest positions in trip string array) of the points corresponding to trip
     * lat long pings and use them to draw a colored line on the map (start idx position to end idx position will be drawn as line)
     * This is to show location of fastest 5mins or fastest min
     *
     * @param fastestSegmentIdxs comma seperated string with start_idx, end_idx (where start_idx most common fastest speed start point and end_idx most common fastest speed end point)
     * @param color color to draw for this segment
     * @param width width to draw for this segment
     *
     * */
    private void drawFastestSegmentFor(LatLng[] pings, String fastestSegmentIdxs, int color, int width) {
        // A string without a comma, or with a non-numeric part, makes the split or parseInt below
        // throw.
        if (fastestSegmentIdxs != null && fastestSegmentIdxs.length() > 0 && pings.length > 0) {
            String[] idxs = fastestSegmentIdxs.split(",");
            if (Integer.parseInt(idxs[0]) <= pings.length && Integer.parseInt(idxs[1]) <= pings.length) {
                // The end index of copyOfRange is exclusive. For example, "3,8" draws points 3 to
                // 7, and an end equal to pings.length reaches the last point. A start above the
                // end makes copyOfRange throw.
                LatLng[] fastestSegment = Arrays.copyOfRange(pings, Integer.parseInt(idxs[0]), Integer.parseInt(idxs[1]));
                PolylineOptions fastestSegmentLine = new PolylineOptions()
                        .add(fastestSegment)
                        .width(mapHelper.getPolyLineWidthInPixels(width))
                        .color(color)
                        .geodesic(true);
                googleMap.addPolyline(fastestSegmentLine);
            }
        }
    }

    /**
     *
     * Returns the pings associated with the passed in tripId.
     *
     * @param tripId id of the trip
     *
     * @return list of pings associated with passed in tripId
     * */
    @Override
    protected List<SinglePing> getTripPings(String tripId) {
        performanceTrip = tripDao.getPerformanceTrip(tripId);
        String performanceTripId = performanceTrip.get_id();

        List<SinglePing> singlePings = tripDao.getAllTripPings(performanceTripId);
        List<SinglePhotoPing> incidentPhotoPings = tripDao.getAllIncidentPhotoPings(tripId, true);
        List<SinglePing> allPings = new ArrayList<>();
        // Photo pings are appended after all track pings, so the list is not in time order across
        // the two kinds.
        allPings.addAll(singlePings);
        allPings.addAll(incidentPhotoPings);

        if (singlePings != null && !singlePings.isEmpty()) {
            // quick sanity check to ensure there aren't any pings with horizontal accuracy > 50m
            // if there are, we remove them
            for (SinglePing singlePing : singlePings) {
                try {
                    double horizontalAccuracy = Double.parseDouble(singlePing.getHorizontalAccuracy());
                    if (horizontalAccuracy > 50d) {
                        allPings.remove(singlePing);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return allPings;
    }

    /**
     * Called when the performance trip summary ok button is clicked
     */
    @Override
    public void doOnOkClicked() {
        ((Context) tripSummaryView).startActivity(new Intent((Context) tripSummaryView, PerformanceModeActivity.class));
    }


    @Override
    public void launchTripAnalytics() {
        showPlayControls();
    }

    /**
     * Shows an incident photo in a webview associated with incident photo magnifier view
     *
     * @param photoUrl url of the photo
     * @param photoDateTime datetime the photo was taken
     * @param photoLocation description of the location the photo was taken at (address)
     */
    @Override
    protected void showIncidentPhoto(String photoUrl, String photoDateTime, String photoLocation) {
        incidentPhotoContainer.setVisibility(View.VISIBLE);

        incidentPhotoDateTime.setText(String.format(context.getString(R.string.incidentPhotoDateLabel), photoDateTime));
        incidentPhotoLocation.setText(String.format(context.getString(R.string.incidentPhotoLocationLabel), photoLocation));

        final AppPreferences appPreferences = AppPreferences.getInstance(context);

        HashMap<String, String> headers = new HashMap<>();
        // These headers go with the request that loads photoUrl.
        headers.put("Authorization", getAuthentication(appPreferences));

        incidentPhotoWebView.getSettings().setLoadsImagesAutomatically(true);
        incidentPhotoWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        incidentPhotoWebView.getSettings().setLoadWithOverviewMode(true);
        incidentPhotoWebView.getSettings().setUseWideViewPort(true);
        incidentPhotoWebView.getSettings().setSupportZoom(true);
        incidentPhotoWebView.getSettings().setBuiltInZoomControls(true);
        incidentPhotoWebView.getSettings().setJavaScriptEnabled(true);

        incidentPhotoWebView.loadUrl(photoUrl, headers);
    }

    /**
     * Get the basic http authentication token we can use to pass to http requests so that we can
     * authenticate the request via SafeTRx Authentication.
     *
     * @param appPreferences access to username/password
     * @return authentication basic auth header value string
     */
    private String getAuthentication(final AppPreferences appPreferences) {
        // Any "Authorization: " prefix is stripped because the header name is already supplied as
        // the map key.
        String authentication = new HttpBasicAuthentication(appPreferences.getUsername(), appPreferences.getPassword()).getHeaderValue()
                .replace("Authorization: ", "");
        return authentication;
    }

    /**
     * Show play control buttons.
     *
     * This setup is dependent on the setMapTypeBtnContainer,setPlayControlsPanel methods having already been called
     * to set up the required references to the views involved.
     **/
    @Override
    protected void showPlayControls() {
        if (pingsToRenderLng != null) {

            // The button is unchecked with its listener detached, so pause() does not run and no
            // stored play position is written.
            if (playButton.isChecked()) {
                playButton.setOnCheckedChangeListener(null);
                playButton.setChecked(false);
            }

            // attach listener needed to handle users clicking on points on line (to start play at that point)
            latLngQueue = new LinkedList(Arrays.asList(pingsToRenderLng));
            // The click listener reads latLngQueue, so the queue must be built first.
            googleMap.setOnMapClickListener(createOnMapClickListener());

            // attach on check changed listener to control play/pause of animation
            playButton.setOnCheckedChangeListener(createPlayBtnOnCheckChangedListener());

            SinglePing firstPing = pings.get(0);

            dataFieldLabel2.setText(R.string.headingLabel);
            dataFieldLabel3.setText(R.string.accuracyLabel);
            // The summary values are saved before being overwritten with the first ping's data.
            // hidePlayControls puts them back.
            origDataFieldValue1 = dataFieldValue1.getText().toString();
            dataFieldValue1.setText(DateTimeFormatter.formatForPerfReports(firstPing.getDateTime()));
            origDataFieldValue2 = dataFieldValue2.getText().toString();
            dataFieldValue2.setText(MapHelper.printHeading(firstPing.getHeading()));
            origDataFieldValue3 = dataFieldValue3.getText().toString();
            dataFieldValue3.setText(MapHelper.printHAcc(firstPing.getHorizontalAccuracy()));
            origDataFieldValue4 = dataFieldValue4.getText().toString();
            dataFieldValue4.setText(mapHelper.printSpeed(firstPing.getAverageSpeed()));

            // Each resting position is stored before its slide-out starts, so hidePlayControls can
            // slide it back.
            shareButtonOrigX = shareButton.getX();
            shareButton.animate().x(shareButton.getWidth() * -1).start();
            analyticsButtonOrigX = tripAnalyticsButton.getX();
            tripAnalyticsButton.animate().x(screenWidth + tripAnalyticsButton.getWidth()).start();
            doneButtonOrigY = doneButtonContainer.getY();
            doneButtonContainer.animate().y(screenHeight + doneButton.getHeight()).start();
            donateContainerY = donateContainer.getY();
            if (donateAvailable)
                donateContainer.animate().y(screenHeight + doneButton.getHeight()).start();

            summaryContainerOrigY = summaryContainer.getY();
            summaryContainer.animate().y(0).start();

            if (playControlsOrigY == -1f)
                playControlsOrigY = playControlsPanel.getY();

            // show our play markers
            playDotMarker.setVisible(true);
            infoMarker.setVisible(true);

            // The camera is centred at zoom 17 on the play dot, which sits at the first point.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(playDotMarker.getPosition(), 17f));
            mapTypeBtnContainer.animate().alpha(1f).start();

            // The panel is placed just below the screen and then slid up to its captured position.
            playControlsPanel.setY(screenHeight);
            playControlsPanel.setVisibility(View.VISIBLE);
            // show panel containing play controls and initialise important values
            playControlsPanel.animate().y(playControlsOrigY)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The help is shown only once the panel has finished sliding in.
                            tripSummaryView.showAnalyticsHelpIfRequired();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
        }
    }

    @Override
    public boolean handleOnBackPressed() {
        // While the controls are open, back closes them instead of leaving the screen. Returning
        // true marks the press as handled.
        if (playControlsPanel.getVisibility() == View.VISIBLE) {
            FlurryAgentUtils.logEvent(context, "PlaybackBackButton", ImmutableMap.<String, String>builder()
                    .put("Action", "Pressed")
                    .put("CurrentScreen", ((DelphinusActivity) tripSummaryView).getFlurryEvent())
                    .build());
            hidePlayControls();
            return true;
        }
        return false;
    }

    /**
     * Progresses trip animation from passed in index.
     *
     * @param playIdx       int representation of the index where we currently are in our animation
     * @param playLatLng    the latlng value associated with playIdx
     */
    @Override
    protected void play(int playIdx, LatLng playLatLng) {
        FlurryAgentUtils.logEvent(context, "PlaybackPlayButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", ((DelphinusActivity) tripSummaryView).getFlurryEvent())
                .build());
        // clear our click listener until we pause
        googleMap.setOnMapClickListener(null);

        // A trip with a single ping has no leg to play.
        if (pings.size() > 1) {
            // if this is the first time the play button has been pressed OR we have clicked on a point to start play from that point we reset much
            if (playIdx == 1 || selectedPointIdx > -1) {
                if (selectedPointIdx > -1) {
                    // Play starts at the point after the pick because the marker already sits on
                    // the picked point.
                    playIdx = selectedPointIdx + 1;
                    selectedPointIdx = -1;
                    playLatLng = null;
                }
                playForward = true;
                playSpeedMultipler = MIN_PLAY_SPEED_MULTIPLER;
                // reset our markers
                SinglePing singlePing = pings.get(playIdx);
                String elapsedPlayTime = MapHelper.elapsedTimeMsToHHMMSS(DateTimeFormatter.parse(singlePing.getDateTime()).getTime() - base);
                infoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mapHelper.printSpeedShortHand(singlePing.getSpeed()) + "\n" + elapsedPlayTime)));
            }
            // start/resume rotation of the circle drawable to indicate play speed
            showPlaySpeedIndicator();
            animate(playIdx, playLatLng, false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MarkerAnimation.MarkerAnimationValueHolder pause() {
        // pause the rotation of the circle drawable to indicate play speed
        if (playSpeedIndicatorCircle != null && playSpeedIndicatorCircle.getAnimation() != null)
            ((PausableRotateAnimation) playSpeedIndicatorCircle.getAnimation()).pause();

        // add our OnMapClickListener back so that clicking on a point will allow the play animation to begin from that point
        googleMap.setOnMapClickListener(createOnMapClickListener());

        // The returned holder carries the current index and position so play can resume mid-trip.
        return MarkerAnimation.pause();
    }

    /**
     * Speeds up the trip animation
     **/
    @Override
    protected void forward() {
        FlurryAgentUtils.logEvent(context, "PlaybackFastForwardButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", ((DelphinusActivity) tripSummaryView).getFlurryEvent())
                .build());

        // This is allowed while below MAX or while playing backward, since switching direction is
        // always permitted.
        if (playButton.isChecked() && (playSpeedMultipler < MAX_PLAY_SPEED_MULTIPLER || !playForward)) {
            // pause without resetting playIdx and playLatLng
            pause();
            // The index comes from MarkerAnimation's shared state, updated by the pause() call
            // above.
            int playIdx = MarkerAnimation.MarkerAnimationValueHolder.currentIdx;
            // if we were playing reverse we need to switch direction and set multiplier to 1
            if (!playForward) {
                playSpeedMultipler = MIN_PLAY_SPEED_MULTIPLER;
                playIdx++;
                togglePlaySpeedIndicatorDirection(true);
            } else {
                increasePlaySpeed();
            }
            playForward = true;
            animate(playIdx, null, false);
        }
    }

    /**
     * Set trip play state to rewind (move backwards through our trip path) at the passed in play speed.
     **/
    @Override
    protected void rewind() {
        FlurryAgentUtils.logEvent(context, "PlaybackRewindButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", ((DelphinusActivity) tripSummaryView).getFlurryEvent())
                .build());

        // This is allowed while below MAX or while playing forward, since switching direction is
        // always permitted.
        if (playButton.isChecked() && (playSpeedMultipler < MAX_PLAY_SPEED_MULTIPLER || playForward)) {
            // pause without resetting playIdx and playLatLng
            pause();
            int playIdx = MarkerAnimation.MarkerAnimationValueHolder.currentIdx;
            // if we were playing forward we need to switch direction and set multiplier to minimum
            if (playForward) {
                playSpeedMultipler = MIN_PLAY_SPEED_MULTIPLER;
                playIdx--;
                togglePlaySpeedIndicatorDirection(false);
            } else {
                increasePlaySpeed();
            }
            playForward = false;
            animate(playIdx, null, false);
        }
    }

    /**
     * Start spinning the play speed circle
     */
    private void showPlaySpeedIndicator() {
        // An existing animation is resumed at its current speed. A new one, spinning clockwise, is
        // started only after clearSpeedIndicator removed the old one.
        if (playSpeedIndicatorCircle.getAnimation() != null) {
            ((PausableRotateAnimation) playSpeedIndicatorCircle.getAnimation()).resume();
        } else {
            playSpeedIndicatorCircle.startAnimation(createRotationAnimation(true));
            playSpeedIndicatorCircle.setVisibility(View.VISIBLE);
            playSpeedIndicator.setText("x" + playSpeedMultipler);
            playSpeedIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play speed indicator toggles direction when switching between playing frward and backword
     */
    private void togglePlaySpeedIndicatorDirection(boolean isClockwise) {
        // Expects a running indicator animation. forward and rewind call this only while play is
        // checked, after play has started one.
        playSpeedIndicatorCircle.getAnimation().cancel();
        playSpeedIndicatorCircle.startAnimation(createRotationAnimation(isClockwise));
        playSpeedIndicatorCircle.setVisibility(View.VISIBLE);
        playSpeedIndicator.setText("x" + playSpeedMultipler);
        playSpeedIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Create a pausable rotation animation to spin the playSpeedIndicatorCircle
     */
    private Animation createRotationAnimation(boolean isClockwise) {
        // Counter-clockwise spin is made by running the same animation from 360 down to 0.
        float fromDegrees = 0;
        float toDegrees = 360;

        // if the animation is to be counter clockwise, we need to flip the from and to degrees
        if (!isClockwise) {
            fromDegrees = 360;
            toDegrees = 0;
        }
        PausableRotateAnimation rotateAnimation = new PausableRotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(DEFAULT_ROTATION_SPEED / playSpeedMultipler);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    /**
     * Detach our operation
     */
    @Override
    protected void doDetach() {
        playButton.setOnCheckedChangeListener(null);
        if (playControlsPanel != null) {
            playControlsPanel.findViewById(R.id.hidePlayControls).setOnClickListener(null);
            playControlsPanel.findViewById(R.id.rewind).setOnClickListener(null);
            playControlsPanel.findViewById(R.id.forward).setOnClickListener(null);
        }
        MarkerAnimation.removeListeners();
    }

    /**
     * Set the play multiplier for speeding up/slowing down play animation
     *
     * @return if more speed can be added
     */
    private boolean increasePlaySpeed() {
        boolean speedApplied = false;

        if (playSpeedMultipler < MAX_PLAY_SPEED_MULTIPLER) {
            // The speed steps are 1, 2, 4, 6 … 20. The first press doubles it and each later press
            // adds 2, so ten presses take x1 to x20 and the value never passes MAX.
            if (playSpeedMultipler == 1)
                playSpeedMultipler++;
            else
                playSpeedMultipler += 2;
            // start/resume rotation of the circle drawable to indicate play speed
            if (playSpeedIndicatorCircle.getAnimation() == null) {
                playSpeedIndicatorCircle.startAnimation(createRotationAnimation(true));
                playSpeedIndicatorCircle.setVisibility(View.VISIBLE);
                playSpeedIndicator.setText("x" + playSpeedMultipler);
                playSpeedIndicator.setVisibility(View.VISIBLE);
            }
            // pause and resume to adjust change in play multiplier
            ((PausableRotateAnimation) playSpeedIndicatorCircle.getAnimation()).pause();
            // Pausing first lets the new, shorter period take effect without restarting the spin.
            // For example, the period is 400 ms at x10.
            playSpeedIndicatorCircle.getAnimation().setDuration(DEFAULT_ROTATION_SPEED / playSpeedMultipler);
            ((PausableRotateAnimation) playSpeedIndicatorCircle.getAnimation()).resume();
            // add x value at start and current playSpeedMultiplier to indicate the x next to the shape
            playSpeedIndicator.setText("x" + playSpeedMultipler);
            speedApplied = true;
        }

        return speedApplied;
    }

    /**
     * Animates the camera and play markers to the point at the passed in index and, unless jumping,
     * continues to the next point in the play direction once done. When there is no point left,
     * play is stopped.
     *
     * @param playIdx position in playback
     * @param playLatLng latlng of position in playback
     * @param playJump jumps to position without continuing play
     */
    private void animate(int playIdx, LatLng playLatLng, boolean playJump) {
        // if we are going from the playbutton or ff/rew/switchDirection
        if (playLatLng == null && playIdx >= 0 && playIdx < latLngQueue.size()) {
            playLatLng = (LatLng) latLngQueue.get(playIdx);
        }

        // An index outside the queue leaves playLatLng null and falls into the stop branch. That
        // is -1 after rewinding past the first point, or size() after the last.
        if (playLatLng != null) {
            int duration = 0;

            // when jumping to a clicked point; this is used to move camera to current idx
            if (playJump) {
                duration = 200;
            } else {
                // Forward play takes the gap stored on the destination ping. Backward play takes
                // it from the ping one index above, which is the ping being left.
                int originIdx = playForward ? playIdx : playIdx + 1;
                // The leg duration is the stored gap divided by the speed. For example, a gap of
                // 3000 at x4 gives a 750 ms leg.
                duration = (int) (pings.get(originIdx).getTimeSinceLastPing() * (1d / (double) playSpeedMultipler));
            }
            // ensure duration is never 0
            if (duration <= 0)
                duration = 1;

            int finalDuration = duration;
            CameraPosition.Builder builder = new CameraPosition.Builder(googleMap.getCameraPosition());
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.bearing(pings.get(playIdx).getFinalBearing()).target(playLatLng).build()), duration, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onCancel() {
                }
            });

            final LatLng finalPlayLatLng = playLatLng;
            // Each leg's onAnimationEnd starts the next leg. Play is therefore a chain of animate
            // calls that ends when an index falls outside the queue, when the leg is cancelled, or
            // after a jump.
            MarkerAnimation.animateMarkerTo(playLatLng, playIdx, playDotMarker, infoMarker, finalPlayLatLng,
                    new LatLngInterpolator.Spherical(), new Animator.AnimatorListener() {
                        // Set by onAnimationCancel. The end callback that follows a cancel then
                        // does not start another leg, and pausing relies on this to stop the
                        // chain.
                        private boolean cancelled = false;

                        @Override
                        public void onAnimationStart(Animator animator) {

                            // The scrobbler, data fields and info bubble show the ping being moved
                            // to, not the one being left.
                            scrobbler.move(finalDuration, playIdx);

                            SinglePing singlePing = pings.get(playIdx);
                            dataFieldValue1.setText(DateTimeFormatter.formatForPerfReports(singlePing.getDateTime()));
                            dataFieldValue2.setText(MapHelper.printHeading(singlePing.getHeading()));
                            dataFieldValue3.setText(MapHelper.printHAcc(singlePing.getHorizontalAccuracy()));
                            dataFieldValue4.setText(mapHelper.printSpeed(singlePing.getAverageSpeed()));
                            String elapsedPlayTime = MapHelper.elapsedTimeMsToHHMMSS(singlePing.getTime() - base);
                            infoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mapHelper.printSpeedShortHand(singlePing.getSpeed()) + "\n" + elapsedPlayTime)));
                            elapsedPlayTimeTV.setText(elapsedPlayTime);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (!cancelled && !playJump) {
                                int movement = playForward ? 1 : -1;
                                final int newPlayIdx = playIdx + movement;
                                animate(newPlayIdx, null, false);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            scrobbler.pause();
                            googleMap.stopAnimation();
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }, finalDuration);
        } else {
            // Stop branch. The button is unchecked with its listener detached so onCheckedChanged
            // does not run pause() and store the end position. reset() then returns the listener
            // to index 1.
            clearSpeedIndicator();
            playButton.setOnCheckedChangeListener(null);
            playButton.setChecked(false);
            statefulOnCheckChangedListener.reset();
            playButton.setOnCheckedChangeListener(statefulOnCheckChangedListener);
            // Combined with playIdx 1 and forward play, this makes the next press of play go
            // through resetPlayMarkers and replay from the first point.
            queueExhausted = true;
            // add our OnMapClickListener back so that clicking on a point will allow the play animation to begin from that point
            googleMap.setOnMapClickListener(createOnMapClickListener());
        }
    }

    private void clearSpeedIndicator() {
        if (playSpeedIndicatorCircle.getAnimation() != null)
            playSpeedIndicatorCircle.getAnimation().cancel();
        // Clearing the animation makes the next showPlaySpeedIndicator start a fresh spin at the
        // current multiplier instead of resuming the old one.
        playSpeedIndicatorCircle.setAnimation(null);
        playSpeedIndicatorCircle.setVisibility(View.INVISIBLE);
        playSpeedIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the callback used when the Play Button is toggled.
     *
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton,
     *      boolean)
     */
    protected StatefulOnCheckChangedListener createPlayBtnOnCheckChangedListener() {

        // A single instance is kept so its stored play position survives pausing and reopening the
        // controls. reset() returns it to the start.
        if (statefulOnCheckChangedListener == null) {
            statefulOnCheckChangedListener = new StatefulOnCheckChangedListener() {

                // 1 is the start state. play() treats index 1 as a fresh start and resets speed,
                // direction and the info bubble.
                private int playIdx = 1;
                private LatLng playLatLng = null;

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        // if we have clicked on the point on the line, and then
                        // played, so now we want to replay from the start,
                        // we need to know to reset
                        if (selectedPointIdx > -1 && queueExhausted && selectedPointIdx < latLngQueue.size() - 1) {
                            queueExhausted = false;
                            playLatLng = null;
                        }

                        // even after it's complete it goes into this btn click
                        // block(with playIdx == 1) so need to ensure its not
                        // complete before we call play again
                        if ((playIdx == 1 && queueExhausted && playForward) || selectedPointIdx == latLngQueue.size() - 1) {
                            resetPlayMarkers();
                        } else {
                            play(playIdx, playLatLng);
                        }

                    } else {
                        pause();
                        // Stores where pause left off, so the next check resumes from there.
                        playIdx = MarkerAnimation.MarkerAnimationValueHolder.currentIdx;
                        playLatLng = MarkerAnimation.MarkerAnimationValueHolder.currentLatLng;
                    }

                }

                @Override
                public void reset() {
                    playIdx = 1;
                    playLatLng = null;
                }
            };
        }

        return statefulOnCheckChangedListener;
    }

    /**
     * The markers are removed and recreated visible at the first point. Play from index 1 starts
     * only after the camera finishes moving.
     */
    public void resetPlayMarkers() {
        selectedPointIdx = -1;
        queueExhausted = false;
        elapsedPlayTimeTV.setText(defaultChronoValue);
        scrobbler.reset();
        playDotMarker.remove();
        infoMarker.remove();
        SinglePing firstPing = pings.get(0);
        addPlayAnimationMarkers(firstPing, firstPing.toLatLng(), true);
        // If the camera move is cancelled, play does not start.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(playDotMarker.getPosition(), 17f), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                play(1, null);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Hide the play control buttons.
     **/
    @Override
    protected void hidePlayControls() {
        // The listener is removed before the queue is nulled, because the click handler reads the
        // queue.
        googleMap.setOnMapClickListener(null);
        if (latLngQueue != null) {
            latLngQueue.clear();
            latLngQueue = null;
        }
        selectedPointIdx = -1;
        queueExhausted = false;

        clearSpeedIndicator();

        // Expects showPlayControls to have run first, since that creates the listener.
        statefulOnCheckChangedListener.reset();
        MarkerAnimation.cancel();
        scrobbler.reset();
        elapsedPlayTimeTV.setText(defaultChronoValue);
        delayedMarkerAnimationHandler.removeCallbacksAndMessages(null);

        dataFieldLabel2.setText(R.string.estimatedDistanceLabel);
        dataFieldLabel3.setText(R.string.journeyTimeLabel);
        dataFieldValue1.setText(origDataFieldValue1);
        dataFieldValue2.setText(origDataFieldValue2);
        dataFieldValue3.setText(origDataFieldValue3);
        dataFieldValue4.setText(origDataFieldValue4);
        shareButton.animate().x(shareButtonOrigX).start();
        tripAnalyticsButton.animate().x(analyticsButtonOrigX).start();
        mapTypeBtnContainer.animate().alpha(0f).start();
        if (donateAvailable)
            donateContainer.animate().y(donateContainerY).start();
        doneButtonContainer.animate().y(doneButtonOrigY).start();
        summaryContainer.animate().y(summaryContainerOrigY).start();

        playSpeedIndicator.setVisibility(View.INVISIBLE);
        playSpeedIndicator.setText("");
        playSpeedIndicatorCircle.setVisibility(View.INVISIBLE);


        playDotMarker.setVisible(false);
        // The markers go back to the first point, hidden and showing the first speed and default
        // time. This matches the state left by setUpPlayAnimation.
        playDotMarker.setPosition(pingsToRenderLng[0]);
        infoMarker.setVisible(false);
        infoMarker.setPosition(pingsToRenderLng[0]);
        infoMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mapHelper.printSpeedShortHand(pings.get(0).getSpeed()) + "\n" + defaultChronoValue)));

        zoomToSpan(pingsToRenderLng, SPAN_PADDING);

        playControlsPanel.animate().y(screenHeight).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel becomes invisible only after it has slid off screen.
                playControlsPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();

    }

    /**
     * Don't add trip markers as we add them in the drawLine method
     * */
    @Override
    protected void addTripMarkers() {
    }

    public void setPlaySpeedIndicator(TypefacedTextView playSpeedIndicator) {
        this.playSpeedIndicator = playSpeedIndicator;
    }

    public void setPlaySpeedIndicatorCircle(ImageView playSpeedIndicatorCircle) {
        this.playSpeedIndicatorCircle = playSpeedIndicatorCircle;
    }

    public void setDoneButtonContainer(View doneButtonContainer) {
        this.doneButtonContainer = doneButtonContainer;
    }

    public void setDonateContainer(LinearLayout donateContainer) {
        this.donateContainer = donateContainer;
    }

    public void setDonateBtn(ImageButton donateBtn) {
        this.donateBtn = donateBtn;
    }

    public void setDonateAvailable(boolean donateAvailable) {
        this.donateAvailable = donateAvailable;
    }

    public void setMapTypeBtnContainer(View mapTypeBtnContainer) {
        this.mapTypeBtnContainer = mapTypeBtnContainer;
    }

    public void setIncidentPhotoContainer(LinearLayout incidentPhotoContainer) {
        this.incidentPhotoContainer = incidentPhotoContainer;
    }

    public void setIncidentPhotoWebView(WebView incidentPhotoWebView) {
        this.incidentPhotoWebView = incidentPhotoWebView;
    }

    public void setIncidentPhotoDateTime(TextView incidentPhotoDateTime) {
        this.incidentPhotoDateTime = incidentPhotoDateTime;
    }

    public void setIncidentPhotoLocation(TextView incidentPhotoLocation) {
        this.incidentPhotoLocation = incidentPhotoLocation;
    }

    public void setFastestOneMinSegmentIdxs(String fastestOneMinSegmentIdxs) {
        this.fastestOneMinSegmentIdxs = fastestOneMinSegmentIdxs;
    }

    public void setFastestFiveMinSegmentIdxs(String fastestFiveMinSegmentIdxs) {
        this.fastestFiveMinSegmentIdxs = fastestFiveMinSegmentIdxs;
    }

    public void setDoneButton(ImageButton doneButton) {
        this.doneButton = doneButton;
    }

    public void setShareButton(ImageButton shareButton) {
        this.shareButton = shareButton;
    }

    public void setTripAnalyticsButton(ImageButton tripAnalyticsButton) {
        this.tripAnalyticsButton = tripAnalyticsButton;
    }

    public void setSummaryContainer(View summaryContainer) {
        this.summaryContainer = summaryContainer;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setTripSummaryContainer(View tripSummaryContainer) {
        this.tripSummaryContainer = tripSummaryContainer;
    }

    public void setPlayControlsPanel(View playControlsPanel) {
        // A null panel is ignored and any earlier panel and listeners stay in place.
        if (playControlsPanel != null) {
            this.playControlsPanel = playControlsPanel;
            this.playControlsPanel.findViewById(R.id.hidePlayControls).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePlayControls();
                }
            });
            this.playButton = playControlsPanel.findViewById(R.id.play);
            this.playControlsPanel.findViewById(R.id.rewind).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rewind();
                }
            });
            this.playControlsPanel.findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    forward();
                }
            });
        }

    }

    /**
     * A check listener that also holds a play position, which reset() returns to the start.
     */
    public interface StatefulOnCheckChangedListener extends
            CompoundButton.OnCheckedChangeListener {
        void reset();
    }
}
