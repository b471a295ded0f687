/*
 * Fetches a trip's pings in a background task, then fills four summary values (date in field 1,
 * distance in 2, elapsed time in 3, average speed in 4) and places incident-photo and flag markers
 * on a Google map. Callers must inject the text views, vehicle name, unit labels, trip times,
 * end-point coordinates and the map through the setters before renderTripSummary runs, because the
 * metric code reads those fields directly. Once pings arrive, renderTripData computes the metrics,
 * then has the subclass add start and end markers and draw the route. Subclasses also supply the
 * pings, playback controls and photo display. An optional tile overlay is added with the map,
 * hidden in hybrid mode and removed by detach.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.RadioButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.latlnginterpolation.MarkerAnimation;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.tiles.SafeTrxMapTileProvider;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.safetrx.activities.SafeTrxActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

import safetrx.R;

public abstract class AbstractTripSummaryPresenter implements IMapTypePresenter {
	public static final String WHITESPACE = " ";
	public static final String COMMA = ", ";
	/**
	 * Multiplies a kilometre figure to give the number shown beside the nm and kts labels, e.g. 10
	 * km gives 5.4.
	 */
	public static final double KNOTS_TO_KMH_CONVERSION_FACTOR = 0.53995680435417;
    protected String tripId;
	protected String nmUnitsLabel;
	protected Activity context;
	protected String distanceTravelledStr;
	protected String tripStartDateTime;
	protected String tripEndDateTime;
	protected float totalJourneyTime;
	protected TypefacedTextView dataFieldLabel1;
	protected TypefacedTextView dataFieldValue1;
	protected TypefacedTextView nameView;
	protected TypefacedTextView dataFieldLabel2;
	protected TypefacedTextView dataFieldValue2;
	protected String speedStr;
	protected TypefacedTextView dataFieldLabel3;
	protected TypefacedTextView dataFieldValue3;
	protected TypefacedTextView dataFieldLabel4;
	protected TypefacedTextView dataFieldValue4;
	protected String vehicleName;
	/**
	 * Index 0 holds the latitude and index 1 the longitude, both as decimal strings that are
	 * parsed with Double.parseDouble.
	 */
	protected String[] startPointCoords;
	protected String[] endPointCoords;
	protected TripDAO tripDao;
	protected List<SinglePing> pings;
	protected List<SinglePhotoPing> incidentPhotoPings;
	protected GoogleMap googleMap;
	protected String ktsUnitLabel;
	private String serverUrl;
	protected ITripSummaryView tripSummaryView;
	
	private RadioButton rightMostTypeBtn;
	private TileOverlay tileOverlay;
	private TileOverlayOptions tileOverlayOptions;
	
	/**
	 * Keyed by the incident-photo markers only; each marker maps to its photo id, which forms the
	 * last segment of the photo URL.
	 */
	private Map<Marker, String> markerMap = new HashMap<Marker, String>();
	/**
	 * Uses the same markers as markerMap as keys; each value holds the trip id, the formatted
	 * media time and the degrees-decimal-minutes position, in that order.
	 */
	private Map<Marker, String[]> markerDetails = new HashMap<Marker, String[]>();
	
	public AbstractTripSummaryPresenter(Activity context) {
		this.context = context;
		// The server URL is read once here and later prefixed to the photo paths, so it must end
		// with a slash.
		this.serverUrl = context.getResources().getString(R.string.safetrxServerUrl);
	}
	
    
	/**
	 * getTripPings runs inside the task's doCall, and its result is passed to executeAction. Both
	 * error callbacks go to the view's handleError, so on failure nothing is rendered.
	 */
	public void renderTripSummary() {

        ProgressDialog progress = tripSummaryView.getProgressDialog(R.string.simpleOneMomentPlease);
		DelphinusRoboAsyncTask<List<SinglePing>> async = new DelphinusRoboAsyncTask<List<SinglePing>>((Context)tripSummaryView, new PostActionCommand<List<SinglePing>>() {
            @Override
            public void onError(String message) {
            	tripSummaryView.handleError();
            }

            @Override
            public void executeAction(List<SinglePing> pings) {
            	// The list is stored even when it is empty, but rendering is skipped in that case,
            	// so the map and summary fields stay as they were.
            	AbstractTripSummaryPresenter.this.pings = pings;
                if (pings.size() != 0) {
                    renderTripData();
                }
            }

            @Override
            public void onError(HttpStatus status, String responseBody) {
            	tripSummaryView.handleError();
            }
        }, progress) {

            @Override
            public List<SinglePing> doCall() {
                return getTripPings(tripId);
            }

        };
        async.execute();

	}

	/**
	 * Needs nameView, vehicleName, tripStartDateTime and dataFieldValue1 to 4 set beforehand.
	 * Elapsed time is split into fields, e.g. 5,025,000 ms gives 5025 s % 60 = 45, 83.75 min gives
	 * 83 % 60 = 23, and 1.39 h gives 1, which displays as "01:23:45".
	 */
	protected void calculateAndDisplaySummaryMetrics() {
		nameView.setText(vehicleName.toUpperCase());
		float journeyTime = 0;
		// journey time is only known once the trip has ended
		
		if (tripEndDateTime != null) {
			journeyTime = DateTimeFormatter.parse(tripEndDateTime).getTime() - DateTimeFormatter.parse(tripStartDateTime).getTime();
		}
		float distance = 0.0F;
		float journeySeconds = (float) journeyTime / 1000;
		int seconds = (int) journeySeconds % 60 ;
		float journeyMinutes = journeyTime / 60000;
		int minutes = (int) journeyMinutes % 60;
		float journeyHours = journeyTime / 3600000;
		int hours = (int) journeyHours % 24;
		// Kept as fractional hours, since the speed below divides by it.
		totalJourneyTime = journeyHours;
		dataFieldValue3.setText(String.format("%s:%s:%s", addLeadingZeros(hours) , addLeadingZeros(minutes), addLeadingZeros(seconds)));
		dataFieldValue1.setText(getTripSummaryDate());
		if (this.pings != null) {
			for (int i = 0; i < this.pings.size(); i++) {
				final SinglePing ping = this.pings.get(i);
				if (ping instanceof SinglePhotoPing) {
					final SinglePhotoPing photoPing = (SinglePhotoPing) ping;
					final String photoId = photoPing.getPhotoId();
					final String thisTripId = ping.getTripId();
					final String mediaDateTime = DateTimeFormatter.formatForIncidentPhoto(photoPing.getMediaDateTime());
					// The coordinates are parsed here only to build the text shown with the photo;
					// the marker itself is placed with toLatLng.
					double latitude = Double.parseDouble(ping.getLatitude());
					double longitude = Double.parseDouble(ping.getLongitude());
					final MapHelper mapHelper = new MapHelper(context);
					final String latLon = mapHelper.decimalToDDM(latitude, true) + " , " + mapHelper.decimalToDDM(longitude, false);
					Marker pingMarker = googleMap.addMarker(new MarkerOptions()
							.position(ping.toLatLng()).
							icon(BitmapDescriptorFactory.fromResource(R.drawable.incident_photo_pin)));
					
					markerMap.put(pingMarker, photoId);
					markerDetails.put(pingMarker, new String[] {thisTripId, mediaDateTime, latLon});
					// The map holds one click listener, so each call replaces the previous one.
					// The trip id, time and position are looked up for the tapped marker.
					googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				    	
				        @Override
				        public boolean onMarkerClick(Marker aMarker) {
				        	String[] details = markerDetails.get(aMarker);
				        	if (details == null) {
				        		// Returning false for markers without details, such as flag or
				        		// trip markers, leaves the map's default tap handling in place.
				        		return false;
				        	}
				        	String url = serverUrl + "api/web/" + details[0] + "/photo/" + markerMap.get(aMarker);
				         	showIncidentPhoto(url, details[1], details[2]);
							return false;
				        }
				    });
				} else if ((ping.getPingState() & PingStateDecorator.RAISE_FLAG_ALPHA) == PingStateDecorator.RAISE_FLAG_ALPHA) {
					googleMap.addMarker(new MarkerOptions().
							position(ping.toLatLng()).
							icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_alpha_up_pin)));
				} else if ((ping.getPingState() & PingStateDecorator.LOWER_FLAG_ALPHA) == PingStateDecorator.LOWER_FLAG_ALPHA) {
					googleMap.addMarker(new MarkerOptions().
							position(ping.toLatLng()).
							icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_alpha_down_pin)));
				}
                // Each ping adds the straight-line distance in metres to the next ping, so the
                // total is the sum of the legs and the last ping adds nothing.
                if (i != this.pings.size() -1 && this.pings.size() > 0) {
                    SinglePing nextPing = this.pings.get(i+1);
                    float[] results = new float[3];
                    Location.distanceBetween(Double.parseDouble(ping.getLatitude()), Double.parseDouble(ping.getLongitude()), Double.parseDouble(nextPing.getLatitude()), Double.parseDouble(nextPing.getLongitude()), results);
                    distance += results[0];
                }
			}
			float distanceInKM = distance / 1000;
			distanceTravelledStr = String.format("%.1f", (distanceInKM * KNOTS_TO_KMH_CONVERSION_FACTOR));
            dataFieldValue2.setText(distanceTravelledStr + WHITESPACE + nmUnitsLabel);
            // A trip with no end time has zero hours, so it shows 0.0 instead of dividing by zero.
            // For example, 10 km in 2 h is 5 km/h times the factor, which gives "2.7".
            speedStr = String.format("%.1f", journeyHours > 0 ? ((distanceInKM / journeyHours) * KNOTS_TO_KMH_CONVERSION_FACTOR) : 0.0);
            dataFieldValue4.setText(speedStr + " "+ ktsUnitLabel);
		}
	}

    /**
     * Pads single digit time fields with a leading zero
     */
    private String addLeadingZeros(int value) {
        String valueStr = Integer.toString(value);
        if (valueStr.length() == 1) {
            valueStr = "0" + valueStr;
        }
        return valueStr;
    }

	/**
	 * The metrics run first, so the summary text is filled even when the start or end coordinates
	 * are missing and no trip markers are added.
	 */
	protected void renderTripData() {
		calculateAndDisplaySummaryMetrics();
		if (this.startPointCoords != null && this.endPointCoords != null) {
			addTripMarkers();
		}
		if (this.pings != null && !this.pings.isEmpty()) {
			drawLine();
		}
	}
	
	/**
	 * Supplied by each subclass: route playback and its controls, the date text, the route
	 * drawing, photo display, teardown and the source of the trip's pings.
	 */
	protected abstract void play(int speed, LatLng startingCoords);

	protected abstract MarkerAnimation.MarkerAnimationValueHolder pause();

	protected abstract void showPlayControls();

	protected abstract void hidePlayControls();

	protected abstract void rewind();

	protected abstract void forward();

	protected abstract String getTripSummaryDate();

	protected abstract void addTripMarkers();

	protected abstract void drawLine();

	protected abstract void doDetach();

	protected abstract void showIncidentPhoto(String photoUrl,
			String mediaDateTime, String latLon);

	protected abstract List<SinglePing> getTripPings(String tripId);


	public abstract void doOnOkClicked();

	public abstract void launchTripAnalytics();
	
	
	public void setGoogleMap(GoogleMap googleMap) {
		// The radio button is looked up in the activity layout here, and setMapTypeButtons may
		// replace it later.
		rightMostTypeBtn = (RadioButton) context.findViewById(R.id.rightMostTypeBtn);
		this.googleMap = googleMap;
		String tileServerUrl = context.getString(R.string.altMapTileServerUrl);
		// The overlay is only created when an alternative tile server URL is configured; its
		// provider serves 256 by 256 pixel tiles.
		if (tileServerUrl != null && tileServerUrl.length() > 0) {
			tileOverlayOptions = new TileOverlayOptions().tileProvider(new SafeTrxMapTileProvider(context, 256, 256));
			tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);
		}
	}
	
	/**
	 * Frames the start point, the end point and every given ping, with padding in pixels around
	 * them. At least one point must be included, since LatLngBounds.Builder.build throws when it
	 * has none.
	 */
	protected void zoomToSpan(LatLng[] allPings, int padding) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (this.startPointCoords != null) {
        	builder.include(new LatLng(Double.parseDouble(this.startPointCoords[0]), Double.parseDouble(this.startPointCoords[1])));
        }
        if (this.endPointCoords != null) {
        	builder.include(new LatLng(Double.parseDouble(this.endPointCoords[0]), Double.parseDouble(this.endPointCoords[1])));
        }
        for (int i = 0; i < allPings.length; i++) {
        	builder.include(allPings[i]);
        }
        
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
	}

    public void  setTripId(String tripId){
        this.tripId = tripId;
    }
    
    public String getTripId() {
    	return this.tripId;
    }
    
    public void setTripDao(TripDAO tripDao) {
        this.tripDao = tripDao;
    }

	public void setDataField1(TypefacedTextView dataFieldLabel1,
			TypefacedTextView dataFieldValue1) {
		this.dataFieldLabel1 = dataFieldLabel1;
		this.dataFieldValue1 = dataFieldValue1;
	}


	public void setDataField2(TypefacedTextView dataFieldLabel2,
			TypefacedTextView dataFieldValue2) {
		this.dataFieldLabel2 = dataFieldLabel2;
		this.dataFieldValue2 = dataFieldValue2;
	}


	public void setNameView(TypefacedTextView nameView) {
		this.nameView = nameView;
	}

	
	public void setDataField4(TypefacedTextView dataFieldLabel4,
			TypefacedTextView dataFieldValue4) {
		this.dataFieldLabel4 = dataFieldLabel4;
		this.dataFieldValue4 = dataFieldValue4;
	}


	public void setDataField3(TypefacedTextView dataFieldLabel3,
			TypefacedTextView dataFieldValue3) {
		this.dataFieldLabel3 = dataFieldLabel3;
		this.dataFieldValue3 = dataFieldValue3;
	}


	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}


	public void setNMUnitsLabel(String nmUnitsLabel) {
		this.nmUnitsLabel = nmUnitsLabel;
	}


	public void setKtsUnitLabel(String ktsUnitLabel) {
		this.ktsUnitLabel = ktsUnitLabel;
	}


	public void setTripStartDateTime(String tripStartDateTime) {
		this.tripStartDateTime = tripStartDateTime;
	}


	public void setStartPointCoords(String[] startPointCoords) {
		this.startPointCoords = startPointCoords;
	}


	public void setEndPointCoords(String[] endPointCoords) {
		this.endPointCoords = endPointCoords;
	}


	public void setTripEndDateTime(String tripEndDateTime) {
		this.tripEndDateTime = tripEndDateTime;
	}
	
    /**
     * Only the exact string "safetrx.SAFETRX_MODE" selects TripSummaryPresenter. Any other value,
     * including null, yields PerformanceTripSummaryPresenter.
     */
    public static AbstractTripSummaryPresenter newInstance(Activity context, ITripSummaryView tripSummaryView, String mode) {
    	if ("safetrx.SAFETRX_MODE".equals(mode)) {
    		return new TripSummaryPresenter(context, tripSummaryView);
    	} else {
    		return new PerformanceTripSummaryPresenter(context, tripSummaryView);
    	}
    }

	public abstract boolean handleOnBackPressed();
	
	public void onOkClicked() {
		// In menu mode the existing SafeTrxActivity is brought to the front by
		// FLAG_ACTIVITY_REORDER_TO_FRONT rather than stacking a new one; otherwise the subclass
		// decides what happens. The view is finished in both cases.
		if (DelphinusApplication.getInstance(context).useMenu()) {
			Intent intent = new Intent((Context)tripSummaryView, SafeTrxActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			((Activity)tripSummaryView).startActivity(intent);
		} else {
			doOnOkClicked();
		}
		tripSummaryView.finish();
	}
	
	public void detach() {
		// The subclass teardown runs before the view reference is cleared, so doDetach can still
		// use tripSummaryView.
		doDetach();
		tripSummaryView = null;
		if (tileOverlay != null) {
			tileOverlay.remove();
			tileOverlay = null;
		}
		tileOverlayOptions = null;
	}
	
	@Override
	public void switchMapType(int mapType) {
		// The overlay is hidden in hybrid mode and shown for every other map type, so its tiles do
		// not cover the satellite imagery.
		googleMap.setMapType(mapType);
		if (tileOverlay != null) {
			if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
				tileOverlay.setVisible(false);
			} else {
				tileOverlay.setVisible(true);
			}
		}
	}
	
	@Override
	public void setMapTypeButtons(RadioButton leftMostTypeBtn,
			RadioButton rightMostBtn) {
		rightMostTypeBtn = rightMostBtn;
	}
	
	/**
	 * Applies the same overlay visibility rule as switchMapType but leaves the map type itself
	 * unchanged.
	 */
	public void checkMapType(int mapType) {
		if (tileOverlay != null) {
			if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
				tileOverlay.setVisible(false);
			} else {
				tileOverlay.setVisible(true);
			}
		}
	}
}
