package ie.velvinor.delphinus;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.velvinor.delphinus.domain.PerfPingMetrics;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.List;
import java.util.Locale;

/**
 * Utility class for performing calculations on Trip Metrics
 *
 */
public class TripMetricsCalculator {

    // Local Broadcast Manager instance
    private static LocalBroadcastManager broadcastManager;

    /**
     * Calculate the fastest segment of a list of pings and return the index of the segment start and end.
     * Progressive window refinement algorithm.
     * @param minDuration The minimum segment duration to consider
     * @param pingList List of pings to process
     * @return An string containing the 2 integer indices as a comma delimited string, start,end
     */
    public static String calculateFastestSegmentIndexesFor(long minDuration, List<SinglePing> pingList) {
        // return variables and defaults
        int[] retIdx = new int[2];
        // maxSpeed starts at 0, so a segment is recorded only if its speed is positive. If no
        // segment qualifies, or the list is empty, the result stays "0,0".
        float maxSpeed = 0.0F;
        boolean isFinished = false;
        // This is the path length in metres of the window from ping i to ping j, summed leg by
        // leg. Moving the start forward subtracts only the leg that drops off the front.
        float segmentLength = 0.0F;
        int startIdx = 0;

        // Iterate through the list, use each ping as a segment start until we have come to the end of the list
        for (int i = 0; i < pingList.size() && !isFinished; i++) {
            SinglePing startPing = pingList.get(i);
            long startTime = startPing.getTime();
            double startLat = startPing.getLatitudeDouble();
            double startLon = startPing.getLongitudeDouble();

            // Remove the distance between the previous segment start and this one from the running length.
            if (i > 0) {
                SinglePing lastStartPing = pingList.get(i-1);
                double lastStartLat = lastStartPing.getLatitudeDouble();
                double lastStartLon = lastStartPing.getLongitudeDouble();
                float[] segmentResults = new float[3];
                Location.distanceBetween(lastStartLat, lastStartLon, startLat, startLon, segmentResults);
                segmentLength -= segmentResults[0];
            }

            float[] result = new float[3];
            // iterate forward through the rest of the array to find a long/fast enough segment
            for (int j = startIdx; j < pingList.size(); j++) {
                SinglePing endPing = pingList.get(j);
                long endTime = endPing.getTime();
                double endLat = endPing.getLatitudeDouble();
                double endLon = endPing.getLongitudeDouble();

                // The first ping has no leg before it, so the freshly zeroed result adds nothing.
                if (j > 0) {
                    SinglePing lastEndPing = pingList.get(j-1);
                    double lastEndLat = lastEndPing.getLatitudeDouble();
                    double lastEndLon = lastEndPing.getLongitudeDouble();
                    Location.distanceBetween(lastEndLat, lastEndLon, endLat, endLon, result);
                }

                long segmentDuration = endTime - startTime;
                segmentLength += result[0];

                if (segmentDuration >= minDuration) {
                    // we have something, check if it is the fastest
                    float speed = segmentLength / (segmentDuration/1000f);
                    if (speed > maxSpeed) {
                        // new max!
                        retIdx[0] = i;
                        retIdx[1] = j;
                        maxSpeed = speed;
                    }
                    // The next start keeps this window's length, and only the leg from i to i+1 is
                    // taken off it.
                    startIdx = j+1;
                    // The search stops once only the last ping would remain as an end.
                    if (startIdx == pingList.size()-1) {
                        isFinished = true;
                        break;
                    }
                    break;
                } else if (j == pingList.size()-1) {
                    isFinished = true;
                    break;
                }
            }
        }
        return Integer.toString(retIdx[0]) + "," + Integer.toString(retIdx[1]);
    }


    /**
     * Calculates metrics for given ping
     * @param context Current execution context
     * @param ping Ping to process
     * @param prevMetrics Metrics from previous ping
     * @param fastestMetrics Metrics from fastest ping so far
     * @param trip_start_time Start time of trip, used for segment speed calculations
     * @return the computed metrics for the ping
     */
    public static PerfPingMetrics processPerformancePingMetrics(Context context, SinglePing ping, Object[] prevMetrics, Object[] fastestMetrics, long trip_start_time) {
        // return object with defaults
        PerfPingMetrics metrics = new PerfPingMetrics();
        // calculate time of current ping
        metrics.pingTimeMs = DateTimeFormatter.parse(ping.getPingTime()).getTime();

        // calculate distance from last ping if there is one (i.e. not at start of trip)
        if (prevMetrics != null ) {
            // prevMetrics holds latitude (Double) at 0, longitude (Double) at 1, cumulative
            // distance (Float) at 2 and ping time in ms (Long) at 5. Other types throw
            // ClassCastException.
            float[] results = new float[3];
            // calculate speed only when there's something to compare to
            Location.distanceBetween((Double)(prevMetrics[0]), (Double) (prevMetrics[1]), ping.getLatitudeDouble(), ping.getLongitudeDouble(), results);
            metrics.distanceFromLastPing = results[0];
            metrics.cumulativeDistance = ((Float)prevMetrics[2]) + metrics.distanceFromLastPing;
            metrics.initialBearing = results[1];
            metrics.finalBearing = results[2];
            // Average speed is metres over seconds since the trip start, to one decimal. For
            // example, 1500 m after 300,000 ms gives "5.0".
            float travelTime = metrics.pingTimeMs - trip_start_time;
            metrics.timeSinceLastPing = metrics.pingTimeMs - (Long)prevMetrics[5];
            metrics.averageSpeed = String.format(Locale.ROOT, "%.1f", (metrics.cumulativeDistance/(travelTime/1000)));

            long pingDateTime = DateTimeFormatter.parse(ping.getDateTime()).getTime();
            float speed = 0.0F;
            // use the average speed if no speed is set or the ping's own time is older than its ping time
            if (ping.getSpeed() == null || pingDateTime < metrics.pingTimeMs) {
                ping.setSpeed(metrics.averageSpeed);
            }
            if (ping.getPingTime() != null) {
                broadcastTime(context, ping.getPingTime());
            }
            // only broadcast on speed set
            if (null!=ping.getSpeed()) {
                broadcastSpeed(context, ping.getSpeed());
                float fastestSpeed = 0.0F;
                // If fastestMetrics is null or its value can't be parsed, fastestSpeed stays 0, so
                // any positive speed counts as fastest.
                try {
                    fastestSpeed = Float.parseFloat((String)fastestMetrics[1]);
                } catch (Exception e) {
                }

                // If this speed can't be parsed it stays 0, and the ping is not marked fastest. A
                // speed equal to the fastest is not marked either.
                try {
                    speed = Float.parseFloat(ping.getSpeed());
                } catch (Exception e) {
                }
                if (speed > fastestSpeed) {
                    metrics.isFastest = 1;
                }
            }
        } else {
            // The first ping of a trip has nothing to compare against, so it is marked fastest and
            // nothing is broadcast.
            metrics.isFastest = 1;
        }
        return metrics;
    }

    /**
     * The manager is cached statically from the first context passed in. Receivers must register
     * for these exact action and extra names.
     */
    private static void broadcastSpeed(Context context, String speed) {
        Intent intent = new Intent("safetrx.PERF_PING_SPEED_ACTION");
        intent.putExtra("safetrx.PERF_PING_SPEED_EXTRA", speed);
        if (null == broadcastManager) {
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static void broadcastTime(Context context, String time) {
        Intent intent = new Intent("safetrx.PERF_PING_TIME_ACTION");
        intent.putExtra("safetrx.PERF_PING_TIME_EXTRA", time);
        if (null == broadcastManager) {
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
