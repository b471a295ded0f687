/*
 * Gathers the program's shared constant values: a metre-to-nautical-mile factor, request and
 * permission codes, intent extra and action names, preference keys, notification channel IDs,
 * status strings and time intervals in milliseconds. Every field in an interface is implicitly
 * public, static and final, so any class can read these through the interface name or by
 * implementing it. The primitive and String fields are compile-time constants that the compiler
 * copies into each class that reads them, so a changed value only takes effect in classes
 * recompiled against it. Many String values act as keys, so readers and writers agree only while
 * they share the same text.
 */
package ie.velvinor.delphinus;

public interface DelphinusConstants {

	/**
	 * Multiplying a length in metres by this factor gives nautical miles: 1852 m × 0.000539957 ≈
	 * 1.0000 nm, and 5000 m × 0.000539957 ≈ 2.70 nm.
	 */
	double NM_IN_A_METRE  = 0.000539957;

	String APPTAG="SafeTrx";

	int MINIMUM_TRIP_DURATION=15;

	/**
	 * These four codes, in the 11000 and 12000 ranges, differ from each other and from the
	 * permission codes 0 to 10 below, so a handler receiving any of them can tell them apart by
	 * value alone.
	 */
	int SELECT_IMAGE_REQUEST_CODE = 11000;
	int RETAKE_PHOTO_REQUEST_CODE = 11001;
	int INCIDENT_PHOTO_REQUEST = 12000;
	int INCIDENT_PHOTO_LIBRARY_REQUEST = 12001;

	/**
	 * Keys from here on are matched as exact text, so changing a key's text makes values already
	 * saved or sent under the old text unreachable, even when every reader uses the constant.
	 */
	String PREF_USER = "safetrx.USER";
	String PREF_PURCHASE_TOKEN = "SAFETRX_PURCHASE_TOKEN";
	String EXTRA_USER_ID = "user_id";
	String EXTRA_KEY_TRIP_POINT_ID = "trip_point_id";
	String CUSTOM_LANGUAGE_CODE = "en"; // this is the ISO two character language code in lower case
	String EXTRA_LANGUAGE_CODE="safetrx.EXTRA_LANGUAGE_CODE";
	String FILE_PATH = "FILE_PATH";
	String TRIP_END_TIME_EXTRA = "safetrx.TRIP_END_TIME_EXTRA";
	String TRIP_START_TIME_EXTRA = "safetrx.TRIP_START_TIME_EXTRA";
	String TRIP_TOKEN_EXTRA = "safetrx.TRIP_TOKEN_EXTRA";
	String END_POINT_EXTRA = "safetrx.END_POINT_EXTRA";
	String START_POINT_EXTRA = "safetrx.START_POINT_EXTRA";
	String START_EMERGENCY_TRACKING_ACTION = "safetrx.START_EMERGENCY_TRACKING_ACTION";
	String PERF_PING_TIME_EXTRA = "safetrx.PERF_PING_TIME_EXTRA";
	String PERF_PING_TIME_ACTION = "safetrx.PERF_PING_TIME_ACTION";
	String PERF_PING_SPEED_EXTRA = "safetrx.PERF_PING_SPEED_EXTRA";
	String PERF_PING_SPEED_ACTION = "safetrx.PERF_PING_SPEED_ACTION";
	String TRIP_FASTEST_ONE_MIN_EXTRA = "safetrx.TRIP_FASTEST_ONE_MIN_EXTRA";
	String TRIP_FASTEST_FIVE_MIN_EXTRA = "safetrx.TRIP_FASTEST_FIVE_MIN_EXTRA";
	String LAST_SUCCESSFUL_SUB_CHECK_TIMESTAMP = "LAST_SUCCESSFUL_SUB_CHECK_TIMESTAMP";
	String SKU_SAFETRX_SUBSCRIPTION = "delphinus_sar_subscription";
	String TRACK_ME_EXTRA = "safetrx.TRACK_ME_EXTRA";
	String TRACKING_MODE_EXTRA = "safetrx.TRACKING_MODE_EXTRA";
	String SAFETRX_MODE_EXTRA = "safetrx.SAFETRX_MODE";
	String PHOTO_INCIDENT = "PHOTO_INCIDENT";
	String REPORT_INTENT_PENDING = "REPORT_INTENT_PENDING";
	String REPORT_INTENT_LAT = "lat";
	String REPORT_INTENT_LONG = "long";
	String REPORT_INTENT_ACCURACY = "accuracy";
	String REPORT_INTENT_TIME = "time";
	String REPORT_INTENT_DATE = "date";
	String VERSION = "version";
	String WELCOME = "welcome";
	String EULA = "eula";
	String TOS = "tos";
	String ZERO_TIME = "00";
	String MESSAGE_PREFIX = "MESSAGE_";
	String MESSAGE_STATE_VIEWED = "VIEWED";
	String MESSAGE_STATE_MARKED = "MARKED";
	String TRIP_ID_EXTRA = "TRIP_ID_EXTRA";
	String POINT_SELECTION = "pointSelection";
	String TRIP_POINT_EDITABLE = "tripPointEditable";
	String SAIL_PLAN_START_POINT = "SAIL_PLAN_START_POINT";
	String SAIL_PLAN_WAY_POINT = "SAIL_PLAN_WAY_POINT";
	String SAIL_PLAN_END_POINT = "SAIL_PLAN_END_POINT";
	String USERNAME = "DELPHINUS_USERNAME";
	String SIGNAL_STRENGTH = "DELPHINUS_SIGNAL_STRENGTH";
	String REPORT_FILTER = "trip_in_progress_report";
	String MAP_CACHE_REFRESH_DATE = "safetrx.MAP_CACHE_REFRESH_DATE";
	String PASSWORD = "DELPHINUS_PASSWORD";
	String SAVED_ACTIVITY = "savedActivity";
	String PERFORMANCE_MODE_EXTRA = "safetrx.PERFORMANCE_MODE";
	String FLOTILLA_PASSWORD = "<FLOTILLA_PASSWORD>";
	String FLOTILLA_USERNAME = "safetrx-api";
	String PERFORMANCE_REPORTS_MODE_EXTRA = "safetrx.PERFORMANCE_REPORTS_MODE";
	String PREFS_DEVICE_ID = "safetrx.DEVICE_ID";
	String PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP = "safetrx.PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP";
	String PREFS_ENC_WARNING_SHOW_TRIP_REVIEW = "safetrx.PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP";
	String ENC_FLAG = "enc_flag";
	String NAME_EXTRA = "ie.velvinor.delphinus.NAME_EXTRA";
	int UPDATE_TRIP_REQUEST = 1;
	String PREFS_TRACK_ONLY_FREQUENCY = "safetrx.PREFS_TRACK_ONLY_FREQUENCY";
	String PREFS_SELECTED_MAP_TYPE = "safetrx.PREFS_SELECTED_MAP_TYPE";
	String PREFS_TILESET_MODIFIED = "safetrx.PREFS_TILESET_MODIFIED";
	String PERFORMANCE_UPLOAD_STATUS_EXTRA = "safetrx.PERFORMANCE_UPLOAD_STATUS_EXTRA";
	String PERFORMANCE_TRIP_ID_EXTRA = "safetrx.PERFORMANCE_TRIP_ID_EXTRA";
	String PERFORMANCE_TRIP_UPLOADED_ACTION = "safetrx.PERFORMANCE_TRIP_UPLOADED_ACTION";
	String UPLOAD_IN_PROGRESS = "upload_in_progress";
	int TRIP_UPDATED = 2;

	/**
	 * REQUEST_LOCATION shares the value 1 with UPDATE_TRIP_REQUEST, and REQUEST_CALL_PHONE shares
	 * 2 with TRIP_UPDATED, so code that receives both kinds must separate them by where the value
	 * arrives, not by the number alone.
	 */
	int REQUEST_ALL = 0;
	int REQUEST_LOCATION = 1;
	int REQUEST_CALL_PHONE = 2;
	int REQUEST_CONTACTS = 3;
	int REQUEST_EMERGENCY_CALL = 4;
	int REQUEST_CAMERA = 5;
	int REQUEST_CAMERA_AND_STORAGE = 6;
	int REQUEST_INCIDENT_PHOTO_CAMERA_PERMISSIONS = 7;
	int REQUEST_INCIDENT_PHOTO_LIBRARY_PERMISSIONS = 8;
	int REQUEST_BACKGROUD_LOCATION = 9;
	int REQUEST_READ_PHONE_STATE = 10;


	String EXTRA_VESSEL_ID = "safetrx.EXTRA_VESSEL_ID";
	String EXTRA_SAFETY_INFO_POSITION = "safetrx.EXTRA_SAFETY_INFO_POSITION";
	String EXTRA_MESSAGE_CENTRE_MESSAGE = "safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE";
	String EXTRA_MESSAGE_CENTRE_LAST_BROADCAST = "safetrx.EXTRA_MESSAGE_CENTRE_LAST_BROADCAST";
	String EXTRA_MESSAGE_CENTRE_MESSAGE_ID = "safetrx.EXTRA_MESSAGE_CENTRE_MESSAGE_ID";
	String EXTRA_LATITUDE = "safetrx.EXTRA_LATITUDE";
	String EXTRA_LONGITUDE = "safetrx.EXTRA_LONGITUDE";
	String EXTRA_LATLNG = "safetrx.EXTRA_LATLNG";
	String EXTRA_DEEPLINK_MAP_TRIP_ID = "safetrx.EXTRA_DEEPLINK_MAP_TRIP_ID";
	String EXTRA_DEEPLINK_MAP_EXTRA = "safetrx.EXTRA_DEEPLINK_MAP_EXTRA";
	String EXTRA_AUTO_USER_ID = "safetrx.EXTRA_AUTO_USER_ID";
	String EXTRA_AUTO_USER_FIRST_NAME = "safetrx.EXTRA_AUTO_USER_FIRST_NAME";
	String EXTRA_AUTO_USER_LAST_NAME = "safetrx.EXTRA_AUTO_USER_LAST_NAME";
	String EXTRA_AUTO_USER_EMAIL_ADDRESS = "safetrx.EXTRA_AUTO_EMAIL_ADDRESS";
	String EXTRA_AUTO_USER_PASSWORD = "safetrx.EXTRA_AUTO_USER_PASSWORD";
	String EXTRA_AUTO_USER_PHONE_NUMBER = "safetrx.EXTRA_AUTO_USER_PHONE_NUMBER";


	String EXTRA_EMERGENCY_CONTACT = "safetrx.EXTRA_EMERGENCY_CONTACT";
	String EXTRA_HELP_CENTRE_POSITION = "safetrx.EXTRA_HELP_CENTRE_POSITION";
	String EXTRA_GROUP_ACTIVITY = "safetrx.EXTRA_GROUP_ACTIVITY";
	String EXTRA_ABOUT_MENU_POSITION = "safetrx.EXTRA_ABOUT_MENU_POSITION";
	String EXTRA_ASSET = "safetrx.EXTRA_ASSET";
	String EXTRA_EMERGENCY_TRACKING = "safetrx.EXTRA_EMERGENCY_TRACKING";
	String EXTRA_ASSISTANCE_TRACKING = "safetrx.EXTRA_ASSISTANCE_TRACKING";
	String EXTRA_DATE_TIME = "DATE_TIME";
	String EMERGENCY_SERVICE = "EMERGENCY_SERVICE";
	String ASSISTIVE_SERVICE = "ASSISTIVE_SERVICE";
	String ACTION_LOGOUT = "safetrx.ACTION_LOGOUT";
	String ACTION_MESSAGE_CENTRE_MESSAGE_AVAILABLE = "safetrx.ACTION_MESSAGE_CENTRE_MESSAGE_AVAILABLE";

	// MENU POSITIONs
	String BROADCAST_MESSAGE ="safetrx.BROADCAST_MESSAGE";
	String ACTION_ABOUT_MENU_POSITION = "safetrx.ACTION_ABOUT_MENU_POSITION";
	String ACTION_SAFETY_INFO_POSITION = "safetrx.ACTION_SAFETY_INFO_POSITION";
	String ACTION_WEATHER_SERVICE_ERROR = "safetrx.ACTION_WEATHER_SERVICE_ERROR";
	String ACTION_HELP_CENTRE_POSITION = "safetrx.ACTION_HELP_CENTRE_POSITION";
	String ACTION_PORT_INFO_ROW_CLICKED = "safetrx.ACTION_PORT_INFO_ROW_CLICKED";

	// FIREBASE / FLOTILLA
	String NEW_USER_REGISTRATION = "NEW_USER_REGISTRATION";

	String BROADCAST_SMART_ALERT_NETWORK = "safetrx.BROADCAST_SMART_ALERT_NETWORK";
	String BROADCAST_SMART_ALERT_NOTIFICATION = "safetrx.BROADCAST_SMART_ALERT_NOTIFICATION";
	String BROADCAST_VEHICLE_UPDATED = "safetrx.BROADCAST_VEHICLE_UPDATED";
	String BROADCAST_ACCOUNT_UPDATED = "safetrx.BROADCAST_ACCOUNT_UPDATED";
	String BROADCAST_NOTIFICATION_FLAG_ALPHA = "safetrx.BROADCAST_NOTIFICATION_FLAG_ALPHA";
	String BROADCAST_NOTIFICATION_COUNT_UPDATE = "safetrx.BROADCAST_NOTIFICATION_COUNT_UPDATE";
	String BROADCAST_USER_ID = "safetrx.BROADCAST_USER_ID";
	String PHONE_NUMBER_VERIFIED ="safetrx.PHONE_NUMBER_VERFIED";
	String ONE_SIGNAL_PROVIDER = "oneSignal.android";
	String EXTRA_TRIP_ID = "TRIP_ID";
	String BROADCAST_TRIP_STARTED = "safetrx.BROADCAST_TRIP_STARTED";
	String BROADCAST_TRIP_STOPPED = "safetrx.BROADCAST_TRIP_STOPPED";
	String BROADCAST_CHECK_FOR_ACTIVE_TRIP= "safetrx.CHECK_FOR_ACTIVE_TRIP";
	String BROADCAST_EXTRA_FLAG_ALPHA_CODE= "safetrx.BROADCAST_EXTRA_FLAG_ALPHA_CODE";
	String SELF_TEST_LAT_EXTRA = "SELF_TEST_LAT_EXTRA";
	String SELF_TEST_LNG_EXTRA = "SELF_TEST_LNG_EXTRA";
	String FLAG_ALPHA_ACTIVE = "flag_alpha_active";

	String FEATURE_LOGGING="safetrx.FEATURE_LOGGING";
	String FEATURE_PERFORMANCE="safetrx.FEATURE_PERFORMANCE";
	String FEATURE_WEATHER="safetrx.FEATURE_WEATHER";
	String FEATURE_SMS_DONATE="safetrx.FEATURE_SMS_DONATE";
	String FEATURE_SAILING="safetrx.FEATURE_SAILING";
	String FEATURE_CHECKLIST="safetrx.FEATURE_CHECKLIST";
	String FEATURE_EXT_WEB_LINL="safetrx.FEATURE_EXT_WEB_LINK";
	String EXTRA_CHECKLIST_PAGE="safetrx.EXTRA_CHECKLIST_PAGE";
	String SMS_DONATE_SERIALIZED_NAME = "sms_donate";

	int DEFAULT_RADIUS = 150;

	int EDIT_GEOPOINT = 0;
	int GEOPOINT_EDIT_OK = 1;
	int GEOPOINT_EDIT_NO_PRESS = 2;
	/**
	 * The four levels take the distinct values 0, 33, 66 and 100, so each can be told apart by
	 * equality; a value such as 50 equals none of them.
	 */
	int THIRTY_MINUTE_FREQUENCY = 0;
	int TEN_MINUTE_FREQUENCY = 33;
	int FIVE_MINUTE_FREQUENCY = 66;
	int CONTINUOUS_FREQUENCY = 100;
	int PING_BATCH_SIZE = 500;
	/**
	 * In the standard Java date pattern letters, dd is day, MM month, yy a two-digit year, HH the
	 * 24-hour hour and mm minutes, so this form carries no seconds and no zone.
	 */
	String DELPHINUS_SIMPLE_DATETIME_FORMAT = "dd-MM-yy HH:mm";
	/**
	 * Adds a four-digit year, seconds and a Z zone offset such as +0000, so text written with one
	 * of these two patterns cannot be parsed with the other.
	 */
	String DELPHINUS_DATETIME_FORMAT = "dd/MM/yyyy HH:mm:ss Z";
	String SHARED_PREFERENCE = "DELPHINUS_SHARED_PREFERENCES";

	/**
	 * At -9999 this lies far below zero, so it cannot be mistaken for a real distance, which is
	 * never negative; MAX_DISTANCE below is 0, a separate value.
	 */
	float NULL_DISTANCE = -9999f;
	int MAX_DISTANCE = 0;
	String PENDING_UPLOAD = "pending_upload";
	String NEW_POINTS = "newPoints";
	String UPLOAD_ERROR = "upload_error";
	String UPLOAD_COMPLETE = "upload_complete";
	String LOCATION_PENDING = "location_pending";
	String NEIGHBOUR_HELP_SERVICE = "NEIGHBOUR_HELP_SERVICE";
	String CURRENT_POSITION = "CURRENT_POSITION";
	String CHANNEL_ID = "default_channel_id";
	String SAFETRX_INFORMATIONAL_NOTIFICATION_CHANNEL_ID = "Informational";
	/**
	 * Both levels are floats, with critical at 10 below warning at 30, so a reading of 20 falls
	 * under the warning level but stays above the critical one.
	 */
	float CRITICAL_BATTERY_LEVEL = 10.0f;
	float WARNING_BATTERY_LEVEL = 30.0f;
	String BATTERY_CHANNEL_ID = "battery_channel_id";
	String ESCALATION_CHANNEL_ID = "escalation_channel_id";
	String IGNORE_MARKER_INFO_CONTENTS = "IGNORE_MARKER_INFO_CONTENTS";
	/**
	 * 5 × 60 × 1000 = 300,000 milliseconds, five minutes; the two distances below are plain ints,
	 * and the warning distance of 2000 is twice the normal 1000.
	 */
	int NORM_MIN_TIME = 5 * 60 * 1000;
	int NORM_MIN_DISTANCE = 1000;
	int WARNING_MIN_DISTANCE = 2000;
	String EXTRA_KEY_RADIUS = "radius";
	String EXTRA_KEY_TRIP_ID = "trip_id";
	String EXTRA_KEY_FORCEREFRESH = "force_refresh";
	String EXTRA_KEY_LOC_PROV_USE_WARNING_MIN_DIST = "use_warning_min_dist";
	/**
	 * The key text stored and sent is disable_gps_provider, so readers must match that text,
	 * whatever the constant is called.
	 */
	String EXTRA_KEY_LOC_PROV_EXPAND_DISTANCE_FILTER = "disable_gps_provider";
	String EXTRA_KEY_LOC_PROV_DISABLE_ALL = "disable_all_loc_providers";
	String EXTRA_KEY_LOC_PROV_ENABLE_ALL = "enable_all_loc_providers";
	String EXTRA_KEY_LOCATION ="location";
	String ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED= "ie.velvinor.delphinus.active_location_update_provider_disabled";
	/**
	 * Each interval is worked out in int arithmetic; the largest, 30 × 60 × 1000 = 1,800,000 ms,
	 * fits well under the int limit of 2,147,483,647.
	 */
	int TRACK_ONLY_MODE_FIVE_MINUTES = 5 * 60 * 1000;
	int TRACK_ONLY_MODE_TEN_MINUTES = 10 * 60 * 1000;
	int TRACK_ONLY_MODE_THIRTY_MINUTES = 30 * 60 * 1000;
	/**
	 * Declared long, but 15 × 60 × 1000 is computed as an int and then widened to 900,000 ms,
	 * fifteen minutes; MAX_TIME below holds the same value.
	 */
	long ALARM_INTERVAL = 15 * 60 * 1000;
	int LOCATION_MODE_OFF = 0;
	int LOCATION_MODE_SENSORS_ONLY = 1;
	int LOCATION_MODE_BATTERY_SAVING = 2;
	int LOCATION_MODE_HIGH_ACCURACY = 3;

	long MAX_TIME = 15 * 60 * 1000;

	/**
	 * PENDING is lower case while IN_PROGRESS and COMPLETED are upper case; String.equals is
	 * case-sensitive, so text compared against these must use exactly the case shown.
	 */
	String PENDING = "pending";
	String IN_PROGRESS = "IN_PROGRESS";
	String COMPLETED = "COMPLETED";

	String YES = "yes";
	String NO = "no";
	String ACTIVE_TRIP_HAS_VESSEL = "active_trip_has_vessel";
	String EMERGENCY_TRIP = "emergency_trip";

	String EMERGENCY_ALERT_TRIP_ID_EXTRA = "EMERGENCY_ALERT_TRIP_ID_EXTRA";
	String ACTIVE_EMERGENCY_TRIP = "active_emergency_trip";
	String ACTIVE_ASSISTANCE_TRIP = "active_assistance_trip";
	/**
	 * These statuses are the Strings "1" and "2", not ints, so they must be compared with equals
	 * against text; the int 1 or the text " 1" will not match.
	 */
	String IN_TRIP_STATUS = "1";
	String OUT_OF_TRIP_STATUS = "2";

	/**
	 * 30 × 1000 = 30,000 ms, thirty seconds, for both refresh times.
	 */
	int EMERGENCY_TRACKING_SCREEN_REFRESH_TIME = 30 * 1000;
	int EMERGENCY_CALL_SCREEN_REFRESH_TIME = 30 * 1000;

	/**
	 * Boxed Double rather than double, so these two are not compile-time constants and are not
	 * copied into reading classes; DEFAULT_LNG is given the same object reference as DEFAULT_LAT,
	 * and both hold 0.0.
	 */
	Double DEFAULT_LAT=0.0;
	Double DEFAULT_LNG=DEFAULT_LAT;
	float ANCHOR_U = 0.55F;
	float ANCHOR_V = 0.77F;
	int CHARACTER_COUNT_LIMIT = 140;

	String CLOSED = "closed";
	String OPERATOR_CLOSED = "OPERATOR CLOSED";
	String FROM_TRIP_HISTORY = "safetrx.FROM_TRIP_HISTORY";

	String TRACKING = "tracking";
	String SUSPENDED = "suspended";
	String ACTIVE = "active";
	String UPLOAD_ON_CONNECTED = "upload_on_connected";
	String UPLOAD_EMERGENCY_ON_CONNECTED = "upload_emergency_on_connected";
	String PENDING_CLOSE = "pending_close";
	String ORPHANED = "orphaned";
	String SUBMITTED = "submitted";
	String SUSPENDED_TRIP = "suspended_trip";
	String PRE_EXISTING_TRACK_ONLY_TRIP = "pre_existing_track_only_trip";

	/**
	 * The continuous and one-time distances are separate constants that both hold 10, so each has
	 * to be edited on its own line.
	 */
	int TRACK_ONLY_MODE_CONTINUOUS_DISTANCE = 10;
	int TRACK_ONLY_MODE_ONE_TIME_DISTANCE = 10; // 10 metres

}
