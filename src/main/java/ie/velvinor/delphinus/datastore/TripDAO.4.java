package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bugfender.sdk.Bugfender;
import ie.velvinor.delphinus.TripMetricsCalculator;
import ie.velvinor.delphinus.domain.EmergencyNumberResponse;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Database interface for trip requests.
 */
public class TripDAO {
    private static final String TAG;
    /**
     * Shared by every TripDAO instance. Each method gets its database from it and closes only its
     * cursor, never the database.
     */
    private static DelphinusSQLiteOpenHelper dbHelper;

    /**
     * Returns at most one photo ping, from the first pending journey_log row. On any error it logs
     * and returns an empty list.
     */
    public List<SinglePhotoPing> getPendingPhotoTripPoints() {
        List<SinglePhotoPing> tripPoints = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            // A null projection returns every column in table order, so the indexes 0 to 27 below
            // depend on the journey_log column order.
            cursor = database.query("journey_log", null, "status IN ('pending')", null, null, null, null);
            // Only the first pending row is read
            if (cursor.moveToNext()) {
                // Column 12 is read into latitude. A row where it is null or empty produces an
                // empty list rather than a ping.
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
     * Returns every photo ping of one trip. An unknown trip or an error yields an empty list.
     */
    public List<SinglePhotoPing> getAllIncidentPhotoPings(String tripId, boolean cardinality) {
        List<SinglePhotoPing> tripPoints = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            // ORDER BY rides in the selection because orderBy is passed as null. cardinality true
            // gives descending _id and false gives ascending.
            cursor = database.query("journey_log", new String[]{"pitch", "roll", "yaw", "temp", "bar", "humidity", "comment", "incident_type", "photo_id", "file_path", "trip_id", "lat", "long", "datetime", "status", "battery_level", "heading", "horiz_acc", "operator", "signal", "speed", "trans_id", "vert_acc", "version", "loc_datetime", "media_datetime", "ping_time"}, "trip_id = ? ORDER BY _id" + (cardinality ? " DESC" : " ASC"), new String[]{String.valueOf(tripId)}, null, null, null);
            // The projection has no _id, so pitch is index 0, one lower than in
            // getPendingPhotoTripPoints.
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
     * Returns every ping of one trip from the ping table, in _id order chosen by cardinality.
     */
    public List<SinglePing> getAllTripPings(String tripId, boolean cardinality) {
        List<SinglePing> tripPings = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            // Indexes below follow this projection's order. The numeric columns are read with
            // typed getters, and the rest stay as strings.
            cursor = database.query("ping", new String[]{"lat", "long", "datetime", "horiz_acc", "signal", "speed", "heading", "battery_level", "vert_acc", "average_speed", "final_bearing", "is_fastest", "time", "lat_double", "long_double", "dist", "time_since", "ping_state", "ping_time"}, "trip_id = ? ORDER BY _id" + (cardinality ? " DESC" : " ASC"), new String[]{String.valueOf(tripId)}, null, null, null);
            while (cursor.moveToNext()) {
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
     * Inserts a complete trip, including end date and time, in one transaction. Returns the new
     * row id or -1.
     */
    public long createPerformanceTrip(PerformanceTrip parameterPerformanceTrip) {
        // Stays -1 if anything throws before the insert. SQLiteDatabase.insert also returns -1 on
        // a failed insert.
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
            // Both start and end strings are parsed to epoch milliseconds. If either parse throws,
            // the catch skips the insert and -1 is returned.
            values.put("start_time", DateTimeFormatter.parse(parameterPerformanceTrip.getStartDateTime()).getTime());
            values.put("end_datetime", parameterPerformanceTrip.getEndDateTime());
            values.put("end_time", DateTimeFormatter.parse(parameterPerformanceTrip.getEndDateTime()).getTime());
            values.put("status", parameterPerformanceTrip.getStatus());
            values.put("vessel_name", parameterPerformanceTrip.getVesselName());
            // Only this path replaces a null vessel reference with "NO_ID". startPerformanceTrip
            // stores it as given.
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
                // EMERGENCY_SERVICE entries fill the emergency columns, and every other type,
                // including null, fills the assistive columns. With several entries of one kind,
                // the last in the list wins, because put overwrites.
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
            // insert reports failure through -1 instead of throwing, so the transaction is still
            // marked successful below.
            insertId = database.insert("performance_trip", null, values);
            database.setTransactionSuccessful();
            Bugfender.d(TAG, "Performance trip " + parameterPerformanceTrip.toString() + " inserted.");
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                // endTransaction commits only if setTransactionSuccessful was reached. Otherwise
                // it rolls back.
                database.endTransaction();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        return insertId;
    }

    /**
     * Starts a trip: runs housekeeping, then inserts a tracking row in one transaction. Returns
     * the new row id or -1.
     */
    public long startPerformanceTrip(PerformanceTrip parameterPerformanceTrip) {
        long insertId = -1L;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();
            // Housekeeping runs on the same database inside the transaction opened above, so its
            // changes commit or roll back together with the new trip row.
            performHouseKeeping(database, parameterPerformanceTrip.getUserId());
            Bugfender.d(TAG, "Creating Performance trip.");
            ContentValues values = new ContentValues();
            values.put("trip_id", parameterPerformanceTrip.getTripId());
            values.put("user_id", parameterPerformanceTrip.getUserId());
            values.put("start_datetime", parameterPerformanceTrip.getStartDateTime());
            values.put("start_time", DateTimeFormatter.parse(parameterPerformanceTrip.getStartDateTime()).getTime());
            // A started trip is always stored as tracking, whatever status the passed trip
            // carries. No end time is written here.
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

    private void executePerformanceTripDataPurge(SQLiteDatabase database, int tripSystemId) {
        Bugfender.d(TAG, "Deleting performance trip with system id: " + tripSystemId);
        // Under Android's nested transaction rules, if this runs inside an outer transaction and
        // is not marked successful, the outer transaction also rolls back.
        database.beginTransaction();
        try {
            // performance_ping.trip_id holds the trip's system _id, not the trip_id string. Pings
            // are deleted before their trip row, and both deletes commit or roll back together.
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
     * Stops the active performance trip and returns it, or returns null if there is none. A trip
     * with pings is moved to pending_close with its end time and fastest-segment indexes.
     */
    public PerformanceTrip stopPerformanceTrip() {
        PerformanceTrip trip = getActivePerformanceTrip();
        if (trip != null) {
            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();
                final SQLiteDatabase finalDb = database;
                // The callback either purges the trip or closes it. If it closes it, it opens a
                // transaction that only the finally block below ends, so that finally must stay.
                getAllTripPings(trip.get_id(), "performance_ping", new ICursorCallback() {
                    @Override
                    public void map(Cursor cursor) {
                        List<SinglePing> tripPings = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            tripPings.add(TripDAO.singlePingFromCursor(cursor));
                        }
                        // A trip with no recorded pings is purged instead of closed. The trip
                        // returned to the caller is still the object read before the purge.
                        if (tripPings.isEmpty()) {
                            TripDAO.this.purgePerformanceTrip(trip.get_id(), trip.getTripId(), trip.getUserId(), finalDb);
                        } else {
                            // Windows are in milliseconds: 60000 is one minute and 300000 is five
                            // minutes, computed over the pings in the order the callback received
                            // them.
                            trip.setFastestOneMinIndexes(TripMetricsCalculator.calculateFastestSegmentIndexesFor(60000L, tripPings));
                            trip.setFastestFiveMinIndexes(TripMetricsCalculator.calculateFastestSegmentIndexesFor(300000L, tripPings));
                            String endDateTime = DateTimeFormatter.formatNow();
                            trip.setEndDateTime(endDateTime);
                            trip.setEndTime(DateTimeFormatter.parse(endDateTime).getTime());
                            // Opened here and ended only by the endTransaction in the outer
                            // finally.
                            finalDb.beginTransaction();
                            ContentValues values = new ContentValues();
                            values.put("status", "pending_close");
                            values.put("fastest_one_min_idx", trip.getFastestOneMinIndexes());
                            values.put("fastest_five_min_idx", trip.getFastestFiveMinIndexes());
                            values.put("end_datetime", trip.getEndDateTime());
                            values.put("end_time", Long.valueOf(trip.getEndTime()));
                            // Rows are matched on the system _id, not on the trip_id column.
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
     * Selects pings of one trip and batch that have no transmission status yet.
     */
    public List<SinglePing> getPerfPingsForBatchUpload(String tripId, String batchId) {
        return queryPerfPings("transmission_status IS NULL and trip_id = ? and batch_id = ?", tripId, batchId);
    }

    public List<SinglePing> getAllPendingTransmissionPerfPings(String parameters) {
        return queryPerfPings("transmission_status = 'pending' OR transmission_status = 'upload_on_connected' and trans_id = '' and trip_id = ?", parameters);
    }

    public List<SinglePing> getAllFailedTripPointsForResubmission(String parameters) {
        // Selects pings waiting for a connection that have no trans_id yet.
        return queryPerfPings("transmission_status = 'upload_on_connected' and trans_id = '' and trip_id = ?", parameters);
    }

    public List<SinglePing> getAllPendingTransmissionForRetry(String parameters) {
        // Selects pending pings that already carry a trans_id.
        return queryPerfPings("transmission_status = 'pending' and trans_id != '' and trip_id = ?", parameters);
    }

    /**
     * whereArgs bind to the ? markers in order. Callers pass exactly as many values as their
     * clause has markers.
     */
    private List<SinglePing> queryPerfPings(String whereClause, String... whereArgs) {
        List<SinglePing> tripPings = new ArrayList<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            // Unlike getAllTripPings, this projection includes _id, trip_id and batch_id, so the
            // indexes below differ from that method's.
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
}
