/*
 * Defines the app's local SQLite schema and keeps it current through Android's SQLiteOpenHelper.
 * Table and column names are public constants, so the nine CREATE TABLE IF NOT EXISTS strings, the
 * upgrade steps and query code elsewhere all use one spelling. A fresh install gets every table in
 * onCreate. An existing database at a lower stored version goes through onUpgrade, which applies
 * each version step from the stored one up to DB_VERSION. Some upgrade steps reuse the full create
 * strings, so later ALTER statements can meet columns that already exist, and many of those ALTERs
 * are wrapped in catches for that reason.
 */
package ie.velvinor.delphinus.datastore;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bugfender.sdk.Bugfender;

/**
 * SQLiteOpenHelper opens the file only when getReadableDatabase or getWritableDatabase is first
 * called, and that is when onCreate or onUpgrade run, so schema work happens on that caller's
 * thread.
 */
public class DelphinusSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * The helper resolves this file name in the app's database directory; dropDatabase deletes
	 * this same name.
	 */
	private static final String DB_NAME = "delphinus.db";
	/**
	 * The helper writes this into the database file once onCreate or onUpgrade succeeds, and a
	 * stored value below it makes the helper call onUpgrade with that value as oldVersion. A
	 * schema change needs three edits: the create string for new installs, a new oldVersion < N
	 * block in onUpgrade for existing ones, and this value raised to N.
	 */
	private static final int DB_VERSION = 21;

	/**
	 * Query code uses these names, as do the create and ALTER statements; changing one here
	 * changes it for new installs only, since no upgrade step renames a table.
	 */
	public static final String DB_TABLE_NAME_JOURNEY_LOG = "journey_log";
	public static final String DB_TABLE_NAME_EVENT_LOG = "event_log";
	public static final String DB_TABLE_NAME_PING = "ping";
	public static final String DB_TABLE_NAME_TRIP = "trip";
	public static final String DB_TABLE_NAME_PERFORMANCE_TRIP = "performance_trip";
	public static final String DB_TABLE_NAME_PERFORMANCE_PING = "performance_ping";
	public static final String DB_TABLE_NAME_PENDING_PURGED_TRIP = "pending_purged_trip";
	public static final String DB_TABLE_NAME_GROUP_BATCH = "group_batch";
	public static final String DB_TABLE_NAME_MESSAGE_CENTRE = "message_centre";

	/**
	 * Column names are shared across tables, and their declared types differ by table: COLUMN_LAT
	 * is text in journey_log and both ping tables but real in message_centre. Every table's
	 * COLUMN_ID is an autoincrement integer primary key.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TILT_PITCH = "pitch";
	public static final String COLUMN_TILT_ROLL = "roll";
	public static final String COLUMN_TILT_YAW = "yaw";
	public static final String COLUMN_TEMP = "temp";
	public static final String COLUMN_BAROMETRIC_PRS = "bar";
	public static final String COLUMN_HUMIDITY = "humidity";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_INCIDENT_TYPE = "incident_type";
	/**
	 * Integer not null in both ping tables when they are freshly created; the version 12 step adds
	 * it to ping as a nullable column.
	 */
	public static final String COLUMN_IS_FASTEST = "is_fastest";
	public static final String COLUMN_PHOTO_ID = "photo_id";
	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_CREATED_DATETIME = "created_datetime";
	public static final String COLUMN_FILE_PATH = "file_path";
	/**
	 * Text in every table that has it, and not null only in pending_purged_trip.
	 */
	public static final String COLUMN_TRIP_ID = "trip_id";
	public static final String COLUMN_PING_REF_ID = "ping_ref_id";
	/**
	 * Declared integer null in ping but text not null in group_batch.
	 */
	public static final String COLUMN_TRIP_REF_ID = "trip_ref_id";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LONG = "long";
	public static final String COLUMN_DATETIME = "datetime";
	/**
	 * Integer not null in both fresh ping tables; the version 12 step adds it to ping as nullable.
	 */
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_START_DATETIME = "start_datetime";
	public static final String COLUMN_END_DATETIME = "end_datetime";
	/**
	 * Text not null in every table that has a status column.
	 */
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_BATTERY = "battery_level";
	public static final String COLUMN_HEADING = "heading";
	public static final String COLUMN_HORIZONTAL_ACCURACY = "horiz_acc";
	public static final String COLUMN_OPERATOR = "operator";
	public static final String COLUMN_SIGNAL = "signal";
	public static final String COLUMN_SPEED = "speed";
	public static final String COLUMN_VERTICAL_ACCURACY = "vert_acc";
	public static final String COLUMN_CUMULATIVE_DISTANCE = "cumulative_distance";
	public static final String COLUMN_AVERAGE_SPEED = "average_speed";
	public static final String COLUMN_INITIAL_BEARING = "initial_bearing";
	public static final String COLUMN_FINAL_BEARING = "final_bearing";
	/**
	 * SQL and cursors must use the stored names dist and time_since, not the constant names; both
	 * are not null in fresh ping tables.
	 */
	public static final String COLUMN_DISTANCE_FROM_LAST_PING = "dist";
	public static final String COLUMN_TIME_SINCE_LAST_PING = "time_since";
	/**
	 * Ping tables keep each coordinate twice, as text in COLUMN_LAT and COLUMN_LONG and as real in
	 * these two; all four are not null in a fresh table.
	 */
	public static final String COLUMN_LAT_DOUBLE = "lat_double";
	public static final String COLUMN_LONG_DOUBLE = "long_double";
	public static final String COLUMN_ETA = "eta";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_CHILD_SOULS = "child_souls";
	public static final String COLUMN_ADULT_SOULS = "adult_souls";
	public static final String COLUMN_DESTINATION_LAT = "dest_lat";
	public static final String COLUMN_DESTINATION_LONG = "dest_long";
	public static final String COLUMN_START_LAT = "start_lat";
	public static final String COLUMN_START_LONG = "start_long";
	public static final String COLUMN_VESSEL_NAME = "vessel_name";
	public static final String COLUMN_WAY_LAT = "way_lat";
	public static final String COLUMN_WAY_LONG = "way_long";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_TRANSMISSION_STATUS = "transmission_status";
	/**
	 * Not null in journey_log and both ping tables, nullable in performance_trip.
	 */
	public static final String COLUMN_TRANS_ID = "trans_id";
	/**
	 * Nullable in performance_ping and not null in group_batch; the version 17 step adds it to
	 * performance_ping.
	 */
	public static final String COLUMN_BATCH_ID = "batch_id";
	/**
	 * Not null in trip, performance_trip and pending_purged_trip; nullable in ping, where the
	 * version 9 step adds it.
	 */
	public static final String COLUMN_USERID = "user_id";
	/**
	 * Nullable in trip, where the version 10 step adds it, but not null in performance_trip.
	 */
	public static final String COLUMN_CLIENT_VERSION = "client_version";
	public static final String COLUMN_EVENT = "event";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_LOC_TIME = "loc_datetime";
	public static final String COLUMN_MEDIA_TIME = "media_datetime";
	public static final String COLUMN_SMS_OFFERED = "sms_offered";
	/**
	 * Same split as COLUMN_CLIENT_VERSION: nullable in trip, not null in performance_trip.
	 */
	public static final String COLUMN_VESSEL_REFERENCE_ID = "vessel_reference_id";
	/**
	 * This and COLUMN_OFFERED are integer not null in message_centre, so every insert there must
	 * supply both.
	 */
	public static final String COLUMN_DISABLED = "disabled";
	public static final String COLUMN_OFFERED = "offered";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_RADIUS = "radius";
	public static final String COLUMN_SOURCE = "source";
	/**
	 * Integer null in both ping tables; the version 14 step adds it.
	 */
	public static final String COLUMN_PING_STATE = "ping_state";

	/**
	 * Nullable text in trip and performance_trip, added by the version 21 step.
	 */
	public static final String COLUMN_TRIP_TOKEN = "trip_token";

	/**
	 * Found only in performance_trip. No upgrade step adds it; upgraded databases have it because
	 * the version 8 step creates performance_trip whole from the current create string.
	 */
	public static final String COLUMN_CHRONO_BASE = "chrono_base";
	/**
	 * START_TIME is integer not null and END_TIME integer null in trip and performance_trip. The
	 * version 12 step adds START_TIME to trip with default 0, so trips stored before that upgrade
	 * read 0.
	 */
	public static final String COLUMN_START_TIME = "start_time";
	public static final String COLUMN_END_TIME = "end_time";
	public static final String COLUMN_FASTEST_ONE_MIN_IDX = "fastest_one_min_idx";
	public static final String COLUMN_FASTEST_FIVE_MIN_IDX = "fastest_five_min_idx";
	/**
	 * The four emergency number columns are nullable text in trip and performance_trip; the
	 * version 13 step adds them.
	 */
	public static final String COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT = "emergencynumber_emergency_text";
	public static final String COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER = "emergencynumber_emergency_number";
	public static final String COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT = "emergencynumber_assistive_text";
	public static final String COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER = "emergencynumber_assistive_number";
	/**
	 * Nullable text in journey_log and both ping tables; the version 18 step adds it to each.
	 */
	public static final String COLUMN_PING_TIME = "ping_time";
	/**
	 * Found only in performance_ping, as a nullable column added by the version 20 step.
	 */
	public static final String COLUMN_RECORDING_FREQUENCY = "recording_frequency";

	// Journey Log Table Create Statement
	private static final String DB_CREATE_COMMENTS_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_JOURNEY_LOG
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_TILT_PITCH + " text null, "
			+ COLUMN_TILT_ROLL + " text null, "
			+ COLUMN_TILT_YAW + " text null, "
			+ COLUMN_TEMP + " text null, "
			+ COLUMN_BAROMETRIC_PRS + " text null, "
			+ COLUMN_HUMIDITY + " text null, "
			+ COLUMN_COMMENT + " text null, "
			+ COLUMN_INCIDENT_TYPE + " text null, "
			+ COLUMN_PHOTO_ID + " text null, "
			+ COLUMN_FILE_PATH + " text null, "
			+ COLUMN_TRIP_ID + " text null, "
			+ COLUMN_LAT + " text null, "
			+ COLUMN_LONG + " text null, "
			+ COLUMN_DATETIME + " text not null, "
			+ COLUMN_STATUS + " text not null,"
			+ COLUMN_BATTERY + " text null, "
			+ COLUMN_HEADING + " text null, "
			+ COLUMN_HORIZONTAL_ACCURACY + " text null, "
			+ COLUMN_OPERATOR + " text null, "
			+ COLUMN_SIGNAL + " text null, "
			+ COLUMN_SPEED + " text null, "
			+ COLUMN_TRANS_ID + " text not null, "
			+ COLUMN_VERTICAL_ACCURACY + " text null, "
			+ COLUMN_VERSION + " text not null, "
			+ COLUMN_LOC_TIME + " text null,"
			+ COLUMN_MEDIA_TIME + " text null, "
			+ COLUMN_PING_TIME + " text null"
			+ ")";

	// Trip Table Create Statement
	private static final String DB_CREATE_TRIP_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_TRIP
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_TRIP_ID + " text null, "
			+ COLUMN_USERID + " text not null, "
			+ COLUMN_START_DATETIME + " text not null, "
			+ COLUMN_END_DATETIME + " text null, "
			+ COLUMN_ADULT_SOULS + " text not null, "
			+ COLUMN_CHILD_SOULS + " text not null, "
			+ COLUMN_ETA + " text not null, "
			+ COLUMN_STATUS + " text not null, "
			+ COLUMN_DESTINATION_LAT + " text not null, "
			+ COLUMN_DESTINATION_LONG + " text not null, "
			+ COLUMN_START_LAT + " text not null, "
			+ COLUMN_START_LONG + " text not null, "
			+ COLUMN_VESSEL_NAME + " text not null, "
			+ COLUMN_TYPE + " text not null, "
			+ COLUMN_WAY_LAT + " text null, "
			+ COLUMN_WAY_LONG + " text null,"
			+ COLUMN_SMS_OFFERED + " text null, "
			+ COLUMN_CLIENT_VERSION + " text null, "
			+ COLUMN_VESSEL_REFERENCE_ID + " text null, "
			+ COLUMN_END_TIME + " integer null, "
			+ COLUMN_START_TIME + " integer not null, "
			+ COLUMN_FASTEST_ONE_MIN_IDX + " text null, "
			+ COLUMN_FASTEST_FIVE_MIN_IDX + " text null, "
			+ COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT + " text null, "
			+ COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER + " text null, "
			+ COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT + " text null, "
			+ COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER + " text null, "
			+ COLUMN_TRIP_TOKEN + " text null"
			+ ")";

	// Ping Table Create Statement
	private static final String DB_CREATE_PING_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_PING
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_TRIP_ID + " text null, "
			+ COLUMN_LAT + " text not null, "
			+ COLUMN_LONG + " text not null, "
			+ COLUMN_DATETIME + " text not null, "
			+ COLUMN_TRANS_ID + " text not null, "
			+ COLUMN_USERID + " text null, "
			+ COLUMN_STATUS + " text not null,"
			+ COLUMN_BATTERY + " text null, "
			+ COLUMN_HEADING + " text null, "
			+ COLUMN_HORIZONTAL_ACCURACY + " text null, "
			+ COLUMN_OPERATOR + " text null, "
			+ COLUMN_SIGNAL + " text null, "
			+ COLUMN_SPEED + " text null, "
			+ COLUMN_SOURCE + " text null, "
			+ COLUMN_VERTICAL_ACCURACY + " text null, "
			+ COLUMN_TRIP_REF_ID + " integer null, "
			+ COLUMN_CUMULATIVE_DISTANCE + " real null, "
			+ COLUMN_AVERAGE_SPEED + " real null, "
			+ COLUMN_FINAL_BEARING + " real null, "
			+ COLUMN_INITIAL_BEARING + " real null, "
			+ COLUMN_IS_FASTEST + " integer not null, "
			+ COLUMN_TIME + " integer not null, "
			+ COLUMN_LAT_DOUBLE + " real not null, "
			+ COLUMN_LONG_DOUBLE + " real not null, "
			+ COLUMN_DISTANCE_FROM_LAST_PING + " real not null, "
			+ COLUMN_TIME_SINCE_LAST_PING + " integer not null, "
			+ COLUMN_PING_STATE + " integer null, "
			+ COLUMN_PING_TIME + " text null"
			+ ")";

	// PerformanceTrip Table Create Statement
	private static final String DB_CREATE_PERFORMANCE_TRIP_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_PERFORMANCE_TRIP
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_TRIP_ID + " text null, "
			+ COLUMN_USERID + " text not null, "
			+ COLUMN_START_DATETIME + " text not null, "
			+ COLUMN_END_DATETIME + " text null, "
			+ COLUMN_FASTEST_ONE_MIN_IDX + " text null, "
			+ COLUMN_FASTEST_FIVE_MIN_IDX + " text null, "
			+ COLUMN_STATUS + " text not null, "
			+ COLUMN_CHRONO_BASE + " integer null, "
			+ COLUMN_TRANS_ID + " text null, "
			+ COLUMN_CLIENT_VERSION + " text not null, "
			+ COLUMN_VESSEL_REFERENCE_ID + " text not null, "
			+ COLUMN_START_TIME + " integer not null, "
			+ COLUMN_END_TIME + " integer null, "
			+ COLUMN_VESSEL_NAME + " text not null, "
			+ COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT + " text null, "
			+ COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER + " text null, "
			+ COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT + " text null, "
			+ COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER + " text null, "
			+ COLUMN_TRIP_TOKEN + " text null"
			+ ")";

	// Performance Ping Table Create Statement
	private static final String DB_CREATE_PERFORMANCE_PING_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_PERFORMANCE_PING
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_TRIP_ID + " text null, "
			+ COLUMN_LAT + " text not null, "
			+ COLUMN_LONG + " text not null, "
			+ COLUMN_DATETIME + " text not null, "
			+ COLUMN_TRANS_ID + " text not null, "
			+ COLUMN_STATUS + " text not null,"
			+ COLUMN_BATTERY + " text null, "
			+ COLUMN_HEADING + " text null, "
			+ COLUMN_HORIZONTAL_ACCURACY + " text null, "
			+ COLUMN_OPERATOR + " text null, "
			+ COLUMN_SIGNAL + " text null, "
			+ COLUMN_SPEED + " text null, "
			+ COLUMN_VERTICAL_ACCURACY + " text null,"
			+ COLUMN_CUMULATIVE_DISTANCE + " real null, "
			+ COLUMN_AVERAGE_SPEED + " real null, "
			+ COLUMN_FINAL_BEARING + " real null, "
			+ COLUMN_INITIAL_BEARING + " real null, "
			+ COLUMN_IS_FASTEST + " integer not null, "
			+ COLUMN_TIME + " integer not null, "
			+ COLUMN_LAT_DOUBLE + " real not null, "
			+ COLUMN_LONG_DOUBLE + " real not null, "
			+ COLUMN_DISTANCE_FROM_LAST_PING + " real not null, "
			+ COLUMN_TIME_SINCE_LAST_PING + " integer not null, "
			+ COLUMN_SOURCE + " text null, "
			+ COLUMN_PING_STATE + " integer null, "
			+ COLUMN_TRANSMISSION_STATUS + " text null "
			+ ","
			+ COLUMN_BATCH_ID + " text null, "
			+ COLUMN_PING_TIME + " text null, "
			+ COLUMN_RECORDING_FREQUENCY + " integer null"
			+ ")";

	// Group Batch ID Create Statement
	private static final String DB_CREATE_GROUP_BATCH_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_GROUP_BATCH
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_TRIP_REF_ID + " text not null, "
			+ COLUMN_PING_REF_ID + " text not null, "
			+ COLUMN_BATCH_ID + " text not null, "
			+ COLUMN_TRANSMISSION_STATUS + " text null"
			+ ")";

	// Event Log Table Create Statement
	private static final String DB_CREATE_EVENT_LOG_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_EVENT_LOG
			+ " ("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_EVENT
			+ " TEXT NOT NULL"
			+ ")";

	// Pending Purged Trip Table Create Statement
	private static final String DB_CREATE_PENDING_PURGE_TRIPS = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_PENDING_PURGED_TRIP
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_TRIP_ID + " text not null, "
			+ COLUMN_USERID + " text not null, "
			+ COLUMN_STATUS + " text not null"
			+ ")";

	// Message Centre Create Statement
	private static final String DB_CREATE_MESSAGE_CENTRE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DB_TABLE_NAME_MESSAGE_CENTRE
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_MESSAGE_ID + " text not null, "
			+ COLUMN_CREATED_DATETIME + " text not null, "
			+ COLUMN_TITLE + " text not null, "
			+ COLUMN_MESSAGE + " text not null, "
			+ COLUMN_RADIUS + " real null, "
			+ COLUMN_LAT + " real null, "
			+ COLUMN_LONG + " real null,"
			+ COLUMN_DISABLED + " integer not null,"
			+ COLUMN_TIMESTAMP + " real not null, "
			+ COLUMN_OFFERED + " integer not null"
			+ ")";

	/**
	 * Names every performance_ping column in the order of its create string. A query with this
	 * projection returns columns in that order, whatever order the table stores them in. A column
	 * added to performance_ping is missing from such queries until it is listed here.
	 */
	public static final String[] ALL_PERF_PING_COLUMNS = new String[] {
			COLUMN_ID,
			COLUMN_TRIP_ID,
			COLUMN_LAT,
			COLUMN_LONG,
			COLUMN_DATETIME,
			COLUMN_TRANS_ID,
			COLUMN_STATUS,
			COLUMN_BATTERY,
			COLUMN_HEADING,
			COLUMN_HORIZONTAL_ACCURACY,
			COLUMN_OPERATOR,
			COLUMN_SIGNAL,
			COLUMN_SPEED,
			COLUMN_VERTICAL_ACCURACY,
			COLUMN_CUMULATIVE_DISTANCE,
			COLUMN_AVERAGE_SPEED,
			COLUMN_FINAL_BEARING,
			COLUMN_INITIAL_BEARING,
			COLUMN_IS_FASTEST,
			COLUMN_TIME,
			COLUMN_LAT_DOUBLE,
			COLUMN_LONG_DOUBLE,
			COLUMN_DISTANCE_FROM_LAST_PING,
			COLUMN_TIME_SINCE_LAST_PING,
			COLUMN_SOURCE,
			COLUMN_PING_STATE,
			COLUMN_TRANSMISSION_STATUS,
			COLUMN_BATCH_ID,
			COLUMN_PING_TIME,
			COLUMN_RECORDING_FREQUENCY
	};

	/**
	 * The Bugfender log calls in onUpgrade use this tag, which is the fully qualified class name.
	 */
	private static final String TAG = DelphinusSQLiteOpenHelper.class.getName();

	/**
	 * Opens delphinus.db at DB_VERSION with the default cursor factory (null).
	 */
	public DelphinusSQLiteOpenHelper(Context context) {
		this(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Lets a caller choose the file name and target version. The version given here, not
	 * DB_VERSION, decides whether onUpgrade runs and which steps apply, and dropDatabase still
	 * deletes DB_NAME.
	 */
	public DelphinusSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Deletes DB_NAME through the Context, whatever name was passed to the four-argument
	 * constructor. A helper opened afterwards finds no file, so onCreate builds the schema again.
	 */
	public void dropDatabase(Context context) {
		context.deleteDatabase(DB_NAME);
	}

	/**
	 * Runs only when the file has no schema version yet. It builds all nine tables at the current
	 * schema, so no upgrade step runs after it. IF NOT EXISTS in each string lets onUpgrade reuse
	 * the same strings for tables that may already exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// None of these tables has foreign keys, so their creation order has no effect. The helper
		// runs onCreate inside a transaction, so a failing statement leaves no partial schema
		// behind.
		db.execSQL(DB_CREATE_TRIP_TABLE);
		db.execSQL(DB_CREATE_PING_TABLE);
		db.execSQL(DB_CREATE_COMMENTS_TABLE);
		db.execSQL(DB_CREATE_PERFORMANCE_TRIP_TABLE);
		db.execSQL(DB_CREATE_PERFORMANCE_PING_TABLE);
		db.execSQL(DB_CREATE_EVENT_LOG_TABLE);
		db.execSQL(DB_CREATE_PENDING_PURGE_TRIPS);
		db.execSQL(DB_CREATE_GROUP_BATCH_TABLE);
		db.execSQL(DB_CREATE_MESSAGE_CENTRE_TABLE);
	}

	/**
	 * The helper calls this when the stored version is below the target, and oldVersion is the
	 * stored value. It wraps this call and the version update in one transaction. An SQLException
	 * that escapes from here rolls back every step and leaves the stored version unchanged. The
	 * caught ones only print a stack trace, and the upgrade goes on.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Logged before any step, so the start and target versions appear in the Bugfender log
		// even if a later step throws.
		Bugfender.i(TAG, "Upgrading SafeTrx database from version " + oldVersion + " to " + newVersion);
		// Each block tests oldVersion alone, so the steps add up and run in ascending order. A
		// database at version 4 runs every block through the version 21 block, and one at version
		// 20 runs only the last block. No block tests for 7, so a database at 6 goes straight to
		// the version 8 step. New steps go at the end with the next number.
		if (oldVersion < 5) {
			Bugfender.i(TAG, "Adding media_datetime schema support.");
			db.execSQL("alter table " + DB_TABLE_NAME_JOURNEY_LOG + " add column " + DelphinusSQLiteOpenHelper.COLUMN_MEDIA_TIME + " text null");
		}
		if (oldVersion < 6) {
			Bugfender.i(TAG, "Adding sms_offered schema support.");
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + DelphinusSQLiteOpenHelper.COLUMN_SMS_OFFERED + " text null");
		}
		if (oldVersion < 8) {
			Bugfender.i(TAG, "Adding source column to ping table.");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + DelphinusSQLiteOpenHelper.COLUMN_SOURCE + " text null");
			Bugfender.i(TAG, "Creating performance trip and ping tables.");
			// Both performance tables are built from the current create strings, so they already
			// hold every column that later steps add to them: ping_state, transmission_status,
			// batch_id, ping_time, recording_frequency, the emergency number columns and
			// trip_token. For a database below version 8, the later ALTERs on these tables
			// therefore meet existing columns and throw.
			db.execSQL(DB_CREATE_PERFORMANCE_TRIP_TABLE);
			db.execSQL(DB_CREATE_PERFORMANCE_PING_TABLE);
		}
		if (oldVersion < 9) {
			Bugfender.i(TAG, "Adding userId column to ping table.");
			// Added as nullable text, so existing ping rows get a null user id.
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + DelphinusSQLiteOpenHelper.COLUMN_USERID + " text null");
		}
		if (oldVersion < 10) {
			Bugfender.i(TAG, "Adding vesselReferenceId and clientVersion columns to trip table.");
			// Both trip columns are nullable, so existing trips read null for them; SQLite's ADD
			// COLUMN cannot add NOT NULL without a non-null default.
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " +
					DelphinusSQLiteOpenHelper.COLUMN_VESSEL_REFERENCE_ID + " text null;");
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + DelphinusSQLiteOpenHelper.COLUMN_CLIENT_VERSION + " text null");

			Bugfender.i(TAG, "Adding tripRefId column to ping table.");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + DelphinusSQLiteOpenHelper.COLUMN_TRIP_REF_ID + " integer null;");
		}
		if (oldVersion < 11) {
			Bugfender.i(TAG, "Adding event_log table to SafeTrx database.");
			// Reuses the onCreate string, so upgraded and fresh databases get the same event_log
			// layout.
			db.execSQL(DB_CREATE_EVENT_LOG_TABLE);
		}
		if (oldVersion < 12) {
			Bugfender.i(TAG, "Extending alert trip model to support performance playback.");
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_FASTEST_ONE_MIN_IDX + " text null;");
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_FASTEST_FIVE_MIN_IDX + " text null");
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_END_TIME + " integer null");
			// SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given. The
			// default 0 makes the column acceptable, and every trip row present at upgrade time
			// holds 0.
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_START_TIME + " integer default 0 not null");

			Bugfender.i(TAG, "Extending alert trip ping model to support performance playback.");
			// These are added as nullable even though a fresh ping table declares is_fastest,
			// time, lat_double, long_double, dist and time_since not null, because ADD COLUMN
			// cannot add NOT NULL without a default. An upgraded database therefore accepts nulls
			// in them that a fresh one rejects.
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_CUMULATIVE_DISTANCE + " real null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_AVERAGE_SPEED + " real null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_FINAL_BEARING + " real null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_INITIAL_BEARING + " real null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_IS_FASTEST + " integer null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_TIME + " integer null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_LAT_DOUBLE + " real null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_LONG_DOUBLE + " real null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_DISTANCE_FROM_LAST_PING + " real null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_TIME_SINCE_LAST_PING + " integer null");
			db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_END_DATETIME + " text null");
		}
		if (oldVersion < 13) {
			// The trip ALTERs are not caught but the performance_trip ones are. For example, a
			// database at version 7 got performance_trip with these four columns from the version
			// 8 step, so each ALTER on it throws a duplicate column error, which is caught before
			// the next column is tried.
			Bugfender.i(TAG, "Extending alert and performance trip models to support emergency numbers.");
			// Add emergency number text and number fields
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT + " text null");
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER + " text null");
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT + " text null");
			db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER + " text null");
			// Perf trip tables
			try {
				// Each column has its own try, so a failure on one does not skip the ones after
				// it.
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_TRIP + " add column " + COLUMN_EMERGENCYNUMBER_EMERGENCY_TEXT + " text null");
			} catch (SQLException ex) {
				// Caught errors go to standard error through printStackTrace, not to Bugfender.
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_TRIP + " add column " + COLUMN_EMERGENCYNUMBER_EMERGENCY_NUMBER + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_TRIP + " add column " + COLUMN_EMERGENCYNUMBER_ASSISTIVE_TEXT + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_TRIP + " add column " + COLUMN_EMERGENCYNUMBER_ASSISTIVE_NUMBER + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if (oldVersion < 14) {
			Bugfender.i(TAG, "Extending ping model to support ping state.");
			try {
				// Caught on both tables. A database at version 7 reaches this block with a
				// performance_ping from the version 8 step that already has ping_state, so the
				// second ALTER throws and is caught.
				db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_PING_STATE + " integer null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_PING + " add column " + COLUMN_PING_STATE + " integer null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if (oldVersion < 15) {
			Bugfender.i(TAG, "Extending performance ping model to support ping transmission state.");
			try {
				// A performance_ping made by the version 8 step already has transmission_status;
				// the catch lets the upgrade continue.
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_PING + " add column " + COLUMN_TRANSMISSION_STATUS + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if (oldVersion < 16) {
			Bugfender.i(TAG, "Creating pending purged trip table.");
			// Uses the same create string as onCreate, so the upgraded table matches a fresh one.
			db.execSQL(DB_CREATE_PENDING_PURGE_TRIPS);
		}
		if (oldVersion < 17) {
			Bugfender.i(TAG, "Creating group batch id table.");
			db.execSQL(DB_CREATE_GROUP_BATCH_TABLE);
			try {
				// A performance_ping made by the version 8 step already has batch_id, and the
				// caught error lets the block finish.
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_PING + " add column " + COLUMN_BATCH_ID + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if (oldVersion < 18) {
			Bugfender.i(TAG, "Extending all ping tables to support ping_time.");

			db.execSQL(DB_CREATE_GROUP_BATCH_TABLE);
			try {
				// ping_time goes onto performance_ping, journey_log and ping, each in its own try
				// so that one failure does not stop the rest.
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_PING + " add column " + COLUMN_PING_TIME + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table " + DB_TABLE_NAME_JOURNEY_LOG + " add column " + COLUMN_PING_TIME + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table " + DB_TABLE_NAME_PING + " add column " + COLUMN_PING_TIME + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if (oldVersion < 19) {
			Bugfender.i(TAG, "Creating message_centre table to support Message Centre feature.");
			try {
				// Created from the onCreate string, so upgraded and fresh databases share the
				// message_centre layout.
				db.execSQL(DB_CREATE_MESSAGE_CENTRE_TABLE);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if (oldVersion < 20) {
			Bugfender.i(TAG, "Adding recording_interval column to performance ping.");
			try {
				// The column is nullable, so performance pings stored before this step read null.
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_PING + " add column " + COLUMN_RECORDING_FREQUENCY + " integer null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		if (oldVersion < 21) {
			Bugfender.i(TAG, "Adding trip token to trips and performance trips.");
			// Both ALTERs share one try: the trip ALTER runs first, and if it throws, the
			// performance_trip ALTER is skipped. For a database below version 8, the
			// performance_trip ALTER throws because the version 8 step already created trip_token
			// there. The catch then ends the block, and onUpgrade returns normally.
			try {
				db.execSQL("alter table " + DB_TABLE_NAME_TRIP + " add column " + COLUMN_TRIP_TOKEN + " text null");
				db.execSQL("alter table " + DB_TABLE_NAME_PERFORMANCE_TRIP + " add column " + COLUMN_TRIP_TOKEN + " text null");
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
}
