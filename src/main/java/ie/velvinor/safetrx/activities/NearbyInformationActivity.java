/*
 * Shows points of interest near a location as a list. When the user taps a category row, the
 * activity obtains a location, loads GeoJSON features, keeps those within a radius and shows them
 * in a list with a detail overlay. The location comes either from a LatLng passed in the starting
 * intent or from one high-accuracy fix requested through SafeTrxLocationClient. Both paths write
 * the shared location field before running a capture callback. Category rows are hidden at
 * creation when the user's features or the matching raw resource are missing. Back presses close
 * the open layers one at a time.
 */
package ie.velvinor.safetrx.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.joanzapata.iconify.widget.IconTextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockActivity;
import ie.velvinor.delphinus.domain.Feature;
import ie.velvinor.delphinus.domain.Features;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.location.SafeTrxLocationClient;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.safetrx.annotation.Nullable;
import ie.velvinor.safetrx.flurry.FlurryAgentUtils;
import ie.velvinor.safetrx.geojson.GeoJsonParser;
import ie.velvinor.safetrx.geojson.GeoResourceHelper;
import ie.velvinor.safetrx.geojson.SafeTrxGeoJsonFeatureHolder;
import ie.velvinor.safetrx.geojson.VHFChannelGeoJsonFeatureHolder;
import ie.velvinor.safetrx.widget.BusyWaterwaysListAdapter;
import ie.velvinor.safetrx.widget.LifeboatStationsAdapter;
import ie.velvinor.safetrx.widget.OptionalNearbyInfoListAdaptor;
import ie.velvinor.safetrx.widget.PortGeoDataLayout;
import ie.velvinor.safetrx.widget.StationGeoDataLayout;
import ie.velvinor.safetrx.widget.VHFChannelsAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import safetrx.R;

public class NearbyInformationActivity extends DelphinusRoboSherlockActivity implements
        View.OnTouchListener, Assistable {

    /**
     * Sentinel for waterwayResourceIdentifier meaning no waterway image is open; doOnBackPressed
     * resets the field to it when it closes the image container.
     */
    public static final int NO_WW_IDENTIFIER = 9999;

    LocationManager locationManager;
    private GeoResourceHelper geoResourceHelper;

    /**
     * Compared in onResume with the Settings.Secure.LOCATION_MODE value that getLocationMode
     * reads; any other mode on newer devices brings up the enable-GPS dialog.
     */
    private int LOCATION_MODE_HIGH_ACCURACY = 3;

    private RelativeLayout listViewContainer;
    private ListView nearbyListView;
    /**
     * Shared result of the latest location lookup: written by getCurrentLocation or
     * NearbyInfoLocationListener, read by the list-building callbacks and cleared in onPause.
     */
    private Location location;
    private RelativeLayout waterwayImageContainer;

    private LinearLayout vhfChannelsOption, portInformationOption, lifeboatStationsOption, busyWaterwaysJunctionOption, doctorsOption, vetsOption, fuelOption;
    private LinearLayout yachtrentalOption, explorerOption, shipyardsOption, watersportShopOption, mooringBuoysOption , divinglocationsShopOption, marinaOption;
    private WebView waterwayWebView;
    private PortGeoDataLayout portGeoDataLayout;
    private StationGeoDataLayout stationInfoDetailLayout;

    /**
     * Set only from the intent extra in doCreate; when present, getCurrentLocation uses it and
     * never touches the location client.
     */
    @Nullable
    private LatLng providedLatLng;
    /**
     * Created lazily by the first getCurrentLocation call that has no provided LatLng, then reused
     * across taps until onPause detaches and disconnects it.
     */
    private SafeTrxLocationClient safeTrxLocationClient;

    private int waterwayResourceIdentifier = NO_WW_IDENTIFIER;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Swaps the chevron glyph to its pressed form on touch down and back on release. Each row
        // this is attached to must contain a child tagged "chevron", or the cast result is null
        // and setText throws.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            IconTextView iconTextView = (IconTextView) v.findViewWithTag("chevron");
            iconTextView.setText("{icm-chevron-on}");
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            IconTextView iconTextView = (IconTextView) v.findViewWithTag("chevron");
            iconTextView.setText("{icm-chevron}");
        }
        // Returning false leaves the event unconsumed, so the row's own click handling still runs
        // after the glyph change.
        return false;
    }

    @Override
    protected boolean doOnBackPressed() {
        // Closes only the topmost visible layer per press, in the order waterway image, port
        // detail, station detail, then the list. Returning false when none is open lets the base
        // class handle the back press normally.
        int waterwayImageContainerVisibility = waterwayImageContainer.getVisibility();
        boolean handeled = false;
        if (waterwayImageContainerVisibility == View.VISIBLE) {
            waterwayResourceIdentifier = NO_WW_IDENTIFIER;
            waterwayImageContainer.setVisibility(View.GONE);
            // Loading a blank page stops the waterway page and clears it, so it does not stay on
            // screen when the container is reopened for another item.
            waterwayWebView.loadUrl("about:blank");
            handeled = true;
        } else if (portGeoDataLayout.getVisibility() == View.VISIBLE) {
            portGeoDataLayout.setVisibility(View.GONE);
            handeled = true;
        } else if (stationInfoDetailLayout.getVisibility() == View.VISIBLE) {
            stationInfoDetailLayout.setVisibility(View.GONE);
            handeled = true;
        } else if (listViewContainer.getVisibility() == View.VISIBLE) {
            listViewContainer.setVisibility(View.GONE);
            handeled = true;
        }
        return handeled;
    }

    @Override
    protected void clearAppAssistant() {
        // do nothing
    }

    /**
     * Must run before any other setup in doCreate, because the category and overlay fields it
     * fills are dereferenced right after.
     */
    private void initializeView() {
        vhfChannelsOption = (LinearLayout) findViewById(R.id.vhfChannelsOption);
        portInformationOption = (LinearLayout) findViewById(R.id.portInformationOption);
        lifeboatStationsOption = (LinearLayout) findViewById(R.id.lifeboatStationsOption);
        busyWaterwaysJunctionOption = (LinearLayout) findViewById(R.id.busyWaterwaysJunctionOption);
        doctorsOption = (LinearLayout) findViewById(R.id.doctorsOption);
        vetsOption = (LinearLayout) findViewById(R.id.vetsOption);
        explorerOption = (LinearLayout) findViewById(R.id.explorerOption);
        fuelOption = (LinearLayout) findViewById(R.id.fuelOption);
        watersportShopOption = (LinearLayout) findViewById(R.id.watersportsshopsOption);
        divinglocationsShopOption = (LinearLayout) findViewById(R.id.divinglocationsOption);
        shipyardsOption = (LinearLayout) findViewById(R.id.shipyardsOption);
        yachtrentalOption = (LinearLayout) findViewById(R.id.yachtrentalOption);
        marinaOption = (LinearLayout) findViewById(R.id.marinaOption);
        mooringBuoysOption = (LinearLayout) findViewById(R.id.mooringBuoysOption);
        listViewContainer = (RelativeLayout) findViewById(R.id.listViewContainer);
        nearbyListView = (ListView) findViewById(R.id.nearbyListView);
        portGeoDataLayout = (PortGeoDataLayout) findViewById(R.id.portInfoDetailLayout);
        stationInfoDetailLayout = (StationGeoDataLayout) findViewById(R.id.stationInfoDetailLayout);
        waterwayImageContainer = (RelativeLayout) findViewById(R.id.waterwayImageContainer);
        waterwayWebView = (WebView) findViewById(R.id.waterwayWebView);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.activity_nearby_info_layout);
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int i, long l) {
        return false;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return false;
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();
        // The user and its features are dereferenced without a null check, so this screen relies
        // on a user being present when it is created.
        User user = DelphinusApplication.getInstance(this).getUser();
        geoResourceHelper = new GeoResourceHelper(this);
        // The extra is optional; without it providedLatLng stays null and a live fix is requested
        // on each tap.
        if (getIntent().getExtras() != null) {
            providedLatLng = getIntent().getExtras().getParcelable("safetrx.EXTRA_LATLNG");
        }

        Features features = user.getFeatures();

        //Mandatory
        initialiseFeatureCategory(features.getVhfChannels(), vhfChannelsOption);
        initialiseFeatureCategory(features.getPortInformation(), portInformationOption);
        initialiseFeatureCategory(features.getLifeboatStations(), lifeboatStationsOption);

        //Optional - will hide if not specified in the context
        initialiseOptionalCategories();

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Event name used by the base class for analytics; this activity assigns it but does not
        // read it.
        flurryEvent = "NearbyInformationListScreen";
    }

    /**
     * A null feature hides the row entirely; otherwise the row gets the chevron touch feedback.
     * Rows are never made visible again here, so a hidden row stays hidden for the life of the
     * activity.
     */
    private void initialiseFeatureCategory(Feature featureCategory, LinearLayout categoryLayout) {
        if (featureCategory == null) {
            categoryLayout.setVisibility(View.GONE);
        } else {
            categoryLayout.setOnTouchListener(this);
        }
    }

    /**
     * Each name doubles as the raw resource name that showOptionalCategory or the waterways branch
     * later loads, so these strings must match the ones used in launchActivity.
     */
    private void initialiseOptionalCategories() {
        setOptionalCategoryVisibility("waterways", busyWaterwaysJunctionOption);
        setOptionalCategoryVisibility("doctor", doctorsOption);
        setOptionalCategoryVisibility("vet", vetsOption);
        setOptionalCategoryVisibility("fuel", fuelOption);
        setOptionalCategoryVisibility("watersportsshops", watersportShopOption);
        setOptionalCategoryVisibility("divinglocations", divinglocationsShopOption);
        setOptionalCategoryVisibility("shipyards", shipyardsOption);
        setOptionalCategoryVisibility("yachtrental", yachtrentalOption);
        setOptionalCategoryVisibility("marina", marinaOption);
        setOptionalCategoryVisibility("explorer", explorerOption);
        setOptionalCategoryVisibility("moorings", mooringBuoysOption);
    }

    /**
     * A row is shown only when a raw resource with that exact name exists, since hasGeoResource
     * treats identifier 0 as absent.
     */
    private void setOptionalCategoryVisibility(String resourceName, LinearLayout categoryLayout) {
        if (hasGeoResource(resourceName)) {
            categoryLayout.setOnTouchListener(this);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching and disconnecting stops any pending single-fix request from delivering into a
        // paused activity; the client object itself is kept for the next resume.
        if (safeTrxLocationClient != null) {
            safeTrxLocationClient.detach();
            safeTrxLocationClient.disconnect();
        }
        // Clearing the cached fix makes the next tap after resuming use a new location instead of
        // one from before the pause.
        location = null;
        waterwayImageContainer.getVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the dialog reappears after the user returns from settings
        // without enabling GPS.
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //If the SDK version is <= KITKAT we don't need to worry about the new Location Mode
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (!gps_enabled) {
                showEnableGpsDialog();
            }
        } else {
            // On newer devices GPS being on is not enough: the location mode must also be high
            // accuracy. Example: GPS on with mode 2 gives 2 != 3, so the dialog is shown.
            if (!gps_enabled || getLocationMode(NearbyInformationActivity.this) != LOCATION_MODE_HIGH_ACCURACY) {
                showEnableGpsDialog();
            }
        }
    }

    /**
     * Returns a new dialog on each call; launchActivity shows one per tap and each branch
     * dismisses its own instance.
     */
    public ProgressDialog getProgressDialog() {
        ProgressDialog locDialog = new ProgressDialog(this);
        locDialog.setMessage(getString(R.string.simpleOneMomentPlease));
        return locDialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("rawtypes")
    public void launchActivity(View selectedOption) {
        final int id = selectedOption.getId();
        // One-element array so the anonymous callbacks can assign the adapter later, and
        // item-click listeners can read the adapter that was actually set on the list.
        final ArrayAdapter[] adapter = new ArrayAdapter[1];
        adapter[0] = null;
        final ProgressDialog progressDialog = getProgressDialog();
        // Cancelling the wait only detaches the location client. A fix that still arrives later
        // can run the callback and fill the list.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(safeTrxLocationClient != null){
                    safeTrxLocationClient.detach();
                }
            }
        });
        progressDialog.show();

        // Dispatches on the tapped row's id. Each known branch dismisses the progress dialog from
        // its own callback; an unknown id dismisses it at once at the end.
        if (id == R.id.vhfChannelsOption) {
            FlurryAgentUtils.logEvent(this, "NearbyInformationItemScreen",
                    ImmutableMap.<String, String>builder()
                            .put("Action","Viewed")
                            .put("ListItemName","vhf" )
                            .build());
            getCurrentLocation(new IOnLocationCapturedCallback() {
                @Override
                public void onLocationCaptured() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // VHF entries use a radius of 10 and read the bundled vhfchannels
                            // resource directly, not a name looked up at runtime.
                            List<SafeTrxGeoJsonFeatureHolder> features = MapHelper.filterNearbyFeaturesByNM(
                                    getFeatures(R.raw.vhfchannels), location, 10);
                            List<VHFChannelGeoJsonFeatureHolder> nearbyVHFs = groupChannels(features);
                            adapter[0] = new VHFChannelsAdapter(NearbyInformationActivity.this, R.layout.vhfchannel_row, nearbyVHFs);
                            nearbyListView.setAdapter(adapter[0]);
                            // Clears any listener left from a previous category, because VHF rows
                            // have no detail view and stale listeners would cast into the wrong
                            // adapter.
                            nearbyListView.setOnItemClickListener(null);
                            progressDialog.dismiss();
                            if (listViewContainer.getVisibility() != View.VISIBLE) {
                                listViewContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        } else if (id == R.id.portInformationOption) {
            FlurryAgentUtils.logEvent(this, "NearbyInformationItemScreen",
                    ImmutableMap.<String, String>builder()
                            .put("Action","Viewed")
                            .put("ListItemName","ports" )
                            .build());
            showOptionalCategory("ports", progressDialog, adapter);
        } else if (id == R.id.lifeboatStationsOption) {
            FlurryAgentUtils.logEvent(this, "NearbyInformationItemScreen",
                    ImmutableMap.<String, String>builder()
                            .put("Action","Viewed")
                            .put("ListItemName","lifeboat_stations" )
                            .build());
            getCurrentLocation(new IOnLocationCapturedCallback() {
                @Override
                public void onLocationCaptured() {
                    // Lifeboat stations come from the resource helper keyed by location rather
                    // than from a raw file, and use a wider radius of 25.
                    geoResourceHelper.geoResourceFromLocation(location, "lifeboat_stations", new GeoResourceHelper.IOnGeoResourceLoadedCallback() {
                        @Override
                        public void onResourceLoaded(List<GeoJsonFeature> geoJsonFeatures) {
                            // A null result still dismisses the progress dialog but leaves the
                            // previous list and its state unchanged.
                            if(geoJsonFeatures != null) {
                                adapter[0] = new LifeboatStationsAdapter(NearbyInformationActivity.this, R.layout.lifeboat_station_row,
                                        MapHelper.filterNearbyFeaturesByNM(geoJsonFeatures, location, 25));
                                nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> oar, View arg1, int arg2, long arg3) {
                                        SafeTrxGeoJsonFeatureHolder selectedItem = (SafeTrxGeoJsonFeatureHolder) adapter[0].getItem(arg2);
                                        stationInfoDetailLayout.layoutGeoData(selectedItem.getGeoJsonFeature());
                                        stationInfoDetailLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                                nearbyListView.setAdapter(adapter[0]);
                                progressDialog.dismiss();
                                if (listViewContainer.getVisibility() != View.VISIBLE) {
                                    listViewContainer.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            });
        } else if (id == R.id.busyWaterwaysJunctionOption) {
            FlurryAgentUtils.logEvent(this, "NearbyInformationItemScreen",
                    ImmutableMap.<String, String>builder()
                            .put("Action","Viewed")
                            .put("ListItemName","waterways" )
                            .build());
            getCurrentLocation(new IOnLocationCapturedCallback() {
                @Override
                public void onLocationCaptured() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The waterways raw resource is resolved by name here without a 0
                            // check, which relies on initialiseOptionalCategories having hidden
                            // the row when the resource is absent.
                            adapter[0] = new BusyWaterwaysListAdapter(NearbyInformationActivity.this,
                                    R.layout.waterway_row, MapHelper.filterNearbyFeaturesByNM(getFeatures(getGeoResource("waterways")), location, 10));
                            nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                    SafeTrxGeoJsonFeatureHolder selectedItem = (SafeTrxGeoJsonFeatureHolder) adapter[0].getItem(arg2);
                                    // Each waterway feature carries a "url" property that is
                                    // loaded into the web view overlay, which doOnBackPressed
                                    // later closes.
                                    String imageURL = selectedItem.getGeoJsonFeature().getProperty("url");

                                    waterwayImageContainer.setVisibility(View.VISIBLE);
                                    waterwayWebView.loadUrl(imageURL);
                                    // Zero alpha makes the web view transparent so the container's
                                    // background shows around the page.
                                    waterwayWebView.setBackgroundColor(0x00000000);
                                    waterwayWebView.setVerticalScrollBarEnabled(false);
                                    waterwayWebView.setHorizontalScrollBarEnabled(false);
                                    WebSettings webSettings = waterwayWebView.getSettings();
                                    webSettings.setJavaScriptEnabled(true);
                                    webSettings.setLoadWithOverviewMode(true);
                                    // Pinch zoom is enabled while the on-screen zoom buttons are
                                    // hidden; wide viewport plus overview mode fit the page to the
                                    // view width.
                                    webSettings.setBuiltInZoomControls(true);
                                    webSettings.setDisplayZoomControls(false);
                                    waterwayWebView.setWebChromeClient(new WebChromeClient());
                                    waterwayWebView.setWebViewClient(new MyWebViewClient());
                                    waterwayWebView.getSettings().setUseWideViewPort(true);
                                }
                            });
                            progressDialog.dismiss();
                            nearbyListView.setAdapter(adapter[0]);
                            if (listViewContainer.getVisibility() != View.VISIBLE) {
                                listViewContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        } else if (id == R.id.doctorsOption) {
            FlurryAgentUtils.logEvent(this, "NearbyInformationItemScreen",
                    ImmutableMap.<String, String>builder()
                            .put("Action","Viewed")
                            .put("ListItemName","doctors" )
                            .build());
            showOptionalCategory("doctor", progressDialog, adapter);
        } else if (id == R.id.vetsOption) {
            FlurryAgentUtils.logEvent(this, "NearbyInformationItemScreen",
                    ImmutableMap.<String, String>builder()
                            .put("Action","Viewed")
                            .put("ListItemName","vets" )
                            .build());
            showOptionalCategory("vet", progressDialog, adapter);
        } else if (id == R.id.fuelOption) {
            FlurryAgentUtils.logEvent(this, "NearbyInformationItemScreen",
                    ImmutableMap.<String, String>builder()
                            .put("Action","Viewed")
                            .put("ListItemName","fuel" )
                            .build());
            showOptionalCategory("fuel", progressDialog, adapter);
        } else if (id == R.id.watersportsshopsOption) {
            // These four categories skip the analytics event and go straight to the shared
            // list-building path.
            showOptionalCategory("watersportsshops", progressDialog, adapter);
        } else if (id == R.id.divinglocationsOption) {
            showOptionalCategory("divinglocations", progressDialog, adapter);
        } else if (id == R.id.shipyardsOption) {
            showOptionalCategory("shipyards", progressDialog, adapter);
        } else if (id == R.id.yachtrentalOption) {
            showOptionalCategory("yachtrental", progressDialog, adapter);
        } else if (id == R.id.marinaOption) {
            showOptionalCategory("marina", progressDialog, adapter);
        } else if (id == R.id.explorerOption) {
            showOptionalCategory("explorer", progressDialog, adapter);
        } else if (id == R.id.mooringBuoysOption) {
            showOptionalCategory("moorings", progressDialog, adapter);
        } else {
            progressDialog.dismiss();
        }
    }


    /**
     * Shared path for ports and the optional categories: it gets a location, filters the named raw
     * resource to a radius of 10 and shows the result. A tap on an entry fills and shows the port
     * detail overlay.
     */
    private void showOptionalCategory(final String resourceName, final ProgressDialog progressDialog, final ArrayAdapter[] adapter) {
        getCurrentLocation(new IOnLocationCapturedCallback() {
            @Override
            public void onLocationCaptured() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter[0] = new OptionalNearbyInfoListAdaptor(NearbyInformationActivity.this, R.layout.optional_nearby_info_row,
                               MapHelper.filterNearbyFeaturesByNM(getFeatures(getGeoResource(resourceName)), location, 10));
                        nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> oar, View arg1, int arg2, long arg3) {
                                SafeTrxGeoJsonFeatureHolder selectedItem = (SafeTrxGeoJsonFeatureHolder) adapter[0].getItem(arg2);
                                portGeoDataLayout.layoutGeoData(selectedItem.getGeoJsonFeature());
                                portGeoDataLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        nearbyListView.setAdapter(adapter[0]);
                        progressDialog.dismiss();
                        if (listViewContainer.getVisibility() != View.VISIBLE) {
                            listViewContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the raw resource identifier for the name; callers such as getFeatures assume it is
     * non-zero.
     */
    private int getGeoResource(String resourceString) {
        return DelphinusApplication.getResourceIdentifier(this, resourceString, "raw");
    }

    private boolean hasGeoResource(String resourceString) {
        int resourceIdentifier = DelphinusApplication.getResourceIdentifier(this, resourceString, "raw");
        return resourceIdentifier != 0;
    }

    private List<VHFChannelGeoJsonFeatureHolder> groupChannels(List<SafeTrxGeoJsonFeatureHolder> features) {
        // Keyed by the "location" property. The first feature seen for a location supplies the
        // group's feature and distance, and later features for that location only add channel
        // entries.
        Map<String, VHFChannelGeoJsonFeatureHolder> locationToListMap = new HashMap<String, VHFChannelGeoJsonFeatureHolder>();
        for (int i = 0; i < features.size(); i++) {
            SafeTrxGeoJsonFeatureHolder safeTrxGeoJsonFeatureHolder = features.get(i);
            String locationName = safeTrxGeoJsonFeatureHolder.getGeoJsonFeature().getProperty("location");
            VHFChannelGeoJsonFeatureHolder vhfChannelFeatureHolder = null;
            if (locationToListMap.containsKey(locationName)) {
                vhfChannelFeatureHolder = locationToListMap.get(locationName);
            } else {
                vhfChannelFeatureHolder = new VHFChannelGeoJsonFeatureHolder(safeTrxGeoJsonFeatureHolder.getGeoJsonFeature(), safeTrxGeoJsonFeatureHolder.getDistanceFrom());
                locationToListMap.put(locationName, vhfChannelFeatureHolder);
            }
            GeoJsonFeature f = safeTrxGeoJsonFeatureHolder.getGeoJsonFeature();
            // Each feature contributes its "channel", "hours" and "mandatory" properties as one
            // entry of its location's group.
            VHFChannelGeoJsonFeatureHolder.VHFChannelFeature singleVHFFeature =
                    vhfChannelFeatureHolder.new VHFChannelFeature(f.getProperty("channel"), f.getProperty("hours"),
                            f.getProperty("mandatory"));
            vhfChannelFeatureHolder.addVHFChannelFeature(singleVHFFeature);
        }
        // Group order follows the HashMap's iteration order, not the distance order of the input
        // list.
        List<VHFChannelGeoJsonFeatureHolder> groupedFeatures = new ArrayList<VHFChannelGeoJsonFeatureHolder>(locationToListMap.values());
        for (int i = 0; i < groupedFeatures.size(); i++) {
            VHFChannelGeoJsonFeatureHolder VHFChannelGeoJsonFeatureHolder = groupedFeatures.get(i);
            if (VHFChannelGeoJsonFeatureHolder != null) {
                List<VHFChannelGeoJsonFeatureHolder.VHFChannelFeature> listOfFeatures = VHFChannelGeoJsonFeatureHolder.getVhfChannelFeatureList();
                // Channels compare as strings, so within a group "16", "6" and "67" sort in that
                // lexicographic order.
                Collections.sort(listOfFeatures, new Comparator<VHFChannelGeoJsonFeatureHolder.VHFChannelFeature>() {
                    public int compare(VHFChannelGeoJsonFeatureHolder.VHFChannelFeature a, VHFChannelGeoJsonFeatureHolder.VHFChannelFeature b) {
                        return a.getChannel().compareTo(b.getChannel());
                    }
                });
            }
        }
        return groupedFeatures;
    }

    private String resourceToString(int resource) {
        InputStream is = this.getResources().openRawResource(resource);
        try {
            // Reads the whole resource into one buffer sized by available(). On IOException it
            // falls through to return null after the stream is closed.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            return new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private List<GeoJsonFeature> getFeatures(int res) {
        // Starts as an empty list, so a JSONException while parsing yields no features rather than
        // an exception to the caller.
        List<GeoJsonFeature> theFeatures = new ArrayList<GeoJsonFeature>(0);
        try {
            GeoJsonParser geoJsonParser = new GeoJsonParser(new JSONObject(resourceToString(res)));
            theFeatures = geoJsonParser.getFeatures();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return theFeatures;
    }

    /**
     * Asks for exactly one high-accuracy fix with no interval delay. Callers must have created
     * safeTrxLocationClient first, which getCurrentLocation does.
     */
    private void requestLocationUpdate(IOnLocationCapturedCallback iOnLocationCapturedCallback) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The listener writes the fix into the location field before it runs the callback, so the
        // callback can read location directly.
        safeTrxLocationClient.requestLocationUpdates(locationRequest, new NearbyInfoLocationListener(this, iOnLocationCapturedCallback));
    }

    private void getCurrentLocation(IOnLocationCapturedCallback iOnLocationCapturedCallback) {
        // A provided LatLng wins. The callback then runs synchronously on the calling thread with
        // a synthetic Location carrying only latitude and longitude.
        if (providedLatLng == null) {
            if (safeTrxLocationClient == null) {
                safeTrxLocationClient = new SafeTrxLocationClient(this);
            }
            // If the client is already connected the fix is requested now; otherwise the request
            // is deferred to the connected action, which makes the same requestLocationUpdate
            // call.
            if (safeTrxLocationClient.isConnected()) {
                requestLocationUpdate(iOnLocationCapturedCallback);
            } else {
                safeTrxLocationClient.connect(new OnLocationCapturedOnConnectedAction(this, iOnLocationCapturedCallback));
            }
        } else {
            location = new Location("SafeTrx Provided Location");
            location.setLatitude(providedLatLng.latitude);
            location.setLongitude(providedLatLng.longitude);
            // A null callback is tolerated here, but the provided location is still stored for
            // later use.
            if (iOnLocationCapturedCallback != null) {
                iOnLocationCapturedCallback.onLocationCaptured();
            }
        }
    }

    /**
     * The dialog has only a positive button; dismissing it any other way leaves GPS settings
     * unchanged until the next resume shows it again.
     */
    private void showEnableGpsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.enable_gps)
                .setMessage(R.string.enable_gps_dialog)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                enableLocationSettings();
                            }
                        });
        dialog.create().show();
    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * Returns 0 when the setting is missing, which differs from 3 and so also leads onResume to
     * show the dialog.
     */
    private int getLocationMode(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationMode;
    }

    /**
     * Holds the activity weakly and the callback strongly, so the callback survives until the
     * connection completes. The callback refers to the activity, so a pending connection keeps it
     * alive until the client disconnects.
     */
    private final static class OnLocationCapturedOnConnectedAction implements SafeTrxLocationClient.IOnConnectedAction {
        /**
         * The weak callback reference mirrors the strong field, so get() returns the callback as
         * long as this object lives.
         */
        private WeakReference<NearbyInformationActivity> nearbyInformationActivityWeakReference;
        private WeakReference<IOnLocationCapturedCallback> iOnLocationCapturedCallbackWeakReference;

        private final IOnLocationCapturedCallback iOnLocationCapturedCallback;

        public OnLocationCapturedOnConnectedAction(NearbyInformationActivity nearbyInformationActivity, IOnLocationCapturedCallback iOnLocationCapturedCallback) {
            this.iOnLocationCapturedCallback = iOnLocationCapturedCallback;
            nearbyInformationActivityWeakReference = new WeakReference<NearbyInformationActivity>(nearbyInformationActivity);
            iOnLocationCapturedCallbackWeakReference = new WeakReference<IOnLocationCapturedCallback>(iOnLocationCapturedCallback);
        }

        @Override
        public void executeAction() {
            // If the activity has been collected by the time the connection completes, no location
            // request is made and the callback never runs.
            NearbyInformationActivity nearbyInformationActivity = nearbyInformationActivityWeakReference.get();
            if (nearbyInformationActivity != null) {
                nearbyInformationActivity.requestLocationUpdate(iOnLocationCapturedCallbackWeakReference.get());
            }
        }
    }

    /**
     * Delivers the single requested fix into the activity's location field and then runs the
     * capture callback. It holds the callback strongly for the same reason as the connected action
     * above.
     */
    private final static class NearbyInfoLocationListener implements LocationListener {
        private WeakReference<NearbyInformationActivity> nearbyInformationActivityWeakReference;
        private WeakReference<IOnLocationCapturedCallback> iOnLocationCapturedCallbackWeakReference;

        private final IOnLocationCapturedCallback iOnLocationCapturedCallback;

        public NearbyInfoLocationListener(NearbyInformationActivity nearbyInformationActivity, IOnLocationCapturedCallback iOnLocationCapturedCallback) {
            this.iOnLocationCapturedCallback = iOnLocationCapturedCallback;
            nearbyInformationActivityWeakReference = new WeakReference<NearbyInformationActivity>(nearbyInformationActivity);
            iOnLocationCapturedCallbackWeakReference = new WeakReference<IOnLocationCapturedCallback>(iOnLocationCapturedCallback);
        }

        @Override
        public void onLocationChanged(Location location) {
            // When the activity is gone the fix is dropped and the callback is skipped.
            if (nearbyInformationActivityWeakReference.get() != null) {
                nearbyInformationActivityWeakReference.get().location = location;
                if (iOnLocationCapturedCallbackWeakReference.get() != null) {
                    iOnLocationCapturedCallbackWeakReference.get().onLocationCaptured();
                }
            }
        }
    }

    private interface IOnLocationCapturedCallback {
        void onLocationCaptured();
    }

    /**
     * Only logs load errors for the waterway page; page handling is otherwise left to
     * WebViewClient's defaults.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
             Bugfender.e("TAG", "error code "+errorCode );
        }
    }
}
