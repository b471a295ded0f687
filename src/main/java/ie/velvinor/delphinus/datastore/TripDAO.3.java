package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bugfender.sdk.Bugfender;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.EmergencyNumberResponse;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data access for the trip, ping and journey_log tables. Failures are logged or printed and never
 * rethrown, so callers get null or a silent no-op instead of an exception.
 */
public class TripDAO {

    private static final String TAG;

    private static DelphinusSQLiteOpenHelper dbHelper;

    /**
     * All updates run in one transaction. If any of them throws, none are kept. An empty list
     * commits a transaction that changes nothing.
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

            // Without this mark, endTransaction rolls back every update made above.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Bugfender.w(TAG, "Failed to mark pending pings as submitted with trip id " + tripId + ". Cause: " + e.getMessage());
        } finally {
            try {
                // This rolls back unless the transaction was marked successful. If opening the
                // database threw, db is still null here, and the resulting exception is caught and
                // printed below.
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Trip getPendingCloseTrip() {
        return getTrip("pending_close");
    }

    /**
     * tripId is the row's _id, not the trip_id column.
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
     * Returns null when no trip is active or pending, and also when reading fails.
     */
    public TripState getActiveOrPendingTrip() {
        TripState trip = null;
        Cursor cursor = null;
        try {
            // The cursor indexes below (0 to 22) follow this array's order, so a column must be
            // added or removed in both places together.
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
            // Only the first matching row is read. The query has no ORDER BY, so if several trips
            // are active or pending at once, the query does not define which one is returned.
            if (cursor.moveToNext()) {
                trip = new TripState();
                long rowID = cursor.getLong(0);
                // The numeric row id is carried as a string.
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
                // A waypoint is built only when both coordinates are non-empty. Otherwise the
                // waypoints are left as the new TripState has them.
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
                // Emergency comes first and assistive second. The list from Arrays.asList has a
                // fixed size, so it cannot grow or shrink.
                emergencyResp.setType("EMERGENCY_SERVICE");

                EmergencyNumberResponse assistiveResp = new EmergencyNumberResponse();
                assistiveResp.setText(cursor.getString(19));
                assistiveResp.setNumber(cursor.getString(20));
                assistiveResp.setType("ASSISTIVE_SERVICE");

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
     * A null destination, waypoint or ETA leaves that stored column unchanged. The soul counts are
     * always written.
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

            // The counts are stored exactly as passed and replace the previous values. Nothing is
            // added to the stored numbers.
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
     * Returns null when the trip has no pings, and also when the query fails. A null tripId
     * becomes the text "null" through String.valueOf.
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
            // The ORDER BY rides inside the selection string, so SQLite appends it after the WHERE
            // clause. The orderBy argument must stay null, or the statement ends up with two ORDER
            // BY clauses.
            cursor = db.query("ping", cols,
                    "trip_id = ? ORDER BY _id DESC", new String[] {String.valueOf(tripId)}, null, null,
                    null);
            // With _id descending, the first row is the most recently inserted ping for this trip.
            if (cursor.moveToFirst()) {
                singlePing = new SinglePing();
                singlePing.setLatitude(cursor.getString(0));
                singlePing.setLongitude(cursor.getString(1));
                singlePing.setDateTime(cursor.getString(2));
                singlePing.setHorizontalAccuracy(cursor.getString(3));
                singlePing.setStatus(cursor.getString(4));
                // ping_state is read as an int, while the other fields are read as strings.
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
     * Stores a photo ping that already has a file path. Unlike saveIncidentPhotoPing, no photo_id
     * is written.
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
            // loc_datetime is written only when a latitude is present. Without one, the column
            // keeps the table's default.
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
     * Unlike addJourneyLogEntry, this sets photo_id and stores an empty file_path instead of a
     * real path.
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
            // This uses the same latitude rule as addJourneyLogEntry for loc_datetime.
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
     * tripId is used only in the failure log. The row is matched by entryId alone.
     */
    public void markJourneyLogAs(long entryId, String tripId, String newStatus) {
        Bugfender.d(TAG, "Marking photo ping " + entryId + " as " + newStatus);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues packetValue = new ContentValues();
            packetValue.put("status", newStatus);
            // entryId is the journey_log row's _id.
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
}
