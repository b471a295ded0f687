/*
 * Stores trips, location pings, photo log entries, an event log and broadcast messages in the
 * app's local SQLite database, reached through one static DelphinusSQLiteOpenHelper shared by all
 * instances. Alert trips live in trip, ping and journey_log, keyed partly by the local row _id and
 * partly by the server trip_id that markTripAsActive fills in later. Performance trips live in
 * performance_trip and performance_ping, whose pings point at the trip's local _id. Starting
 * either kind of trip first trims the user's combined archive, and logging a ping reads the
 * previous and fastest pings to store derived metrics. Write methods wrap their statements in a
 * transaction and catch and log failures instead of throwing.
 */
package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.TripMetricsCalculator;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.EmergencyNumberResponse;
import ie.velvinor.delphinus.domain.PendingPurgedTrip;
import ie.velvinor.delphinus.domain.PerfPingMetrics;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripHousekeepingHolder;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.safetrx.model.Center;
import ie.velvinor.safetrx.model.MessageCentreMessage;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Instances differ only in the context they hold. The database helper is static, so whichever
 * instance is built first decides the helper that every later instance uses. The stored context is
 * used to fetch the signed-in user through DelphinusApplication and is handed to
 * TripMetricsCalculator when ping metrics are computed.
 */
public class TripDAO {

    private static final String TAG = "TripDAO";

    /**
     * Holds 500, the same limit written as a literal in createBatchesForPerfTrip when it splits
     * unsent performance pings into upload batches.
     */
    public static final int MAX_CHUNK_SIZE = 500;
    /**
     * Cap on the combined count of alert and performance trips per user. performHouseKeeping
     * checks it before the new row is inserted, so after a start the user can hold up to 20 trips:
     * the 19 kept plus the one just added.
     */
    public static final int MAX_NUM_ARCHIVED_TRIPS = 19;
    /**
     * Type strings compared with EmergencyNumberResponse.getType when trips are saved. A response
     * of type EMERGENCY_SERVICE fills the emergency columns, and a response of any other type,
     * including null, fills the assistive columns. The read methods set these same strings back on
     * the two responses they rebuild.
     */
    public static final String EMERGENCY_SERVICE = "EMERGENCY_SERVICE";
    public static final String ASSISTIVE_SERVICE = "ASSISTIVE_SERVICE";

    /**
     * Static, so every TripDAO, whether it comes from getInstance or from the public constructor,
     * reads and writes through the same helper and therefore the same database.
     */
    private static DelphinusSQLiteOpenHelper dbHelper;
    /**
     * volatile lets the unlocked null check in getInstance see a fully constructed instance
     * published by another thread.
     */
    private static volatile TripDAO instance;
    private Object helperLock = new Object();
    private Context context;

    /**
     * Double-checked lazy creation. The first caller's context is the one kept for the life of the
     * singleton, and the context arguments of later callers are ignored.
     */
    public static TripDAO getInstance(Context context) {
        if (instance == null) {
            synchronized (TripDAO.class) {
                if (instance == null) {
                    instance = new TripDAO(context);
                }
            }
        }
        return instance;
    }

    /**
     * Public, so callers can also build separate instances. These reuse the static helper once it
     * exists and create it only while it is still null.
     */
    public TripDAO(Context context) {
        if (dbHelper == null) {
            synchronized (helperLock) {
                dbHelper = new DelphinusSQLiteOpenHelper(context);
            }
        }
        this.context = context;
    }

    /**
     * Helper method for trip housekeeping.  Keeps a maximum of MAX_NUM_ARCHIVED_TRIPS archived trips in the database.
     * Any trips above that are candidates for deletion, in addition to any associated ping data.
     *
     * @param userId the user id for the trip archive
     */
    private void performHouseKeeping(SQLiteDatabase db, String userId) {
        Cursor alertModeCursor = null;
        Cursor performanceModeCursor = null;
        try {
            Bugfender.d(TAG, "Performing trip housekeeping.");
            // The same single-element array binds the user id in both queries below.
            String[] whereValues = new String[]{userId};

            // Both queries return every trip row of the user, and their counts decide whether any
            // purge is needed. The alert query also fetches TRIP_ID because alert purges delete by
            // server trip id, while performance purges need only the local _id.
            alertModeCursor = db.rawQuery("SELECT _ID, START_DATETIME, TRIP_ID FROM trip WHERE USER_ID = ? ORDER BY _ID DESC", whereValues);
            int alertModeTripCount = alertModeCursor.getCount();
            performanceModeCursor = db.rawQuery("SELECT _ID, START_DATETIME FROM performance_trip WHERE USER_ID = ? ORDER BY _ID DESC", whereValues);
            int performanceModeTripCount = performanceModeCursor.getCount();

            // Purge only when the combined total exceeds the cap. Example: 12 alert and 8
            // performance trips give 20, so after sorting the single oldest by start time is
            // removed; with 19 in total nothing is touched. The check runs before the caller
            // inserts its new trip, so that trip is not counted here and cannot be deleted.
            if (alertModeTripCount + performanceModeTripCount > MAX_NUM_ARCHIVED_TRIPS) {
                int count = alertModeTripCount + performanceModeTripCount;
                Bugfender.d(TAG, count + " found (" + alertModeTripCount + " Alert, " + performanceModeTripCount + " Perf). Cleaning out " + (count - MAX_NUM_ARCHIVED_TRIPS) + " trips");
                List<TripHousekeepingHolder> trips = new ArrayList<>(count);

                // The cursors are only walked inside this branch, so below the cap no holder
                // objects are built.
                while (alertModeCursor.moveToNext()) {
                    TripHousekeepingHolder holder = new TripHousekeepingHolder();
                    holder.set_id(alertModeCursor.getInt(0));
                    // Start dates are parsed from their stored text so that trips from both tables
                    // can be ordered on one timeline. The comparator calls compareTo on them, so a
                    // null date there would throw and the catch would abandon the whole purge.
                    holder.setStartDateTime(DateTimeFormatter.parse(alertModeCursor.getString(1)));
                    holder.setTripId(alertModeCursor.getString(2));
                    // Marks the row as an alert trip so the purge loop picks executeTripDataPurge.
                    // Performance holders never set this flag, and the loop sends any holder not
                    // reporting an alert trip to the performance purge.
                    holder.setAlertTrip(true);
                    trips.add(holder);
                }
                while (performanceModeCursor.moveToNext()) {
                    TripHousekeepingHolder holder = new TripHousekeepingHolder();
                    holder.set_id(performanceModeCursor.getInt(0));
                    holder.setStartDateTime(DateTimeFormatter.parse(performanceModeCursor.getString(1)));
                    trips.add(holder);
                }

                // sort trips by startDateTime descending
                Collections.sort(trips, new Comparator<TripHousekeepingHolder>() {
                    @Override
                    public int compare(TripHousekeepingHolder lhs, TripHousekeepingHolder rhs) {
                        // The arguments are reversed so the newest trip sorts first. Indexes 0 to
                        // 18 are then the trips kept, and everything from index 19 on is surplus.
                        return rhs.getStartDateTime().compareTo(lhs.getStartDateTime());
                    }
                });

                // now remove the excess trips
                for (int i = MAX_NUM_ARCHIVED_TRIPS; i < trips.size(); i++) {
                    // Because both tables share one ranking, a run of recent performance trips can
                    // push older alert trips past the cap, and the other way round.
                    TripHousekeepingHolder holder = trips.get(i);
                    if(holder.isAlertTrip()) {
                        // The purge helpers open their own transaction, which nests inside the
                        // caller's one. In Android's nesting model nothing they delete is
                        // committed until the caller's outermost transaction ends successfully.
                        executeTripDataPurge(db, holder.get_id(), holder.getTripId());
                    } else {
                        executePerformanceTripDataPurge(db, holder.get_id());
                    }
                }
            }
        } catch (Exception error) {
            // Errors are printed and swallowed here, so the calling start method goes on to its
            // insert.
            error.printStackTrace();
        } finally {
            // Each cursor is closed in its own try, so a failure closing the first still lets the
            // second close.
            if (alertModeCursor != null) {
                try {
                    alertModeCursor.close();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            if (performanceModeCursor != null) {
                try {
                    performanceModeCursor.close();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a new trip record in the trip table.
     *
     * @param trip the trip to persist
     * @return the row id of the inserted trip, or -1 on failure
     */
    public long createTrip(Trip trip) {
        // Unlike startTrip, this insert runs no housekeeping and takes the status and end time
        // from the trip instead of forcing 'active'. The id stays -1 when anything before the
        // insert throws, and insert itself also reports -1 on failure, so callers can test for -1
        // in either case.
        SQLiteDatabase database = null;
        long id = -1L;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("trip_id", trip.getTripId());
            values.put("user_id", trip.getUserId());
            values.put("start_datetime", trip.getStartDateTime());
            // start_time holds the same instant as start_datetime, as the millisecond value from
            // getTime on the parsed date, stored beside the text form.
            values.put("start_time", Long.valueOf(DateTimeFormatter.parse(trip.getStartDateTime()).getTime()));
            values.put("end_datetime", trip.getEndDateTime());
            values.put("end_time", Long.valueOf(DateTimeFormatter.parse(trip.getEndDateTime()).getTime()));
            values.put("adult_souls", trip.getAdultSouls());
            values.put("child_souls", trip.getChildSouls());
            values.put("eta", DateTimeFormatter.formatDate(trip.getEtaDate()));
            values.put("status", trip.getStatus());
            values.put("start_lat", trip.getStartPoint().getLatitude());
            values.put("start_long", trip.getStartPoint().getLongitude());

            // Only the first destination is stored. An empty or null destination list throws here;
            // the catch prints it and the method returns -1 with nothing written.
            TripPoint destination = trip.getDestinationPoints().get(0);
            values.put("dest_lat", destination.getLatitude());
            values.put("dest_long", destination.getLongitude());

            // Only the first waypoint is stored. With no waypoints the way_lat and way_long
            // columns are left unset, and the trip readers then rebuild no waypoint.
            if (trip.getWaypoints() != null && !trip.getWaypoints().isEmpty()) {
                TripPoint waypoint = (TripPoint) trip.getWaypoints().get(0);
                values.put("way_lat", waypoint.getLatitude());
                values.put("way_long", waypoint.getLongitude());
            }
            values.put("vessel_name", trip.getVesselName());
            values.put("type", trip.getType());
            values.put("vessel_reference_id", trip.getVesselReferenceId());
            values.put("client_version", trip.getClientVersion());

            // Each response overwrites whichever pair of columns its type selects, so with two
            // responses of the same kind the later one wins.
            if (trip.getEmergencyNumbers() != null) {
                for (int i = 0; i < trip.getEmergencyNumbers().size(); i++) {
                    EmergencyNumberResponse emergencyNumberResponse = (EmergencyNumberResponse) trip.getEmergencyNumbers().get(i);
                    if (EMERGENCY_SERVICE.equals(emergencyNumberResponse.getType())) {
                        values.put("emergencynumber_emergency_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_emergency_number", emergencyNumberResponse.getNumber());
                    } else {
                        values.put("emergencynumber_assistive_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_assistive_number", emergencyNumberResponse.getNumber());
                    }
                }
            }
            values.put("client_version", trip.getClientVersion());
            values.put("trip_token", trip.getTripToken());
            id = database.insert("trip", null, values);
            // Marks the transaction for commit. endTransaction in the finally block commits only
            // when this line was reached and rolls back otherwise.
            database.setTransactionSuccessful();
            Bugfender.d(TAG, "Trip " + trip.toString() + " inserted.");

        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }
        return id;
    }

    /**
     * Starts a new trip, inserting the new trip into the trip table.
     *
     * @param trip the trip to start
     */
    public void startTrip(Trip trip) {
        // Housekeeping and the insert share one transaction, so if the insert fails the purges
        // roll back with it. The status is fixed at 'active' and no end time is written. Unlike
        // createTrip, no row id is returned.
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            // Runs before the insert so the new trip is neither counted against the cap nor
            // eligible for deletion.
            performHouseKeeping(database, trip.getUserId());

            ContentValues values = new ContentValues();
            values.put("trip_id", trip.getTripId());
            values.put("user_id", trip.getUserId());
            values.put("start_datetime", trip.getStartDateTime());
            values.put("start_time", Long.valueOf(DateTimeFormatter.parse(trip.getStartDateTime()).getTime()));
            values.put("adult_souls", trip.getAdultSouls());
            values.put("child_souls", trip.getChildSouls());
            values.put("eta", DateTimeFormatter.formatDate(trip.getEtaDate()));
            values.put("status", "active");
            values.put("start_lat", trip.getStartPoint().getLatitude());
            values.put("start_long", trip.getStartPoint().getLongitude());

            // An empty destination list throws here and, through the catch, leaves no trip row and
            // rolls back the housekeeping purges too.
            TripPoint destination = trip.getDestinationPoints().get(0);
            values.put("dest_lat", destination.getLatitude());
            values.put("dest_long", destination.getLongitude());

            if (trip.getWaypoints() != null && !trip.getWaypoints().isEmpty()) {
                TripPoint waypoint = (TripPoint) trip.getWaypoints().get(0);
                values.put("way_lat", waypoint.getLatitude());
                values.put("way_long", waypoint.getLongitude());
            }
            values.put("vessel_name", trip.getVesselName());
            values.put("type", trip.getType());
            values.put("vessel_reference_id", trip.getVesselReferenceId());
            values.put("client_version", trip.getClientVersion());

            if (trip.getEmergencyNumbers() != null) {
                for (int i = 0; i < trip.getEmergencyNumbers().size(); i++) {
                    EmergencyNumberResponse emergencyNumberResponse = (EmergencyNumberResponse) trip.getEmergencyNumbers().get(i);
                    if (EMERGENCY_SERVICE.equals(emergencyNumberResponse.getType())) {
                        values.put("emergencynumber_emergency_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_emergency_number", emergencyNumberResponse.getNumber());
                    } else {
                        values.put("emergencynumber_assistive_text", emergencyNumberResponse.getText());
                        values.put("emergencynumber_assistive_number", emergencyNumberResponse.getNumber());
                    }
                }
            }
            values.put("client_version", trip.getClientVersion());
            values.put("trip_token", trip.getTripToken());
            database.insert("trip", null, values);
            database.setTransactionSuccessful();
            Bugfender.d(TAG, "Trip " + trip.toString() + " inserted.");

        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Executes a purge for an Alert trip.
     *
     * @param db      the database to operate on
     * @param tripRow the id of the trip row in the local db
     * @param tripId  the trip id from the server
     */
    private void executeTripDataPurge(SQLiteDatabase db, int tripRow, String tripId) {
        Bugfender.d(TAG, "Deleting trip with system id: " + tripRow);
        Bugfender.d(TAG, "Beginning trip clean up transaction for trip : " + tripId);
        // When called from performHouseKeeping or deleteTripFromDb, this transaction nests inside
        // the caller's one. If this level ends without setTransactionSuccessful, Android marks the
        // outer transaction to roll back as well.
        db.beginTransaction();

        try {
            int rowsDeleted;

            // An SQL comparison with = never matches NULL, so a null trip id switches to IS NULL.
            // That form removes every row in the table without a server trip id, not just the rows
            // of one trip.
            if (tripId == null) {
                rowsDeleted = db.delete("journey_log", "trip_id IS NULL", null);
            } else {
                rowsDeleted = db.delete("journey_log", "trip_id = ?", new String[]{tripId});
            }

            Bugfender.d(TAG, "Associated journey log data for " + tripId + " deleted[" + rowsDeleted + "]");

            // Child rows in journey_log and ping go first and the trip row last. All are keyed by
            // the server trip_id rather than by tripRow, which is only logged.
            if (tripId == null) {
                rowsDeleted = db.delete("ping", "trip_id IS NULL", null);
            } else {
                rowsDeleted = db.delete("ping", "trip_id =  ?", new String[]{tripId});
            }
            Bugfender.d(TAG, "Associated ping data for " + tripId + " deleted[" + rowsDeleted + "]");

            if (tripId == null) {
                rowsDeleted = db.delete("trip", "trip_id IS NULL", null);
            } else {
                rowsDeleted = db.delete("trip", "trip_id = ?", new String[]{tripId});
            }
            Bugfender.d(TAG, "Trip " + tripId + " deleted[" + rowsDeleted + "]");
            db.setTransactionSuccessful();
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Deletes any trace of this with trip id from DB
     *
     * @param tripId the trip id of the trip to delete
     */
    public void deleteTripFromDb(String tripId, String userId) {
        Bugfender.d(TAG, "Deleting any trip and its pings with trip id: " + tripId);
        // Looks the id up in trip first and then in performance_trip, so the caller does not need
        // to know which kind of trip it is. Nothing is deleted when neither table has the id or
        // the lookup fails.
        TripIdAndMode tripIdAndMode = getIdAndModeForTripId(tripId);
        if (tripIdAndMode != null && tripIdAndMode.getId() != null) {
            long id = tripIdAndMode.getId();
            TripMode tripMode = tripIdAndMode.getMode();
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                // Performance pings reference the local performance_trip _id, so that id goes
                // first. The server trip id goes second and is written to pending_purged_trip by
                // the purge.
                if (tripMode == TripMode.PERFORMANCE) {
                    purgePerformanceTrip(String.valueOf(id), tripId, userId, db);
                } else {
                    // Alert purges delete by server trip id, so the row argument is only a log
                    // value and 0 is passed.
                    executeTripDataPurge(db, 0, tripId);
                }
                db.setTransactionSuccessful();
            } catch (Exception error) {
                error.printStackTrace();
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Deletes a trip with trip id from DB
     *
     * @param tripId the trip id of the trip to delete
     */
    public void deleteTripFromDb(String tripId, String performanceId, TripMode tripMode, String userId) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Here the caller supplies the mode and the local performance id instead of a lookup.
            // Calling equals on the constant means a null mode takes the alert branch. Each purge
            // helper opens and commits its own transaction.
            if (TripMode.PERFORMANCE.equals(tripMode)) {
                purgePerformanceTrip(performanceId, tripId, userId, db);
            } else {
                executeTripDataPurge(db, 0, tripId);
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the trip returned by getActiveOrPendingTrip after computing its fastest one- and
     * five-minute segments from all of its pings. Pings are fetched by trip_ref_id, the local _id,
     * so pings logged before the server assigned a trip id are included. The final update matches
     * on status alone, so every pending or active trip row, whatever its user, is closed with the
     * same end time and indexes.
     */
    public void markTripAsClosed() {
        final TripState tripState = getActiveOrPendingTrip();
        if (tripState != null) {
            Bugfender.d(TAG, "Closing active or pending trip.");
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                final SQLiteDatabase finalDb = db; // captured by the callback below
                // Passing the writable handle makes the ping query and the update use the same
                // database object. The cursor handed to the callback holds the 19 columns
                // pingFromPingCursor expects, in ascending _id order.
                getAllTripPings(tripState.get_id(), "ping", new ICursorCallback() {
                    @Override
                    public void map(Cursor cursor) {
                        List<SinglePing> pings = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            SinglePing ping = pingFromPingCursor(cursor);
                            pings.add(ping);
                        }
                        // 60000 ms is one minute and 300000 ms is five minutes. Each result is a
                        // string stored unchanged in the matching index column.
                        String fastest1MinSegment = TripMetricsCalculator.calculateFastestSegmentIndexesFor(60000L, pings);
                        String fastest5MinSegment = TripMetricsCalculator.calculateFastestSegmentIndexesFor(300000L, pings);
                        // The transaction begins inside the callback and is ended by the outer
                        // finally block, so the update commits only after the segment calculation
                        // has succeeded.
                        finalDb.beginTransaction();
                        ContentValues values = new ContentValues();
                        values.put("status", "closed");
                        values.put("fastest_one_min_idx", fastest1MinSegment);
                        values.put("fastest_five_min_idx", fastest5MinSegment);
                        // The end time is taken at closing and stored as text, then again as
                        // milliseconds from the parsed text, matching the start_datetime and
                        // start_time pair.
                        String endTime = DateTimeFormatter.formatNow();
                        values.put("end_datetime", endTime);
                        values.put("end_time", Long.valueOf(DateTimeFormatter.parse(endTime).getTime()));
                        finalDb.update("trip", values, "status IN ('pending', 'active')", null);
                        finalDb.setTransactionSuccessful();
                    }
                }, db);
            } catch (Exception error) {
                Bugfender.w(TAG, "Failed to end trip. Cause: " + error.getMessage());
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads a row built with the 19-column "ping" projection used by getAllTripPings.
     */
    private static SinglePing pingFromPingCursor(Cursor cursor) {
        // Reads purely by position, so the column lists in getAllTripPings must keep this order:
        // the text location and sensor fields at 0 to 9, then the stored metrics, the numeric
        // coordinates and the ping state. The trip ids are not in the projection, so the returned
        // ping carries none.
        SinglePing ping = new SinglePing();
        ping.setLatitude(cursor.getString(0));
        ping.setLongitude(cursor.getString(1));
        ping.setDateTime(cursor.getString(2));
        ping.setHorizontalAccuracy(cursor.getString(3));
        ping.setSignal(cursor.getString(4));
        ping.setSpeed(cursor.getString(5));
        ping.setHeading(cursor.getString(6));
        ping.setBatteryLevel(cursor.getString(7));
        ping.setVericalAccuracy(cursor.getString(8));
        ping.setAverageSpeed(cursor.getString(9));
        ping.setFinalBearing(cursor.getFloat(10));
        ping.setIsFastest(cursor.getInt(11));
        ping.setTime(cursor.getLong(12));
        ping.setLatitudeDouble(cursor.getDouble(13));
        ping.setLongitudeDouble(cursor.getDouble(14));
        ping.setDistanceFromLastPing(cursor.getFloat(15));
        ping.setTimeSinceLastPing(cursor.getLong(16));
        ping.setPingState(cursor.getInt(17));
        ping.setPingTime(cursor.getString(18));
        return ping;
    }

    /**
     * Sets sms_offered to 'yes' on the row with this local _id; getTrip and getActiveOrPendingTrip
     * hand the value back as text. The id is a long, so concatenating it into the where clause
     * yields a plain number.
     */
    public void markSmsAsOfferedOnTrip(long id) {
        Bugfender.d(TAG, "Marking sms as offered on active or pending trip.");
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("sms_offered", "yes");
            db.update("trip", values, "_id = " + id, null);
            db.setTransactionSuccessful();
        } catch (Exception error) {
            Bugfender.w(TAG, "Failed to mark sms as offered on trip. Cause: " + error.getMessage());
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Counterpart of markSmsAsOfferedOnTrip that writes 'no'. If opening the database throws,
     * database stays null and the NullPointerException from endTransaction is caught and printed
     * in the finally block.
     */
    public void markSmsAsNotOfferedOnTrip(long tripId) {
        Bugfender.d(TAG, "Marking sms as not offered on active or pending trip.");

        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("sms_offered", "no");

            database.update("trip", values, "_id = " + tripId, null);

            database.setTransactionSuccessful();

        } catch(Exception e) {
            Bugfender.w(TAG, "Failed to mark sms as not offered on trip. " +
                    "Cause: " + e.getMessage());
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the server trip_id of an 'active' trip of this user, or null when there is none or
     * the query fails. No ordering is given, so with several active rows the one returned is
     * whichever SQLite yields first. An active row whose trip_id has not been set also yields
     * null.
     */
    public String getActiveTripIdByUserId(String userId) {

        String tripId = null;

        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            cursor = database.query("trip",
                    new String[] {"trip_id"},
                    "user_id = ? AND status = 'active'",
                    new String[] {userId},
                    null,
                    null,
                    null);

            if (cursor.moveToNext()) {
                tripId = cursor.getString(0);
            }

        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to get active trip information for user " +
                    userId + ". Cause: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tripId;
    }

    /**
     * Sets the status of a sailing or performance trip.
     *
     * @param tripId ID of the trip.
     * @param p whether the trip is a performance trip.
     * @param status the new status.
     */
    public void setTripStatus(String tripId, boolean p, String status) {

        // Matches by server trip_id in the table chosen by p, and '= ?' never matches a row whose
        // trip_id is still NULL. An unknown id updates zero rows without any error.
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("status", status);
            String table = p ? "performance_trip" : "trip";
            database.update(table, values, "trip_id = ?",
                    new String[] {tripId});

            database.setTransactionSuccessful();

        } catch(Exception e) {
            Bugfender.w(TAG, "Failed to set status for trip " + " " + tripId + ". " +
                    "Cause: " + e.getMessage());
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets status 'closed' by server trip_id in the chosen table. Unlike markTripAsClosed and
     * stopPerformanceTrip, it writes no end time and no fastest-segment indexes.
     */
    public void endTrip(String tripId, boolean performance) {
        Bugfender.d(TAG, "Closing trip " + tripId);
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("status", "closed");
            String table = performance ? "performance_trip" :
                    "trip" ;
            database.update(table, values, "trip_id = ?",
                    new String[] {tripId});

            database.setTransactionSuccessful();

        } catch(Exception e) {
            Bugfender.w(TAG, "Failed to end active trip " + tripId +
                    ". Cause: " + e.getMessage());
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The current user's trip with status 'pending', or null when no user is signed in or no such
     * trip exists.
     */
    public Trip getPendingTrip() {
        return getTrip("pending");
    }

    /**
     * Called with the trip id the server issued. The trip row found by its local _id gets that id
     * and status 'active', then every ping linked to it through trip_ref_id gets the same trip_id.
     * Both updates share a transaction, so the trip and its pings switch ids together; this lets
     * the trip_id-keyed readers and the alert purge find those pings.
     */
    public void markTripAsActive(String tripId, long internalId) {
        Bugfender.d(TAG, "Marking pending trip as active and " +
                "marking pings with with trip id " + tripId);

        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();

            // Start SQL transaction
            database.beginTransaction();

            // Update trip record with trip id and mark it as active
            ContentValues values = new ContentValues();
            values.put("trip_id", tripId);
            values.put("status", "active");

            database.update("trip", values, "_id" +
                    " = " + internalId, null);

            // Clearing drops the status value, so the ping update changes only trip_id. Each ping
            // keeps its own status, which getAllPendingPings filters on.
            values.clear();
            values.put("trip_id", tripId);

            // Update all pings for pending trip with trip id
            database.update("ping", values, "trip_ref_id" +
                    " = " + internalId, null);

            // Commit transaction
            database.setTransactionSuccessful();

        } catch(Exception e) {
            Bugfender.w(TAG, "Failed to mark pending trip as active with trip id" +
                    " " + tripId + ". Cause: " + e.getMessage());
        } finally {
            if(database != null) {
                try {
                    database.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the local _id with SAILING when the server id is found in trip, otherwise with
     * PERFORMANCE when it is in performance_trip. Returns null when neither table has the id or a
     * query fails. The trip table is checked first, so it wins if both tables hold the id.
     */
    private TripIdAndMode getIdAndModeForTripId(String tripId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            cursor = database.query("trip",
                    new String[] {"_id", "trip_id"},
                    "trip_id = ?",
                    new String[] {tripId},
                    null,
                    null,
                    null);

            // The loop returns on its first row, so it acts as a single check on the first match.
            while (cursor.moveToNext()) {
                return new TripIdAndMode(cursor.getLong(0), TripMode.SAILING);
            }

            // Not a sailing trip, look it up among the performance trips
            cursor.close();
            // The first cursor is closed before the variable is reused, so the finally block only
            // has to close the second.
            cursor = database.query("performance_trip",
                    new String[] {"_id", "trip_id"},
                    "trip_id = ?",
                    new String[] {tripId},
                    null,
                    null,
                    null);

            while (cursor.moveToNext()) {
                return new TripIdAndMode(cursor.getLong(0), TripMode.PERFORMANCE);
            }

            return null;
       } catch (Exception e) {
            Bugfender.w(TAG, "Failed to get trip id. Cause: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The current user's trip with status 'active'; see getTrip.
     */
    public Trip getActiveTrip() {
        return getTrip("active");
    }


    /**
     * Shared reader for the pending, active and pending_close getters. It needs a signed-in user
     * and returns the first row with the given status and that user, or null. It rebuilds what
     * createTrip stores, a single destination and at most one waypoint, but leaves out the end
     * time, the status and the emergency numbers that getActiveOrPendingTrip reads.
     */
    private Trip getTrip(String status) {
        // Get user id to get the relevant trip
        User user = DelphinusApplication.
                getInstance(context).
                getUser();
        String userId = null;
        if(user != null) {
            userId = user.getUserId();
        }

        Trip trip = null;

        if(userId != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                cursor = database.query("trip",
                        new String[] {"_id",
                                "trip_id",
                                "user_id",
                                "start_datetime",
                                "adult_souls",
                                "child_souls",
                                "eta",
                                "start_lat",
                                "start_long",
                                "dest_lat",
                                "dest_long",
                                "vessel_name",
                                "type",
                                "way_lat",
                                "way_long",
                                "sms_offered",
                                "trip_token",
                                "vessel_reference_id",
                                "client_version"},
                        "status = ? and user_id = ?",
                        new String[] {status, userId},
                        null,
                        null,
                        null);

                if (cursor.moveToNext()) {
                    trip = new Trip();
                    // The local _id is carried as a string; logPing stores it as the pings'
                    // trip_ref_id.
                    trip.set_id(String.valueOf(cursor.getLong(0)));
                    trip.setTripId(cursor.getString(1));
                    trip.setUserId(cursor.getString(2));
                    trip.setStartDateTime(cursor.getString(3));
                    trip.setAdultSouls(cursor.getString(4));
                    trip.setChildSouls(cursor.getString(5));
                    // The stored ETA text is parsed back into a date.
                    trip.setEta(DateTimeFormatter.parse(cursor.getString(6)));

                    // Set start point
                    TripPoint startPoint = new TripPoint();
                    startPoint.setLatitude(cursor.getString(7));
                    startPoint.setLongitude(cursor.getString(8));
                    trip.setStartPoint(startPoint);

                    // Set destination point
                    TripPoint destinationPoint = new TripPoint();
                    destinationPoint.setLatitude(cursor.getString(9));
                    destinationPoint.setLongitude(cursor.getString(10));

                    // Add destination point to list of destination points in Trip object
                    List<TripPoint> destPoints = new ArrayList<>(1);
                    destPoints.add(destinationPoint);
                    trip.setDestinationPoints(destPoints);

                    trip.setVesselName(cursor.getString(11));
                    trip.setType(cursor.getString(12));

                    String wayLatString = cursor.getString(13);
                    String wayLonString = cursor.getString(14);
                    // A waypoint is rebuilt only when both coordinates are non-empty. With either
                    // one missing, the trip keeps whatever waypoint list a new Trip starts with.
                    if (!TextUtils.isEmpty(wayLatString) &&
                            !TextUtils.isEmpty(wayLonString)) {

                        TripPoint wayPoint = new TripPoint();
                        wayPoint.setLongitude(wayLonString);
                        wayPoint.setLatitude(wayLatString);

                        List<TripPoint> wayPoints = new ArrayList<>(1);
                        wayPoints.add(wayPoint);

                        trip.setWaypoints(wayPoints);
                    }

                    trip.setSmsOffered(cursor.getString(15));
                    trip.setTripToken(cursor.getString(16));
                    trip.setVesselReferenceId(cursor.getString(17));
                    trip.setClientVersion(cursor.getString(18));
                }

            } catch (Exception e) {
                Bugfender.w(TAG, "Failed to get " + status + " trip information. Cause: " +
                        e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return trip;
    }

    /**
     * Stores an alert-trip ping with metrics derived from the trip's previous ping and its current
     * fastest ping. The reads and the calculation happen before the transaction opens. The
     * transaction then clears the old fastest flag when needed and inserts the ping, so both
     * changes commit together. Pings are tied to the trip by its local _id in trip_ref_id; trip_id
     * comes from the ping, and markTripAsActive fills it in later for a pending trip.
     */
    public void logPing(Trip currentTrip,
                        SinglePing ping,
                        String transId) {
        // Get user just in case...
        User user = DelphinusApplication.
                getInstance(context).
                getUser();

        if (user != null) {
            Bugfender.d(TAG, "Logging ping " + ping.toString() + " with trans id: " + transId);

            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();

                // Both lookups use trip_ref_id because the table name is 'ping'. A null result
                // means this is the trip's first ping.
                Object[] lastPerfPingData = getLastPerfPingData(currentTrip.get_id(),
                        database, "ping");
                Object[] currentFastestPing = getCurrentFastestPing(currentTrip.get_id(),
                        database, "ping");
                PerfPingMetrics pingMetrics = TripMetricsCalculator.processPerformancePingMetrics
                        (context, ping, lastPerfPingData,
                        currentFastestPing, DateTimeFormatter.parse(currentTrip.getStartDateTime()).getTime() );
                database.beginTransaction();

                // Only one ping per trip keeps is_fastest set, so when the new ping is the fastest
                // the old flag is cleared first. With no previous ping there is nothing to clear,
                // and the update is skipped.
                if (lastPerfPingData != null && pingMetrics.isFastest == 1) {
                    ContentValues fastestValues = new ContentValues();
                    fastestValues.put("is_fastest", 0);
                    database.update("ping", fastestValues,
                            "trip_ref_id = ? and " +
                                    "is_fastest = 1", new String[]{currentTrip.get_id()});
                }

                ContentValues values = new ContentValues();
                values.put("trip_ref_id", currentTrip.get_id());
                values.put("trip_id", ping.getTripId());
                values.put("user_id", user.getUserId());
                values.put("lat", ping.getLatitude());
                values.put("long", ping.getLongitude());
                values.put("datetime", ping.getDateTime());
                values.put("trans_id", transId);
                values.put("status", ping.getStatus());
                values.put("battery_level", ping.getBatteryLevel());
                values.put("heading", ping.getHeading());
                values.put("horiz_acc", ping.getHorizontalAccuracy());
                values.put("operator", ping.getOperator());
                values.put("signal", ping.getSignal());
                values.put("speed", ping.getSpeed());
                values.put("vert_acc", ping.getVericalAccuracy());
                values.put("average_speed", pingMetrics.averageSpeed);
                values.put("cumulative_distance", pingMetrics.cumulativeDistance);
                values.put("initial_bearing", pingMetrics.initialBearing);
                values.put("final_bearing", pingMetrics.finalBearing);
                values.put("is_fastest", pingMetrics.isFastest);
                // parseDouble throws on a null or non-numeric latitude or longitude. The catch
                // prints the error and the ping is not stored.
                values.put("lat_double",
                        Double.parseDouble(ping.getLatitude()));
                values.put("long_double",
                        Double.parseDouble(ping.getLongitude()));

                values.put("time", pingMetrics.pingTimeMs);
                values.put("dist", pingMetrics.distanceFromLastPing);
                values.put("time_since", pingMetrics.timeSinceLastPing);

                values.put("ping_state", ping.getPingState());
                values.put("ping_time", ping.getPingTime());

                // The inserted row id, or -1 from a failed insert, is written back onto the
                // caller's ping object.
                ping.set_id(database.insert("ping", null, values));

                database.setTransactionSuccessful();

                Bugfender.d(TAG, "Ping " + ping.toString() + " inserted.");
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (database != null) {
                        database.endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without a signed-in user nothing is stored and only an error is logged.
            Bugfender.e(TAG, "Cannot log ping. User is null.");
        }
    }

    /**
     * Collects every ping with status 'pending' for the signed-in user across all trips, in no
     * stated order. The list is empty rather than null when there is no user, no match or a
     * failure. The metric columns are not read.
     */
    public List<SinglePing> getAllPendingPings() {
        // Get user id to get relevent pings
        User user = DelphinusApplication.
                getInstance(context).
                getUser();
        String userId = null;
        if(user != null) {
            userId = user.getUserId();
        }

        List<SinglePing> pingsList = new ArrayList<>();
        if(userId != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                cursor = database.query("ping",
                        new String[] {"_id",
                                "trip_id",
                                "lat",
                                "long",
                                "datetime",
                                "trans_id",
                                "battery_level",
                                "heading",
                                "horiz_acc",
                                "operator",
                                "signal",
                                "speed",
                                "vert_acc",
                                "ping_state",
                                "ping_time"},
                        "status = 'pending' and " +
                                "user_id = ?",
                        new String[] {userId},
                        null,
                        null,
                        null);

                while (cursor.moveToNext()) {
                    SinglePing ping = new SinglePing();
                    ping.set_id(cursor.getLong(0));
                    ping.setTripId(cursor.getString(1));
                    ping.setLatitude(cursor.getString(2));
                    ping.setLongitude(cursor.getString(3));
                    ping.setDateTime(cursor.getString(4));
                    ping.setTransId(cursor.getString(5));
                    ping.setBatteryLevel(cursor.getString(6));
                    ping.setHeading(cursor.getString(7));
                    ping.setHorizontalAccuracy(cursor.getString(8));
                    ping.setOperator(cursor.getString(9));
                    ping.setSignal(cursor.getString(10));
                    ping.setSpeed(cursor.getString(11));
                    ping.setVericalAccuracy(cursor.getString(12));
                    ping.setPingState(cursor.getInt(13));
                    ping.setPingTime(cursor.getString(14));
                    pingsList.add(ping);
                }

            } catch (Exception e) {
                Bugfender.w(TAG, "Failed to get pending ping information. Cause: " +
                        e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return pingsList;
    }

    /**
     * Sets each listed ping to 'submitted' by its _id, all within one transaction; tripId appears
     * only in the log. The log line runs before the try, so a null list throws to the caller
     * instead of being caught.
     */
    public void updatePendingPingsToSubmitted(List<SinglePing> pendingPings, String tripId) {
        Bugfender.d(TAG, "Marking " + pendingPings.size() + " pending ping(s) as submitted with trip id " + tripId);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            for (int x = 0; x < pendingPings.size(); x++) {
                SinglePing singlePing = pendingPings.get(x);
                ContentValues packetValue = new ContentValues();
                packetValue.put("status", "submitted");
                db.update("ping", packetValue,
                        "_id = " + singlePing.get_id(), null);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to mark pending pings as submitted with trip id " + tripId + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The current user's trip with status 'pending_close', or null.
     */
    public Trip getPendingCloseTrip() {
        return getTrip("pending_close");
    }

    /**
     * Closes by local _id, so it also works for a trip whose server trip_id is still null. Like
     * endTrip, it writes no end time.
     */
    public void endTripBySystemId(long tripId) {
        Bugfender.d(TAG, "Closing trip " + tripId);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues packetValue = new ContentValues();
            packetValue.put("status", "closed");
            db.update("trip", packetValue, "_id = " + tripId, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to end trip " + tripId + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike getTrip, this query has no user filter: it returns the first trip row of any user
     * whose status is active or pending. It also reads the status and both emergency-number pairs,
     * and it builds two EmergencyNumberResponse objects even when those columns are null.
     */
    public TripState getActiveOrPendingTrip() {
        TripState trip = null;
        Cursor cursor = null;
        try {
            String[] cols = new String[] {
                    "_id",
                    "trip_id",
                    "user_id",
                    "start_datetime",
                    "adult_souls",
                    "child_souls",
                    "eta",
                    "start_lat",
                    "start_long",
                    "dest_lat",
                    "dest_long",
                    "vessel_name",
                    "status",
                    "type",
                    "way_lat",
                    "way_long",
                    "sms_offered",
                    "emergencynumber_emergency_text",
                    "emergencynumber_emergency_number",
                    "emergencynumber_assistive_text",
                    "emergencynumber_assistive_number",
                    "trip_token",
                    "vessel_reference_id"
            };
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("trip", cols,
                    "status IN ('active', 'pending')", null, null, null, null);
            if (cursor.moveToNext()) {
                trip = new TripState();
                long rowID = cursor.getLong(0);
                trip.set_id(String.valueOf(rowID));
                trip.setTripId(cursor.getString(1));
                trip.setUserId(cursor.getString(2));
                trip.setStartDateTime(cursor.getString(3));
                trip.setAdultSouls(cursor.getString(4));
                trip.setChildSouls(cursor.getString(5));
                trip.setEta(DateTimeFormatter.parse(cursor.getString(6)));

                TripPoint startPoint = new TripPoint();
                startPoint.setLatitude(cursor.getString(7));
                startPoint.setLongitude(cursor.getString(8));
                trip.setStartPoint(startPoint);

                TripPoint destPoint = new TripPoint();
                destPoint.setLatitude(cursor.getString(9));
                destPoint.setLongitude(cursor.getString(10));
                List<TripPoint> destPoints = new ArrayList<>(1);
                destPoints.add(destPoint);
                trip.setDestinationPoints(destPoints);

                trip.setVesselName(cursor.getString(11));
                trip.setStatus(cursor.getString(12));
                trip.setType(cursor.getString(13));

                String wayLat = cursor.getString(14);
                String wayLong = cursor.getString(15);
                if (!TextUtils.isEmpty(wayLat) && !TextUtils.isEmpty(wayLong)) {
                    TripPoint waypoint = new TripPoint();
                    waypoint.setLongitude(wayLong);
                    waypoint.setLatitude(wayLat);
                    List<TripPoint> wayPoints = new ArrayList<>(1);
                    wayPoints.add(waypoint);
                    trip.setWaypoints(wayPoints);
                }

                trip.setSmsOffered(cursor.getString(16));

                EmergencyNumberResponse emergencyResp = new EmergencyNumberResponse();
                emergencyResp.setText(cursor.getString(17));
                emergencyResp.setNumber(cursor.getString(18));
                emergencyResp.setType("EMERGENCY_SERVICE");

                EmergencyNumberResponse assistiveResp = new EmergencyNumberResponse();
                assistiveResp.setText(cursor.getString(19));
                assistiveResp.setNumber(cursor.getString(20));
                assistiveResp.setType("ASSISTIVE_SERVICE");

                // Arrays.asList yields a fixed-size list, so callers cannot add or remove entries
                // on it.
                trip.setEmergencyNumbers(Arrays.asList(emergencyResp, assistiveResp));

                trip.setTripToken(cursor.getString(21));
                trip.setVesselReferenceId(cursor.getString(22));
            }
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to get active or pending trip information. Cause: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return trip;
    }

    /**
     * Updates the row with this local _id. Destination, waypoint and ETA are written only when
     * non-null, while both passenger counts are written on every call as given, replacing the
     * stored values, so callers must pass the full counts even when unchanged. The ETA text from
     * updatedETA is stored as is, whereas createTrip formats a date.
     */
    public void updateTrip(String tripSystemId, TripPoint destTripPoint, ETA updatedETA, int adultsInc, int childrenInc, TripPoint waypoint) {
        Bugfender.d(TAG, "Updating trip " + tripSystemId);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues packetValue = new ContentValues();

            if (destTripPoint != null) {
                packetValue.put("dest_lat", destTripPoint.getLatitude());
                packetValue.put("dest_long", destTripPoint.getLongitude());
            }

            if (waypoint != null) {
                packetValue.put("way_lat", waypoint.getLatitude());
                packetValue.put("way_long", waypoint.getLongitude());
            }

            if (updatedETA != null) {
                packetValue.put("eta", updatedETA.getDateTime());
            }

            packetValue.put("adult_souls", adultsInc);
            packetValue.put("child_souls", childrenInc);

            db.update("trip", packetValue, "_id = ?", new String[] {String.valueOf(tripSystemId)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to update trip " + tripSystemId + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the newest ping by _id among the pings whose server trip_id matches, or null when
     * there is none or the query fails.
     */
    public SinglePing getLatestTripSinglePing(String tripId) {
        SinglePing singlePing = null;
        Cursor cursor = null;
        try {
            String[] cols = new String[] {
                    "lat",
                    "long",
                    "datetime",
                    "horiz_acc",
                    "status",
                    "ping_state",
                    "ping_time"
            };
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // query adds no ORDER BY of its own when orderBy is null, so the ORDER BY written
            // after the selection becomes the statement's ordering and moveToFirst lands on the
            // highest _id.
            cursor = db.query("ping", cols,
                    "trip_id = ? ORDER BY _id DESC", new String[] {String.valueOf(tripId)}, null, null,
                    null);
            if (cursor.moveToFirst()) {
                singlePing = new SinglePing();
                singlePing.setLatitude(cursor.getString(0));
                singlePing.setLongitude(cursor.getString(1));
                singlePing.setDateTime(cursor.getString(2));
                singlePing.setHorizontalAccuracy(cursor.getString(3));
                singlePing.setStatus(cursor.getString(4));
                singlePing.setPingState(cursor.getInt(5));
                singlePing.setPingTime(cursor.getString(6));
            }
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return singlePing;
    }

    /**
     * Inserts a journey_log entry for a photo ping together with the path of its file. It writes
     * no photo_id, which saveIncidentPhotoPing does. If opening the database fails, the
     * NullPointerException in the finally block is caught and printed.
     */
    public void addJourneyLogEntry(SinglePhotoPing ping, String filePath) {
        Bugfender.d(TAG, "Logging ping " + ping.toString() + " with file path: " + filePath);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues packetValue = new ContentValues();
            packetValue.put("pitch", ping.getTiltPitch());
            packetValue.put("roll", ping.getTiltRoll());
            packetValue.put("yaw", ping.getTiltYaw());
            packetValue.put("datetime", ping.getDateTime());
            packetValue.put("temp", ping.getTemperature());
            packetValue.put("bar", ping.getBarometricPressure());
            packetValue.put("humidity", ping.getHumidity());
            packetValue.put("comment", ping.getComment());
            packetValue.put("incident_type", ping.getIncidentType());
            packetValue.put("file_path", filePath);
            packetValue.put("trans_id", ping.getTransId());
            packetValue.put("trip_id", ping.getTripId());
            packetValue.put("lat", ping.getLatitude());
            packetValue.put("long", ping.getLongitude());
            packetValue.put("status", ping.getStatus());
            packetValue.put("battery_level", ping.getBatteryLevel());
            packetValue.put("heading", ping.getHeading());
            packetValue.put("horiz_acc", ping.getHorizontalAccuracy());
            packetValue.put("operator", ping.getOperator());
            packetValue.put("signal", ping.getSignal());
            packetValue.put("speed", ping.getSpeed());
            packetValue.put("vert_acc", ping.getVericalAccuracy());
            packetValue.put("version", ping.getClientVersion());
            // loc_datetime is stored only when the ping has a latitude, so an entry without a
            // location leaves that column unset.
            if (ping.getLatitude() != null && ping.getLatitude().length() > 0) {
                packetValue.put("loc_datetime", ping.getLocationDateTime());
            }
            packetValue.put("media_datetime", ping.getMediaDateTime());
            packetValue.put("ping_time", ping.getPingTime());

            db.insert("journey_log", null, packetValue);

            db.setTransactionSuccessful();
            Bugfender.d(TAG, "Photo Trip Point " + ping.toString() + " inserted.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same column set as addJourneyLogEntry plus photo_id, with file_path set to an empty
     * string instead of a path.
     */
    public void saveIncidentPhotoPing(SinglePhotoPing ping) {
        Bugfender.d(TAG, "Logging ping " + ping.toString());
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues packetValue = new ContentValues();
            packetValue.put("pitch", ping.getTiltPitch());
            packetValue.put("roll", ping.getTiltRoll());
            packetValue.put("yaw", ping.getTiltYaw());
            packetValue.put("datetime", ping.getDateTime());
            packetValue.put("temp", ping.getTemperature());
            packetValue.put("bar", ping.getBarometricPressure());
            packetValue.put("humidity", ping.getHumidity());
            packetValue.put("comment", ping.getComment());
            packetValue.put("incident_type", ping.getIncidentType());
            packetValue.put("photo_id", ping.getPhotoId());
            packetValue.put("file_path", "");
            packetValue.put("trans_id", ping.getTransId());
            packetValue.put("trip_id", ping.getTripId());
            packetValue.put("lat", ping.getLatitude());
            packetValue.put("long", ping.getLongitude());
            packetValue.put("status", ping.getStatus());
            packetValue.put("battery_level", ping.getBatteryLevel());
            packetValue.put("heading", ping.getHeading());
            packetValue.put("horiz_acc", ping.getHorizontalAccuracy());
            packetValue.put("operator", ping.getOperator());
            packetValue.put("signal", ping.getSignal());
            packetValue.put("speed", ping.getSpeed());
            packetValue.put("vert_acc", ping.getVericalAccuracy());
            packetValue.put("version", ping.getClientVersion());
            if (ping.getLatitude() != null && ping.getLatitude().length() > 0) {
                packetValue.put("loc_datetime", ping.getLocationDateTime());
            }
            packetValue.put("media_datetime", ping.getMediaDateTime());
            packetValue.put("ping_time", ping.getPingTime());

            db.insert("journey_log", null, packetValue);

            db.setTransactionSuccessful();
            Bugfender.d(TAG, "Photo Trip Point " + ping.toString() + " inserted.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the status of one journey_log entry by its _id; tripId appears only in the failure log.
     */
    public void markJourneyLogAs(long entryId, String tripId, String newStatus) {
        Bugfender.d(TAG, "Marking photo ping " + entryId + " as " + newStatus);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues packetValue = new ContentValues();
            packetValue.put("status", newStatus);
            db.update("journey_log", packetValue,
                    "_id = " + entryId, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to mark pending photo ping as submitted with trip id " + tripId + ". Cause: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * select * means the column indexes below follow the journey_log table's own column order,
     * with _id at 0. Only the first row with status 'pending' is examined, and it is returned only
     * when its latitude at index 12 is non-empty. The list therefore holds at most one entry and
     * is empty when that first row has no location.
     */
    public List<SinglePhotoPing> getPendingPhotoTripPoints() {
        List<SinglePhotoPing> tripPoints = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            cursor = database.query("journey_log", null, "status IN ('pending')", null, null, null, null);
            // Only the first pending row is read
            if (cursor.moveToNext()) {
                // Index 12 is read once as the latitude test and reused for setLatitude below.
                String value = cursor.getString(12);
                if (value != null && value.length() > 0) {
                    SinglePhotoPing ping = new SinglePhotoPing();
                    ping.set_id(cursor.getLong(0));
                    ping.setTiltPitch(cursor.getString(1));
                    ping.setTiltRoll(cursor.getString(2));
                    ping.setTiltYaw(cursor.getString(3));
                    ping.setTemperature(cursor.getString(4));
                    ping.setBarometricPressure(cursor.getString(5));
                    ping.setHumidity(cursor.getString(6));
                    ping.setComment(cursor.getString(7));
                    ping.setIncidentType(cursor.getString(8));
                    ping.setPhotoId(cursor.getString(9));
                    ping.setFilePath(cursor.getString(10));
                    ping.setTripId(cursor.getString(11));
                    ping.setLatitude(value);
                    ping.setLongitude(cursor.getString(13));
                    ping.setDateTime(cursor.getString(14));
                    ping.setStatus(cursor.getString(15));
                    ping.setBatteryLevel(cursor.getString(16));
                    ping.setHeading(cursor.getString(17));
                    ping.setHorizontalAccuracy(cursor.getString(18));
                    ping.setOperator(cursor.getString(19));
                    ping.setSignal(cursor.getString(20));
                    ping.setSpeed(cursor.getString(21));
                    ping.setTransId(cursor.getString(22));
                    ping.setVericalAccuracy(cursor.getString(23));
                    ping.setClientVersion(cursor.getString(24));
                    ping.setLocationDateTime(cursor.getString(25));
                    ping.setMediaDateTime(cursor.getString(26));
                    ping.setPingTime(cursor.getString(27));
                    tripPoints.add(ping);
                }
            }
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to get active or pending trip information. Cause: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tripPoints;
    }

    /**
     * cardinality true lists the trip's entries newest first by _id, and false lists them oldest
     * first; the ORDER BY rides in the selection as in getLatestTripSinglePing. _id is not in the
     * projection, so the returned pings carry no row id.
     */
    public List<SinglePhotoPing> getAllIncidentPhotoPings(String tripId, boolean cardinality) {
        List<SinglePhotoPing> tripPoints = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            cursor = database.query("journey_log", new String[]{"pitch", "roll", "yaw", "temp", "bar", "humidity", "comment", "incident_type", "photo_id", "file_path", "trip_id", "lat", "long", "datetime", "status", "battery_level", "heading", "horiz_acc", "operator", "signal", "speed", "trans_id", "vert_acc", "version", "loc_datetime", "media_datetime", "ping_time"}, "trip_id = ? ORDER BY _id" + (cardinality ? " DESC" : " ASC"), new String[]{String.valueOf(tripId)}, null, null, null);
            while (cursor.moveToNext()) {
                SinglePhotoPing ping = new SinglePhotoPing();
                ping.setTiltPitch(cursor.getString(0));
                ping.setTiltRoll(cursor.getString(1));
                ping.setTiltYaw(cursor.getString(2));
                ping.setTemperature(cursor.getString(3));
                ping.setBarometricPressure(cursor.getString(4));
                ping.setHumidity(cursor.getString(5));
                ping.setComment(cursor.getString(6));
                ping.setIncidentType(cursor.getString(7));
                ping.setPhotoId(cursor.getString(8));
                ping.setFilePath(cursor.getString(9));
                ping.setTripId(cursor.getString(10));
                ping.setLatitude(cursor.getString(11));
                ping.setLongitude(cursor.getString(12));
                ping.setDateTime(cursor.getString(13));
                ping.setStatus(cursor.getString(14));
                ping.setBatteryLevel(cursor.getString(15));
                ping.setHeading(cursor.getString(16));
                ping.setHorizontalAccuracy(cursor.getString(17));
                ping.setOperator(cursor.getString(18));
                ping.setSignal(cursor.getString(19));
                ping.setSpeed(cursor.getString(20));
                ping.setTransId(cursor.getString(21));
                ping.setVericalAccuracy(cursor.getString(22));
                ping.setClientVersion(cursor.getString(23));
                ping.setLocationDateTime(cursor.getString(24));
                ping.setMediaDateTime(cursor.getString(25));
                ping.setPingTime(cursor.getString(26));
                tripPoints.add(ping);
            }
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tripPoints;
    }

    /**
     * Public reader for alert pings matched by server trip_id, with cardinality choosing
     * descending or ascending _id. The projection is the same 19 columns as the private overload's
     * 'ping' branch, which pingFromPingCursor depends on.
     */
    public List<SinglePing> getAllTripPings(String tripId, boolean cardinality) {
        List<SinglePing> tripPings = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            cursor = database.query("ping", new String[]{"lat", "long", "datetime", "horiz_acc", "signal", "speed", "heading", "battery_level", "vert_acc", "average_speed", "final_bearing", "is_fastest", "time", "lat_double", "long_double", "dist", "time_since", "ping_state", "ping_time"}, "trip_id = ? ORDER BY _id" + (cardinality ? " DESC" : " ASC"), new String[]{String.valueOf(tripId)}, null, null, null);
            while (cursor.moveToNext()) {
                tripPings.add(pingFromPingCursor(cursor));
            }
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tripPings;
    }

    /**
     * Inserts a performance trip with the status and end time it already carries, without
     * housekeeping. Returns the new _id or -1. A failure to open the database ends in a
     * NullPointerException in the finally block, which is caught.
     */
    public long createPerformanceTrip(PerformanceTrip parameterPerformanceTrip) {
        long insertId = -1;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            Bugfender.d(TAG, "Inserting Performance trip.");
            ContentValues values = new ContentValues();
            values.clear();
            values.put("trip_id", parameterPerformanceTrip.getTripId());
            values.put("user_id", parameterPerformanceTrip.getUserId());
            values.put("start_datetime", parameterPerformanceTrip.getStartDateTime());
            values.put("start_time", DateTimeFormatter.parse(parameterPerformanceTrip.getStartDateTime()).getTime());
            values.put("end_datetime", parameterPerformanceTrip.getEndDateTime());
            values.put("end_time", DateTimeFormatter.parse(parameterPerformanceTrip.getEndDateTime()).getTime());
            values.put("status", parameterPerformanceTrip.getStatus());
            values.put("vessel_name", parameterPerformanceTrip.getVesselName());
            // A null vessel reference is stored as 'NO_ID', so this insert does not leave the
            // column null; startPerformanceTrip stores the value unchanged.
            if (parameterPerformanceTrip.getVesselReferenceId() == null) {
                values.put("vessel_reference_id", "NO_ID");
            } else {
                values.put("vessel_reference_id", parameterPerformanceTrip.getVesselReferenceId());
            }
            values.put("trans_id", parameterPerformanceTrip.getTransId());
            values.put("chrono_base", parameterPerformanceTrip.getChronoBase());
            values.put("trip_token", parameterPerformanceTrip.getTripToken());
            values.put("client_version", parameterPerformanceTrip.getClientVersion());
            if (parameterPerformanceTrip.getEmergencyNumbers() != null) {
                int i = 0;
                while (i < parameterPerformanceTrip.getEmergencyNumbers().size()) {
                    EmergencyNumberResponse emergencyNumber = parameterPerformanceTrip.getEmergencyNumbers().get(i);
                    if ("EMERGENCY_SERVICE".equals(emergencyNumber.getType())) {
                        values.put("emergencynumber_emergency_text", emergencyNumber.getText());
                        values.put("emergencynumber_emergency_number", emergencyNumber.getNumber());
                    } else {
                        values.put("emergencynumber_assistive_text", emergencyNumber.getText());
                        values.put("emergencynumber_assistive_number", emergencyNumber.getNumber());
                    }
                    i++;
                }
            }
            insertId = database.insert("performance_trip", null, values);
            database.setTransactionSuccessful();
            Bugfender.d(TAG, "Performance trip " + parameterPerformanceTrip.toString() + " inserted.");
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        return insertId;
    }

    /**
     * Runs housekeeping and inserts a new performance trip with status 'tracking' in one
     * transaction. That status is one of the two getPerformanceTrip looks for, so the new trip
     * becomes the active one. The returned _id is the key its performance pings are stored under.
     */
    public long startPerformanceTrip(PerformanceTrip parameterPerformanceTrip) {
        long insertId = -1L;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            performHouseKeeping(database, parameterPerformanceTrip.getUserId());
            Bugfender.d(TAG, "Creating Performance trip.");
            ContentValues values = new ContentValues();
            values.put("trip_id", parameterPerformanceTrip.getTripId());
            values.put("user_id", parameterPerformanceTrip.getUserId());
            values.put("start_datetime", parameterPerformanceTrip.getStartDateTime());
            values.put("start_time", DateTimeFormatter.parse(parameterPerformanceTrip.getStartDateTime()).getTime());
            values.put("status", "tracking");
            values.put("vessel_name", parameterPerformanceTrip.getVesselName());
            values.put("vessel_reference_id", parameterPerformanceTrip.getVesselReferenceId());
            values.put("trans_id", parameterPerformanceTrip.getTransId());
            values.put("chrono_base", parameterPerformanceTrip.getChronoBase());
            values.put("vessel_reference_id", parameterPerformanceTrip.getVesselReferenceId());
            values.put("trip_token", parameterPerformanceTrip.getTripToken());
            values.put("client_version", parameterPerformanceTrip.getClientVersion());
            if (parameterPerformanceTrip.getEmergencyNumbers() != null) {
                int i = 0;
                while (i < parameterPerformanceTrip.getEmergencyNumbers().size()) {
                    EmergencyNumberResponse emergencyNumber = parameterPerformanceTrip.getEmergencyNumbers().get(i);
                    if ("EMERGENCY_SERVICE".equals(emergencyNumber.getType())) {
                        values.put("emergencynumber_emergency_text", emergencyNumber.getText());
                        values.put("emergencynumber_emergency_number", emergencyNumber.getNumber());
                    } else {
                        values.put("emergencynumber_assistive_text", emergencyNumber.getText());
                        values.put("emergencynumber_assistive_number", emergencyNumber.getNumber());
                    }
                    i++;
                }
            }
            insertId = database.insert("performance_trip", null, values);
            database.setTransactionSuccessful();
            Bugfender.d(TAG, "Performance trip " + parameterPerformanceTrip.toString() + " inserted.");
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        return insertId;
    }

    /**
     * Deletes a performance trip and its pings by local _id, pings first. Unlike
     * purgePerformanceTrip, it records nothing in pending_purged_trip. The deletes run inside the
     * log calls, so they still have to run if the logging is moved.
     */
    private void executePerformanceTripDataPurge(SQLiteDatabase database, int tripSystemId) {
        Bugfender.d(TAG, "Deleting performance trip with system id: " + tripSystemId);
        database.beginTransaction();
        try {
            Bugfender.d(TAG, "Associated ping data for " + tripSystemId + " deleted[" + database.delete("performance_ping", "trip_id=?", new String[]{String.valueOf(tripSystemId)}) + "]");
            Bugfender.d(TAG, "Trip " + tripSystemId + " deleted[" + database.delete("performance_trip", "_id = " + tripSystemId, null) + "]");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Ends the active performance trip. With no pings, the trip and its rows are purged through
     * purgePerformanceTrip and, when it has a server id, recorded as pending purged. Otherwise the
     * fastest segments and end time are computed and the row becomes 'pending_close', which
     * removes it from getPerformanceTrip's tracking or suspended set. The trip object is returned
     * in both cases, or null when none is active.
     */
    public PerformanceTrip stopPerformanceTrip() {
        PerformanceTrip trip = getActivePerformanceTrip();
        if (trip != null) {
            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();
                final SQLiteDatabase finalDb = database;
                getAllTripPings(trip.get_id(), "performance_ping", new ICursorCallback() {
                    @Override
                    public void map(Cursor cursor) {
                        List<SinglePing> tripPings = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            // singlePingFromCursor fits because the 'performance_ping' branch
                            // selects ALL_PERF_PING_COLUMNS.
                            tripPings.add(TripDAO.singlePingFromCursor(cursor));
                        }
                        if (tripPings.isEmpty()) {
                            // The local _id goes first, as the delete key, and the server trip id
                            // second, as the pending_purged_trip entry.
                            TripDAO.this.purgePerformanceTrip(trip.get_id(), trip.getTripId(), trip.getUserId(), finalDb);
                        } else {
                            trip.setFastestOneMinIndexes(TripMetricsCalculator.calculateFastestSegmentIndexesFor(60000L, tripPings));
                            trip.setFastestFiveMinIndexes(TripMetricsCalculator.calculateFastestSegmentIndexesFor(300000L, tripPings));
                            String endDateTime = DateTimeFormatter.formatNow();
                            // The end fields are set on the returned object as well as in the row,
                            // so the caller sees them without reloading.
                            trip.setEndDateTime(endDateTime);
                            trip.setEndTime(DateTimeFormatter.parse(endDateTime).getTime());
                            finalDb.beginTransaction();
                            ContentValues values = new ContentValues();
                            values.put("status", "pending_close");
                            values.put("fastest_one_min_idx", trip.getFastestOneMinIndexes());
                            values.put("fastest_five_min_idx", trip.getFastestFiveMinIndexes());
                            values.put("end_datetime", trip.getEndDateTime());
                            values.put("end_time", Long.valueOf(trip.getEndTime()));
                            finalDb.update("performance_trip", values, "_id = ?", new String[]{trip.get_id()});
                            finalDb.setTransactionSuccessful();
                        }
                    }
                }, database);
            } catch (Exception e) {
                Bugfender.w(TAG, "Failed to stop performance trip. Cause: " + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.endTransaction();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return trip;
    }

    /**
     * Returns the pings of one batch that have no transmission_status yet. tripId is compared with
     * performance_ping.trip_id, which holds the local performance_trip _id rather than the server
     * id.
     */
    public List<SinglePing> getPerfPingsForBatchUpload(String tripId, String batchId) {
        return queryPerfPings("transmission_status IS NULL and trip_id = ? and batch_id = ?", tripId, batchId);
    }

    /**
     * AND binds tighter than OR, so this selects pings that are 'pending', or that are
     * 'upload_on_connected' with an empty trans_id, and in both cases belong to the trip.
     */
    public List<SinglePing> getAllPendingTransmissionPerfPings(String parameters) {
        return queryPerfPings("(transmission_status = 'pending' OR transmission_status = 'upload_on_connected' and trans_id = '') and trip_id = ?", parameters);
    }

    /**
     * Returns the 'upload_on_connected' pings that still have no transaction id, for the given
     * local trip id.
     */
    public List<SinglePing> getAllFailedTripPointsForResubmission(String parameters) {
        return queryPerfPings("transmission_status = 'upload_on_connected' and trans_id = '' and trip_id = ?", parameters);
    }

    /**
     * Returns the 'pending' pings that already carry a transaction id, as
     * setPendingPerfPingTransaction assigns.
     */
    public List<SinglePing> getAllPendingTransmissionForRetry(String parameters) {
        return queryPerfPings("transmission_status = 'pending' and trans_id != '' and trip_id = ?", parameters);
    }

    /**
     * whereArgs fill the placeholders in order, so callers pass one value per question mark. The
     * 17-column projection leaves out the metric columns and transmission_status.
     */
    private List<SinglePing> queryPerfPings(String whereClause, String... whereArgs) {
        List<SinglePing> tripPings = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            cursor = database.query("performance_ping", new String[]{"_id", "trip_id", "lat", "long", "datetime", "trans_id", "battery_level", "heading", "horiz_acc", "operator", "signal", "speed", "vert_acc", "ping_state", "ping_time", "recording_frequency", "batch_id"}, whereClause, whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                SinglePing ping = new SinglePing();
                ping.set_id(cursor.getLong(0));
                ping.setTripId(cursor.getString(1));
                ping.setLatitude(cursor.getString(2));
                ping.setLongitude(cursor.getString(3));
                ping.setDateTime(cursor.getString(4));
                ping.setTransId(cursor.getString(5));
                ping.setBatteryLevel(cursor.getString(6));
                ping.setHeading(cursor.getString(7));
                ping.setHorizontalAccuracy(cursor.getString(8));
                ping.setOperator(cursor.getString(9));
                ping.setSignal(cursor.getString(10));
                ping.setSpeed(cursor.getString(11));
                ping.setVericalAccuracy(cursor.getString(12));
                ping.setPingState(cursor.getInt(13));
                ping.setPingTime(cursor.getString(14));
                ping.setRecordingInterval(cursor.getInt(15));
                ping.setBatchId(cursor.getString(16));
                tripPings.add(ping);
            }
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tripPings;
    }

	/**
	 * Returns the pings with transmission_status 'pending' or 'submitted', newest first. The
	 * subquery turns the server trip id into the local performance_trip _id that
	 * performance_ping.trip_id holds.
	 */
	public List<SinglePing> getAllPerfAlertPings(String tripId) {
		List<SinglePing> pings = new ArrayList<SinglePing>();
		Cursor cursor = null;
        try {
            
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("performance_ping", 
                    new String[] {"_id", "trip_id", "lat",
                    "long", "datetime", "trans_id", "battery_level", "heading", 
                    "horiz_acc", "operator", "signal", "speed", "vert_acc", "ping_state", "ping_time", "recording_frequency", "batch_id", "status" }, 
                    "transmission_status IN ('pending', 'submitted') and trip_id = (select _id from performance_trip where trip_id = ?) " +" ORDER BY _id DESC", 
                    new String[] {tripId}, null, null, null);
            
            while(cursor.moveToNext()) {
            	SinglePing ping = new SinglePing();
            	ping.set_id(cursor.getLong(0));
            	ping.setTripId(cursor.getString(1));
            	ping.setLatitude(cursor.getString(2));
            	ping.setLongitude(cursor.getString(3));
            	ping.setDateTime(cursor.getString(4));
            	ping.setTransId(cursor.getString(5));
            	ping.setBatteryLevel(cursor.getString(6));
            	ping.setHeading(cursor.getString(7));
            	ping.setHorizontalAccuracy(cursor.getString(8));
            	ping.setOperator(cursor.getString(9));
            	ping.setSignal(cursor.getString(10));
            	ping.setSpeed(cursor.getString(11));
            	ping.setVericalAccuracy(cursor.getString(12));
            	ping.setPingState(cursor.getInt(13));
            	ping.setPingTime(cursor.getString(14));
            	ping.setRecordingInterval(cursor.getInt(15));
            	ping.setBatchId(cursor.getString(16));
		        ping.setStatus(cursor.getString(17));
		        pings.add(ping);
            }
        } catch(Exception e) {
        	Bugfender.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        }
        finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
        
        return pings;
	}
	/**
	 * Returns the newest 'submitted' ping of the trip, found through the same subquery. With no
	 * match, reading the first row throws, the catch logs it and the empty SinglePing made at the
	 * start is returned, so the result is not null.
	 */
	public SinglePing getAllSubmittedPerfAlertPings(String tripId) {
		SinglePing spi = new SinglePing();
		Cursor cursor = null;
        try {
            
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("performance_ping", 
                    new String[] {"_id", "trip_id", "lat",
                    "long", "datetime", "trans_id", "battery_level", "heading", 
                    "horiz_acc", "operator", "signal", "speed", "vert_acc", "ping_state", "ping_time", "recording_frequency", "batch_id", "status" }, 
                    "transmission_status IN ('submitted') and trip_id = (select _id from performance_trip where trip_id = ?) " +" ORDER BY _id DESC", 
                    new String[] {tripId}, null, null, null);

            cursor.moveToFirst();
            SinglePing ping = new SinglePing();
            ping.set_id(cursor.getLong(0));
            ping.setTripId(cursor.getString(1));
            ping.setLatitude(cursor.getString(2));
            ping.setLongitude(cursor.getString(3));
            ping.setDateTime(cursor.getString(4));
            ping.setTransId(cursor.getString(5));
            ping.setBatteryLevel(cursor.getString(6));
            ping.setHeading(cursor.getString(7));
            ping.setHorizontalAccuracy(cursor.getString(8));
            ping.setOperator(cursor.getString(9));
            ping.setSignal(cursor.getString(10));
            ping.setSpeed(cursor.getString(11));
            ping.setVericalAccuracy(cursor.getString(12));
            ping.setPingState(cursor.getInt(13));
            ping.setPingTime(cursor.getString(14));
            ping.setRecordingInterval(cursor.getInt(15));
            ping.setBatchId(cursor.getString(16));
            ping.setStatus(cursor.getString(17));
            return ping;

        } catch(Exception e) {
        	Bugfender.w(TAG, "Failed to get pending ping information. Cause: " + e.getMessage());
        }
        finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
        
		return spi;
	}
	/**
	 * Stamps every given ping, by _id, with the transaction id and batch id in one transaction;
	 * tripId appears only in the logs. A failure is logged to Bugfender and, with its stack trace,
	 * to logcat.
	 */
	public void setPendingPerfPingTransaction(List<SinglePing> pings, String tripId, String transId, String batchId) {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
	        
	        //Assign the transaction and batch ids to the pings
	        for(SinglePing ping : pings) {
	        	ContentValues tValues = new ContentValues();
	        	tValues.put("trans_id", transId);
	        	tValues.put("batch_id", batchId);
	        	db.update("performance_ping", tValues, "_id = " + ping.get_id(), null);
	        }
	        db.setTransactionSuccessful();
	        
		} catch(Exception e) {
			Bugfender.w(TAG, "Failed to update transaction and batch of pings as submitted with trip id " + tripId + 
					". Cause: " + e.getMessage());
			Log.w(TAG, "Failed to update transaction and batch of pings as submitted with trip id " + tripId + 
					". Cause: ", e);
		} finally {
            if (db != null) {
                try {
					db.endTransaction();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
            }
        }
	}
	/**
	 * Sets transmission_status on each listed ping by _id in one transaction; markPerfPingAs does
	 * the same for all pings that share a transaction id.
	 */
	public void markPendingPerfPingsAs(List<SinglePing> sents, String tripId, String status) {
		Bugfender.d(TAG, "Marking " + sents.size() + " pending performance ping(s) as submitted with trip id " + tripId);
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
	        
	        //Mark pings with the given transmission status
	        for(int iter = 0; iter < sents.size(); iter++) {
	        	SinglePing ping = sents.get(iter);
	        	ContentValues tValues = new ContentValues();
	        	tValues.put("transmission_status", status);
	        	db.update("performance_ping", tValues, "_id = " + ping.get_id(), null);
	        	
			}
	        db.setTransactionSuccessful();
	        
		} catch(Exception e) {
			Bugfender.w(TAG, "Failed to mark pending pings as submitted with trip id " + tripId + 
					". Cause: " + e.getMessage());
		} finally {
            if (db != null) {
                try {
					db.endTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
	}
	/**
	 * Updates every ping whose trans_id matches in one statement, so all pings stamped together by
	 * setPendingPerfPingTransaction change status together.
	 */
	public void markPerfPingAs(String transId, String status) {
		ContentValues updateStatusValues = new ContentValues();
		updateStatusValues.put("transmission_status", status);
		
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			db.update("performance_ping", updateStatusValues, "trans_id = ?", new String[] {transId});
			db.setTransactionSuccessful();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(db != null) {
				try {
					db.endTransaction();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Logs against the tracking or suspended trip. With none, the second overload skips storing
	 * and returns the ping unchanged.
	 */
	public SinglePing logPerfPing(SinglePing ping, String transId) {
		PerformanceTrip activeTrip = getActivePerformanceTrip();
		return this.logPerfPing(activeTrip, ping, transId);
	}
	/**
	 * Performance counterpart of logPing. The previous and fastest pings are read by the local
	 * trip _id and the metrics are computed against the trip's stored start time. The old fastest
	 * flag is then cleared and the ping inserted in one transaction with transmission_status
	 * 'pending'. The returned ping is the stored row read back with its metrics; if the insert
	 * yields -1, the read-back gives null, the log line throws and null is returned.
	 */
	public SinglePing logPerfPing(PerformanceTrip trip, SinglePing ping, String transId) {
		Bugfender.d(TAG, "Logging performance ping " + ping.toString() + " with trans id: " + transId);
		SQLiteDatabase db = null;
		try {
			if(trip != null) {
				db = dbHelper.getWritableDatabase();
				//Get the last performance ping which holds the current state
				//of the trip processing
				Object[] pingData = this.getLastPerfPingData(trip.get_id(), db, "performance_ping");
				Object[] existingFastestPingData = this.getCurrentFastestPing(trip.get_id(), db, "performance_ping");
				PerfPingMetrics perfMetrics = null;
				if(trip != null) {
					perfMetrics = TripMetricsCalculator.processPerformancePingMetrics(context, ping,
							pingData, existingFastestPingData, trip.getStartTime());
				}
					
				//Start the transaction
				db.beginTransaction();
			
				//Reset current fastest ping flag for this trip
				if(pingData != null && perfMetrics.isFastest == 1) {
					// As in logPing, only the newest fastest ping keeps is_fastest = 1, and for a
					// trip's first ping the reset is skipped.
					ContentValues tValues = new ContentValues();
					tValues.put("is_fastest", 0);
					db.update("performance_ping", tValues, "trip_id = ? and is_fastest = 1", new String[] {trip.get_id()});
				}
			
				//Now insert the ping
				ContentValues values = new ContentValues();
				// trip_id here is the local performance_trip _id, the key every performance_ping
				// query in this class uses.
				values.put("trip_id", trip.get_id());
				values.put("lat", ping.getLatitude());
				values.put("long", ping.getLongitude());
				values.put("lat_double", Double.parseDouble(ping.getLatitude()));
				values.put("long_double", Double.parseDouble(ping.getLongitude()));
				values.put("datetime", ping.getDateTime());
				values.put("trans_id", transId);
				values.put("status", ping.getStatus());
				values.put("battery_level", ping.getBatteryLevel());
				values.put("heading", ping.getHeading());
				values.put("horiz_acc", ping.getHorizontalAccuracy());
				values.put("operator", ping.getOperator());
				values.put("signal", ping.getSignal());
				values.put("speed", ping.getSpeed());
				values.put("vert_acc", ping.getVericalAccuracy());
				values.put("source", ping.getSource());
				values.put("ping_state", ping.getPingState());
				values.put("ping_time", ping.getPingTime());
				values.put("recording_frequency", ping.getRecordingInterval());
				// New pings start as 'pending', the status getAllPendingTransmissionPerfPings and
				// getLastSubmittedPerfPingTime select on.
				values.put("transmission_status", "pending");
				values.put("batch_id", ping.getBatchId());
			
				//Add our calculated performance columns
				values.put("average_speed", perfMetrics.averageSpeed);
				values.put("cumulative_distance", perfMetrics.cumulativeDistance);
				values.put("initial_bearing", perfMetrics.initialBearing);
				values.put("final_bearing", perfMetrics.finalBearing);
				values.put("is_fastest", perfMetrics.isFastest);
				values.put("time", perfMetrics.pingTimeMs);
				values.put("dist", perfMetrics.distanceFromLastPing);
				values.put("time_since", perfMetrics.timeSinceLastPing);
			
				long id = db.insert("performance_ping", null, values);
						
				//Set the return value
				ping = getPerfTripPoint(id);
				Bugfender.d(TAG, "Performance ping " + ping.toString() + " inserted.");
				
				//All done
				db.setTransactionSuccessful();
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(db != null) {
				try {
					db.endTransaction();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		return ping;
	}
	
	/**
	 * Returns the current fastest ping of a trip as {Integer _id, String speed}, or null when no
	 * row is flagged or the query fails. The key column depends on the table: performance_ping
	 * links by trip_id and ping by trip_ref_id, and both hold the local trip _id.
	 */
	private Object[] getCurrentFastestPing(String tripId, SQLiteDatabase db, String tableName) {
		Object currentBest[] = null;
		Cursor cursor = null;
		try {
			String column = "performance_ping".equals(tableName) ? "trip_id" : "trip_ref_id";
			String sql = "select _id, speed from " + tableName + " where " + column + " = ? and is_fastest = 1";
			cursor = db.rawQuery(sql, new String[] {tripId});
			
			// If more than one row is flagged, only the first one returned is used.
			if(cursor != null && cursor.moveToFirst()) {
				currentBest = new Object[2];
				currentBest[0] = cursor.getInt(0);
				currentBest[1] = cursor.getString(1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return currentBest;
	}
	/**
	 * Returns the cumulative distance of the newest 'submitted' ping of the trip, or -9999f when
	 * none has been submitted. It returns null only when the query throws. tripId is the local
	 * performance_trip _id.
	 */
	public Float getLastPerfPingTransmittedDistance(String tripId) {
		Cursor cursor = null;
		Float distance = null;
		try {
			String sql = "select _id, cumulative_distance from performance_ping where trip_id = ? and " +
					"transmission_status in ('submitted') order by _id desc";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery(sql, new String[] {tripId});
			
			if(cursor != null && cursor.moveToFirst()) {
				distance = cursor.getFloat(1);
			} else {
				// No submitted ping yet
				distance = -9999f;
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return distance;
	}

	
	/**
	 * Returns ping_time of the highest-_id ping whose transmission_status is 'pending' for this
	 * local trip id, or null when there is none or the query fails.
	 */
	public String getLastSubmittedPerfPingTime(String tripId) {
		Cursor cursor = null;
		String timeStr = null;
		try {
			String sql = "select _id, ping_time from performance_ping where trip_id = ? and " +
					"transmission_status in ('pending') order by _id desc";
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery(sql, new String[] {tripId});
			
			if(cursor != null && cursor.moveToFirst()) {
				timeStr = cursor.getString(1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return timeStr;
	}

	/**
	 * Reads the newest ping of a trip into a six-slot array: Double lat_double, Double
	 * long_double, Float cumulative_distance, String speed, Integer is_fastest, Long time. logPing
	 * and logPerfPing pass this array unchanged to processPerformancePingMetrics, so the slot
	 * order must stay fixed. null means the trip has no ping yet.
	 */
	private Object[] getLastPerfPingData(String tripId, SQLiteDatabase db, String tableName) {
		Object pingData[] = null;
		Cursor cursor = null;
		try {
			String column = "performance_ping".equals(tableName) ? "trip_id" : "trip_ref_id";
			// The subquery picks the highest _id among the trip's rows, which is the most recently
			// inserted ping, whatever its timestamps say.
			String sql = "select lat_double, long_double, cumulative_distance, speed, is_fastest, time from " + tableName +
					" where _id = (select max(_id) from " + tableName + " where " + column + " = ? )";
			cursor = db.rawQuery(sql, new String[] {tripId});
			
			if(cursor != null && cursor.moveToFirst()) {
				pingData = new Object[6];
				pingData[0] = cursor.getDouble(0);
				pingData[1] = cursor.getDouble(1);
				pingData[2] = cursor.getFloat(2);
				pingData[3] = cursor.getString(3);
				pingData[4] = cursor.getInt(4);
				pingData[5] = cursor.getLong(5);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return pingData;
	}


	/**
	 * Same as getPerformanceTrip(): the first trip that is tracking or suspended.
	 */
	public PerformanceTrip getActivePerformanceTrip() {
		PerformanceTrip trip = getPerformanceTrip();		
		return trip;
	}

	/**
	 * Finds the first performance trip in status 'tracking' or 'suspended', for any user. The
	 * newInstance call takes _id, vessel name, start text, start_time, chrono_base and status by
	 * position. Each match rebuilds two emergency responses from the stored columns.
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
     * Moves the current user's 'tracking' trip to 'suspended'. A suspended trip still counts as
     * active for getActivePerformanceTrip.
     */
    public void suspendActivePerformanceTrip() {
        updatePerformanceTripStatus("tracking", "suspended");
    }

    /**
     * Moves the current user's 'suspended' trip back to 'tracking'.
     */
    public void resumeActivePerformanceTrip() {
        updatePerformanceTripStatus("suspended", "tracking");
    }

    /**
     * Changes the status only where both the current status and the user match, so suspending
     * twice or resuming a tracking trip changes nothing. Without a signed-in user the method does
     * nothing.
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
	 * Looks a performance trip up by server trip id, reading the end time and fastest-segment
	 * indexes that stopPerformanceTrip stores; status and user are not read. Returns null if the
	 * trip is not found.
	 */
	public PerformanceTrip getPerformanceTrip(String tripId){
		PerformanceTrip trip = null;
		Cursor cur = null;
		try{
			cur = dbHelper.getReadableDatabase().query("performance_trip", new String[] {"_id", "vessel_name",
				"start_datetime", "end_datetime", "fastest_one_min_idx",
				"fastest_five_min_idx",
				"start_time", "end_time", "trip_token"}, "trip_id = ?", new String[] { tripId }, null, null, null);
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
	 * Reads one performance ping by _id with ALL_PERF_PING_COLUMNS, the projection
	 * singlePingFromCursor maps. Returns null when no such row exists or the query fails.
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
	 * Returns the signed-in user's alert trips in insertion order, with only summary fields; the
	 * local _id is not read. The list is empty when no user is signed in.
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
	 * Returns the signed-in user's performance trips in insertion order. The seven-argument
	 * newInstance gets _id, vessel name, start, end, status and both fastest-segment indexes by
	 * position.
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

	/**
	 * Matches trips of any user. The selection has two placeholders, so exactly two statuses are
	 * expected; to match a single status, pass it twice. Trips come back in insertion order with
	 * identity and vessel fields only.
	 */
	public List<PerformanceTrip> getAllPerformanceTripsMatchingStatus(String... statuses){
		List<PerformanceTrip> trips = new ArrayList<PerformanceTrip>();
		Cursor cur = null;

		try{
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
	 * Runs one ping query, hands the open cursor to the callback and closes it once map returns,
	 * so callbacks must copy what they need. For 'ping', the 19-column alert projection is matched
	 * on trip_ref_id; any other table name gets ALL_PERF_PING_COLUMNS matched on trip_id. Both
	 * keys hold the local trip _id, and rows come in ascending _id order.
	 */
	private void getAllTripPings(String tripId, String tableName, ICursorCallback cursorCallback, SQLiteDatabase db){
		Cursor cur = null;

		try{
			// A caller's handle is reused, which lets markTripAsClosed and stopPerformanceTrip
			// query and update through the same writable database.
			db = (db != null ? db : dbHelper.getReadableDatabase());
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
			                ("ping".equals(tableName) ? "trip_ref_id" : "trip_id") + " = ?", new String[] {String.valueOf(tripId)},
			                null, null, "_id ASC");
			// Exceptions thrown inside the callback are caught here as well and only logged, so
			// the caller sees no failure.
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
	 * Returns all performance pings of a local performance trip id in ascending _id order, each
	 * mapped by singlePingFromCursor; the list is empty on failure.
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
	 * Maps the 30 ALL_PERF_PING_COLUMNS positions, 0 to 29, onto a ping, including metrics,
	 * source, transmission status, batch id and recording interval. It must only see cursors built
	 * with that projection; the alert ping projection uses pingFromPingCursor instead.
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
	 * Sets a performance trip's status by its local _id.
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

	/**
	 * Deletes a performance trip and its pings by local _id, passed as tripId. When the server id,
	 * passed as tripSystemId, is known, it records that id with the user in pending_purged_trip as
	 * 'pending_close'. getPendingPurgedTrips returns that record until markPendingPurgedAsClose
	 * closes it. Inside a caller's transaction, this one nests.
	 */
	private void purgePerformanceTrip(String tripId, String tripSystemId, String userId, SQLiteDatabase db){
		Bugfender.d(TAG, "Deleting performance trip with system id: " + tripId);
		try{
			db.beginTransaction();

			int deleteCount = db.delete("performance_ping", "trip_id=?", new String[] {String.valueOf(tripId)});
			Bugfender.d(TAG, "Associated ping data for " + tripId + " deleted[" + deleteCount + "]");

			deleteCount = db.delete("performance_trip",
			                        "_id = ?", new String[] {tripId});
			Bugfender.d(TAG, "Trip " + tripId + " deleted[" + deleteCount + "]");

			// A trip the server never assigned an id to leaves no purged record.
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

	/**
	 * Pings still without a server trip id get status 'orphaned', which drops them from the
	 * 'pending' set that getAllPendingPings returns. The alert purge with a null trip id also
	 * removes such rows.
	 */
	public void markNullTripIdPingsAsOrphaned(){
		Bugfender.d(TAG, "Marking any pings with a null trip id as orphaned.");
		SQLiteDatabase db = null;
		try{
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("status", "orphaned");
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

	/**
	 * Appends one event text to event_log in its own transaction; getAllEvents and deleteEvents
	 * read and remove these rows.
	 */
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

    /**
     * Reads event_log by position, column 0 as the id and column 1 as the text, into a map keyed
     * by id. Returns null when opening or querying throws, and an empty map when the table is
     * empty.
     */
    public HashMap<Integer, String> getAllEvents() {
        HashMap<Integer, String> result = null;

        Cursor tripCursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select * from event_log";
            tripCursor = db.rawQuery(query, null);

            result = new HashMap<>(tripCursor.getCount());
            while (tripCursor.moveToNext()) {
                result.put(
                        tripCursor.getInt(0),
                        tripCursor.getString(1));
            }

        } catch (Exception ex) {
            Bugfender.e(TAG, "Failed to get events. Cause: " + ex.getMessage());
        } finally {
            if (tripCursor != null) {
                tripCursor.close();
            }
        }

        return result;
    }

    /**
     * Builds the id list directly into the clause; the ids are Integers, so each becomes a bare
     * number. Example: [3, 7, 9] gives '_id IN (3, 7, 9)'.
     */
    public void deleteEvents(List<Integer> eventIds) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            String whereClause = "_id IN (";
            for (int i = 0; i < eventIds.size(); i++) {
                whereClause += String.valueOf(eventIds.get(i));
                if (i != eventIds.size() - 1) {
                    whereClause += ", ";
                }
            }
            whereClause += ")";

            db.delete("event_log", whereClause, null);
            db.setTransactionSuccessful();

        } catch (Exception ex) {
            Bugfender.w(TAG, "Failed to delete events. Cause: " + ex.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the server ids and users of purged performance trips still in 'pending_close'.
     * Returns null when opening or querying throws, and an empty list when there are none.
     */
    public List<PendingPurgedTrip> getPendingPurgedTrips() {
        List<PendingPurgedTrip> result = null;

        Cursor tripCursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select trip_id, user_id from pending_purged_trip where status = 'pending_close'";
            tripCursor = db.rawQuery(query, null);

            result = new ArrayList<>();
            while (tripCursor.moveToNext()) {

                PendingPurgedTrip ppt = new PendingPurgedTrip();
                ppt.setTripId(tripCursor.getString(0));
                ppt.setUserId(tripCursor.getString(1));
                result.add(ppt);
            }

        } catch (Exception ex) {
            Bugfender.e(TAG, "Failed to get events. Cause: " + ex.getMessage());
        } finally {
            if (tripCursor != null) {
                tripCursor.close();
            }
        }

        return result;
    }

    /**
     * Sets 'closed' on the purged-trip records for this server trip id, so getPendingPurgedTrips
     * stops returning them.
     */
    public void markPendingPurgedAsClose(String ppt) {
        Bugfender.d(TAG, "Marking pending purged as closed.");
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues cv = new ContentValues();
            cv.put("status", "closed");
            db.update("pending_purged_trip", cv, "trip_id = ?",
                    new String[]{ppt});
            db.setTransactionSuccessful();

        } catch (Exception ex) {
            Bugfender.e(TAG, "Failed to mark purged performance trip as closed. Cause: " + ex.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the distinct batch ids for the local trip whose group_batch rows have no
     * transmission_status; markBatchAsUploadComplete removes a batch from this result. The list is
     * empty on failure.
     */
    public List<String> getGroupBatchEntryFor(String tripRefId) {
        List<String> result = new ArrayList<>();

        Cursor dbCursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select distinct(batch_id) from group_batch " +
                    "where transmission_status is null and trip_ref_id = ?";
            dbCursor = db.rawQuery(query, new String[]{tripRefId});

            while (dbCursor.moveToNext()) {
                result.add(dbCursor.getString(0));
            }

        } catch (Exception ex) {
            Bugfender.e(TAG, "Failed to get group batch entry for "
                    + tripRefId + ". Cause: " + ex.getMessage());
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

        return result;
    }

    /**
     * Splits the trip's performance pings that have no transmission_status into batches. Each ping
     * gets a group_batch row and its batch_id set, all in one transaction. The result comes from
     * getGroupBatchEntryFor, so it lists every open batch of the trip, including ones made by
     * earlier calls, and it is returned even when batching failed.
     */
    public List<String> createBatchesForPerfTrip(String tripRefId) {

        SQLiteDatabase db = null;
        Cursor dbCursor = null;
        try {

            db = dbHelper.getWritableDatabase();
            dbCursor = db.query("performance_ping", new String[]{"_id"},
                    "transmission_status IS NULL and trip_id = ?", new String[]{tripRefId},
                    null, null, null);

            int dbCursorCount = dbCursor.getCount();
            db.beginTransaction();
            // Up to 500 pings form a single batch under one UUID. With no pings, the UUID is
            // generated but no row is written.
            if (dbCursorCount <= 500) {
                String batchId = UUID.randomUUID().toString();
                while (dbCursor.moveToNext()) {
                    int pingId = dbCursor.getInt(0);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("trip_ref_id", tripRefId);
                    contentValues.put("ping_ref_id", pingId);
                    contentValues.put("batch_id", batchId);
                    db.insert("group_batch", null, contentValues);

                    ContentValues cv = new ContentValues(1);
                    cv.put("batch_id", batchId);
                    db.update("performance_ping", cv, "_id = ?",
                            new String[]{String.valueOf(pingId)});
                }
            } else {
                // Split the pings into batches of at most 500
                String batchId = null;
                int count = 0;
                while (dbCursor.moveToNext()) {
                    // Trace: the first ping creates a batch and sets count to 1, and pings 2 to
                    // 500 raise count to 500. Ping 501 makes count 501, which exceeds 500, so a
                    // new batch starts with count 1. 1,200 pings yield batches of 500, 500 and
                    // 200.
                    if (batchId == null || ++count > 500) {
                        batchId = UUID.randomUUID().toString();
                        count = 1;
                    }

                    int pingId = dbCursor.getInt(0);

                    //  Add entry to Group Batch table
                    ContentValues contentValues = new ContentValues(3);
                    contentValues.put("trip_ref_id", tripRefId);
                    contentValues.put("ping_ref_id", pingId);
                    contentValues.put("batch_id", batchId);
                    db.insert("group_batch", null, contentValues);

                    //  Update the perf pings table to add batch id
                    ContentValues cv = new ContentValues(1);
                    cv.put("batch_id", batchId);
                    db.update("performance_ping", cv, "_id = ?",
                            new String[]{String.valueOf(pingId)});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Bugfender.w(TAG, "Failed to create batches for perf trip. Cause: " + ex.getMessage());

        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
            try {
                // db is null only when opening the database failed; the NullPointerException is
                // then caught and printed.
                db.endTransaction();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return getGroupBatchEntryFor(tripRefId);
    }

    /**
     * Sets 'upload_complete' on all group_batch rows of the batch; the performance_ping rows are
     * not changed.
     */
    public void markBatchAsUploadComplete(String batch) {
        Bugfender.d(TAG, "Marking batch " + batch  +" as upload complete.");
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues cv = new ContentValues();
            cv.put("transmission_status", "upload_complete");
            db.update("group_batch", cv,
                    "batch_id = ?", new String[]{batch});

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            Bugfender.w(TAG, "Failed to mark batch "
                    + batch + " as upload complete. Cause: " + ex.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inserts broadcasts whose message_id is not yet stored, so fetching the same broadcasts again
     * adds no duplicates. New rows start neither disabled nor offered, and timestamp holds the
     * creation time in milliseconds for getLatestStoredBroadcast. All inserts share one
     * transaction, so one failing broadcast, such as one with a null message, rolls back the whole
     * batch.
     */
    public void saveBroadcasts(List<SafeTrxBroadcast> boradcasts) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            for (int i = 0; i < boradcasts.size(); i++) {
                SafeTrxBroadcast broadcast = boradcasts.get(i);
                Cursor cursor = db.query("message_centre", new String[]{"_id"},
                        "message_id = ?", new String[]{broadcast.get_id()}, null, null, null);
                // The existence check only needs to know whether a row exists, and the cursor is
                // closed right away so none stay open across the loop.
                boolean recordExists = cursor.moveToFirst();
                cursor.close();

                if (!recordExists) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("message_id", broadcast.get_id());
                    contentValues.put("created_datetime", broadcast.getCreatedDateTime());
                    contentValues.put("title", broadcast.getTitle());
                    contentValues.put("message", broadcast.getMessage().getMessage());

                    // Radius and coordinates are written only when a center is present.
                    // getBroadcasts still builds a Center from whatever those columns hold.
                    if (broadcast.getCenter() != null) {
                        contentValues.put("radius", broadcast.getCenter().getRadius());
                        contentValues.put("lat", broadcast.getCenter().getLatitude());
                        contentValues.put("long", broadcast.getCenter().getLongitude());
                    }

                    contentValues.put("disabled", false);
                    contentValues.put("offered", false);
                    contentValues.put("timestamp", DateTimeFormatter
                            .parse(broadcast.getCreatedDateTime()).getTime());

                    db.insert("message_centre", null, contentValues);
                }
            }

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            Bugfender.w(TAG, "Failed to save safetrxbroadcasts: " + boradcasts + ". Cause: " + ex.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the latest stored broadcast timestamp in milliseconds. The value starts at 0, so a
     * failed query still returns 0.
     */
    public Long getLatestStoredBroadcast() {
        Long latestBroadcastTimestamp = 0L;
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select max(timestamp) from message_centre";

            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                latestBroadcastTimestamp = cursor.getLong(0);
            }
        } catch (Exception ex) {
            Bugfender.e(TAG, "Failed to get events. Cause: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return latestBroadcastTimestamp;
    }

    /**
     * Only broadcasts carrying the newest timestamp are considered, and one is returned only if it
     * has not been offered. When the newest was already offered the result is null, even if older
     * broadcasts were not offered. Columns are read by position from select *, with _id at 0 and
     * message_id at 1.
     */
    public SafeTrxBroadcast getLatestNotOfferedBroadcast() {
        SafeTrxBroadcast broadcast = null;
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select * from message_centre where timestamp = " +
                    "(select max(timestamp) from message_centre) and offered = 0";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {

                broadcast = new SafeTrxBroadcast();
                broadcast.set_id(cursor.getString(1));
                broadcast.setCreatedDateTime(cursor.getString(2));
                broadcast.setTitle(cursor.getString(3));

                MessageCentreMessage msg = new MessageCentreMessage();
                msg.setMessage(cursor.getString(4));
                broadcast.setMessage(msg);

                Center center = new Center();
                center.setRadius(cursor.getDouble(5));
                center.setLatitude(cursor.getDouble(6));
                center.setLongitude(cursor.getDouble(7));
                broadcast.setCenter(center);
            }

        } catch (Exception ex) {
            Bugfender.e(TAG, "Failed to get events. Cause: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return broadcast;
    }

    /**
     * Marks the broadcast disabled rather than deleting it. getBroadcasts then hides it, while the
     * stored message_id still stops saveBroadcasts from inserting it again.
     */
    public void deleteBroadcast(String id) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();
            contentValues.put("disabled", true);
            db.update("message_centre", contentValues, "message_id = ?", new String[]{id});

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            Bugfender.w(TAG, "Failed to delete events. Cause: " + ex.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns every broadcast that is not disabled, read by the same positions as
     * getLatestNotOfferedBroadcast. Returns null when opening or querying throws.
     */
    public List<SafeTrxBroadcast> getBroadcasts() {
        List<SafeTrxBroadcast> result = null;

        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select * from message_centre where disabled = 0";
            cursor = db.rawQuery(query, null);

            result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {

                final SafeTrxBroadcast broadcast = new SafeTrxBroadcast();
                broadcast.set_id(cursor.getString(1));
                broadcast.setCreatedDateTime(cursor.getString(2));
                broadcast.setTitle(cursor.getString(3));

                MessageCentreMessage msg = new MessageCentreMessage();
                msg.setMessage(cursor.getString(4));
                broadcast.setMessage(msg);

                Center center = new Center();
                center.setRadius(cursor.getDouble(5));
                center.setLatitude(cursor.getDouble(6));
                center.setLongitude(cursor.getDouble(7));
                broadcast.setCenter(center);
                result.add(broadcast);
            }

        } catch (Exception ex) {
            Bugfender.e(TAG, "Failed to get events. Cause: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Delegates straight to the helper with no catch, so any failure reaches the caller.
     */
    public void dropDatabase(Context context) {
        dbHelper.dropDatabase(context);
    }

    /**
     * Sets offered so getLatestNotOfferedBroadcast no longer returns this broadcast.
     */
    public void markBroadcastAsOffered(String id) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();
            contentValues.put("offered", true);
            db.update("message_centre", contentValues, "message_id = ?", new String[]{id});

            db.setTransactionSuccessful();

        } catch (Exception ex) {
            Bugfender.w(TAG, "Failed to delete events. Cause: " + ex.getMessage());
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Result of getIdAndModeForTripId. The id is a trip _id for SAILING and a performance_trip _id
     * for PERFORMANCE, which is the key the matching purge needs.
     */
    public static class TripIdAndMode {
        private final Long id;
        private final TripMode mode;

        public TripIdAndMode(Long id, TripMode mode) {
            this.id = id;
            this.mode = mode;
        }

        public Long getId() {
            return id;
        }

        public TripMode getMode() {
            return mode;
        }
    }
}
