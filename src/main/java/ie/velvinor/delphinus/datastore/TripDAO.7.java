package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bugfender.sdk.Bugfender;
import ie.velvinor.delphinus.domain.PendingPurgedTrip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.safetrx.model.Center;
import ie.velvinor.safetrx.model.MessageCentreMessage;
import ie.velvinor.safetrx.model.SafeTrxBroadcast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Data Access Layer for Trip data
 */
public class TripDAO {
    private static final String TAG;
    private static DelphinusSQLiteOpenHelper dbHelper;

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

    public HashMap<Integer, String> getAllEvents() {
        HashMap<Integer, String> result = null;

        Cursor tripCursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select * from event_log";
            tripCursor = db.rawQuery(query, null);

            // Column 0 becomes the key and column 1 the value. The result is null if the query
            // fails and empty if the table has no rows.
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

    public void deleteEvents(List<Integer> eventIds) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // The ids are ints, so they are joined unquoted. For example [3, 7] gives "_id IN (3,
            // 7)".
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
                    // Without setTransactionSuccessful, endTransaction rolls the delete back.
                    // Errors are only logged, never thrown to the caller.
                    db.endTransaction();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public List<PendingPurgedTrip> getPendingPurgedTrips() {
        List<PendingPurgedTrip> result = null;

        Cursor tripCursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Only rows still in 'pending_close' are returned. markPendingPurgedAsClose moves a
            // trip out of this set.
            String query = "select trip_id, user_id from pending_purged_trip where status = 'pending_close'";
            tripCursor = db.rawQuery(query, null);

            // The result is null after a failure and an empty list when nothing is pending, so
            // callers must tell the two apart.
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

    public List<String> getGroupBatchEntryFor(String tripRefId) {
        // Created before the query, so the result is never null. On failure it is empty.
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
     * Gives every untransmitted ping of the trip a batch id, writing it both as a group_batch row
     * and onto the ping itself, in one transaction. It returns every batch of the trip not yet
     * marked as uploaded, including ones made by earlier calls.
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
            // The ping ids are read before the transaction starts. Only the inserts and updates
            // are rolled back if any of them fails.
            db.beginTransaction();
            // Up to 500 pendings share one batch id. Larger sets are split below. With no pending
            // pings nothing is written, and the call returns only the batches that already exist.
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
                    // Starts a new batch on the first row and on every 501st row, so 1200 pings
                    // make batches of 500, 500 and 200. When batchId is null the increment is
                    // skipped, but count is reset to 1 either way.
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
                db.endTransaction();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // This is read back from the table rather than built from the ids made above. After a
        // rollback it lists only the batches stored before.
        return getGroupBatchEntryFor(tripRefId);
    }

    public void markBatchAsUploadComplete(String batch) {
        Bugfender.d(TAG, "Marking batch " + batch  +" as upload complete.");
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues cv = new ContentValues();
            cv.put("transmission_status", "upload_complete");
            // Marks every row of the batch. Once any row has a status, getGroupBatchEntryFor stops
            // returning that batch.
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

    public void saveBroadcasts(List<SafeTrxBroadcast> boradcasts) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            for (int i = 0; i < boradcasts.size(); i++) {
                SafeTrxBroadcast broadcast = boradcasts.get(i);
                // A broadcast whose message_id is already stored is skipped, not updated. This
                // also holds for ones hidden by deleteBroadcast, so they don't come back.
                Cursor cursor = db.query("message_centre", new String[]{"_id"},
                        "message_id = ?", new String[]{broadcast.get_id()}, null, null, null);
                boolean recordExists = cursor.moveToFirst();
                cursor.close();

                if (!recordExists) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("message_id", broadcast.get_id());
                    contentValues.put("created_datetime", broadcast.getCreatedDateTime());
                    contentValues.put("title", broadcast.getTitle());
                    contentValues.put("message", broadcast.getMessage().getMessage());

                    // Without a center, the radius, lat and long columns are left unset.
                    if (broadcast.getCenter() != null) {
                        contentValues.put("radius", broadcast.getCenter().getRadius());
                        contentValues.put("lat", broadcast.getCenter().getLatitude());
                        contentValues.put("long", broadcast.getCenter().getLongitude());
                    }

                    contentValues.put("disabled", false);
                    contentValues.put("offered", false);
                    // The millisecond value of the parsed created time is what
                    // getLatestStoredBroadcast and getLatestNotOfferedBroadcast compare. A parse
                    // failure aborts the whole list.
                    contentValues.put("timestamp", DateTimeFormatter
                            .parse(broadcast.getCreatedDateTime()).getTime());

                    db.insert("message_centre", null, contentValues);
                }
            }

            // Reached only if every broadcast saved. Otherwise endTransaction rolls back all of
            // them.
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

    public Long getLatestStoredBroadcast() {
        Long latestBroadcastTimestamp = 0L;
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            // On an empty table max() still returns one row holding NULL, which getLong reads as
            // 0. So 0 means "none stored" as well as "query failed".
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

    public SafeTrxBroadcast getLatestNotOfferedBroadcast() {
        SafeTrxBroadcast broadcast = null;
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Looks only at the newest timestamp overall. If that broadcast was already offered,
            // the result is null even when older ones were never offered.
            String query = "select * from message_centre where timestamp = " +
                    "(select max(timestamp) from message_centre) and offered = 0";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {

                broadcast = new SafeTrxBroadcast();
                // Columns are read by position in select *, so 1 to 7 must stay message_id,
                // created_datetime, title, message, radius, lat and long.
                broadcast.set_id(cursor.getString(1));
                broadcast.setCreatedDateTime(cursor.getString(2));
                broadcast.setTitle(cursor.getString(3));

                MessageCentreMessage msg = new MessageCentreMessage();
                msg.setMessage(cursor.getString(4));
                broadcast.setMessage(msg);

                // A center is always attached. Stored NULLs come back as 0.0.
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

    public void deleteBroadcast(String id) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();
            // Soft delete: the row stays so that saveBroadcasts still recognises the message_id.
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

    public List<SafeTrxBroadcast> getBroadcasts() {
        List<SafeTrxBroadcast> result = null;

        Cursor cursor = null;
        try {
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "select * from message_centre where disabled = 0";
            cursor = db.rawQuery(query, null);

            // Only broadcasts not disabled are listed. The result is null if the query fails.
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

    public void dropDatabase(Context context) {
        dbHelper.dropDatabase(context);
    }

    public void markBroadcastAsOffered(String id) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            ContentValues contentValues = new ContentValues();
            // Once offered, the row no longer matches getLatestNotOfferedBroadcast.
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
}
