/*
 * Process-wide helper that holds the signed-in user and several app-wide lookups. The constructor
 * runs the startup tasks: icon fonts, a start event, the yearly review-status reset, WebView
 * debugging on debuggable builds, Flurry when a key is configured, and a notification channel on
 * Android 8+. The user is cached in a static field and persisted as JSON in default shared
 * preferences by setUser, and getUser falls back to that JSON. Vessel types are a static list set
 * from outside, and the activity and description lookups search it by vessel type name.
 */
package ie.velvinor.delphinus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.joanzapata.iconify.Iconify;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.logger.SafeTrxEventLogger;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.safetrx.activities.SafeTrxActivity;
import ie.velvinor.safetrx.domain.Activity;
import ie.velvinor.safetrx.domain.ReviewStatus;
import ie.velvinor.safetrx.domain.VesselType;
import ie.velvinor.safetrx.fonts.IcoMoonModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import safetrx.R;

/**
 * Not an Android Application subclass; it wraps whichever Context it was first created with.
 */
public class DelphinusApplication {

	public static final String PREF_NOTIFICATION_COUNT = "NOTIFICATION_COUNT";
	/**
	 * Lazily created by getInstance, and also overwritten by every direct constructor call.
	 */
	private static DelphinusApplication instance;
	/**
	 * Static, so it is shared by all instances and read by the static helpers loggingEnabled and
	 * updateVessels.
	 */
	private static User user;
	private AppAssistant assistant;
	private Context context;

	private static HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
	private static List<VesselType> vesselTypes = null;
	/**
	 * A single Gson instance serialises and deserialises the user JSON.
	 */
	private static Gson gson = new Gson();
	
	
	/**
	 * Not synchronised; the context passed on the first call is kept for the life of the process,
	 * and later contexts are ignored.
	 */
	public static DelphinusApplication getInstance(Context context) {
		if (instance == null) {
			instance = new DelphinusApplication(context);
		}
		return instance;
	}

	public static List<VesselType> getVesselTypes() {
		return DelphinusApplication.vesselTypes;
	}

	public static void setVesselTypes(List<VesselType> vesselTypes) {
		DelphinusApplication.vesselTypes = vesselTypes;
	}

	/**
	 * Maps stored slider positions to an interval value.
	 */
	public int getTrackModeRecordingInterval() {
		int frequency = AppPreferences.getInstance(context).getInt("safetrx.PREFS_TRACK_ONLY_FREQUENCY");
		int freq = 0;
		// Only 0, 33, 66 and 100 are recognised, giving 30, 10, 5 and 0; any other stored value
		// also yields 0.
		switch (frequency) {
		case 0:
			freq = 30;
			break;
		case 33:
			freq = 10;
			break;
		case 66:
			freq = 5;
			break;
		case 100:
			freq  = 0;
			break;
		}

		// Example: a stored value of 66 returns 5.
		return freq;
	}
	
	
	/**
	 * Public, so callers can bypass getInstance; the constructor then replaces the shared instance
	 * itself.
	 */
	public DelphinusApplication(Context context) {
		this.context = context;
		// Set before the startup steps below, so code they call can already reach this instance
		// through getInstance.
		DelphinusApplication.instance = this;
		Iconify.with(new IcoMoonModule());
		SafeTrxEventLogger.logEvent(context, SafeTrxEventLogger.LoggableEventEnum.ON_USER_START_APPLICATION);
		
		// Reset the review status for the new year
		ReviewStatus reviewStatus = AppPreferences.getInstance(context).getReviewStatus();
		// Read, change and write back, so the updated year is persisted in AppPreferences.
		reviewStatus.setReviewYear();
		AppPreferences.getInstance(context).setReviewStatus(reviewStatus);

		// Enable WebView debugging on debuggable builds
		if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
			// Turned on only when the manifest marks the app debuggable.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Init Flurry agent if valid API KEY defined for flurryApiKey string resource:
		String flurryApiKey = context.getString(R.string.flurryApiKey);
		// An empty key resource skips Flurry setup entirely.
		if (!TextUtils.isEmpty( flurryApiKey)) {
			new FlurryAgent.Builder().
					withLogEnabled(false).
					withReportLocation(true).
					build(context, flurryApiKey);
		}

		// Create the notification channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only from Android 8 (API 26), hence the version check.
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence name = "SafeTrx Informational";
			int importance = NotificationManager.IMPORTANCE_HIGH;

			// Notifications must name the channel id "Informational" to use these settings.
			// Creating an existing channel again does not change its importance.
			NotificationChannel channel = new NotificationChannel("Informational", name, importance);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			notificationManager.createNotificationChannel(channel);
		}

	}
	
	
	public User getUser() {
		// The static cache wins when set.
		if(user!=null){
			return user;
		}
		//See if it's in shared preferences:
		String jsonUser = PreferenceManager.getDefaultSharedPreferences(context).getString("safetrx.USER", null);
		// The default of null means no user was ever saved.
		if (jsonUser != null) {
			// The parsed user is returned without being cached, so each call parses the JSON again
			// until setUser runs.
			return gson.fromJson(jsonUser, User.class);
		}

		// Null means neither cache nor preferences hold a user.
		return null;
	}

	/**
	 * Persists before caching, so the stored JSON and the static field agree once this returns.
	 */
	public void setUser(User user) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();		
		editor.putString("safetrx.USER", gson.toJson(user));
		editor.commit();
		
		// Writes the static field, not an instance field, so all instances see the new user.
		DelphinusApplication.user = user;
	}

	public AppAssistant getAssistant() {
		// Created on first use and kept for this instance.
		if (assistant == null) {
			assistant = new AppAssistant();
		}
		return assistant;
	}
	
	public void setAssistant(AppAssistant assistant) {
		this.assistant = assistant;
	}
	

	public Typeface getTypeface(String fontLoc) {
		// Creates a new Typeface from the asset path on every call.
		return Typeface.createFromAsset(context.getAssets(), fontLoc);
	}
	
	public static boolean loggingEnabled() {
		// True only with a cached user that has the logging feature; a user stored only in
		// preferences is not checked.
		return user != null
				&& user.getFeature("safetrx.FEATURE_LOGGING") != null;
	}

	public static void updateVessels(List<Vessel> vessels) {
		//Just update the user's fleet - not their photo etc.
		if (user.getVessels() == null) {
			// Expects setUser to have filled the static user; a user loaded only from preferences
			// is not seen here.
			user.setVessels(new ArrayList<Vessel>());
		} else {
			user.getVessels().clear();
		}
		// A null list leaves the user with an empty fleet.
		if (vessels != null) {
			user.getVessels().addAll(vessels);
		}
	}

	public static String getApplicationName(Context context) {
	    ApplicationInfo applicationInfo = context.getApplicationInfo();
	    // A labelRes of 0 means the label was given as plain text, not as a resource.
	    int stringId = applicationInfo.labelRes;
	    // Otherwise the label is resolved through the context, so it follows the current locale.
	    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	public static String getVersionName() {
		return "9.1.5";
	}
	
	public final Locale getLocale() {
		return context.getResources().getConfiguration().locale;
	}

	/**
	 * Retrieve the user's device id.
	 */
	public String getDeviceId() {
		return AppPreferences.getInstance(context).getDeviceId();
	}


	/**
	 * Return activity to launch first. Will be {@link SafeTrxActivity} if multiple active options
	 * or the first active feature.
	 * 
	 * @return activity class
	 */
	@SuppressWarnings("rawtypes")
	public Class launch() {
		User u = getUser();

		// With more than one active feature the menu activity is returned; otherwise the features
		// object picks the single activity to launch.
		return useMenu(u) ? SafeTrxActivity.class : u.getFeatures().getSingleLaunchActivity();
	}



	public boolean useMenu(User user) {
		// A null argument falls back to the cached or stored user.
		if ((user == null)) {
			user = getUser(); //maybe it's set in the app?
		}
		// Requires at least two active features; no user or a single feature means no menu.
		return user != null && user.getFeatures().activeFeatureCount() > 1;
	}

	public boolean useMenu() {
		return useMenu(null);
	}
	
	
	/*
	 * Whether the SIM operator's mobile country code is the supported one
	 */
	public boolean deviceSimOperatorSupported(){
		// Check if SIM operator is supported in any way:
		TelephonyManager telManager =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM operator string is the mobile country code followed by the network code; it is
		// empty when there is no SIM.
		String simOperator = telManager.getSimOperator();
		boolean simOperatorSupported = false;
		if(!TextUtils.isEmpty(simOperator)){
			// Only the first three digits, the country code, are compared; for a six-digit value
			// the last three are ignored.
			String mobileCountryCode = simOperator.substring(0, 3);
			if(context.getString(R.string.supportedMCC).equals(mobileCountryCode)){
				simOperatorSupported = true;
			}
		}
		return simOperatorSupported;
	}

	

	
	/*
	 * from static list of vessel types get activities
	 */
	public static List<Activity> getActivitiesForVesselType(String vesselTypeName) {
		// Returned when no vessel types are loaded or none matches the name.
		List<Activity> activities = new ArrayList<Activity>();
		
		if (vesselTypes != null) {
			for (int i = 0; i < vesselTypes.size(); i++) {
				VesselType vt = vesselTypes.get(i);
				// First match by exact type name wins.
				if (vt.getType().equals(vesselTypeName)) {
					return vt.getActivities();
				}
			}
		}
		// A fresh empty list each time no type matches.
		return activities;
	}
	
	
	/*
	 * get an Activity Description to matching the language and activity id
	 */
	public String getLocalisedActivityDescriptionFor(String vesselTypeName, String activityId)
	{	
		
		// Same lookup as above, so an unknown vessel type gives an empty list and a null result.
		List<Activity> activities = getActivitiesForVesselType(vesselTypeName);
		String description = null;
		// The loop does not stop at a match, so if ids repeat, the last match decides.
		for (int i = 0; i < activities.size(); i++) {
			Activity a = activities.get(i);
			if (a.get_id().equals(activityId)) {
				a.byLanguage(getLocale().getLanguage());
				description = a.byLanguage(getLocale().getLanguage());
			}
		}		
		// Null when no activity has the id; otherwise the text chosen for the current locale's
		// language code.
		return description;
	}

	public boolean hasActiveTrackOnlyTrip() {
		 // Only the performance trip counts here.
		 return TripDAO.getInstance(context).getPerformanceTrip() != null;
	}

	public boolean hasActiveTrip() {
		TripDAO tripDAO = TripDAO.getInstance(context);
		
		// Either a performance trip or an active trip is enough.
		return tripDAO.getPerformanceTrip() != null || tripDAO.getActiveTrip() != null;
	}

	public boolean hasActiveOrPendingTrip() {
		TripDAO tripDAO = TripDAO.getInstance(context);
		// Widens the check above to pending trips as well.
		return tripDAO.getPerformanceTrip() != null || tripDAO.getActiveOrPendingTrip() != null;
	}
	
	
	public static int getResourceIdentifier(Context context, String name, String defType) {
		//Try finding specific by name:
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	/*
	 * Utility for screen density
	 */
	public static int getPixelsFromDp(Context context, float dp) {
		// Density is pixels per dp, for example 2.625 on some screens.
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3 dp at
		// 2.625 gives 7.875 plus 0.5, which is 8.375, so the result is 8.
		return (int) (dp * scale + 0.5f);
	}

	/*
	 * Returns a contents of file as a string
	 */
	public static String resourceToString(Context context, int sourceId){
		
		String body = null;
		// Opens the raw resource stream; the finally block below closes it whether or not reading
		// fails.
		InputStream inputStream = context.getResources().openRawResource(sourceId);
		try{
			// The buffer is sized from available(), which the code treats as the whole remaining
			// length.
			byte[] bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			// Decoded with the platform default charset.
			body = new String(bytes);
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null if reading threw; the stack trace is printed and not rethrown.
		return body;
	}
	
	public String getClientDefaultLanguageCode() {
		return this.context.getResources().getString(R.string.defaultLanguage);
	}

	public static String translateTagTypeToEnglish(Context context, String selectedTagType) {
		// The two arrays are parallel: index i in the localised list maps to index i in the
		// English list.
		String[] localisedTagTypes = context.getResources().getStringArray(R.array.tagTypes);
		String[] englishTagTypes = context.getResources().getStringArray(R.array.defaultTagTypes);
		String value = null;
		// First exact match wins.
		for(int i = 0; i < localisedTagTypes.length; i++) {
			if (localisedTagTypes[i].equals(selectedTagType)) {
				value = englishTagTypes[i];
				break;
			}
		}

		// Null when the selected text is not in the localised array.
		return value;
	}


}
