/*
 * Hosts a Google map inside a LinearLayout and draws several kinds of point data on it. These are
 * GeoJSON layers read from bundled raw resources and switched by toggle buttons, lifeboat stations
 * picked by the camera position, and three server-fed layers that Handler-posted tasks refresh on
 * a timer. Setup happens in two stages: init wires the plain views and asks for the map, and
 * onMapReady builds the layers and listeners, restores the map type and ends by calling resume to
 * start polling; pause removes the pending polls. Every marker snippet carries an encoded tag or a
 * fixed prefix. The info-window adapter strips it for display, and the info-window click listener
 * parses it back to find the feature and the detail view to show. A copy of the last intercepted
 * touch decides which button in a dropped pin's info window was hit, and host activities plug in
 * through the nested listener interfaces.
 */
package ie.velvinor.safetrx.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPoint;
import com.google.maps.android.data.geojson.GeoJsonPointStyle;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockMapActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.tiles.SafeTrxMapTileProvider;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.JSONUtils;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.delphinus.weather.IWeatherView;
import ie.velvinor.safetrx.activities.NearbyInformationActivity;
import ie.velvinor.safetrx.activities.WeatherWebActivity;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.geojson.GeoResourceHelper;
import ie.velvinor.safetrx.model.GroupActivityResponse;
import ie.velvinor.safetrx.model.RelatedTripsResponse;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.roboguice.shaded.goole.common.collect.Lists;
import org.springframework.http.HttpStatus;

import safetrx.R;

public class SafeTrxMapLayout extends LinearLayout implements OnMapReadyCallback {

    /**
     * Snippet prefix for group-tracking markers. The info-window adapter removes everything up to
     * the first hyphen after it, and the marker and info-window click listeners test for it with
     * startsWith.
     */
    private static final String GROUPTRACK = "groupTrack";
    /**
     * Used twice: as the title value that marks a flag-alpha feature in prepareDataLayer, and as
     * the snippet prefix that hides the chevron and makes info-window clicks do nothing.
     */
    private static final String FLAGALPHA = "flagAlpha";
    /**
     * View tag of the lifeboat-station detail panel; findViewWithTag uses it when a station
     * marker's info window is clicked.
     */
    private static final String STATION = "station";
    /**
     * Snippet given to the dropped pin. Its info window is the shared selectedLocationInfoWindow,
     * and a click on it is routed by touch position rather than by an encoded tag.
     */
    private static final String USER_SELECTED_LOCATION = "USER_SELECTED_LOCATION";
    /**
     * View tag of the detail panel for markers from the polled SAR AIS layer.
     */
    private static final String SARAIS = "sarais";
    /**
     * View tag of the detail panel shared by all optional layers, because all of them are built
     * with port_map_data_layout.
     */
    private static final String PORT = "port";
    /**
     * Info-window clicks on markers whose snippet starts with this prefix return at once.
     */
    private static final String CURRENTMARKER = "currentMarker";

    /**
     * These intervals are the delays passed to postDelayed at the end of each task run, so a new
     * fetch starts once per interval for as long as the layout is reachable and not paused.
     */
    private static final int FLAG_ALPHA_POLLING_INTERVAL = 600000; //10 minutes
    private static final int SAR_AIS_POLLING_INTERVAL = 600000; //10 minutes
    private static final int GROUP_TRACKING_POLLING_INTERVAL = 300000; //5 minutes

    /**
     * Base names of the optional layers. For each name, initialiseLayers looks up a raw resource
     * with that name, a drawable "<name>_pin" and views "<name>ToggleBtn" and
     * "<name>ToggleBtnDivider". The name also becomes the third part of the marker's snippet tag,
     * which the info-window click matches against GeoToggleHolder.name.
     */
    private static final String[] OPTIONAL_LAYERS = new String[]{
            "ports",
            "divinglocations",
            "fuel",
            "watersportsshops",
            "shipyards",
            "yachtrental",
            "doctor",
            "vet",
            "marina",
            "explorer",
            "moorings"
    };

    /**
     * Used only in prepareGroupTrackingDataLayer, where the best provider's last known location
     * gives the distance to each group member.
     */
    private LocationManager locationManager;
    private Criteria criteria;

    /**
     * The single dropped pin, or null. Map clicks replace or remove it, and any marker click while
     * it exists removes it.
     */
    private Marker selectedLocationMarker;
    /**
     * Intrinsic size of location_icon. previousPositionClicked uses it to build the hit rectangle
     * of the existing pin.
     */
    private int positionIconHeight;
    private int positionIconWidth;
    private RadioButton satTypeBtn;
    private RadioButton rightMostTypeBtn;
    private TextView mapAttribution;

    /**
     * Each of these layers is rebuilt from scratch on every successful poll: the old one is taken
     * off the map before the new one is added.
     */
    private GeoJsonLayer sarAisLayer;
    private GeoJsonLayer flagAlphaCircleLayer;
    private GeoJsonLayer flagAlphaLayer;
    private GeoJsonLayer groupTrackingLayer;
    /**
     * Only optional layers that found a raw resource get a holder. The camera listener and
     * setCheckedAllDataLayers walk this list.
     */
    private List<GeoToggleHolder> layersHolders = new ArrayList<GeoToggleHolder>();

    /**
     * The provider and overlay exist only when altMapTileServerUrl is non-empty. Otherwise
     * tileOverlay stays null, and the map-type code checks for that.
     */
    private SafeTrxMapTileProvider safetrxMapTileProvider;
    private TileOverlay tileOverlay;
    /**
     * Zoom ceiling read from an integer resource. The camera listener animates back to it whenever
     * the user zooms past it.
     */
    private int maxZoomLevelTileActivation;

    private ToggleButton layersToggleBtn;
    private LinearLayout categoryBtnsContainer;
    private LinearLayout categorySelectorContainer;
    private ToggleButton boathouseToggleBtn;

    /**
     * Created once in resume and reused, so the same runnable instances can later be removed from
     * mHandler by pause.
     */
    private SARAisHandlerTask sarAisHandlerTask;
    private FlagAlphaHandlerTask flagAlphaHandlerTask;
    private GroupTrackingHandlerTask groupTrackingHandlerTask;
    /**
     * Created on the thread that constructs the view, normally the main thread, so the polling
     * runnables and their map updates run there.
     */
    private final Handler mHandler = new android.os.Handler();

    private SafetrxMapOnCameraChangeListener safetrxMapOnCameraChangeListener;
    private SafetrxMapInfoWindowAdapter safetrxInfoWindowAdapter;

    private SafetrxMapInfoWindowClickListener safetrxInfoWindowClickListener;
    /**
     * Inflated once in onMapReady and handed back for every dropped-pin and sail-plan marker. The
     * info-window click also reads its width and height to place the last touch inside it.
     */
    private View selectedLocationInfoWindow;
    /**
     * The detail panel shown by the last info-window click, kept so that doOnBackPressed can hide
     * it.
     */
    private View visibleDataLayer;
    private GoogleMap googleMap;
    /**
     * Copy of the most recent touch event seen by onInterceptTouchEvent. The info-window click
     * moves it into the info window's frame to tell which button was hit.
     */
    private MotionEvent copyEv;
    private boolean weatherOnly;
    /**
     * Set in onMapReady when the user has no weather feature. A click on a dropped pin's info
     * window then always opens nearby information.
     */
    private boolean nearbyInfoOnly;
    /**
     * Becomes true at the end of onMapReady. Until then pause removes no callbacks.
     */
    private boolean googleMapReady;
    /**
     * When set, the next group-tracking build records that trip's position and zooms the camera to
     * it. pause sets it back to null.
     */
    private String emergencyTripId = null;

    private SupportMapFragment supportMapFragment;
    private GeoResourceHelper geoResourceHelper;
    /**
     * Set by the marker listener when a group-tracking marker is tapped. The next map click only
     * clears it, so that tap neither drops a pin nor closes the legend.
     */
    private boolean groupTrackMarkerClicked = false;
    private TypefacedTextView amountOfUsers;
    private TypefacedTextView userListLabel;
    private ListView groupTrackLegendListView;
    /**
     * Position of the trip matching emergencyTripId, taken from the latest group-tracking data
     * that has location data.
     */
    private Double emergencyLat;
    private Double emergencyLong;
    private LinearLayout groupTrackingLegendContainer;
    private TextView closeLegend;
    private ToggleButton groupTrackLegendToggleBtn;

    public SafeTrxMapLayout(Context context) {
        super(context);
        init();
    }

    public SafeTrxMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SafeTrxMapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor. It inflates safetrx_map_layout into this view, finds the map
     * fragment and starts the asynchronous map load, then wires the toggles that need no map. The
     * context must lead to a DelphinusActivity that holds a fragment with id mapFragment, or the
     * cast and the getMapAsync call fail.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.safetrx_map_layout, this, true);
        geoResourceHelper = new GeoResourceHelper(getContext());

        supportMapFragment = (SupportMapFragment) ((DelphinusActivity) getActivity()).getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        // googleMap stays null until onMapReady runs, so nothing in init may touch the map.
        supportMapFragment.getMapAsync(this);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();

        categorySelectorContainer = (LinearLayout) findViewById(R.id.categorySelectorContainer);
        groupTrackLegendListView = findViewById(R.id.groupTrackLegendListView);
        groupTrackLegendToggleBtn = findViewById(R.id.groupTrackToggleBtn);
        groupTrackingLegendContainer = findViewById(R.id.groupTrackLegendContainer);

        layersToggleBtn = (ToggleButton) findViewById(R.id.layersToggleBtn);
        categoryBtnsContainer = (LinearLayout) findViewById(R.id.categoriesBtnContainer);
        boathouseToggleBtn = (ToggleButton) findViewById(R.id.boathouseToggleBtn);
        closeLegend = findViewById(R.id.closeLegend);
        amountOfUsers = (TypefacedTextView) findViewById(R.id.amountOfUsers);
        userListLabel = (TypefacedTextView)findViewById(R.id.usersListLabel);

        // Shows the category button row while the layers toggle is checked and hides it otherwise,
        // logging an analytics event on every change.
        layersToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FlurryAgentUtils.logEvent(getActivity(), "MapFilterButton",
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", ((DelphinusActivity) getActivity()).getFlurryEvent())
                                .build());
                if (isChecked) {
                    categoryBtnsContainer.setVisibility(View.VISIBLE);
                } else {
                    categoryBtnsContainer.setVisibility(View.GONE);
                }
            }
        });

        // Unchecking the legend toggle fires its own listener, which hides the legend, so both
        // close paths share showHideGroupTrackLegend.
        closeLegend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                groupTrackLegendToggleBtn.setChecked(false);
            }
        });

        groupTrackLegendToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showHideGroupTrackLegend();
            }
        });

        maxZoomLevelTileActivation = getResources().getInteger(R.integer.maxZoomLevelTileActivation);

        mapAttribution = (TextView) findViewById(R.id.mapAttributionText);
        // The link handler is attached only if the inflated layout shows the attribution text; a
        // hidden attribution gets no click behaviour.
        if(mapAttribution.getVisibility() == View.VISIBLE) {
            mapAttribution.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(getResources().getString(R.string.mapAttributionLink));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                }
            });
        }

        // Only the size of the drawable is kept; the markers themselves load the icon through
        // BitmapDescriptorFactory.
        Drawable positionDrawable = getResources().getDrawable(R.drawable.location_icon);
        positionIconHeight = positionDrawable.getIntrinsicHeight();
        positionIconWidth = positionDrawable.getIntrinsicWidth();
    }

    /**
     * Builds the holder for a layer backed by one fixed raw resource. The layer is parsed and
     * styled once, here. The listener adds it to the map only at zoom 5 or more and removes it
     * when unchecked; below zoom 5 the camera listener adds it later. The caller sets toggleBtn
     * and name, and attaches the listener.
     */
    private GeoToggleHolder createGeoToggleForResource(int layoutID, final String geoResourcePrefix, final int pinID,
                                                       final int geoResourceIdentifier, final String titleKey, final String snippetKey) {

        final GeoToggleHolder geoToggleHolder = new GeoToggleHolder();
        geoToggleHolder.geoJsonLayer = prepareDataLayerFromRes(layoutID,
                pinID, geoResourceIdentifier, titleKey, snippetKey, geoResourcePrefix);
        geoToggleHolder.onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FlurryAgentUtils.logEvent(getActivity(), "MapFilterOptionButton",
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", ((DelphinusActivity) getActivity()).getFlurryEvent())
                                .put("ListItemName", geoResourcePrefix)
                                .build());
                if (isChecked) {
                    // The threshold of 5 matches the camera listener. A layer checked while zoomed
                    // out stays off the map until the zoom reaches 5.
                    if (googleMap.getCameraPosition().zoom >= 5 && geoToggleHolder.geoJsonLayer != null) {
                        geoToggleHolder.geoJsonLayer.addLayerToMap();
                    }
                } else if (geoToggleHolder.geoJsonLayer != null) {
                    geoToggleHolder.geoJsonLayer.removeLayerFromMap();
                }
            }
        };
        return geoToggleHolder;
    }

    /**
     * Builds the station holder. Its resource is chosen by GeoResourceHelper from the current
     * camera target, so googleMap must already be set. If the first load yields no layer, the
     * listener stays null. Each later check looks the resource up again for the new camera target
     * and reloads the layer if the result differs.
     */
    private GeoToggleHolder createGeoToggleForGeoResource(int layoutID, final String geoResourcePrefix, final String titleKey,
                                                          final String snippetKey) {
        final GeoToggleHolder geoToggleHolder = new GeoToggleHolder();
        geoToggleHolder.geoResourceIdentifier = geoResourceHelper.getGeoResource(googleMap.getCameraPosition().target, geoResourcePrefix);
        int pinID;
        // When the helper reports a client zone, a client-specific pin is used; otherwise the
        // default boathouse pin.
        if (geoResourceHelper.zoneInScopeIsClient()) {
            pinID = getClientBoathousePin();
        } else {
            pinID = R.drawable.default_boathouse_pin;
        }
        geoToggleHolder.geoJsonLayer = prepareDataLayerFromRes(layoutID,
                pinID, geoToggleHolder.geoResourceIdentifier, titleKey, snippetKey, geoResourcePrefix);
        if (geoToggleHolder.geoJsonLayer != null) {
            final int finalPinId = pinID;
            geoToggleHolder.onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        int newGeoResouceId = geoResourceHelper.getGeoResource(googleMap.getCameraPosition().target,
                                geoResourcePrefix);
                        // Example: checking the toggle in zone A loads A's resource; panning to
                        // zone B and checking it again removes A's layer, builds B's, and stores
                        // B's id for the next comparison. If the id is unchanged, the existing
                        // layer is reused.
                        if (newGeoResouceId != geoToggleHolder.geoResourceIdentifier) {
                            if (geoToggleHolder.geoJsonLayer != null) {
                                geoToggleHolder.geoJsonLayer.removeLayerFromMap();
                            }
                            geoToggleHolder.geoJsonLayer = prepareDataLayerFromRes(layoutID,
                                    finalPinId, newGeoResouceId, titleKey, snippetKey, geoResourcePrefix);
                            geoToggleHolder.geoResourceIdentifier = newGeoResouceId;
                        }
                        if (googleMap.getCameraPosition().zoom >= 5 && geoToggleHolder.geoJsonLayer != null) {
                            geoToggleHolder.geoJsonLayer.addLayerToMap();
                        }
                    } else if (geoToggleHolder.geoJsonLayer != null) {
                        geoToggleHolder.geoJsonLayer.removeLayerFromMap();
                    }
                }
            };
        }
        return geoToggleHolder;
    }

    /**
     * A resource id of 0 means no drawable named boathouse_pin exists in the package, so the
     * default pin is used.
     */
    private int getClientBoathousePin() {
        int resID;
        resID = DelphinusApplication.getResourceIdentifier(getContext(), "boathouse_pin", "drawable");
        if (resID == 0) {
            resID = R.drawable.default_boathouse_pin;
        }
        return resID;
    }

    /**
     * Any exception while reading or styling the resource is printed, and the method returns null.
     * Callers test for null before adding or removing the layer.
     */
    private GeoJsonLayer prepareDataLayerFromRes(int layoutID, int previewImageId, int resId, String titleKey, String snippetKey,
                                                 final String geoResourcePrefix) {
        GeoJsonLayer geoJsonLayer = null;
        try {
            geoJsonLayer = new GeoJsonLayer(googleMap, resId, getContext());
            geoJsonLayer = prepareDataLayer(layoutID, previewImageId, geoJsonLayer, titleKey, snippetKey, geoResourcePrefix);
        } catch (Exception e) {
            e.printStackTrace();
            geoJsonLayer = null;
        }
        return geoJsonLayer;
    }

    /**
     * Passes no prefix, so markers from server JSON get a two-part tag such as
     * "<layoutId>_<index>".
     */
    private GeoJsonLayer prepareDataLayerFromJSONObject(int layoutID, int previewImageId, JSONObject geoDataJSONObject, String titleKey, String snippetKey) {
        GeoJsonLayer geoJsonLayer = new GeoJsonLayer(googleMap, geoDataJSONObject);
        return prepareDataLayer(layoutID, previewImageId, geoJsonLayer, titleKey, snippetKey, null);
    }

    /**
     * Gives every feature an icon, a title from titleKey and a snippet that starts with an encoded
     * tag ending at the first space. Example: layoutId 700, the third feature (index 2) and prefix
     * "fuel" give "700_2_fuel Open daily\n<lat>, <lon>". The info-window click parses "700_2_fuel"
     * back and uses 2 as the position in the same getFeatures sequence, so index must grow once
     * per feature in loop order.
     */
    private GeoJsonLayer prepareDataLayer(int layoutId, int previewImageId, final GeoJsonLayer geoJsonLayer, String titleKey, String snippetKey,
                                          final String geoResourcePrefix) {
        int index = 0;
        for (GeoJsonFeature feature : geoJsonLayer.getFeatures()) {
            GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();
            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(previewImageId));
            pointStyle.setTitle(feature.getProperty(titleKey));
            GeoJsonPoint point = (GeoJsonPoint) feature.getGeometry();
            // additionalInfo stays "" when no snippetKey is given. Both an empty value and the
            // literal text "null" count as absent, so no extra line is added.
            String additionalInfo = "";
            if (snippetKey != null) {
                additionalInfo = feature.getProperty(snippetKey);
            }
            // Without a GPS property, the point's coordinates are written in degrees, minutes and
            // seconds by MapHelper; with one, the GPS text is used as it stands.
            if (feature.getProperty("GPS") == null) {
                MapHelper helper = new MapHelper(getActivity());
                pointStyle.setSnippet(layoutId + "_" + index++
                        + (geoResourcePrefix != null ? "_" + geoResourcePrefix : "")
                        + " "
                        + ((!TextUtils.isEmpty(additionalInfo)
                        && !"null".equals(additionalInfo)) ? (additionalInfo + "\n") : "")
                        + helper.decimalToDMS(point.getCoordinates().latitude, true)
                        + ", "
                        + helper.decimalToDMS(point.getCoordinates().longitude, false)
                );
            } else {
                pointStyle.setSnippet(layoutId + "_" + index++
                        + (geoResourcePrefix != null ? "_" + geoResourcePrefix : "")
                        + " "
                        + ((!TextUtils.isEmpty(additionalInfo) && !"null".equals(additionalInfo)) ? (additionalInfo + "\n") : "")
                        + feature.getProperty("GPS")
                );
            }
            feature.setPointStyle(pointStyle);

            // Flag-alpha features get a 1000 m translucent circle added straight to the map rather
            // than to the layer. Their title and snippet are overwritten, and the new snippet
            // starts with FLAGALPHA instead of the index tag, so the adapter strips that word and
            // the click listener ignores the marker.
            if (feature.getProperty(titleKey) == FLAGALPHA) {
                geoJsonLayer.getMap().addCircle(new CircleOptions()
                        .center(((GeoJsonPoint) feature.getGeometry()).getCoordinates())
                        .radius(1000)
                        .strokeWidth(0)
                        .fillColor(0x2200299C));
                pointStyle.setTitle(getActivity().getString(R.string.divingActiveInArea));
                pointStyle.setSnippet(FLAGALPHA + " " + getActivity().getString(R.string.activated) + " "
                        + DateTimeFormatter.formatForFlagAlpha(feature.getProperty(snippetKey)));
            }
        }
        return geoJsonLayer;
    }

    /**
     * Builds the group-tracking layer. Each trip's toString text is joined into one GeoJSON
     * FeatureCollection string and parsed. Each feature is then matched by tripId to its position
     * in the trip list, which picks one of five pin colours and a legend slot. The method also
     * updates the active-user count, refills the legend, and zooms to the emergency trip if one is
     * set and located.
     */
    private GeoJsonLayer prepareGroupTrackingDataLayer(RelatedTripsResponse relatedTripsResponse) {

        StringBuilder geoJsonStringBuilder = new StringBuilder("{\"type\":" +
                "\"FeatureCollection\",\"features\": [\n");
        List<GroupActivityResponse> relatedTrips = relatedTripsResponse.getRelatedTrips();
        List<GroupActivityResponse> legendData = new ArrayList<GroupActivityResponse>();
        List<GroupActivityResponse> trips = new ArrayList<GroupActivityResponse>();
        // Five placeholder slots, one per pin colour. A trip at position i fills slot i, and slots
        // still holding the null-id placeholder are dropped from the legend. Example: with seven
        // trips, the legend lists the first five, and the sixth and seventh markers get no switch
        // case, so they keep the default icon.
        GroupActivityResponse nullTrip = new GroupActivityResponse(null, null,null,null,null);
        trips.add(0, nullTrip);
        trips.add(1, nullTrip);
        trips.add(2, nullTrip);
        trips.add(3, nullTrip);
        trips.add(4, nullTrip);

        amountOfUsers.setText(String.format(getResources().getString(R.string.activeUsers), String.valueOf(relatedTrips.size())));
        userListLabel.setTypeface(null, Typeface.BOLD);

        for (int i = 0; i < relatedTrips.size(); ++i) {
            GroupActivityResponse trip = relatedTripsResponse.getRelatedTrips().get(i);
            if(trip != null) {
                geoJsonStringBuilder.append(trip.toString());
                // No separator is written after the last position in the list.
                if (i != relatedTrips.size() - 1) {
                    geoJsonStringBuilder.append(",");
                }
            }
        }
        geoJsonStringBuilder.append("]}");
        JSONObject geoJsonObject = null;
        try {
            geoJsonObject = new JSONObject(geoJsonStringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GeoJsonLayer geoJsonLayer = new GeoJsonLayer(googleMap, geoJsonObject);
        for (GeoJsonFeature feature : geoJsonLayer.getFeatures()) {
            String tripIdInFeature = feature.getProperty("tripId");
            GroupActivityResponse groupActivity = null;
            int trackForIndex = 0;
            // If a tripId appears twice, the last match wins, both for the trip and for its colour
            // index.
            for(int i = 0; i <  relatedTrips.size(); ++i){
                if(tripIdInFeature.equals(relatedTrips.get(i).getTripId())){
                    groupActivity = relatedTrips.get(i);
                    trackForIndex = i;
                }
            }
            if (groupActivity != null) {
                if (trackForIndex < trips.size()) {
                    trips.set(trackForIndex, groupActivity);
                }
                GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();
                // Only the position is recorded here; the camera moves after all features are
                // styled.
                if(emergencyTripId != null && groupActivity.getTripId().equals(emergencyTripId) && groupActivity.getData() != null){
                    emergencyLat = groupActivity.getData().getLatitude();
                    emergencyLong = groupActivity.getData().getLongitude();
                }
                // The list position picks the colour family, and alertState picks the emergency,
                // assistance or plain pin within it. Positions 5 and up match no case and set no
                // icon.
                switch (trackForIndex){
                    case 0:
                        if (groupActivity.getAlertState().equals("EMERGENCY")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_1_emergency));
                        } else if (groupActivity.getAlertState().equals("ASSISTANCE")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_1_assistance));
                        } else {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_1));
                        }
                        break;
                    case 1:
                        if (groupActivity.getAlertState().equals("EMERGENCY")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_2_emergency));
                        } else if (groupActivity.getAlertState().equals("ASSISTANCE")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_2_assistance));
                        } else {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_2));
                        }
                        break;
                    case 2:
                        if (groupActivity.getAlertState().equals("EMERGENCY")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_3_emergency));
                        } else if (groupActivity.getAlertState().equals("ASSISTANCE")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_3_assistance));
                        } else {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_3));
                        }
                        break;
                    case 3:
                        if (groupActivity.getAlertState().equals("EMERGENCY")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_4_emergency));
                        } else if (groupActivity.getAlertState().equals("ASSISTANCE")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_4_assistance));
                        } else {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_4));
                        }
                        break;
                    case 4:
                        if (groupActivity.getAlertState().equals("EMERGENCY")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_5_emergency));
                        } else if (groupActivity.getAlertState().equals("ASSISTANCE")) {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_5_assistance));
                        } else {
                            pointStyle.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.group_track_pin_5));
                        }
                        break;
                }

                pointStyle.setTitle(groupActivity.getFirstName() + " " + groupActivity.getLastName());
                // A trip without data gets no point style at all, so its marker shows neither this
                // title nor this snippet.
                if (groupActivity.getData() != null) {
                    // Negative speeds are clamped to 0 before MapHelper converts metres per second
                    // to knots.
                    String speed = String.format(getActivity().getString(R.string.groupTrackSpeed), MapHelper.speedMpsToKnots(Double.toString(checkForNegative(groupActivity.getData().getSpeed())), ""));
                    // With no fraction digits, heading 123.6 becomes "124" and accuracy 4.2
                    // becomes "4".
                    NumberFormat fmt = NumberFormat.getNumberInstance();
                    fmt.setMaximumFractionDigits(0);
                    String heading = String.format(getActivity().getString(R.string.groupTrackHeading), fmt.format(groupActivity.getData().getHeading()));
                    int locationPermission = ContextCompat
                            .checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                    // Distance stays 0 when location permission is missing or no last known
                    // location exists. Without permission the host is asked to request it, which
                    // requires the activity to be a DelphinusRoboSherlockMapActivity.
                    double distanceBetween = 0d;
                    if (locationPermission == PackageManager.PERMISSION_GRANTED) {
                        // With enabledOnly false, getBestProvider can return a provider that is
                        // currently disabled, whose last known location may be stale or null.
                        Location lastLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
                        if (lastLocation != null) {
                            double latitude = lastLocation.getLatitude();
                            double longitude = lastLocation.getLongitude();
                            distanceBetween = SphericalUtil.computeDistanceBetween(new LatLng(latitude, longitude), new LatLng(groupActivity.getData().getLatitude(), groupActivity.getData().getLongitude()));
                        }
                    } else {
                        ((DelphinusRoboSherlockMapActivity) getActivity()).requestFineLocationPermission();
                    }

                    // computeDistanceBetween returns metres. round(1234.5678, 2) gives 1234.57.
                    String distance = String.format(getActivity().getString(R.string.groupTrackDistance), Double.toString(round(distanceBetween, 2)));
                    String accuracy = String.format(getActivity().getString(R.string.groupTrackAccuracy), fmt.format(groupActivity.getData().getAccuracy()));
                    String location = String.format(getActivity().getString(R.string.groupTrackLocation), Double.toString(round(groupActivity.getData().getLatitude(), 5)), Double.toString(round(groupActivity.getData().getLongitude(), 5)));
                    String lastReported = formatTime(groupActivity.getData().getTimestamp());

                    // The snippet starts with "groupTrack-". The adapter splits on "-" only to
                    // measure that prefix, then keeps everything after it, including any later
                    // hyphens in the text.
                    pointStyle.setSnippet(GROUPTRACK + "-" + speed + "\n"
                            + heading + "\n"
                            + distance + "\n"
                            + accuracy + "\n"
                            + location + "\n"
                            + String.format(getActivity().getString(R.string.groupTrackLastReported), lastReported)
                            + (groupActivity.getAlertState().equals("EMERGENCY") ? (getActivity().getString(R.string.groupTrackAlertEmergency)) : (groupActivity.getAlertState().equals("ASSISTANCE") ? (getActivity().getString(R.string.groupTrackAlertAssistance)) : ("")))
                    );
                    feature.setPointStyle(pointStyle);
                }
            }
        }
        // Keeps only filled slots, in list order, so legend row n matches pin colour n+1.
        for(int i = 0; i < trips.size(); ++i){
            if(trips.get(i).getTripId() != null) {
                legendData.add(trips.get(i));
            }
        }
        GroupTrackLegendAdapter legendAdapter = new GroupTrackLegendAdapter(getActivity(), R.layout.group_track_legend_item, legendData);
        groupTrackLegendListView.setAdapter(legendAdapter);

        // Zoom 21 is above most map types' maximum, so the map applies its own limit. The camera
        // listener may then pull the zoom down to maxZoomLevelTileActivation.
        if(emergencyTripId != null && emergencyLat != null && emergencyLong != null) {
            double lat = emergencyLat;
            double longi = emergencyLong;
            CameraUpdate alarmLatLngZoom = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lat, longi), 21.0f);
            googleMap.animateCamera(alarmLatLngZoom);
        }
        return geoJsonLayer;
    }

    /**
     * Formats the time of day in 24-hour form in the device's default time zone, dropping the
     * date; 0 ms in a UTC zone gives "00:00:00".
     */
    private String formatTime(long milliseconds){
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String timeString = dateFormat.format(new Date(milliseconds));
        return timeString;
    }


    /**
     * Walks down the ContextWrapper chain until it finds an Activity and returns null if none is
     * found. Callers in this class cast or use the result without a null check.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Runs on taps of the two map-type radio buttons. The satellite button selects hybrid and
     * saves it. The right-most button either applies a numeric type (when its label equals
     * mapTypeNav) or selects normal and saves it. When tileOnNormalMapOnly is set, the tile
     * overlay is hidden for hybrid and shown again for the right-most button.
     */
    public void switchMapType(View view) {
        FlurryAgentUtils.logEvent(getActivity(), "MapSatelliteToggleButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", ((DelphinusActivity) getActivity()).getFlurryEvent())
                        .build());
        RadioButton radioButton = (RadioButton) view;
        boolean checked = radioButton.isChecked();
        AppPreferences appPreferences = AppPreferences.getInstance(getContext());
        switch (view.getId()) {
            case R.id.satTypeBtn:
                if (checked) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    appPreferences.put("safetrx.PREFS_SELECTED_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID);
                    if (tileOverlay != null && getContext().getResources().getBoolean(R.bool.tileOnNormalMapOnly)) {
                        tileOverlay.setVisible(false);
                    }
                }
                break;
            case R.id.rightMostTypeBtn:
                if (checked) {
                    if(radioButton.getText().equals(getResources().getString(R.string.mapTypeNav))) {
                        // This type is applied without being saved, so setMapType restores the
                        // last saved type on the next map load.
                        googleMap.setMapType(10001);
                    }
                    else{
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        appPreferences.put("safetrx.PREFS_SELECTED_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
                    }
                    if (tileOverlay != null && !tileOverlay.isVisible() &&
                            getContext().getResources().getBoolean(R.bool.tileOnNormalMapOnly)) {
                        tileOverlay.setVisible(true);
                    }
                }
                break;
        }
    }

    /**
     * Restores the saved map type. A stored -1 means nothing was saved, and the satMapDefaultView
     * resource then chooses hybrid or normal. The matching radio button is checked in code, which
     * fires no click listener. Hybrid always hides the tile overlay here, whatever
     * tileOnNormalMapOnly says.
     */
    protected void setMapType() {
        int selectedMapType = AppPreferences.getInstance(getContext())
                .getSelectedMapType("safetrx.PREFS_SELECTED_MAP_TYPE");
        if (selectedMapType == -1 && getResources().getBoolean(R.bool.satMapDefaultView) == false) {
            selectedMapType = GoogleMap.MAP_TYPE_NORMAL;
        } else if (selectedMapType == -1) {
            selectedMapType = GoogleMap.MAP_TYPE_HYBRID;
        }
        googleMap.setMapType(selectedMapType);
        if (selectedMapType == GoogleMap.MAP_TYPE_HYBRID) {
            ((RadioButton) findViewById(R.id.satTypeBtn)).setChecked(true);
            if (tileOverlay != null) {
                tileOverlay.setVisible(false);
            }
        } else {
            ((RadioButton) findViewById(R.id.rightMostTypeBtn)).setChecked(true);
        }
    }

    /**
     * Completes setup once the map exists, in a fixed order. The map is stored first because the
     * station holder reads its camera; the tile overlay is created before setMapType, which may
     * hide it; the listeners follow. googleMapReady is set before resume so that a later pause can
     * remove the polls.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        int locationPermission = ContextCompat
                .checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getMyLocation();
        } else {
            ((DelphinusRoboSherlockMapActivity) getActivity()).requestFineLocationPermission();
        }

        // Reaches into the map fragment's view tree: the parent of the view with id 1, then that
        // parent's children at positions 0 and 4. The positions are taken as found, so a different
        // child order in the map view would move other controls.
        ViewGroup mapView = (ViewGroup) getMapView().findViewById(Integer.parseInt("1")).getParent();

        View zoomControls = mapView.getChildAt(4);
        RelativeLayout.LayoutParams zoomParams = (RelativeLayout.LayoutParams)mapView.getChildAt(0).getLayoutParams();

        //Remove any existing rules first
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // These margins are raw pixels, not dp, so the offset looks different on screens of
        // different density.
        zoomParams.setMargins(0, 280, 20, 0);

        RelativeLayout.LayoutParams locationParams = (RelativeLayout.LayoutParams)zoomControls.getLayoutParams();

        // Remove any existing rules first
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        locationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        locationParams.setMargins(10, 280, 0, 0);

        // This one station holder is shared by the boathouse toggle, the camera listener and the
        // info-window click listener, so a layer swapped in its listener is the one the others
        // see.
        final GeoToggleHolder stationGeoToggleHolder = createGeoToggleForGeoResource(R.layout.station_map_data_layout,
                "lifeboat_stations",
                "stationName",
                "stationDescription");
        boathouseToggleBtn.setOnCheckedChangeListener(stationGeoToggleHolder.onCheckedChangeListener);
        initialiseLayers();
        boolean disableDropPinOnLocation = false;
        Activity containerActivity = getActivity();
        // A host activity that implements SafetrxOnMapReadyListener gets the map and can turn off
        // pin dropping. That also turns off the map-click legend closing, because both live in the
        // same listener.
        if (containerActivity instanceof SafetrxOnMapReadyListener) {
            SafetrxOnMapReadyListener safetrxOnMapReadyListener = (SafetrxOnMapReadyListener) containerActivity;
            safetrxOnMapReadyListener.onMapReady(googleMap);
            disableDropPinOnLocation = safetrxOnMapReadyListener.disableDropPinOnLocation();
        }
        // Tiles of 256 by 256 pixels come from SafeTrxMapTileProvider, and only when an
        // alternative tile server URL is configured.
        String altMapTileServerUrl = getContext().getString(R.string.altMapTileServerUrl);
        if (altMapTileServerUrl != null && altMapTileServerUrl.length() > 0) {
            safetrxMapTileProvider = new SafeTrxMapTileProvider(getContext(), 256, 256);
            tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(safetrxMapTileProvider));
        }
        setMapType();
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        setInfoWindowAdaptor(layoutInflater);
        if (!disableDropPinOnLocation) {
            setOnMapClickListener();
        }
        setOnMarkerClickListerer();
        setOnInfoWindowClickListener(stationGeoToggleHolder);
        setOnCameraChangeListener(stationGeoToggleHolder);
        selectedLocationInfoWindow = layoutInflater.inflate(R.layout.safetrx_map_selected_location_info_window, null);


        // Users without the weather feature see only the nearby-information part of the pin
        // window, and a click on it goes straight to nearby information.
        if(DelphinusApplication.getInstance(getContext()).getUser().getFeatures().getWeather() == null){
            selectedLocationInfoWindow.findViewById(R.id.weatherAndNearbyLayout).setVisibility(View.GONE);
            selectedLocationInfoWindow.findViewById(R.id.nearbyOnlyLayout).setVisibility(View.VISIBLE);
            nearbyInfoOnly = true;
        }

        satTypeBtn = (RadioButton) findViewById(R.id.satTypeBtn);
        // A click listener, not a check-change listener, so switchMapType runs only on user taps
        // and not when setMapType checks a button in code.
        satTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMapType(v);
            }
        });
        rightMostTypeBtn = (RadioButton) findViewById(R.id.rightMostTypeBtn);
        rightMostTypeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchMapType(v);
			}
		});
        googleMapReady = true;
        resume();
    }

    /**
     * Custom content comes first from the host's adapter. If it returns null, markers with a null
     * snippet get null, so the map draws its default content. Dropped-pin and sail-plan markers
     * get the shared pin view. Every other marker gets a freshly inflated view with its title and
     * its snippet minus the leading tag, for example "700_2_fuel Open daily" shown as "Open
     * daily".
     */
    private void setInfoWindowAdaptor(final LayoutInflater layoutInflater) {
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                View infoWindow = null;
                if (safetrxInfoWindowAdapter != null) {
                    infoWindow = safetrxInfoWindowAdapter.getInfoContents(marker);
                }
                if (infoWindow == null) {
                    if (marker.getSnippet() == null ||
                            isUserSelectedPoint(marker) ||
                            isSailPlanPoint(marker)) {
                        if (marker.getSnippet() != null &&
                                (isUserSelectedPoint(marker) ||
                                        isSailPlanPoint(marker))) {
                            infoWindow = selectedLocationInfoWindow;
                        }
                    } else {
                        View pinIcon;
                        pinIcon = layoutInflater.inflate(R.layout.safetrx_map_info_window, null);

                        TextView title = (TextView) pinIcon.findViewById(R.id.title);
                        TextView snippet = (TextView) pinIcon.findViewById(R.id.snippet);
                        ImageView chevron = (ImageView) pinIcon.findViewById(R.id.chevron);
                        if (marker.getSnippet().startsWith(GROUPTRACK)) {
                            chevron.setVisibility(View.GONE);
                            title.setText(marker.getTitle());
                            title.setTypeface(null, Typeface.BOLD);
                            // split("-")[0] is "groupTrack", so the substring starts just past the
                            // first hyphen.
                            String groupHeader = marker.getSnippet().split("-")[0];
                            String text = marker.getSnippet().substring(groupHeader.length() + 1, marker.getSnippet().length());
                            snippet.setText(text);
                        } else {
                            title.setText(marker.getTitle());
                            // The tag ends at the first space. A snippet without a space has no
                            // text after the tag, and the substring start would pass its end.
                            String encodedTag = marker.getSnippet().split(" ")[0];
                            String text = marker.getSnippet().substring(encodedTag.length() + 1, marker.getSnippet().length());
                            snippet.setText(text);
                        }
                        if (marker.getSnippet().startsWith(FLAGALPHA)) {
                            chevron.setVisibility(View.GONE);
                        }
                        FlurryAgentUtils.logEvent(getActivity(), "MapGroupMemberMarkerButton",
                                ImmutableMap.<String, String>builder()
                                        .put("Action", "Pressed")
                                        .put("CurrentScreen", ((DelphinusActivity) getActivity()).getFlurryEvent())
                                        .build());
                        infoWindow = pinIcon;
                    }
                }
                return infoWindow;
            }

            // Returning null keeps the map's default frame around the contents from
            // getInfoContents.
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
    }

    /**
     * A map tap does one of three things, in order: it ends a group-marker tap, or closes an open
     * legend, or handles the pin. For the pin, the old one is always removed; a new one is placed
     * at the tap unless the tap fell on the old pin's icon, so tapping the pin itself clears it.
     */
    private void setOnMapClickListener() {
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng newLocation) {
                if(groupTrackMarkerClicked){
                    groupTrackMarkerClicked = false;
                }
                else if(groupTrackingLegendContainer.getVisibility() == VISIBLE){
                    groupTrackLegendToggleBtn.setChecked(false);
                }
                else {
                    FlurryAgentUtils.logEvent(getActivity(), "DroppedPin",
                            ImmutableMap.<String, String>builder()
                                    .put("CurrentScreen", ((DelphinusActivity) getActivity()).getFlurryEvent())
                                    .build());
                    LatLng previousLocation = null;
                    if (selectedLocationMarker != null) {
                        previousLocation = selectedLocationMarker.getPosition();
                        selectedLocationMarker.remove();
                        selectedLocationMarker = null;
                    }
                    // Comparing in screen pixels makes the hit area follow the icon's on-screen
                    // size at any zoom.
                    if (!previousPositionClicked(newLocation, previousLocation, googleMap)) {
                        selectedLocationMarker = googleMap.addMarker(new MarkerOptions()
                                .position(newLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon))
                                .snippet(USER_SELECTED_LOCATION));
                        selectedLocationMarker.showInfoWindow();
                    }
                }
            }
        });
    }

    /**
     * Runs on every camera change. A zoom above the ceiling is animated back and the method
     * returns, so neither the layers nor the host listener see that position. At zoom 5 or more,
     * checked layers not yet on the map are added; below 5, every layer on the map is removed
     * while its toggle stays checked. Example: zooming from 4.9 to 5.0 brings the checked layers
     * back.
     */
    private void setOnCameraChangeListener(final GeoToggleHolder stationGeoToggleHolder) {
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                float zoom = cameraPosition.zoom;
                if (zoom > maxZoomLevelTileActivation) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(maxZoomLevelTileActivation));
                    return;
                } else if (zoom >= 5) {
                    if (boathouseToggleBtn.isChecked() && stationGeoToggleHolder.geoJsonLayer != null
                            && !stationGeoToggleHolder.geoJsonLayer.isLayerOnMap()) {
                        stationGeoToggleHolder.geoJsonLayer.addLayerToMap();
                    }
                    for (GeoToggleHolder geoToggleHolder : layersHolders) {
                        if (geoToggleHolder.toggleBtn.isChecked() && geoToggleHolder.geoJsonLayer != null
                                && !geoToggleHolder.geoJsonLayer.isLayerOnMap()) {
                            geoToggleHolder.geoJsonLayer.addLayerToMap();
                        }
                    }
                } else {
                    if (stationGeoToggleHolder.geoJsonLayer != null && stationGeoToggleHolder.geoJsonLayer.isLayerOnMap()) {
                        stationGeoToggleHolder.geoJsonLayer.removeLayerFromMap();
                    }
                    for (GeoToggleHolder geoToggleHolder : layersHolders) {
                        if (geoToggleHolder.geoJsonLayer != null && geoToggleHolder.geoJsonLayer.isLayerOnMap()) {
                            geoToggleHolder.geoJsonLayer.removeLayerFromMap();
                        }
                    }
                }

                // The host listener hears every camera position at or below the ceiling, after the
                // layers have been updated.
                if (safetrxMapOnCameraChangeListener != null) {
                    safetrxMapOnCameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    /**
     * A tap on a group-tracking marker sets the flag that makes the next map click do nothing.
     * While a dropped pin exists, any marker tap only removes that pin and returns true, which
     * stops the map's default handling, so no info window opens. Otherwise false lets the map show
     * the info window.
     */
    private void setOnMarkerClickListerer() {
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if(marker != null && marker.getSnippet() != null && marker.getSnippet().startsWith(GROUPTRACK)) {
                    groupTrackMarkerClicked = true;
                }
                if (selectedLocationMarker != null) {
                    selectedLocationMarker.remove();
                    selectedLocationMarker = null;
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Info-window clicks on flag-alpha, group-tracking and current-location markers do nothing.
     * For dropped-pin and sail-plan markers, the last touch is moved into the info window's frame
     * to pick weather or nearby information. For all other markers, the snippet tag leads to the
     * layer, the feature and the detail panel to fill.
     */
    private void setOnInfoWindowClickListener(final GeoToggleHolder stationGeoToggleHolder) {
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if(marker.getSnippet().startsWith(FLAGALPHA)){
                    return;
                }
                else if(marker.getSnippet().startsWith(GROUPTRACK)){
                    return;
                }
                else if(marker.getSnippet().startsWith(CURRENTMARKER)){
                    return;
                }
                FlurryAgentUtils.logEvent(getActivity(), "PinSelected",
                        ImmutableMap.<String, String>builder()
                                .put("CurrentScreen", ((DelphinusActivity) getActivity()).getFlurryEvent())
                                .build());
                if (isUserSelectedPoint(marker) || isSailPlanPoint(marker)) {
                    // Example at one pixel per dp: marker at (500, 800), window 300×150, touch at
                    // (380, 600). Then x = 380 − 500 + 150 = 30 and y = 600 − 800 + 150 = −50. y
                    // lies between −64 and 0 and x between 0 and 32, so weather is shown. An x of
                    // 60 would open nearby information.
                    Point point = googleMap.getProjection().toScreenLocation(marker.getPosition());
                    copyEv.offsetLocation(-point.x + selectedLocationInfoWindow.getWidth() / 2,
                            -point.y + selectedLocationInfoWindow.getHeight()
                                    + DelphinusApplication.getPixelsFromDp(getContext(), 0));
                    // Nearby-only users skip the position test entirely; the offset above is still
                    // applied to copyEv.
                    if (nearbyInfoOnly) {
                        Intent intent = new Intent(getContext(), NearbyInformationActivity.class);
                        intent.putExtra("safetrx.EXTRA_LATLNG", marker.getPosition());
                        getActivity().startActivity(intent);
                    } else if (weatherOnly) {
                        Intent intent = new Intent(getContext(), WeatherWebActivity.class);
                        intent.putExtra("safetrx.EXTRA_LATLNG", marker.getPosition());
                        getActivity().startActivity(intent);
                    } else if (copyEv.getY() < 0
                            && copyEv.getY() > (DelphinusApplication.getPixelsFromDp(getContext(), 64) * -1) && !weatherOnly) {
                        if (copyEv.getX() > 0
                                && copyEv.getX() < DelphinusApplication.getPixelsFromDp(getContext(), 32)) {
                            if (safetrxInfoWindowClickListener != null) {
                                safetrxInfoWindowClickListener.onInfoWindowClick(marker);
                            }
                            ((IWeatherView) getActivity()).showWeatherForLocation(marker.getPosition());
                        } else if (copyEv.getX() > DelphinusApplication.getPixelsFromDp(getContext(), 46)
                                && copyEv.getX() < DelphinusApplication.getPixelsFromDp(getContext(), 92)) {
                            Intent intent = new Intent(getContext(), NearbyInformationActivity.class);
                            intent.putExtra("safetrx.EXTRA_LATLNG", marker.getPosition());
                            getActivity().startActivity(intent);
                        }
                    }
                    return;
                }
                // The tag is the first space-separated token, split on "_". parts[0] is the layout
                // id, parts[1] the feature index and, for optional layers only, parts[2] the layer
                // name. All optional layers share port_map_data_layout, so the name is what picks
                // the holder.
                String encodedTag = marker.getSnippet().split(" ")[0];
                String[] parts = encodedTag.split("_");

                GeoJsonLayer geoJsonLayer = null;
                String tag = null;
                if (encodedTag.startsWith(String.valueOf(R.layout.station_map_data_layout))) {
                    geoJsonLayer = stationGeoToggleHolder.geoJsonLayer;
                    tag = STATION;
                } else if (encodedTag.startsWith(String.valueOf(R.layout.sarais_map_data_layout))) {
                    geoJsonLayer = sarAisLayer;
                    tag = SARAIS;
                } else if (encodedTag.startsWith(String.valueOf(R.layout.port_map_data_layout))) {
                    tag = PORT;
                    if (parts.length == 3) {
                        for (GeoToggleHolder geoToggleHolder : layersHolders) {
                            if (geoToggleHolder.name.equals(parts[2])) {
                                geoJsonLayer = geoToggleHolder.geoJsonLayer;
                                break;
                            }
                        }
                    }
                }
                // The index from the tag selects the feature by its position in the layer's
                // feature sequence. The panel is the child tagged station, sarais or port, which
                // must implement ISafeTrxGeoDataLayout.
                GeoJsonFeature geoJsonFeature = Lists.newArrayList(geoJsonLayer.getFeatures()).get(Integer.parseInt(parts[1]));
                visibleDataLayer = findViewWithTag(tag);
                ((ISafeTrxGeoDataLayout) visibleDataLayer).layoutGeoData(geoJsonFeature);
                visibleDataLayer.setVisibility(View.VISIBLE);
                if (safetrxInfoWindowClickListener != null) {
                    safetrxInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
    }

    /**
     * These three prefixes are matched by startsWith; no marker built in this class uses them.
     */
    private static boolean isSailPlanPoint(Marker marker) {
        return marker.getSnippet().startsWith("SAIL_PLAN_START_POINT")
                || marker.getSnippet().startsWith("SAIL_PLAN_END_POINT")
                || marker.getSnippet().startsWith("SAIL_PLAN_WAY_POINT");
    }

    private static boolean isUserSelectedPoint(Marker marker) {
        if (marker.getSnippet().startsWith(USER_SELECTED_LOCATION)) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether a tap lands on the existing pin's icon. The rectangle is the icon's width
     * centred on the anchor and its height above it. Example: a 40×60 icon at (200, 300) gives
     * (180, 240)–(220, 300); a tap at (210, 280) is inside. Rect.contains leaves out the right and
     * bottom edges. With no previous pin the answer is false.
     */
    private boolean previousPositionClicked(LatLng newLocation, LatLng previousPosition,
                                            GoogleMap googleMap) {
        if(previousPosition != null){
            Point newLatLng = googleMap.getProjection().toScreenLocation(newLocation);
            Point oldLatLng = googleMap.getProjection().toScreenLocation(previousPosition);
            Rect selectedLocationIconRect = new Rect(oldLatLng.x - (positionIconWidth / 2),
                    oldLatLng.y - positionIconHeight, oldLatLng.x + (positionIconWidth / 2), oldLatLng.y);
            return selectedLocationIconRect.contains(newLatLng.x, newLatLng.y);
        }
        return false;
    }

    /**
     * For each optional layer with a raw resource, builds a holder, finds its toggle button
     * through the activity's view tree and attaches the listener. Layers without a resource have
     * their toggle and divider hidden, and both views must exist in the activity.
     */
    private void initialiseLayers() {
        for(String layerName : OPTIONAL_LAYERS){
            int resID = DelphinusApplication.getResourceIdentifier(getContext(), layerName, "raw");
            if(resID != 0) {
                int pinID = DelphinusApplication.getResourceIdentifier(getContext(), layerName + "_pin", "drawable");
                // Titles come from the "name" property and no snippet key is passed, so these
                // snippets hold only the tag and the coordinates.
                GeoToggleHolder holder = createGeoToggleForResource(R.layout.port_map_data_layout, layerName, pinID, resID,
                        "name", null);
                int layerBtnID = DelphinusApplication.getResourceIdentifier(getContext(), layerName + "ToggleBtn", "id");
                holder.toggleBtn = (ToggleButton) getActivity().findViewById(layerBtnID);
                holder.toggleBtn.setOnCheckedChangeListener(holder.onCheckedChangeListener);
                holder.name = layerName;
                layersHolders.add(holder);
            }
            else{
                int layerBtnID = DelphinusApplication.getResourceIdentifier(getContext(), layerName + "ToggleBtn", "id");
                getActivity().findViewById(layerBtnID).setVisibility(View.GONE);
                int divLayerBtnID = DelphinusApplication.getResourceIdentifier(getContext(), layerName + "ToggleBtnDivider", "id");
                getActivity().findViewById(divLayerBtnID).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the three tasks on first use and posts each one to run at once; each run then
     * schedules its own next run. Posting while a run is already pending starts a second chain.
     * pause's removeCallbacks clears every pending post of a runnable.
     */
    public void resume() {
        if (sarAisHandlerTask == null) {
            sarAisHandlerTask = new SARAisHandlerTask(this);
        }
        if (flagAlphaHandlerTask == null) {
            flagAlphaHandlerTask = new FlagAlphaHandlerTask(this);
        }
        if(groupTrackingHandlerTask == null){
            groupTrackingHandlerTask = new GroupTrackingHandlerTask(this);
        }
        mHandler.post(sarAisHandlerTask);
        mHandler.post(flagAlphaHandlerTask);
        mHandler.post(groupTrackingHandlerTask);
    }

    /**
     * Removes callbacks only once the map is ready. A fetch already started still delivers its
     * result. Clearing emergencyTripId stops later group-tracking results from zooming to that
     * trip until it is set again.
     */
    public void pause() {
        if (sarAisHandlerTask != null && googleMapReady && null != mHandler) {
            mHandler.removeCallbacks(sarAisHandlerTask);
        }
        if (flagAlphaHandlerTask != null && googleMapReady && null != mHandler) {
            mHandler.removeCallbacks(flagAlphaHandlerTask);
        }
        if(groupTrackingHandlerTask != null && googleMapReady && null != mHandler){
            mHandler.removeCallbacks(groupTrackingHandlerTask);
        }
        emergencyTripId = null;
    }

    /**
     * Clears markers, layers and overlays from the map; polling is not stopped here, only by
     * pause.
     */
    public void destroy() {
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    public void enableAllDataLayers() {
        setCheckedAllDataLayers(true);
    }

    public void disableAllDataLayers() {
        setCheckedAllDataLayers(false);
    }

    /**
     * setChecked fires each toggle's change listener, so every layer is added or removed (subject
     * to the zoom rule) and logged as if tapped.
     */
    private void setCheckedAllDataLayers(boolean check) {
        boathouseToggleBtn.setChecked(check);
        for (GeoToggleHolder holder : layersHolders) {
            holder.toggleBtn.setChecked(check);
        }
    }

    /**
     * Posts an extra immediate run of the flag-alpha task; that run also schedules its own next
     * run.
     */
    public void reDrawFlagAlpha() {
        if (flagAlphaHandlerTask != null) {
            mHandler.post(flagAlphaHandlerTask);
        }
    }

    /**
     * Returns true only when it hid an open detail panel, which tells the caller to skip the
     * default back action. The host listener's showOnBack runs after the panel is hidden.
     */
    public boolean doOnBackPressed() {
        boolean consumed = false;
        if (visibleDataLayer != null && visibleDataLayer.getVisibility() == View.VISIBLE) {
            visibleDataLayer.setVisibility(View.GONE);
            consumed = true;
            if (safetrxInfoWindowClickListener != null) {
                safetrxInfoWindowClickListener.showOnBack();
            }
        }
        return consumed;
    }

    /**
     * Keeps a copy of each touch event passing through this layout for the info-window click
     * listener. It returns the superclass result so that the map still receives the touch
     * normally.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        copyEv = MotionEvent.obtain(ev);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Posted so that the layout params are read and changed after the pending layout pass. The
     * container's parent must be a RelativeLayout.
     */
    public void setCategorySelectorBottomMarginTo(final int bottomMargin) {
        categorySelectorContainer.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)categorySelectorContainer.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin,
                        params.rightMargin, bottomMargin);
                categorySelectorContainer.setLayoutParams(params);
            }
        });
    }

    /**
     * Takes effect at the next group-tracking result, and only if that trip is in the list and has
     * data.
     */
    public void setEmergencyTripId(String tripId){
        this.emergencyTripId = tripId;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public void setOnCameraChangeListener(SafetrxMapOnCameraChangeListener listener) {
        this.safetrxMapOnCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(SafetrxMapInfoWindowAdapter safetrxInfoWindowAdapter) {
        this.safetrxInfoWindowAdapter = safetrxInfoWindowAdapter;
    }

    public void setInfoWindowClickListener(SafetrxMapInfoWindowClickListener listener) {
        this.safetrxInfoWindowClickListener = listener;
    }

    public View getMapView() {
        return supportMapFragment.getView();
    }

    public void showTapMapInfoPanel() {
        findViewById(R.id.tapMapToGetInfoPanel).setVisibility(View.VISIBLE);
    }

    /**
     * Polls SAR AIS data. The WeakReference lets the queued runnable outlive the layout without
     * keeping it alive. A non-null result replaces sarAisLayer with a freshly styled layer; errors
     * are ignored and the old layer stays.
     */
    private static class SARAisHandlerTask implements Runnable {
        private WeakReference<SafeTrxMapLayout> safeTrxMap;

        public SARAisHandlerTask(SafeTrxMapLayout safeTrxMap) {
            this.safeTrxMap = new WeakReference<SafeTrxMapLayout>(safeTrxMap);
        }

        @Override
        public void run() {
            if (safeTrxMap.get() != null) {
                new DelphinusRoboAsyncTask<JSONObject>(safeTrxMap.get().getContext(), new PostActionCommand<JSONObject>() {

                    @Override
                    public void executeAction(JSONObject result) {
                        if (result != null) {
                            if (safeTrxMap.get().sarAisLayer != null) {
                                safeTrxMap.get().sarAisLayer.removeLayerFromMap();
                            }
                            safeTrxMap.get().sarAisLayer = safeTrxMap.get().prepareDataLayerFromJSONObject(R.layout.sarais_map_data_layout,
                                    R.drawable.sar_icon, result, "shipName", "callSign");
                            safeTrxMap.get().sarAisLayer.addLayerToMap();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }

                    @Override
                    public void onError(HttpStatus statusCode, String errorMessage) {
                    }

                }) {
                    @Override
                    public JSONObject doCall() {
                        return serviceClient.getSARAISData();
                    }

                }.execute();

                // Scheduled just after the fetch starts, so the interval counts from the start of
                // each fetch, not from its result.
                safeTrxMap.get().mHandler.postDelayed(this, SAR_AIS_POLLING_INTERVAL);
            }
            // once the layout is gone the task is simply not posted again
        }
    }

    /**
     * Polls flag-alpha data. The service response goes through JSONUtils.convertToGeoJSON before
     * styling. Titles come from "featureName", which triggers the circle and snippet rewrite in
     * prepareDataLayer, and the date text comes from "datetime".
     */
    private static class FlagAlphaHandlerTask implements Runnable {
        private WeakReference<SafeTrxMapLayout> safeTrxMap;

        public FlagAlphaHandlerTask(SafeTrxMapLayout safeTrxMap) {
            this.safeTrxMap = new WeakReference<SafeTrxMapLayout>(safeTrxMap);
        }

        @Override
        public void run() {
            if (safeTrxMap.get() != null) {
                new DelphinusRoboAsyncTask<JSONObject>(safeTrxMap.get().getContext(), new PostActionCommand<JSONObject>() {

                    @Override
                    public void executeAction(JSONObject result) {
                        if (result != null) {
                            if (safeTrxMap.get().flagAlphaLayer != null) {
                                safeTrxMap.get().flagAlphaLayer.removeLayerFromMap();
                            }
                            safeTrxMap.get().flagAlphaLayer = safeTrxMap.get().prepareDataLayerFromJSONObject(R.layout.flag_alpha_map_data_layout,
                                    R.drawable.flag_alpha_up_pin, result, "featureName", "datetime");
                            safeTrxMap.get().flagAlphaLayer.addLayerToMap();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }

                    @Override
                    public void onError(HttpStatus statusCode, String errorMessage) {
                    }

                }) {
                    @Override
                    public JSONObject doCall() throws GeneralException {
                        return JSONUtils.convertToGeoJSON(serviceClient.getFlagAlphaData());
                    }

                }.execute();

                safeTrxMap.get().mHandler.postDelayed(this, FLAG_ALPHA_POLLING_INTERVAL);
            }
            // once the layout is gone the task is simply not posted again
        }
    }

    /**
     * Polls group-tracking data. A null result, which doCall gives when the private-event
     * preference is off, leaves the map untouched. A non-empty list rebuilds the layer and shows
     * the legend toggle. An empty list removes the old layer but adds nothing.
     */
    private static class GroupTrackingHandlerTask implements Runnable{
        private WeakReference<SafeTrxMapLayout> safeTrxMap;

        public GroupTrackingHandlerTask(SafeTrxMapLayout safeTrxMap){
            this.safeTrxMap = new WeakReference<SafeTrxMapLayout>(safeTrxMap);
        }

        @Override
        public void run() {
            if(safeTrxMap.get() != null){
                new DelphinusRoboAsyncTask<RelatedTripsResponse>(safeTrxMap.get().getContext(), new PostActionCommand<RelatedTripsResponse>() {
                    @Override
                    public void executeAction(RelatedTripsResponse result) {
                        if(result != null) {
                            if (safeTrxMap.get().groupTrackingLayer != null) {
                                safeTrxMap.get().groupTrackingLayer.removeLayerFromMap();
                            }
                            if(result.getRelatedTrips().size() > 0) {
                                safeTrxMap.get().groupTrackingLayer = safeTrxMap.get().prepareGroupTrackingDataLayer(result);
                                safeTrxMap.get().groupTrackingLayer.addLayerToMap();
                                safeTrxMap.get().groupTrackLegendToggleBtn.setVisibility(VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }

                    @Override
                    public void onError(HttpStatus statusCode, String errorMessage) {

                    }
                }) {
                    @Override
                    public RelatedTripsResponse doCall() {
                        if (AppPreferences.getInstance(getContext()).getIsPrivateEvent()){
                            // Asks for the trips related to the active performance trip, so it
                            // needs tripDAO to return an active trip.
                            return serviceClient.getGroupTrackingData(tripDAO.getActivePerformanceTrip().getTripId());
                        }
                        else
                            return null;
                    }
                }.execute();
                safeTrxMap.get().mHandler.postDelayed(this, GROUP_TRACKING_POLLING_INTERVAL);
            }
            // once the layout is gone the task is simply not posted again
        }
    }

    /**
     * Shared state for one toggleable layer. name and toggleBtn are set only for optional layers.
     * geoResourceIdentifier is used only by the station holder, whose toggle is
     * boathouseToggleBtn.
     */
    private class GeoToggleHolder {
        String name;
        ToggleButton toggleBtn;
        GeoJsonLayer geoJsonLayer;
        int geoResourceIdentifier;
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    }

    public interface SafetrxMapOnCameraChangeListener {
        public void onCameraChange(CameraPosition cameraPosition);
    }

    /**
     * onInfoWindowClick runs after a dropped-pin weather choice or after a detail panel is filled.
     * showOnBack runs once back has hidden that panel.
     */
    public interface SafetrxMapInfoWindowClickListener {
        public boolean onInfoWindowClick(Marker marker);

        public void showOnBack();
    }

    /**
     * Only getInfoContents is called here; a non-null result replaces the built-in contents for
     * that marker.
     */
    public interface SafetrxMapInfoWindowAdapter {
        public View getInfoContents(Marker marker);

        public View getInfoWindow(Marker marker);
    }

    /**
     * Notified at the start of onMapReady setup. If disableDropPinOnLocation returns true, no
     * map-click listener is installed.
     */
    public interface SafetrxOnMapReadyListener {
        public void onMapReady(GoogleMap googleMap);

        public boolean disableDropPinOnLocation();
    }

    /**
     * Scales by 10^places, rounds with Math.round (ties go up) and scales back. round(1234.5678,
     * 2) gives 123456.78, then 123457, then 1234.57. Negative places throw
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0){
            throw new IllegalArgumentException();
        }
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Driven by the legend toggle's change listener. The legend is visible exactly while the
     * toggle is checked, and an analytics event is logged only when it opens.
     */
    public void showHideGroupTrackLegend(){
        if(groupTrackLegendToggleBtn.isChecked()){
            groupTrackingLegendContainer.setVisibility(VISIBLE);
            FlurryAgentUtils.logEvent(getActivity(), "MapShowTrackingLegendButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", ((DelphinusActivity) getActivity()).getFlurryEvent())
                            .build());
        }
        else{
            groupTrackingLegendContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Clamps negative values to 0.0, so -1.0 becomes 0.0 and 2.5 stays 2.5.
     */
    private double checkForNegative(double val){
        return val < 0.0 ? 0.0 : val;
    }
}
