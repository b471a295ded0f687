package ie.velvinor.delphinus.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import ie.velvinor.delphinus.TripMetricsCalculator;
import ie.velvinor.delphinus.domain.PerfPingMetrics;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes rows of the performance_ping table. The helper is static, so every instance
 * shares one database.
 */
public class TripDAO {
	
	private static final String TAG;
	private static DelphinusSQLiteOpenHelper dbHelper;
	
	private Context context;
	
	/**
	 * Returns the trip's pending and submitted pings, newest first. Returns an empty list on
	 * failure. The sub-select maps the given trip id to performance_trip._id.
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
            
            // The getters read by position, so the projection order above must be kept in step
            // with these indexes.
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
	 * Returns only the newest submitted ping.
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

            // If no row matches, reading column 0 throws. The catch then leads to the blank ping
            // created above being returned.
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
	 * Assigns the same transaction and batch id to every listed ping in one transaction, so either
	 * all are updated or none.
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
	        // Only reached if every update succeeded. Otherwise endTransaction rolls back all of
	        // them.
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
	 * Sets the given status on each listed ping by _id, all in one transaction.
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
	 * Updates every ping that carries this transaction id, whatever its current status.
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

	public SinglePing logPerfPing(SinglePing ping, String transId) {
		PerformanceTrip activeTrip = getActivePerformanceTrip();
		return this.logPerfPing(activeTrip, ping, transId);
	}
	/**
	 * Returns the ping as re-read after insert. If trip is null, or an exception occurs first, it
	 * returns the ping passed in.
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
					ContentValues tValues = new ContentValues();
					tValues.put("is_fastest", 0);
					db.update("performance_ping", tValues, "trip_id = ? and is_fastest = 1", new String[] {trip.get_id()});
				}
			
				//Now insert the ping
				ContentValues values = new ContentValues();
				values.put("trip_id", trip.get_id());
				values.put("lat", ping.getLatitude());
				values.put("long", ping.getLongitude());
				// A latitude or longitude that is not numeric throws here. Without
				// setTransactionSuccessful, endTransaction rolls back the cleared fastest flag
				// too.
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
				// Every new ping starts as pending. Only the mark methods move it to another
				// status.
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
			
				// The insert runs in the same transaction as the flag reset, so the flag moves to
				// the new row atomically.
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
	 * Returns {_id, speed} of the row flagged fastest, or null if there is none. Speed stays a
	 * string as stored.
	 */
	private Object[] getCurrentFastestPing(String tripId, SQLiteDatabase db, String tableName) {
		Object currentBest[] = null;
		Cursor cursor = null;
		try {
			String column = "performance_ping".equals(tableName) ? "trip_id" : "trip_ref_id";
			String sql = "select _id, speed from " + tableName + " where " + column + " = ? and is_fastest = 1";
			cursor = db.rawQuery(sql, new String[] {tripId});
			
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
	 * Returns the cumulative distance of the newest submitted ping. Returns -9999 when the trip
	 * has none, and null if the query fails.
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
	 * Returns the ping_time of the newest pending ping, or null when there is none.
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
	 * Returns the trip's newest row, the one with the largest _id, as lat, long, cumulative
	 * distance, speed, is_fastest and time, in that order. Returns null when the trip has no rows
	 * or the query fails.
	 */
	private Object[] getLastPerfPingData(String tripId, SQLiteDatabase db, String tableName) {
		Object pingData[] = null;
		Cursor cursor = null;
		try {
			// Only performance_ping keys rows by trip_id. Any other table name is queried by
			// trip_ref_id.
			String column = "performance_ping".equals(tableName) ? "trip_id" : "trip_ref_id";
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


	public PerformanceTrip getActivePerformanceTrip() {
		PerformanceTrip trip = getPerformanceTrip();		
		return trip;
	}
}
