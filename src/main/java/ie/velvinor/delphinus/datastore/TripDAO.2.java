package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bugfender.sdk.Bugfender;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.TripMetricsCalculator;
import ie.velvinor.delphinus.domain.PerfPingMetrics;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs all database operations needed for trips and pings processing...
 */
public class TripDAO {
    private static final String TAG;
    private Context context;
    /**
     * Static, so every TripDAO instance shares the same helper and database connection.
     */
    private static DelphinusSQLiteOpenHelper dbHelper;

    /**
     * The update matches the internal _id, not the trip id. Without setTransactionSuccessful,
     * endTransaction in the finally block rolls the change back.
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
                // If getWritableDatabase failed, database is still null here; the resulting
                // exception is caught and printed.
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the trip id of the user's first active trip, or null when there is none or the query
     * fails.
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
     * Same update as setTripStatus, with the status fixed to "closed".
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

    public Trip getPendingTrip() {
        return getTrip("pending");
    }

    /**
     * Promotes the pending trip, found by its internal _id, to active under the trip id it has now
     * been given, and copies that trip id onto every ping already linked to it through
     * trip_ref_id.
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

            // Clearing is required so that the trip's "status" value is not also written into the
            // ping rows.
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
     * Resolves a trip id to its internal _id and table. The trip table is searched first, so an id
     * present in both tables resolves as SAILING. Returns null when neither table has it or when
     * the lookup fails.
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

            while (cursor.moveToNext()) {
                return new TripIdAndMode(cursor.getLong(0), TripMode.SAILING);
            }

            // Not a sailing trip, look it up among the performance trips
            cursor.close();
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

    public Trip getActiveTrip() {
        return getTrip("active");
    }

    /**
     * Pairs a trip's internal _id with the table it was found in, given as its TripMode.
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

    /**
     * Loads the current user's first trip with the given status. Returns null when there is no
     * user or user id, no matching row, or any failure while reading.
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

                // The getter indexes below must follow the order of the projection above; adding
                // or reordering a column shifts every later index.
                if (cursor.moveToNext()) {
                    trip = new Trip();
                    trip.set_id(String.valueOf(cursor.getLong(0)));
                    trip.setTripId(cursor.getString(1));
                    trip.setUserId(cursor.getString(2));
                    trip.setStartDateTime(cursor.getString(3));
                    trip.setAdultSouls(cursor.getString(4));
                    trip.setChildSouls(cursor.getString(5));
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
                    // A waypoint is built only when both coordinates are non-empty; otherwise
                    // setWaypoints is never called and the Trip keeps whatever it was constructed
                    // with.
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
     * Stores one ping against the trip's internal _id (trip_ref_id) together with its calculated
     * performance metrics. When there is no user, the ping is dropped and only an error is logged.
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

                // The previous-ping and fastest-ping reads and the metrics calculation run before
                // the transaction begins, so they see the rows committed so far for this trip's
                // internal _id.
                Object[] lastPerfPingData = getLastPerfPingData(currentTrip.get_id(),
                        database, "ping");
                Object[] currentFastestPing = getCurrentFastestPing(currentTrip.get_id(),
                        database, "ping");
                PerfPingMetrics pingMetrics = TripMetricsCalculator.processPerformancePingMetrics
                        (context, ping, lastPerfPingData,
                        currentFastestPing, DateTimeFormatter.parse(currentTrip.getStartDateTime()).getTime() );
                database.beginTransaction();

                // Clearing the old fastest flag only when this ping is the new fastest, and inside
                // the same transaction as the insert, keeps at most one row per trip_ref_id with
                // is_fastest = 1; a failed insert rolls the clearing back too.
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
                // Double.parseDouble throws on a missing or non-numeric coordinate; the catch
                // below then leaves the transaction unmarked, so neither this ping nor the
                // fastest-flag change is stored.
                values.put("lat_double",
                        Double.parseDouble(ping.getLatitude()));
                values.put("long_double",
                        Double.parseDouble(ping.getLongitude()));

                values.put("time", pingMetrics.pingTimeMs);
                values.put("dist", pingMetrics.distanceFromLastPing);
                values.put("time_since", pingMetrics.timeSinceLastPing);

                values.put("ping_state", ping.getPingState());
                values.put("ping_time", ping.getPingTime());

                database.insert("ping", null, values);

                database.setTransactionSuccessful();

                Bugfender.d(TAG, "Ping " + ping.toString() + " inserted.");
            } catch(Exception e) {
                // Failures here are only printed, not sent to Bugfender, and the ping is lost.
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
            Bugfender.e(TAG, "Cannot log ping. User is null.");
        }
    }

    /**
     * Returns the user's pending pings across all trips. The result is never null: it is empty
     * when there is no user or nothing is pending, and after a read failure it holds only the rows
     * read before the failure.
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

                // Indexes follow the projection order above; ping_state is read as an int, while
                // every other field is read as a string.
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
}
