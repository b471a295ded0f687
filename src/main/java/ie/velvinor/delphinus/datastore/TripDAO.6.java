package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.EmergencyNumberResponse;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each read here returns null or an empty list on failure instead of throwing. Each write runs in
 * its own transaction, or in the caller's database for the purge.
 */
public class TripDAO {

	private static final String TAG;
	
	private static DelphinusSQLiteOpenHelper dbHelper;
	private Context context;
	
	/**
	 * Returns the first trip that is tracking or suspended, or null if there is none or the query
	 * fails.
	 */
	public PerformanceTrip getPerformanceTrip(){
		PerformanceTrip trip = null;
		Cursor cur = null;
		try{
			cur = dbHelper.getReadableDatabase().query("performance_trip", new String[] {"_id", "vessel_name",
                                                                                      "start_datetime", "start_time", "chrono_base",
                                                                                      "status", "emergencynumber_emergency_text", "emergencynumber_emergency_number",
                                                                                      "emergencynumber_assistive_text", "emergencynumber_assistive_number",
				                                                                      "trip_id", "user_id",
				                                                                      "trip_token", "vessel_reference_id"},
					"status IN (?, ?)", new String[] {"tracking", "suspended"}, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				trip = PerformanceTrip.newInstance(cur.getString(0), cur.getString(1), cur.getString(2),
				                               cur.getLong(3), cur.getLong(4), cur.getString(5));
				// The two emergency numbers come from fixed column pairs, and their types are set
				// here rather than read from the table.
				EmergencyNumberResponse firstNum = new EmergencyNumberResponse();
				firstNum.setText(cur.getString(6));
				firstNum.setNumber(cur.getString(7));
				firstNum.setType("EMERGENCY_SERVICE");

				EmergencyNumberResponse secondNum = new EmergencyNumberResponse();
				secondNum.setText(cur.getString(8));
				secondNum.setNumber(cur.getString(9));
				secondNum.setType("ASSISTIVE_SERVICE");

				trip.setEmergencyNumbers(Arrays.asList(firstNum, secondNum));
				trip.setTripId(cur.getString(10));
				trip.setUserId(cur.getString(11));
				trip.setTripToken(cur.getString(12));
				trip.setVesselReferenceId(cur.getString(13));
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			if (cur != null){
				cur.close();
			}
		}
		return trip;
	}

    /**
     * Moves the current user's trips from "tracking" to "suspended"; resumeActivePerformanceTrip
     * does the reverse.
     */
    public void suspendActivePerformanceTrip() {
        updatePerformanceTripStatus("tracking", "suspended");
    }

    public void resumeActivePerformanceTrip() {
        updatePerformanceTripStatus("suspended", "tracking");
    }

    /**
     * Only rows in startingStatus that belong to the current user are changed. With no user or no
     * user id, nothing is written.
     */
    private void updatePerformanceTripStatus(String startingStatus, String newStatus) {
        SQLiteDatabase db = null;
        User u = DelphinusApplication.getInstance(context).getUser();
        String userId = (u != null ? u.getUserId() : null);

        if (userId != null) {
            try{
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();

                ContentValues values = new ContentValues();
                values.put("status", newStatus);
                db.update("performance_trip", values, "status = ? and user_id = ?",
                          new String[] {startingStatus, userId});

                db.setTransactionSuccessful();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                if(db != null){
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

	/**
	 * Looks up by the trip_id column, not by _id. Returns null if there is no match or the query
	 * fails.
	 */
	public PerformanceTrip getPerformanceTrip(String tripId){
		PerformanceTrip trip = null;
		Cursor cur = null;
		try{
			cur = dbHelper.getReadableDatabase().query("performance_trip", new String[] {"_id", "vessel_name",
				"start_datetime", "end_datetime", "fastest_one_min_idx",
				"fastest_five_min_idx",
				"start_time", "end_time", "trip_token"}, "trip_id = ?", new String[] { tripId }, null, null, null);
			// Cursor columns are read by position, so any change to the projection above must be
			// made in the same order in this mapping.
			if (cur != null&& cur.moveToFirst()) {
				trip = PerformanceTrip.newInstance(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3),
				                               cur.getString(4), cur.getString(5), cur.getLong(6), cur.getLong(7), cur.getString(8),
				                               tripId);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			if (cur != null){
				cur.close();
			}
		}
		return trip;
	}
	/**
	 * idx is a long and is joined straight into the selection. Returns null if there is no row
	 * with that _id or the query fails.
	 */
	public SinglePing getPerfTripPoint(long idx) {
		SinglePing ping = null;
		Cursor cur = null;
		try{
			cur = dbHelper.getReadableDatabase().query("performance_ping",
					DelphinusSQLiteOpenHelper.ALL_PERF_PING_COLUMNS, "_id = " + idx, null, null, null, null);
			if (cur != null&& cur.moveToFirst()) {
				ping = singlePingFromCursor(cur);
			}
		}
		catch (Exception e){
			Bugfender.e(TAG, "Error getting Performance Trip Point "+e.getMessage());
			Log.e(TAG, "Error getting Performance Trip Point", e);
		}
		finally {
			if (cur != null){
				cur.close();
			}
		}
		return ping;
	}
	/**
	 * Returns the current user's rows from the "trip" table ordered by _id. The list is empty when
	 * there is no user, no rows, or the query fails.
	 */
	public List<Trip> getAllAlertTrips(){
		User u = DelphinusApplication.getInstance(context).getUser();
		List<Trip> trips = new ArrayList<Trip>();
		Cursor cur = null;
		String userId = (u != null ? u.getUserId() : null);
		if (userId != null) {
			try{
				cur = dbHelper.getReadableDatabase().query("trip",
					new String[] { "trip_id", "vessel_name", "start_datetime", "end_datetime",
					"status", "trip_token"},
					"user_id = ?", new String[] {userId}, null, null, "_id asc");
				while (cur.moveToNext()) {
					Trip trip = new Trip();
					trip.setTripId(cur.getString(0));
					trip.setVesselName(cur.getString(1));
					trip.setStartDateTime(cur.getString(2));
					trip.setEndDateTime(cur.getString(3));
					trip.setStatus(cur.getString(4));
					trip.setTripToken(cur.getString(5));
					trips.add(trip);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
			finally {
				if (cur != null){
					cur.close();
				}
			}
		}
		return trips;
	}

	/**
	 * Returns the current user's performance trips ordered by _id, or an empty list when there is
	 * no user or the query fails.
	 */
	public List<PerformanceTrip> getAllPerformanceTrips(){
		User u = DelphinusApplication.getInstance(context).getUser();
		List<PerformanceTrip> trips = new ArrayList<PerformanceTrip>();
		Cursor cur = null;
		String userId = (u != null ? u.getUserId() : null);
		if (userId != null) {
			try{
				cur = dbHelper.getReadableDatabase().query("performance_trip",
					new String[] {"_id", "vessel_name", "start_datetime",
					"end_datetime", "status", "fastest_one_min_idx",
					"fastest_five_min_idx", "trip_id", "trip_token"},
					"user_id = ?", new String[] { userId }, null, null,
					"_id asc");
				while (cur.moveToNext()) {
					PerformanceTrip trip = PerformanceTrip.newInstance(cur.getString(0), cur.getString(1), cur.getString(2),
					                                               cur.getString(3), cur.getString(4), cur.getString(5), cur.getString(6));
					trip.setTripId(cur.getString(7));
					trip.setTripToken(cur.getString(8));
					trips.add(trip);
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
			finally {
				if (cur != null){
					cur.close();
				}
			}
		}
		return trips;
	}

	public List<PerformanceTrip> getAllPerformanceTripsMatchingStatus(String... statuses){
		List<PerformanceTrip> trips = new ArrayList<PerformanceTrip>();
		Cursor cur = null;

		try{
			// The selection has exactly two placeholders, so callers must pass exactly two
			// statuses; SQLite rejects any other count, the error is caught, and the list comes
			// back empty.
			cur = dbHelper.getReadableDatabase().query("performance_trip",
				new String[] {"_id", "user_id",
				"vessel_name", "vessel_reference_id",
				"start_datetime", "client_version",
				"trans_id", "trip_id",
				"trip_token"},
				"status IN (?, ?)", statuses, null, null,
				"_id asc");
			while (cur.moveToNext()) {
				PerformanceTrip trip = PerformanceTrip.newInstance();
				trip.set_id(cur.getString(0));
				trip.setUserId(cur.getString(1));
				trip.setVesselName(cur.getString(2));
				trip.setVesselReferenceId(cur.getString(3));
				trip.setStartDateTime(cur.getString(4));
				trip.setClientVersion(cur.getString(5));
				trip.setTransId(cur.getString(6));
				trip.setTripId(cur.getString(7));
				trip.setTripToken(cur.getString(8));
				trips.add(trip);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally {
			if (cur != null){
				cur.close();
			}
		}
		return trips;
	}

	/**
	 * Uses the given database when one is passed and otherwise opens a readable one. If the query
	 * fails, the callback is never called and only a warning is logged.
	 */
	private void getAllTripPings(String tripId, String tableName, ICursorCallback cursorCallback, SQLiteDatabase db){
		Cursor cur = null;

		try{
			db = (db != null ? db : dbHelper.getReadableDatabase());
			// The "ping" table gets its own 19-column projection; every other table gets
			// ALL_PERF_PING_COLUMNS.
			cur = db.query(tableName, ("ping".equals(tableName) ?
				                           new String[] {"lat", "long",
				                                         "datetime", "horiz_acc", "signal",
				                                         "speed", "heading", "battery_level",
				                                         "vert_acc", "average_speed",
				                                         "final_bearing", "is_fastest", "time",
				                                         "lat_double", "long_double",
				                                         "dist", "time_since", "ping_state",
				                                         "ping_time"} :
				                           DelphinusSQLiteOpenHelper.ALL_PERF_PING_COLUMNS),
			                "trip_id = ?", new String[] {String.valueOf(tripId)},
			                null, null, "_id ASC");
			// The callback must finish with the cursor before returning, because the cursor is
			// closed in the finally block.
			cursorCallback.map(cur);
		}
		catch (Exception e){
			Bugfender.w(TAG, "Failed to get performance ping information. Cause: " + e.getMessage());
		}
		finally {
			if (cur != null){
				cur.close();
			}
		}
	}

	/**
	 * Reads from performance_ping only, so the rows match the column order singlePingFromCursor
	 * expects.
	 */
	public List<SinglePing> getAllTripPings(String tripId){
		final List<SinglePing> pings = new ArrayList<SinglePing>();
		getAllTripPings(tripId, "performance_ping", new ICursorCallback() {
			@Override
			public void map(Cursor cur) {
				while (cur.moveToNext()) {
					SinglePing ping = singlePingFromCursor(cur);
					pings.add(ping);
				}
			}

		}, null);
		return pings;
	}

	/**
	 * Reads columns by index 0 to 29, so the cursor must be built with ALL_PERF_PING_COLUMNS in
	 * that order. The shorter projection used for the "ping" table does not fit this mapping.
	 */
	public static SinglePing singlePingFromCursor(Cursor cur) {
		SinglePing ping = new SinglePing();
		ping.set_id(cur.getInt(0));
		ping.setTripId(cur.getString(1));
		ping.setLatitude(cur.getString(2));
		ping.setLongitude(cur.getString(3));
		ping.setDateTime(cur.getString(4));
		ping.setTransId(cur.getString(5));
		ping.setStatus(cur.getString(6));
		ping.setBatteryLevel(cur.getString(7));
		ping.setHeading(cur.getString(8));
		ping.setHorizontalAccuracy(cur.getString(9));
		ping.setOperator(cur.getString(10));
		ping.setSignal(cur.getString(11));
		ping.setSpeed(cur.getString(12));
		ping.setVericalAccuracy(cur.getString(13));
		ping.setCumulativeDistance(cur.getFloat(14));
		ping.setAverageSpeed(cur.getString(15));
		ping.setFinalBearing(cur.getFloat(16));
		ping.setInitialBearing(cur.getFloat(17));
		ping.setIsFastest(cur.getInt(18));
		ping.setTime(cur.getLong(19));
		ping.setLatitudeDouble(cur.getDouble(20));
		ping.setLongitudeDouble(cur.getDouble(21));
		ping.setDistanceFromLastPing(cur.getFloat(22));
		ping.setTimeSinceLastPing(cur.getLong(23));
		ping.setSource(cur.getString(24));
		ping.setPingState(cur.getInt(25));
		ping.setTransmissionStatus(cur.getString(26));
		ping.setBatchId(cur.getString(27));
		ping.setPingTime(cur.getString(28));
		ping.setRecordingInterval(cur.getInt(29));
		return ping;
	}

	/**
	 * id is matched against _id, not trip_id. Errors are logged and not rethrown.
	 */
	public void markPerformanceTripWithStatus(String id, String status){
		Bugfender.d(TAG, "Marking performance trip with status " + status);
		SQLiteDatabase db = null;
		try{
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("status", status);
			db.update("performance_trip", values, "_id = ?", new String[]{id});
			db.setTransactionSuccessful();
		}
		catch (Exception e){
			Bugfender.e(TAG, "Failed to mark performance trip as upload complete. Cause: " + e.getMessage());
		}
		finally {
			if(db != null){
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void purgePerformanceTrip(String tripId, String tripSystemId, String userId, SQLiteDatabase db){
		Bugfender.d(TAG, "Deleting performance trip with system id: " + tripId);
		try{
			// Pings are deleted before their trip, and the pending_purged_trip row is written in
			// the same transaction. If any step throws, setTransactionSuccessful is skipped and
			// endTransaction rolls back all three together.
			db.beginTransaction();

			// tripId here is the performance_trip _id, and performance_ping rows refer to that
			// value through their trip_id column.
			int deleteCount = db.delete("performance_ping", "trip_id=?", new String[] {String.valueOf(tripId)});
			Bugfender.d(TAG, "Associated ping data for " + tripId + " deleted[" + deleteCount + "]");

			deleteCount = db.delete("performance_trip",
			                        "_id = ?", new String[] {tripId});
			Bugfender.d(TAG, "Trip " + tripId + " deleted[" + deleteCount + "]");

			// Only a trip with a system id gets a pending_purged_trip row, marked "pending_close"
			// for the given user.
			if (tripSystemId != null) {
				ContentValues purgedTripValues = new ContentValues();
				purgedTripValues.put("trip_id", tripSystemId);
				purgedTripValues.put("user_id", userId);
				purgedTripValues.put("status", "pending_close");
				db.insert("pending_purged_trip", null, purgedTripValues);
			}

			db.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if (db != null){
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void markNullTripIdPingsAsOrphaned(){
		Bugfender.d(TAG, "Marking any pings with a null trip id as orphaned.");
		SQLiteDatabase db = null;
		try{
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("status", "orphaned");
			// This works on the "ping" table, not performance_ping.
			db.update("ping", values, "trip_id IS NULL", null);

			db.setTransactionSuccessful();
		}
		catch (Exception e){
			Bugfender.w(TAG, "Failed to mark pings with null trip id as orphaned. Cause: " + e.getMessage());
		}
		finally {
			if(db != null){
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void saveLoggableEvent(String event){
		SQLiteDatabase db = null;

		try{
			Bugfender.d(TAG, "Saving loggable event: " + event);
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("event", event);
			db.insert("event_log", null, values);

			db.setTransactionSuccessful();
		}
		catch (Exception e){
			Bugfender.w(TAG, "Failed to save event: " + event + ". Cause: " + e.getMessage());
		}
		finally {
			if(db != null){
				try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
