package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bugfender.sdk.Bugfender;
import ie.velvinor.delphinus.TripMetricsCalculator;
import ie.velvinor.delphinus.domain.EmergencyNumberResponse;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripHousekeepingHolder;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Data access for trip rows, the ping and journey_log rows tied to them, and the housekeeping that
 * caps how many trips a user keeps.
 */
public class TripDAO {

    private static final String TAG = "TripDAO";

    public static final int MAX_CHUNK_SIZE = 500;
    /**
     * Cap on the combined count of a user's trip and performance_trip rows, not on each table
     * separately.
     */
    public static final int MAX_NUM_ARCHIVED_TRIPS = 19;
    public static final String EMERGENCY_SERVICE = "EMERGENCY_SERVICE";
    public static final String ASSISTIVE_SERVICE = "ASSISTIVE_SERVICE";

    /**
     * Static, so every TripDAO instance shares the one helper created by whichever constructor ran
     * first.
     */
    private static DelphinusSQLiteOpenHelper dbHelper;
    private static TripDAO instance;
    private Object helperLock = new Object();
    private Context context;

    public static TripDAO getInstance(Context context) {
        if (instance == null) {
            synchronized (TripDAO.class) {
                instance = new TripDAO(context);
            }
        }
        return instance;
    }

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
        // Merges both trip tables into one list, newest start first, and purges everything past
        // the first MAX_NUM_ARCHIVED_TRIPS entries. For example, 12 alert plus 10 performance
        // trips is 22, so the 3 oldest by start time are purged, whichever table they come from.
        Cursor alertModeCursor = null;
        Cursor performanceModeCursor = null;
        try {
            Bugfender.d(TAG, "Performing trip housekeeping.");
            String[] whereValues = new String[]{userId};

            alertModeCursor = db.rawQuery("SELECT _ID, START_DATETIME, TRIP_ID FROM trip WHERE USER_ID = ? ORDER BY _ID DESC", whereValues);
            int alertModeTripCount = alertModeCursor.getCount();
            performanceModeCursor = db.rawQuery("SELECT _ID, START_DATETIME FROM performance_trip WHERE USER_ID = ? ORDER BY _ID DESC", whereValues);
            int performanceModeTripCount = performanceModeCursor.getCount();

            // Exactly MAX_NUM_ARCHIVED_TRIPS or fewer trips leaves everything in place.
            if (alertModeTripCount + performanceModeTripCount > MAX_NUM_ARCHIVED_TRIPS) {
                int count = alertModeTripCount + performanceModeTripCount;
                Bugfender.d(TAG, count + " found (" + alertModeTripCount + " Alert, " + performanceModeTripCount + " Perf). Cleaning out " + (count - MAX_NUM_ARCHIVED_TRIPS) + " trips");
                List<TripHousekeepingHolder> trips = new ArrayList<>(count);

                while (alertModeCursor.moveToNext()) {
                    TripHousekeepingHolder holder = new TripHousekeepingHolder();
                    holder.set_id(alertModeCursor.getInt(0));
                    holder.setStartDateTime(DateTimeFormatter.parse(alertModeCursor.getString(1)));
                    holder.setTripId(alertModeCursor.getString(2));
                    holder.setAlertTrip(true);
                    trips.add(holder);
                }
                // Performance holders get no trip id and are never marked as alert trips, so the
                // loop below sends them to the performance purge.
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
                        return rhs.getStartDateTime().compareTo(lhs.getStartDateTime());
                    }
                });

                // now remove the excess trips
                for (int i = MAX_NUM_ARCHIVED_TRIPS; i < trips.size(); i++) {
                    TripHousekeepingHolder holder = trips.get(i);
                    if(holder.isAlertTrip()) {
                        executeTripDataPurge(db, holder.get_id(), holder.getTripId());
                    } else {
                        executePerformanceTripDataPurge(db, holder.get_id());
                    }
                }
            }
        } catch (Exception error) {
            // Housekeeping failures are logged and swallowed so the caller can still insert its
            // trip.
            error.printStackTrace();
        } finally {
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
        SQLiteDatabase database = null;
        long id = -1L;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("trip_id", trip.getTripId());
            values.put("user_id", trip.getUserId());
            values.put("start_datetime", trip.getStartDateTime());
            // start_time keeps the same instant as start_datetime in epoch milliseconds.
            values.put("start_time", Long.valueOf(DateTimeFormatter.parse(trip.getStartDateTime()).getTime()));
            values.put("end_datetime", trip.getEndDateTime());
            values.put("end_time", Long.valueOf(DateTimeFormatter.parse(trip.getEndDateTime()).getTime()));
            values.put("adult_souls", trip.getAdultSouls());
            values.put("child_souls", trip.getChildSouls());
            // Only the first destination point is stored; further destination points are dropped.
            values.put("eta", DateTimeFormatter.formatDate(trip.getEtaDate()));
            values.put("status", trip.getStatus());
            values.put("start_lat", trip.getStartPoint().getLatitude());
            values.put("start_long", trip.getStartPoint().getLongitude());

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
                    // Any type other than EMERGENCY_SERVICE lands in the assistive columns, and a
                    // later entry of the same kind overwrites an earlier one.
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
            // insert itself also returns -1 on failure, and that value is passed straight back.
            id = database.insert("trip", null, values);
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
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            // Runs inside this transaction and before the insert, so up to MAX_NUM_ARCHIVED_TRIPS
            // older trips survive alongside the new one. A purge that ends without success rolls
            // this insert back as well.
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
        db.beginTransaction();

        try {
            int rowsDeleted;

            // A null id needs IS NULL, because "= ?" never matches a NULL column in SQL.
            if (tripId == null) {
                rowsDeleted = db.delete("journey_log", "trip_id IS NULL", null);
            } else {
                rowsDeleted = db.delete("journey_log", "trip_id = ?", new String[]{tripId});
            }

            Bugfender.d(TAG, "Associated journey log data for " + tripId + " deleted[" + rowsDeleted + "]");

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
        TripIdAndMode tripIdAndMode = getIdAndModeForTripId(tripId);
        if (tripIdAndMode.getId() != null) {
            long id = tripIdAndMode.getId();
            TripMode tripMode = tripIdAndMode.getMode();
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                if (tripMode == TripMode.PERFORMANCE) {
                    purgePerformanceTrip(String.valueOf(id), tripId, userId, db);
                } else {
                    // 0 is passed as the row id because executeTripDataPurge only logs it.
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
     * Reads all pings of the active or pending trip, computes its fastest 1 and 5 minute segments,
     * then closes it.
     */
    public void markTripAsClosed() {
        final TripState tripState = getActiveOrPendingTrip();
        if (tripState != null) {
            Bugfender.d(TAG, "Closing active or pending trip.");
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                final SQLiteDatabase finalDb = db; // captured by the callback below
                // The pings are read before the update transaction is opened inside the callback;
                // that transaction is ended in the finally block below.
                getAllTripPings(tripState.get_id(), "ping", new ICursorCallback() {
                    @Override
                    public void map(Cursor cursor) {
                        List<SinglePing> pings = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            SinglePing ping = singlePingFromCursor(cursor);
                            pings.add(ping);
                        }
                        // Windows are in milliseconds: 60000 is one minute, 300000 is five.
                        String fastest1MinSegment = TripMetricsCalculator.calculateFastestSegmentIndexesFor(60000L, pings);
                        String fastest5MinSegment = TripMetricsCalculator.calculateFastestSegmentIndexesFor(300000L, pings);
                        finalDb.beginTransaction();
                        ContentValues values = new ContentValues();
                        values.put("status", "closed");
                        values.put("fastest_one_min_idx", fastest1MinSegment);
                        values.put("fastest_five_min_idx", fastest5MinSegment);
                        String endTime = DateTimeFormatter.formatNow();
                        values.put("end_datetime", endTime);
                        // end_time is parsed back from the formatted string, so it carries the
                        // same precision as end_datetime.
                        values.put("end_time", Long.valueOf(DateTimeFormatter.parse(endTime).getTime()));
                        // Matches every pending or active row, not only the trip whose pings were
                        // measured, so all such trips get these metrics and end time.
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
     * Pairs a local row id with the table's mode; a null id means no row matched.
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
